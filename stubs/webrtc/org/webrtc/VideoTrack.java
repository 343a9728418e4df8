// Stand-in for the WebRTC Android library's video track (part of a media library that can't run
// here): hands the frames of its source to its renderers while enabled and counts them.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
    volatile long framesSent;
    volatile int frameWidth;
    volatile int frameHeight;

    /** A remote track has no source. */
    VideoTrack(String id, VideoSource source) {
        super("video", id);
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    public void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    void onFrame(int width, int height) {
        if (disposed || !enabled()) return;
        framesSent++;
        frameWidth = width;
        frameHeight = height;
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(width, height));
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        renderers.clear();
        if (source != null) source.tracks.remove(this);
    }
}
