// Stand-in for the WebRTC Android library's audio track (the microphone is a device part that
// can't run here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super("audio", id);
    }
}
