// Stand-in for the WebRTC Android library's renderer settings (drawing is a device part that
// can't run here).
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}

    public enum ScalingType { SCALE_ASPECT_FIT }
}
