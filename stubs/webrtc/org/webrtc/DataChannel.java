// Stand-in for the WebRTC Android library's data channel (part of a network library that can't
// run here). The stand-in peer connection rejects data media lines, so none is ever opened.
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
