// Stand-in for the WebRTC Android library's SDP callbacks (part of a media library that can't run
// here).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
