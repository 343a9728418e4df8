// Stand-in for the WebRTC Android library's video source (the camera is a device part that can't
// run here): passes the frames of its capturer on to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final VideoCapturer capturer;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
        if (capturer instanceof CameraCapturer) ((CameraCapturer) capturer).source = this;
    }

    void onFrameCaptured(int width, int height) {
        for (VideoTrack track : tracks) {
            track.onFrame(width, height);
        }
    }

    public void dispose() {
        if (capturer instanceof CameraCapturer && ((CameraCapturer) capturer).source == this) {
            ((CameraCapturer) capturer).source = null;
        }
        tracks.clear();
    }
}
