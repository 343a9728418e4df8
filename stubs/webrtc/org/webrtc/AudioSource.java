// Stand-in for the WebRTC Android library's audio source (the microphone is a device part that
// can't run here): keeps its constraints until disposed.
package org.webrtc;

public class AudioSource {
    MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        constraints = null;
    }
}
