// Stand-in for the WebRTC Android library's surface renderer (drawing is a device part that can't
// run here): a SurfaceView that takes frames, counts the ones it would show and releases them.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context eglContext;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;
    private boolean hardwareScaler;
    private boolean paused;
    private int framesRendered;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        paused = false;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Frames are rendered again after pauseVideo. */
    public synchronized void disableFpsReduction() {
        paused = false;
    }

    /** Frames are dropped until disableFpsReduction. */
    public synchronized void pauseVideo() {
        paused = true;
    }

    public synchronized void release() {
        eglContext = null;
    }

    /** Frames arriving before init, after release or while paused are dropped. */
    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        synchronized (this) {
            if (eglContext != null && !paused) {
                framesRendered++;
                frameWidth = frame.width;
                frameHeight = frame.height;
            }
        }
        VideoRenderer.renderFrameDone(frame);
    }

    @Override
    public synchronized String toString() {
        return "SurfaceViewRenderer[" + frameWidth + "x" + frameHeight + ", frames=" + framesRendered
                + ", " + scalingType + (mirror ? ", mirrored" : "") + (hardwareScaler ? ", hw scaler" : "") + "]";
    }
}
