package com.velrebex.core.video;

import com.velrebex.core.jni.VecJIceServersT;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * AppRTCClient is the interface representing an AppRTC client.
 */
public interface AppRTCClient {
    /**
     * Struct holding the signaling parameters of an AppRTC room.
     */
    class SignalingParameters {
        /**
         * All fields are final, so the parameters cannot be reassigned after construction, though
         * the list and constraint objects they point to can still change.
         */
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final MediaConstraints pcConstraints;
        public final MediaConstraints videoConstraints;
        public final MediaConstraints audioConstraints;
        public final boolean audioOnly;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   MediaConstraints pcConstraints, MediaConstraints videoConstraints,
                                   MediaConstraints audioConstraints, boolean audioOnly) {
            // The list is stored by reference, not copied, so later changes the caller makes to it
            // show through iceServers.
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.pcConstraints = pcConstraints;
            this.videoConstraints = videoConstraints;
            this.audioConstraints = audioConstraints;
            this.audioOnly = audioOnly;
        }
    }

    void setCallArguments(CallArguments mCallArguments);

    /**
     * The send methods take the camera state with each message, so the receiver gets the sender's
     * current camera state alongside the event.
     */
    void sendVideoStarted(boolean started, int cameraState);

    void sendLocalDescription(final SessionDescription sdp, int cameraState, String identifier, long sdpTimestamp, long startingTimestamp);

    void sendLocalIceCandidate(final IceCandidate candidate, int cameraState, String identifier);

    void sendPoorNetwork(String identifier, boolean pickup);

    void disconnect();

    /**
     * Callback interface for messages delivered on signaling channel.
     */
    interface AppRTCSignalingEvents {
        /**
         * ICE servers reach startCall as VecJIceServersT, while getIceServers hands them back as a
         * List of PeerConnection.IceServer.
         */
        void startCall(boolean isIncoming, int cameraState, String session, VecJIceServersT iceServers);

        void pickupCall(String event, int cameraState);

        /**
         * Callback fired once a remote ICE candidate is received.
         */
        void onRemoteIceCandidate(final IceCandidate candidate, int cameraState, String event);

        /**
         * Callback fired once remote SDP is received.
         */
        void onRemoteDescription(final SessionDescription sdp, int cameraState, String revision);

        /**
         * Callback fired once channel is closed.
         */
        void onClose();

        /**
         * Callback fired once channel error happened.
         */
        void onError(final int error, final String errorType, int cameraState);

        void setDisconnected();
    }

    public List<PeerConnection.IceServer> getIceServers();
}
