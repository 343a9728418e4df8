// Stand-in for the WebRTC Android library's media track (part of a media library that can't run
// here): a kind, an id and an enabled state.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private final String kind;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return kind + ":" + id + (enabled ? "" : " (disabled)");
    }
}
