// Stand-in for the WebRTC Android library's EGL wrapper (a graphics part that can't run here):
// one shared context token for the factory and the renderers; nothing is drawn.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};
    private volatile boolean released;

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase has been released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
