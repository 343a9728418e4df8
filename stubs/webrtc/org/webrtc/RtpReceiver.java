// Stand-in for the WebRTC Android library's RTP receiver (part of a media library that can't run
// here): the remote track one remote media line carries.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    final MediaStream stream;

    RtpReceiver(MediaStreamTrack track, MediaStream stream) {
        this.track = track;
        this.stream = stream;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
