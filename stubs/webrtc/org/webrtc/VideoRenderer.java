// Stand-in for the WebRTC Android library's video renderer (drawing is a device part that can't
// run here): frames carry their size only and must be handed back once, as native buffers must.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        private boolean released;

        I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public static void renderFrameDone(I420Frame frame) {
        synchronized (frame) {
            if (frame.released) throw new IllegalStateException("Frame " + frame + " released twice");
            frame.released = true;
        }
    }
}
