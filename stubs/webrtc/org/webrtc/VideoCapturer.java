// Stand-in for the WebRTC Android library's video capturer (the camera is a device part that
// can't run here).
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    /** Waits until the capture thread has stopped. */
    void stopCapture() throws InterruptedException;

    void dispose();
}
