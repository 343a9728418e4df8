// Stand-in for the WebRTC Android library's stats callback (part of a media library that can't
// run here).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
