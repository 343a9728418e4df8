/*
 * Runs one call's WebRTC peer connections and passes their events to registered VideoCallListener
 * objects. Connections are kept per remote endpoint and per connection id. Signaling comes in
 * through the AppRTCSignalingEvents callbacks and goes out through the AppRTCClient;
 * startCallInternal builds or reuses a connection and sends an offer, and remote descriptions and
 * ICE candidates are routed to the matching connection. A renegotiation creates a connection under
 * a fresh id and moves the media of the connection in use onto it; the old one is closed once the
 * new one reports ICE connected. After ICE connects, a timer polls statistics and rates packet
 * loss and sent resolution as a GaugeState; enough low ratings in a row flag a poor network, and
 * later connections are then built without local video. Both the public control methods and the
 * per-connection event handlers read and write shared state: cameraState, the to and from
 * endpoints, and the poor-network counters.
 */
package com.velrebex.core.video;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.velrebex.core.jni.VecJIceServersT;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class VideoCall implements AppRTCClient.AppRTCSignalingEvents {
    /**
     * Three-level quality rating whose codes order the levels from worst (LOW, 0) to best (MAX,
     * 2); the stats timer compares these codes to keep the worse of two ratings.
     */
    public enum GaugeState implements Serializable {
        LOW(0), MEDIUM(1), MAX(2);
        /**
         * Code-to-constant index filled once by the static block below; get returns null for any
         * code other than 0, 1 or 2, as SparseArray does for an absent key.
         */
        private static final SparseArray<GaugeState> lookup = new SparseArray<GaugeState>();

        static {
            for (GaugeState kind : EnumSet.allOf(GaugeState.class)) {
                lookup.put(kind.getCode(), kind);
            }
        }

        private int code;

        GaugeState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static GaugeState get(int code) {
            return lookup.get(code);
        }
    }

    /**
     * Endpoint of the most recently created or started connection; renegotiation, the remote
     * render calls and the remote media queries all act on the connection in use for this
     * endpoint.
     */
    public int to;

    /**
     * Endpoint that was current before startCallInternal last moved to a new one; it equals to
     * unless a switch between endpoints is under way, and onPeerConnectionClosed uses that
     * difference to end the older endpoint.
     */
    public int from;

    /**
     * Endpoint id to a map of connection id to handler; several connections can coexist for one
     * endpoint during renegotiation, and every lookup without a connection id takes the entry
     * whose client is marked currently used.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<String,PeerConnectionEventsImpl>> mPeerConnections;

    /**
     * Per-endpoint priority sent with each local description; an endpoint with no entry reads as
     * 10000.
     */
    private Hashtable<Integer, Integer> mNegotiationPriorityForEndpoint;

    /**
     * Per-endpoint renegotiation counter sent with each local description; an endpoint with no
     * entry reads as 1, and setNegotiationParams increments it on each renegotiation.
     */
    private Hashtable<Integer, Integer> mNegotiationSequenceForEndpoint;

    private String connectionId;

    private Boolean remoteVideoStarted;

    private String mCallId;

    private boolean callOnHold;

    private boolean callHoldByMe;

    // Camera state: 0 = off, 1 = front camera, 2 = back camera
    private int cameraState = 1;

    private int audioState = 3;

    private Context mContext;

    private AppRTCClient appRtcClient;

    /**
     * Set once any connection of this call reaches ICE connected and never cleared in this class;
     * read through wasIceConnected.
     */
    private boolean mIceConnected;

    private long startTime;

    /**
     * True while ICE is being re-established; while it is set, requestRenegotiation keeps
     * mStartAudioOnly instead of clearing it.
     */
    private boolean mIsReconnecting;

    /**
     * Copy-on-write list, so every notification loop iterates a snapshot and a listener removed
     * during a loop still receives the event in progress.
     */
    CopyOnWriteArrayList<VideoCallListener> listeners;

    /**
     * Passed to createPeerConnectionFactory of every new client.
     */
    protected boolean hwCodec = true;

    private int startBitrate = 0;

    private boolean mIsScreenShare;

    /**
     * Explicit audio-only request; isStartAudioOnly also reports true while either poor-network
     * flag is set.
     */
    private boolean mStartAudioOnly;

    private String mRefVideoCallId;

    private int mFramesPerSeconds = 10;

    /**
     * RTT in milliseconds below mMinRTT rates MAX, from mMinRTT up to below mMaxRTT rates MEDIUM,
     * anything higher LOW; for example 700 ms rates MEDIUM and 1000 ms rates LOW.
     */
    private int mMinRTT = 500;

    private int mMaxRTT = 1000;

    private static final int HIGH_PACKET_LOSS = 8;

    private static final int LOW_PACKET_LOSS = 2;

    /**
     * Count of consecutive LOW ratings; when it would reach mTriggerSteps, mPoorNetworkDetected is
     * set and the count returns to 0.
     */
    private int mPoorNetworkDetector = 0;

    private boolean mPoorNetworkEnabled = true;

    /**
     * Detected comes from this class's own statistics, reported is set from outside through
     * setPoorNetworkReported; either one makes hasPoorNetworkFlag true.
     */
    private boolean mPoorNetworkDetected;

    private boolean mPoorNetworkReported;

    /**
     * Cumulative packetsSent and packetsLost of the previous sample, so getPacketLoss rates only
     * the packets of the last interval; both are zeroed whenever a stats timer starts.
     */
    private int mStatsPrevPacketsSent = 0;

    private int mStatsPrevPacketsLost = 0;

    private int mTriggerSteps = 3;

    /**
     * Stats polling period in milliseconds, 5000 by default; parseVideoQosData replaces it from a
     * value given in seconds.
     */
    private int mTriggerInterval = 5 * 1000;

    /**
     * Packet-loss percentages: below mLowPacketLoss rates MAX, from there up to below
     * mHighPacketLoss MEDIUM, anything higher LOW; with 2 and 8, a 3 percent loss rates MEDIUM.
     */
    private int mLowPacketLoss = 2;

    private int mHighPacketLoss = 8;

    /**
     * Last resolution rating; checkResolutionLevel notifies listeners only when it changes, and
     * each gauge sent to listeners is capped by it.
     */
    private GaugeState mResolutionGauge = GaugeState.MAX;

    /**
     * A sent frame whose longer side is at most 160 and shorter side at most 120 rates LOW;
     * 160x120 rates LOW, 320x240 rates MAX.
     */
    private static final int MIN_FRAME_HEIGHT = 120;
    private static final int MIN_FRAME_WIDTH = 160;
    private static final int MAX_FRAMES_PER_SECOND = 10;
    private static final int MIN_ROUND_TRIP_TIME = 500;
    private static final int MAX_ROUND_TRIP_TIME = 1000;
    /**
     * First stats poll runs this many milliseconds after the timer is set up on ICE connect.
     */
    private static final int TRIGGER_DELAY = 2 * 1000;
    private static final int TRIGGER_STEPS = 3;
    private static final int TRIGGER_INTERVAL = 5 * 1000;

    /**
     * Instances come only from create, which fills the maps every lookup method reads without a
     * null check.
     */
    private VideoCall() {
        listeners = new CopyOnWriteArrayList<>();
        mIsScreenShare = false;
    }

    /**
     * Builds a call with empty connection and negotiation maps and a random connection id, hands
     * callArguments to the signaling client, and takes camera, audio and screen-share settings
     * from callArguments; with null arguments the camera stays at 1, audio keeps its default and
     * screen share is off.
     */
    public static VideoCall create(String callId, CallArguments callArguments, AppRTCClient appRtcClient, Context context, String videoQosData) {
        VideoCall vCall = new VideoCall();
        vCall.mContext = context;

        vCall.mCallId = callId;
        vCall.remoteVideoStarted = null;
        vCall.callOnHold = false;
        vCall.mPeerConnections = new ConcurrentHashMap<>();
        vCall.mNegotiationPriorityForEndpoint = new Hashtable<>();
        vCall.mNegotiationSequenceForEndpoint = new Hashtable<>();

        vCall.setConnectionId(UUID.randomUUID().toString());

        appRtcClient.setCallArguments(callArguments);


        //Configs
        vCall.appRtcClient = appRtcClient;
        vCall.cameraState = callArguments != null ? callArguments.getCameraState() : vCall.cameraState;
        vCall.audioState = callArguments != null ? callArguments.getAudioState() : vCall.audioState;
        // Screen share only when the type is "screen" in any letter case; a null type gives a
        // normal call.
        vCall.mIsScreenShare = callArguments != null ? callArguments.getType() != null && callArguments.getType().equalsIgnoreCase("screen") : false;
        // A null or empty QoS string keeps every built-in threshold.
        if (videoQosData != null && !videoQosData.isEmpty()) {
            vCall.parseVideoQosData(videoQosData);
        }

        return vCall;
    }

    /**
     * Reads the five keys in this order; a missing or mistyped key throws JSONException, which is
     * logged, so fields read before that key keep their new values and later ones keep their
     * defaults.
     */
    private void parseVideoQosData(String videoQosData) {
        try {
            JSONObject data = new JSONObject(videoQosData);
            mPoorNetworkEnabled = data.getBoolean("enabled");
            mLowPacketLoss = data.getInt("lowPacketLossPercentage");
            mHighPacketLoss = data.getInt("highPacketLossPercentage");
            mTriggerSteps = data.getInt("triggerSteps");
            // Seconds to milliseconds, so 5 becomes 5000.
            mTriggerInterval = data.getInt("triggerIntervalSeconds") * 1000;
        } catch (JSONException e) {
            Logger.logW(Util.toString(e.getStackTrace()));
        }
    }


    public int getNegotiationSequence(int endpointId){
        int result = 1;
        if (mNegotiationSequenceForEndpoint != null){
            Integer sequence = mNegotiationSequenceForEndpoint.get(endpointId);
            if (sequence != null){
                result = sequence;
            }
        }
        return result;
    }

    public void setNegotiationSequence(int endpointId, int connectionRenegotiationSequence) {
        if (mNegotiationSequenceForEndpoint != null){
            mNegotiationSequenceForEndpoint.put(endpointId, connectionRenegotiationSequence);
        }
    }

    public int getNegotiationPriority(int endpointId) {
        int result = 10000;
        if (mNegotiationPriorityForEndpoint != null){
            Integer priority = mNegotiationPriorityForEndpoint.get(endpointId);
            if (priority != null) {
                result = priority;
            }
        }

        return result;
    }

    /**
     * A sequence of -1 increments the stored one, or starts at 1 for a new endpoint; a priority of
     * -1 stores 10000, replacing any random priority. Example: stored sequence 3, called with (-1,
     * -1), stores 4 and 10000. An explicit value is stored as given.
     */
    public void setNegotiationParams(int endpointId, int connectionRenegotiationSequence, int connectionRenegotiationPriority) {
        if (mNegotiationSequenceForEndpoint != null) {
            if (connectionRenegotiationSequence == -1) {
                if (mNegotiationSequenceForEndpoint.containsKey(endpointId)) {
                    connectionRenegotiationSequence = mNegotiationSequenceForEndpoint.get(endpointId) + 1;
                } else {
                    connectionRenegotiationSequence = 1;
                }
            }
            mNegotiationSequenceForEndpoint.put(endpointId, connectionRenegotiationSequence);
        }


        if (mNegotiationPriorityForEndpoint != null) {
            if (connectionRenegotiationPriority == -1) {
                connectionRenegotiationPriority = 10000;
            }
            mNegotiationPriorityForEndpoint.put(endpointId, connectionRenegotiationPriority);
        }
    }

    /**************************
     * VideoCall Listeners
     ***************************/
    public interface VideoCallListener {
        /**
         * Receives each local SDP with its endpoint's negotiation sequence and priority as read at
         * that moment; most listener methods also get the call id current at notification time,
         * which updateId can change.
         */
        void onLocalDescription(String callId, SessionDescription sdp, int endpointId, String connectionId, long negotiationSequence, long negotiationPriority);

        void onIceConnected(String callId, int endpointId);

        void onIceDisconnected(String callId, int endpointId);

        void onAddStream(String callId, boolean isScreenShare);

        void onRemoveStream(String callId, boolean isScreenShare);

        void setDisconnected();

        void startCall(String callId, boolean incoming, int endpointId, String connectionId, VecJIceServersT vecIceServers);

        void onPickupByOther(String callId, int endpointId);

        void pickupCall(String callId, int endpointId);

        void onPeerConnectionError(String callId, String description, int endpointId, PeerConnectionClient.PeerConnectionErrorType errorType);

        void onCameraStateChanged(String callId, int endpointId, int state);

        void onIncomingCall(String callId, String newCallId, int endpointId);

        void onClose(String callId);

        void onError(String callId, int errorCode, String description, int endpointId);

        void onPoorNetwork(boolean poor, boolean lowResolution);

        void onGaugeState(GaugeState gauge);

        void onPeerConnectionClosed(String callId, int endpointId);
    }

    /**
     * A listener already registered is not added again, so it receives each event once.
     */
    public synchronized void addVideoCallListener(VideoCallListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeVideoCallListener(VideoCallListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public synchronized boolean hasVideoCallListener(VideoCallListener listener) {
        return listeners.contains(listener);
    }

    public synchronized void removeVideoCallListeners() {
        if (listeners != null) {
            Logger.i("removeVideoCallListeners size: %d", listeners.size());
            listeners.clear();
        }
    }

    /**
     * Later notifications carry the new id; the signaling client gets the new arguments only while
     * it still exists.
     */
    public void updateId(String newId, CallArguments callArguments) {
        mCallId = newId;
        if(appRtcClient != null) {
            appRtcClient.setCallArguments(callArguments);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        removeVideoCallListeners();
        super.finalize();
    }

    /**
     * Call control
     */

    public void disconnect(boolean sendBye) {
        disconnect(sendBye, -1);
    }

    /**
     * With sendBye the signaling client is disconnected and dropped, after which
     * sendLocalDescription returns false and the other outgoing signaling calls do nothing. An
     * endpointId of -1 closes and forgets every endpoint; any other value only that one.
     * Exceptions are printed, not rethrown.
     */
    public synchronized void disconnect(boolean sendBye, int endpointId) {
        try {
            if (appRtcClient != null && sendBye) {
                appRtcClient.disconnect();
                appRtcClient = null;
            }

            if (endpointId == -1) {
                Set<Integer> keys = mPeerConnections.keySet();
                for (Integer endpointId1 : keys){
                    closePcByEndpointId(endpointId1);
                }
                mPeerConnections.clear();
            } else {
                closePcByEndpointId(endpointId);
                mPeerConnections.remove(endpointId);
            }

            // With no endpoint left, the poor-network counter and detection flag start fresh for
            // any later connection.
            if (mPeerConnections.size() == 0){
                mPoorNetworkDetected = false;
                mPoorNetworkDetector = 0;
            }


        } catch (Exception e) {
            System.out.println("Exception while disconnection peer connection: " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Closes an endpoint's connections in two passes: first each created client not in use, then
     * the first client found marked in use, which is unmarked before close so the handlers that
     * check isCurrentlyUsed treat it as inactive. The map entries stay; callers remove them.
     */
    private void closePcByEndpointId(int endpointId){
        ConcurrentHashMap<String,PeerConnectionEventsImpl> pcMap = null;
        if (mPeerConnections.containsKey(endpointId)){
            pcMap = mPeerConnections.get(endpointId);
        }

        if (pcMap != null) {
            PeerConnectionEventsImpl pc;

            for (Iterator<PeerConnectionEventsImpl> pcMapValuesIt = pcMap.values().iterator(); pcMapValuesIt.hasNext(); ) {
                pc = pcMapValuesIt.next();
                if (!pc.pc.isCurrentlyUsed()) {
                    if (pc.pc.isCreated()) {
                        Logger.logD("[RTC] closing not active pc");
                        if (mIsScreenShare) {
                            pc.pc.clearMediaStream(false);
                        } else {
                            // The flag passed says whether local video is active: camera on and
                            // not audio-only.
                            pc.pc.clearMediaStream(cameraState != 0 && !isStartAudioOnly());
                        }
                        pc.pc.setCurrentlyUsed(false);
                        pc.pc.close();
                    }
                }
            }

            for (Iterator<PeerConnectionEventsImpl> pcMapValuesIt = pcMap.values().iterator(); pcMapValuesIt.hasNext(); ) {
                pc = pcMapValuesIt.next();
                if (pc.pc.isCurrentlyUsed()) {
                    Logger.logD("[RTC] closing active pc");
                    pc.pc.setCurrentlyUsed(false);
                    pc.pc.close();
                    return;
                }
            }
        }
    }

    /**
     * True once any endpoint has an entry, even before its peer connection is created.
     */
    public boolean isPcCreated() {
        return mPeerConnections.size() > 0;
    }


    /**
     * Peer connection management
     */
    public void createPeerConnectionFactory(int endpointId, boolean incoming, String connectionId, List<PeerConnection.IceServer> iceServers) {
        // Acts only for a new endpoint, or for a known endpoint with a connection id it has not
        // seen yet; a known endpoint with a null id leaves everything unchanged.
        if (!mPeerConnections.containsKey(endpointId) || (connectionId != null && !mPeerConnections.get(endpointId).containsKey(connectionId))) {
            final PeerConnectionClient pc = new PeerConnectionClient(endpointId, mIsScreenShare);

            if(connectionId == null) {
                // A null id gets a random UUID so the new handler can still be keyed.
                connectionId = UUID.randomUUID().toString();
            }

            MediaConstraints pcConstraints = new MediaConstraints();
            MediaConstraints videoConstraints = new MediaConstraints();
            MediaConstraints audioConstraints = new MediaConstraints();

            // Local video is held between 2 and 24 frames per second.
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(2)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(24)));
            // Screen share only offers to receive video; other calls always receive audio and
            // receive video unless audio-only.
            if (mIsScreenShare) {
                pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            } else {
                pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isStartAudioOnly() ? "false" : "true"));
            }
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googImprovedWifiBwe", "true"));
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));

            // The side that is not incoming is the initiator. Video constraints go in when the
            // camera is on and not audio-only, or for screen share; audio constraints are left out
            // for screen share.
            AppRTCClient.SignalingParameters params = new AppRTCClient.SignalingParameters(iceServers, !incoming, pcConstraints, cameraState != 0 && !isStartAudioOnly() || mIsScreenShare ? videoConstraints : null, mIsScreenShare ? null : audioConstraints, isStartAudioOnly());
            PeerConnectionEventsImpl pcEvents = new PeerConnectionEventsImpl(pc, endpointId, params, connectionId);

            // Renegotiation on the same endpoint: each existing handler whose client is in use
            // hands its media to the new handler, and every existing client is unmarked.
            if (mPeerConnections != null && mPeerConnections.containsKey(endpointId)) {
                ConcurrentHashMap<String,PeerConnectionEventsImpl> currentPeerConnectionsMap = mPeerConnections.get(endpointId);
                if (currentPeerConnectionsMap != null){
                    for (Iterator<PeerConnectionEventsImpl> currentPeerConnectionsMapIterator = currentPeerConnectionsMap.values().iterator(); currentPeerConnectionsMapIterator.hasNext(); ){
                        PeerConnectionEventsImpl pcCurrent = currentPeerConnectionsMapIterator.next();
                        unsetCurrentlyUsedPCEventsImpl(pcCurrent, pcEvents);
                    }
                    currentPeerConnectionsMap.put(connectionId, pcEvents);
                }
            } else {
                // First connection to another endpoint: the media of the previous endpoint's
                // in-use connection moves over. For the call's first connection made through
                // startCallInternal, from equals endpointId and nothing is handed over.
                if(endpointId != from) {
                    PeerConnectionEventsImpl pcCurrent = getPeerConnectionEventForEndpoint(from, null);
                    unsetCurrentlyUsedPCEventsImpl(pcCurrent, pcEvents);
                }
                ConcurrentHashMap<String,PeerConnectionEventsImpl> pcEventsMap = new ConcurrentHashMap<>();
                pcEventsMap.put(connectionId, pcEvents);
                mPeerConnections.put(endpointId, pcEventsMap);
            }


            // Only the newest client is marked in use, and to now points at its endpoint.
            pc.createPeerConnectionFactory(mContext, hwCodec, pcEvents);
            pc.setCurrentlyUsed(true);
            to = endpointId;
        }
    }

    /**
     * Moves media from pcCurrent to the new handler when pcCurrent's client is in use: the media
     * stream and audio track always, the video track, source and capturer only while local video
     * is active. The old client is kept as pcOLD so onIceConnected or removeCurrentPc can finish
     * or undo the handover. pcCurrent is unmarked in every case; a null pcCurrent is ignored.
     */
    private void unsetCurrentlyUsedPCEventsImpl(PeerConnectionEventsImpl pcCurrent, PeerConnectionEventsImpl pcEvents){
        if (pcCurrent != null) {
            if (pcCurrent.pc.isCurrentlyUsed()) {
                PeerConnectionClient pc = pcEvents.pc;

                pcEvents.setPcOLD(pcCurrent.pc);

                pcEvents.pc.setMediaStream(pcCurrent.pc.getMediaStream());

                if (cameraState != 0 && !isStartAudioOnly()) {
                    pc.setVideoTrack(pcCurrent.pc.getVideoTrack());
                    pc.setVideoSource(pcCurrent.pc.getVideoSource());
                    pc.setVideoCapturer(pcCurrent.pc.getVideoCapturer());
                }
                pc.setAudioTrack(pcCurrent.pc.getAudioTrack());
            }
            pcCurrent.pc.setCurrentlyUsed(false);
        }
    }

    /**
     * Returns false once the signaling client is gone, as after disconnect with sendBye.
     */
    public boolean sendLocalDescription(SessionDescription sdp, int endpointId, String connectionId, long negotiationSequence, long negotiationPriority) {
        boolean sent = false;
        if (appRtcClient != null) {
            appRtcClient.sendLocalDescription(sdp, endpointId, connectionId, negotiationSequence, negotiationPriority);
            sent = true;
        }
        return sent;
    }

    public void sendLocalIceCandidate(IceCandidate candidate, int endpointId, String connectionId) {
        if (appRtcClient != null) {
            appRtcClient.sendLocalIceCandidate(candidate, endpointId, connectionId);
        }
    }

    public void iceDisconnected(boolean sendBye, int endpointId) {
        disconnect(sendBye, endpointId);
    }

    /**
     * Video control
     */

    public void startVideoSource(int endpointId) {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null) {
            pc.startVideoSource();
        }
    }

    public void stopVideoSource(int endpointId) {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null) {
            pc.stopVideoSource();
        }
    }

    /**
     * Returns false and does nothing without a client in use, with the camera off, or while either
     * poor-network flag is set.
     */
    public boolean startCamera(int endpointId) {
        boolean isStarted = false;
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null && cameraState != 0 && !hasPoorNetworkFlag()) {
            pc.startCamera();
            isStarted = true;
        }
        return isStarted;
    }

    /**
     * Same guards as startCamera.
     */
    public boolean stopCamera(int endpointId) {
        boolean isStopped = false;
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null && cameraState != 0 && !hasPoorNetworkFlag()) {
            pc.stopCamera();
            isStopped = true;
        }
        return isStopped;
    }

    /**
     * Renegotiates only when the camera moves between off and on: the XOR is true for 1 to 0 or 0
     * to 2, and false for 1 to 2, which goes to the private switchCamera to change lens on the
     * live connection.
     */
    public boolean switchCamera(int newCameraState, int endpointId) {
        boolean sendEvent = false;
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null) {
            boolean shouldRenegotiate = (newCameraState == 0) ^ (cameraState == 0);
            if (shouldRenegotiate) {
                // cameraState changes first so the renegotiated connection is built with the new
                // video setting.
                cameraState = newCameraState;
                requestRenegotiation();
                sendEvent = true;
            } else {
                sendEvent = switchCamera(newCameraState, pc, endpointId);
            }
        }
        return sendEvent;
    }

    private PeerConnectionClient getPeerConnectionClientForEndpoint(int endpointId){
        return getPeerConnectionClientForEndpoint(endpointId,null);
    }

    /**
     * With a connection id, returns that exact client or null; without one, the client marked in
     * use, or null if none is.
     */
    private PeerConnectionClient getPeerConnectionClientForEndpoint(int endpointId, String connectionId){
        ConcurrentHashMap<String,PeerConnectionEventsImpl> pcMap = null;
        if (mPeerConnections.containsKey(endpointId)) {
            pcMap = mPeerConnections.get(endpointId);
        }

        if (pcMap != null) {
            if (connectionId != null) {
                if (pcMap.containsKey(connectionId)) {
                    return pcMap.get(connectionId).pc;
                }
            } else {
                PeerConnectionEventsImpl pc;

                for (Iterator<PeerConnectionEventsImpl> pcMapValuesIt = pcMap.values().iterator(); pcMapValuesIt.hasNext(); ) {
                    pc = pcMapValuesIt.next();
                    if (pc.pc.isCurrentlyUsed()) {
                        return pc.pc;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same lookup returning the handler; an empty id counts as no id, and an unknown id gives
     * null.
     */
    private PeerConnectionEventsImpl getPeerConnectionEventForEndpoint(int endpointId, String connectionId){
        ConcurrentHashMap<String, PeerConnectionEventsImpl> pcMap = null;
        if (mPeerConnections.containsKey(endpointId)) {
            pcMap = mPeerConnections.get(endpointId);
        }

        if (pcMap != null) {
            if (!TextUtils.isEmpty(connectionId)) {
                return pcMap.get(connectionId);
            } else {
                PeerConnectionEventsImpl pc;

                for (Iterator<PeerConnectionEventsImpl> pcMapValuesIt = pcMap.values().iterator(); pcMapValuesIt.hasNext(); ) {
                    pc = pcMapValuesIt.next();
                    if (pc.pc.isCurrentlyUsed()) {
                        return pc;
                    }
                }
            }
        }

        return null;
    }

    /**
     * With a null id removes at most one entry whose client is not in use, the first met in the
     * map's iteration order; with an id removes that entry whatever its state.
     */
    private void clearPeerConnections(int endpointId, String connectionId) {
        ConcurrentHashMap<String,PeerConnectionEventsImpl> pcMap = null;
        if (mPeerConnections.containsKey(endpointId)) {
            pcMap = mPeerConnections.get(endpointId);
        }

        if (pcMap != null) {
            if(connectionId == null) {
                Set<String> keys = pcMap.keySet();
                for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    PeerConnectionEventsImpl pc = pcMap.get(key);
                    if(!pc.pc.isCurrentlyUsed()){
                        pcMap.remove(key);
                        break;
                    }
                }
            } else {
                pcMap.remove(connectionId);
            }
        }
    }

    /**
     * For 1 or 2 the lens is switched when the client faces the other way and the state differs;
     * otherwise, if the camera was off, a renegotiation starts. Leaving 0 sends video-started
     * true, entering 0 sends false. cameraState ends at the requested value, and true is returned
     * when an event was sent or the lens changed.
     */
    private boolean switchCamera(int state, PeerConnectionClient pc, int endpointId) {
        boolean posChange = false;
        boolean toSendEvent = false;

        switch (state) {
            case 0:
                if (pc != null) {
                    if (cameraState != 0) {
                        cameraState = 0;
                        requestRenegotiation();
                        toSendEvent = true;
                    }
                }
                cameraState = 0;
                if (toSendEvent) {
                    appRtcClient.sendVideoStarted(false, endpointId);
                }

                break;
            case 1:
                if (pc != null) {
                    if (!pc.isUseFrontFacingCamera() && cameraState != 1) {
                        pc.switchCamera();
                        posChange = true;
                        toSendEvent = cameraState == 0;
                    } else if (cameraState == 0) {
                        requestRenegotiation();
                        toSendEvent = true;
                    }
                    System.gc();
                    Runtime.getRuntime().gc();
                }
                cameraState = 1;
                if (toSendEvent) {
                    appRtcClient.sendVideoStarted(true, endpointId);
                }

                break;
            case 2:
                if (pc != null) {
                    if (pc.isUseFrontFacingCamera() && cameraState != 2) {
                        pc.switchCamera();
                        toSendEvent = cameraState == 0;
                        posChange = true;
                    } else if (cameraState == 0) {
                        requestRenegotiation();
                        toSendEvent = true;
                    }
                    System.gc();
                    Runtime.getRuntime().gc();
                }
                cameraState = 2;
                if (toSendEvent) {
                    appRtcClient.sendVideoStarted(true, endpointId);
                }

                break;
        }
        return toSendEvent || posChange;
    }

    public void setAudioState(int state) {
        this.audioState = state;
    }

    public int getAudioState() {
        return audioState;
    }

    public int getCameraState() {
        return cameraState;
    }

    /**
     * VideoRendes
     */
    public void removeRemoteRendererFromCall() {
        Logger.d("removeRemoteRendererFromCall endpointId = %s, callId = %s", to, mCallId);
        // Acts on the in-use connection of the endpoint in to; nothing happens without one.
        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(to, null);
        if (peerConnectionEvents != null) {
            peerConnectionEvents.pc.removeRemoteRender();
        }
    }

    public void restoreRemoteRender() {
        Logger.d("restoreRemoteRender endpointId = %s, callId = %s", to, mCallId);
        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(to, null);
        if (peerConnectionEvents != null) {
            peerConnectionEvents.pc.restoreRemoteRender();
        }
    }

    /**
    * Call Operations
    * */
    public void requestRenegotiation() {
        // Outside a reconnect, a renegotiation drops an explicit audio-only request; a
        // poor-network flag still makes isStartAudioOnly true.
        if (!mIsReconnecting) {
            mStartAudioOnly = false;
        }
        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(to, null);

        if (peerConnectionEvents != null) {
            // Bumps the sequence and resets the priority to 10000; the fresh connection id means
            // startCallInternal finds no handler and builds a new connection as initiator with the
            // current renders and ICE servers.
            setNegotiationParams(to, -1, -1);
            String connectionId = UUID.randomUUID().toString();
            startCallInternal(peerConnectionEvents.pc.getLocalRender(), peerConnectionEvents.pc.getRemoteRender(), false, to, connectionId, peerConnectionEvents.appRtcParameters.iceServers);
        }
    }

    /**
     * Variant with explicit renders: ICE servers come from the connection in use or, without one,
     * from the signaling client; it returns false only when neither exists, after the negotiation
     * params were already bumped.
     */
    public boolean requestRenegotiation(VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender) {
        if (!mIsReconnecting) {
            mStartAudioOnly = false;
        }
        setNegotiationParams(to, -1, -1);
        String connectionId = UUID.randomUUID().toString();
        List<PeerConnection.IceServer> iceServers;

        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(to, null);
        if (peerConnectionEvents != null) {
            iceServers = peerConnectionEvents.appRtcParameters.iceServers;
        } else {
            if (appRtcClient == null) {
                return false;
            }
            iceServers = appRtcClient.getIceServers();
        }
        startCallInternal(localRender, remoteRender, false, to, connectionId, iceServers);
        return true;
    }

    public void startCallInternal(VideoRenderer.Callbacks localRender,
                                  VideoRenderer.Callbacks remoteRender, boolean incoming, int endpointId,
                                  String connectionId, List<PeerConnection.IceServer> iceServers) {

        PeerConnectionEventsImpl pcEvents = getPeerConnectionEventForEndpoint(endpointId, connectionId);

        // No handler for this endpoint and id: to moves into from, and from falls back to
        // endpointId when the old endpoint has no entry, so from differs from to only during a
        // real switch.
        if (pcEvents == null) {
            from = to;
            to = endpointId;
            if (!mPeerConnections.containsKey(from)){
                from = endpointId;
            }
            createPeerConnectionFactory(endpointId, incoming, connectionId, iceServers);
            pcEvents = getPeerConnectionEventForEndpoint(endpointId, connectionId);

            if (!mNegotiationSequenceForEndpoint.containsKey(endpointId)) {
                mNegotiationSequenceForEndpoint.put(endpointId, 1);
            }
            if (!mNegotiationPriorityForEndpoint.containsKey(endpointId)) {
                // nextInt(89999) yields 0 to 89998, so the first priority falls between 10000 and
                // 99998 and is never below the 10000 a reset stores.
                mNegotiationPriorityForEndpoint.put(endpointId, (new Random()).nextInt(89999) + 10000);
            }
        }

        // A client that already has its peer connection keeps it; otherwise it is built with the
        // front camera when cameraState is 1.
        if (pcEvents.pc.isCreated()) {
            Logger.logW("PeerConnection already Created");
        } else {
            Logger.i("createPeerConnection");
            pcEvents.pc.createPeerConnection(localRender, remoteRender, pcEvents.appRtcParameters, startBitrate, cameraState == 1);
        }

        pcEvents.renderEGLContext = pcEvents.pc.getRenderContext();

        // Only the initiating side sends an offer; an incoming call waits for the remote
        // description.
        if (!incoming)
            pcEvents.pc.createOffer();
    }

    public void receiveRemoteDescription(SessionDescription sdp, int endpointId, String connectionId) {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId, connectionId);
        if (pc != null) {
            pc.setRemoteDescription(sdp);
            PeerConnectionEventsImpl pcEvents = (PeerConnectionEventsImpl) pc.getEvents();
            // An answer comes only from the non-initiator and only while the map holds at most one
            // endpoint; during a switch between two endpoints no answer is made here.
            if (!pcEvents.getAppRtcParameters().initiator && mPeerConnections.size()<=1) {
                pc.createAnswer();
            }
        }
    }

    public void receiveRemoteIceCandidate(IceCandidate candidate, int endpointId, String connectionId) {
        PeerConnectionEventsImpl pcEvents = getPeerConnectionEventForEndpoint(endpointId, connectionId);
        if (pcEvents == null) {
            Logger.e("onRemoteIceCandidate(): pcEvents==null !!!!! on endpoint: %s connection ID: %s", endpointId, connectionId);
        } else {
            PeerConnectionClient pc = pcEvents.pc;
            // Candidates for a connection already ICE-connected, or for an unknown handler, are
            // logged and dropped.
            if (pc != null && !pcEvents.isIceConnected()) {
                pc.addRemoteIceCandidate(candidate);
            } else {
                Logger.e("onRemoteIceCandidate(): pc==%s !!!!! on endpoint: %s connection ID: %s", pc, endpointId, connectionId);
            }
        }

    }

    public boolean isRemoteVideoStarted() {
        // An explicit value set through setRemoteVideoStarted wins; null defers to the connection
        // in use, and with none there is no remote video.
        if (remoteVideoStarted == null) {
            PeerConnectionClient pc = getPeerConnectionClientForEndpoint(to);
            if (pc != null) {
                return pc.hasRemoteVideo();
            }
        }
        return remoteVideoStarted != null && remoteVideoStarted;
    }

    public void setRemoteVideoStarted(Boolean remoteVideoStarted) {
        this.remoteVideoStarted = remoteVideoStarted;
    }

    /**
     * With no client in use, remote audio counts as started.
     */
    public boolean isRemoteAudioStarted() {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(to);
        return pc != null ? pc.hasRemoteAudio() : true;
    }

    public boolean isCallOnHold() {
        return callOnHold;
    }

    public void setCallOnHold(boolean callOnHold, boolean byMe) {
        this.callOnHold = callOnHold;
        this.callHoldByMe = byMe;
    }

    public boolean isCallHoldByMe() {
        return callHoldByMe;
    }

    public void callVideoHold(int endpointId) {
        stopVideoSource(endpointId);
    }

    public void callAudioHold(int endpointId) {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null) {
            pc.setAudioEnabled(false);
        }
    }

    /**
     * Starts the video source and returns false when the camera is on; with the camera off it
     * returns true.
     */
    public boolean callVideoResume(int endpointId) {
        boolean sentState = false;
        if (cameraState != 0) {
            startVideoSource(endpointId);
            sentState = true;
        }
        return !sentState;
    }

    public void callAudioResume(int endpointId) {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        if (pc != null) {
            pc.setAudioEnabled(true);
        }
    }

    /**
     * CALL related
     */


    private void notifyPoorNetwork(boolean poor, boolean lowResolution) {
        for (VideoCallListener listener : listeners) {
            listener.onPoorNetwork(poor, lowResolution);
        }
    }

    /**
     * Rates the first local ssrc report: with checkVideo one that has googFrameHeightSent,
     * otherwise one with audioInputLevel. Returns quality then resolution; quality is null when no
     * such report exists, and resolution stays MAX unless video was rated.
     */
    private GaugeState[] manageStatReportColor(StatsReport[] reports, boolean checkVideo) {

        GaugeState gaugeState = null;
        GaugeState gStateResolution = GaugeState.MAX;

        for (int i = 0; i < reports.length; i++) {
            StatsReport report = reports[i];
            if (report.type.equalsIgnoreCase("ssrc")) {

                if (checkVideo) {
                    if (isLocalReport(report, true)) {
                        int[] resolution = getResolutionReport(report.values);
                        int framesPerSecond = getFramesPerSecond(report.values);
                        int rtt = getRtt(report.values);
                        double packetLoss = getPacketLoss(report.values);
                        GaugeState[] gaugeStates = determineLevels(resolution, framesPerSecond, rtt, packetLoss);
                        gaugeState = gaugeStates[0];
                        gStateResolution = gaugeStates[1];
                        break;
                    }
                } else if (isLocalReport(report, false)) {
                    int rtt = getRtt(report.values);
                    double packetLoss = getPacketLoss(report.values);
                    gaugeState = determineAudioLevel(rtt, packetLoss);
                    break;
                }
            }
        }
        return new GaugeState[] { gaugeState, gStateResolution };
    }

    /**
     * While a poor-network flag holds the level is only recorded; otherwise a change reaches
     * listeners as onPoorNetwork(false, lowResolution).
     */
    private void checkResolutionLevel(GaugeState gStateResolution) {
        if (hasPoorNetworkFlag()) {
            mResolutionGauge = gStateResolution;
        } else {
            if (mResolutionGauge != gStateResolution) {
                boolean lowResolution = gStateResolution == GaugeState.LOW;
                Logger.d("[cos] PoorNetworkDetected - low resolution: " + lowResolution);
                notifyPoorNetwork(false, lowResolution);
            }
            mResolutionGauge = gStateResolution;
        }
    }

    private boolean isLocalReport(StatsReport report, boolean video) {
        boolean isLocalReport = false;
        for (StatsReport.Value value : report.values) {
            if (!video && "audioInputLevel".equals(value.name) ||
                    (video && "googFrameHeightSent".equals(value.name))) {
                isLocalReport = true;
                break;
            }
        }
        return isLocalReport;
    }

    /**
     * A missing width or height parses as -1. The result is longer side then shorter side, so
     * orientation does not matter: 240x320 and 320x240 both give 320 and 240.
     */
    private int[] getResolutionReport(StatsReport.Value[] items) {
        String frameHeightSent = "-1";
        String frameWidthSent = "-1";
        for (int i = 0; i < items.length; i++) {
            if (items[i].name.equalsIgnoreCase("googFrameHeightSent")) {
                frameHeightSent = items[i].value;
            } else if (items[i].name.equalsIgnoreCase("googFrameWidthSent")) {
                frameWidthSent = items[i].value;
            }
        }
        int fWidth = Integer.parseInt(frameWidthSent);
        int fHeight = Integer.parseInt(frameHeightSent);

        return new int[] { Math.max(fWidth, fHeight), Math.min(fWidth, fHeight)};
    }

    private int getFramesPerSecond(StatsReport.Value[] items) {
        String framesPerSecondSent = "-1";
        for (int i = 0; i < items.length; i++) {
            if (items[i].name.equalsIgnoreCase("googFrameRateSent")) {
                framesPerSecondSent = items[i].value;
                break;
            }
        }
        return Integer.parseInt(framesPerSecondSent);
    }

    /**
     * A missing googRtt returns -1, which determineLevelRtt rates MAX.
     */
    private int getRtt(StatsReport.Value[] items) {
        String rttMeasured = "-1";
        for (int i = 0; i < items.length; i++) {
            if (items[i].name.equalsIgnoreCase("googRtt")) {
                rttMeasured = items[i].value;
                break;
            }
        }
        return Integer.parseInt(rttMeasured);
    }

    /**
     * Loss of the last interval as a percentage, using and then replacing the previous cumulative
     * counts.
     */
    private double getPacketLoss(StatsReport.Value[] items) {
        int packetsLost = -1;
        int packetsCount = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].name.equalsIgnoreCase("packetsLost")) {
                packetsLost = Integer.parseInt(items[i].value);
            } else if (items[i].name.equalsIgnoreCase("packetsSent")) {
                packetsCount = Integer.parseInt(items[i].value);
            }
        }
        Logger.logD("WEBRTC STATS 1: packets: " + packetsCount + " packets lost " + packetsLost);

        double packetLoss = 0;
        // Example: packetsSent 1000 after 800 and packetsLost 12 after 6 give 6 / 200 * 100 = 3
        // percent, MEDIUM with the default thresholds. No new packets gives 0. When packetsSent is
        // 0 or packetsLost is absent, the baseline resets and -0 is returned, which rates MAX.
        if (packetsCount != 0 && packetsLost != -1) {
            int deltaAll = packetsCount - mStatsPrevPacketsSent;
            int deltaLost = packetsLost - mStatsPrevPacketsLost;

            mStatsPrevPacketsLost = packetsLost;
            mStatsPrevPacketsSent = packetsCount;

            packetLoss = deltaAll != 0 ? ((double) deltaLost/(double) deltaAll) * 100 : 0;
        } else {
            packetLoss = -0f;
            mStatsPrevPacketsSent = 0;
            mStatsPrevPacketsLost = 0;
        }
        return packetLoss;
    }

    /**
     * Only the packet-loss level becomes the quality rating; the frame-rate and RTT levels are
     * computed for the log line only.
     */
    private GaugeState[] determineLevels(int[] frameWidthHeight, int framesPerSecond, int rtt, double packetLoss) {
        GaugeState levelResolution = determineLevelResolution(frameWidthHeight);
        GaugeState levelFrame = determineLevelFramesPerSecond(framesPerSecond);
        GaugeState levelRtt = determineLevelRtt(rtt);
        GaugeState levelPacketLoss = determineLevelPacketLoss(packetLoss);

        Logger.logW("[cos] WEBRTC STATS: Resolution: " + levelResolution.name() + " frameWidth " + frameWidthHeight[0] + "x" + frameWidthHeight[1] + " Framerate: " + levelFrame.name() + " framesPerSecond " + framesPerSecond + " Rtt: " + levelRtt.name() + " RTT " + rtt + " Packets lost: " + packetLoss + "%");
        return new GaugeState[] {levelPacketLoss, levelResolution};
    }

    /**
     * As for video, RTT is only logged and the packet-loss level is the rating.
     */
    private GaugeState determineAudioLevel(int rtt, double packetLoss) {
        GaugeState levelRtt = determineLevelRtt(rtt);
        GaugeState levelPacketLoss = determineLevelPacketLoss(packetLoss);

        Logger.logW("WEBRTC STATS: Audio Rtt: " + levelRtt.name() + " RTT " + rtt + " Packets lost: " + packetLoss + "%");
        return levelPacketLoss;
    }

    private GaugeState determineLevelResolution(int[] frameWidthHeight) {
        // Both sides must be small; 640x120 rates MAX.
        if (frameWidthHeight[0] <= MIN_FRAME_WIDTH && frameWidthHeight[1] <= MIN_FRAME_HEIGHT) {
            return GaugeState.LOW;
        }
        return GaugeState.MAX;
    }

    /**
     * Never LOW: a rate below mFramesPerSeconds, including a missing -1, rates MEDIUM.
     */
    private GaugeState determineLevelFramesPerSecond(int framesPerSecond) {
        if (framesPerSecond >= mFramesPerSeconds) {
            return GaugeState.MAX;
        }
        return GaugeState.MEDIUM;
    }

    private GaugeState determineLevelRtt(int rtt) {
        if (rtt < mMinRTT) {
            return GaugeState.MAX;
        } else if (rtt >= mMinRTT && rtt < mMaxRTT) {
            return GaugeState.MEDIUM;
        } else {
            return GaugeState.LOW;
        }
    }

    private GaugeState determineLevelPacketLoss(double packetLoss) {
        if (packetLoss < mLowPacketLoss) {
            return GaugeState.MAX;
        } else if (packetLoss >= mLowPacketLoss && packetLoss < mHighPacketLoss) {
            return GaugeState.MEDIUM;
        } else {
            return GaugeState.LOW;
        }
    }

    /**
     * Counts consecutive LOW ratings while no flag is set; any other rating, or a flag already
     * set, resets the count. With mTriggerSteps 3, counts 0 and 1 just increment and the third LOW
     * in a row triggers, so with 5 second ticks after a 2 second delay detection comes 12 seconds
     * after ICE connects at the earliest.
     */
    private void checkForPoorNetwork(GaugeState gaugeState, boolean videoEnabled) {
        if (!hasPoorNetworkFlag() && gaugeState == GaugeState.LOW) {
            if (!mPoorNetworkDetected) {

                if ((mPoorNetworkDetector + 1) >= mTriggerSteps) {
                    Logger.d("[cos] PoorNetworkDetected");
                    mPoorNetworkDetected = true;
                    mPoorNetworkDetector = 0;

                    // The detected flag is set even without a signaling client, but the report,
                    // the renegotiation and the listener call need one. Because the flag makes
                    // isStartAudioOnly true, the renegotiated connection is built without local
                    // video unless it is a screen share.
                    if (appRtcClient != null) {
                        appRtcClient.sendPoorNetwork(mCallId, false);
                        // Skipped when the poor network was already reported from outside.
                        if (!mPoorNetworkReported) {
                            if (videoEnabled) {
                                requestRenegotiation();
                            }
                            notifyPoorNetwork(true, false);
                        }
                    }
                } else {
                    mPoorNetworkDetector++;
                }
            }
        } else {
            mPoorNetworkDetector = 0;
        }
    }

    /**
     * Callbacks
     */

    @Override
    public void startCall(boolean incoming, int endpointId, String connectionId, VecJIceServersT vecIceServers) {
        // The signaling callbacks below forward to every listener, adding the current call id
        // where the listener method takes one.
        for (VideoCallListener listener : listeners)
            listener.startCall(mCallId, incoming, endpointId, connectionId, vecIceServers);
    }

    public void onIncomingCall(String newCallId, int endpointId) {
        for (VideoCallListener listener : listeners)
            listener.onIncomingCall(mCallId, newCallId, endpointId);
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp, int endpointId, String connectionId) {
        receiveRemoteDescription(sdp, endpointId, connectionId);
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate, int endpointId, String connectionId) {
        receiveRemoteIceCandidate(candidate, endpointId, connectionId);
    }

    @Override
    public void onClose() {
        for (VideoCallListener listener : listeners)
            listener.onClose(mCallId);
    }


    @Override
    public void onError(int scope, String description, int endpointId) {
        for (VideoCallListener listener : listeners)
            listener.onError(mCallId, scope, description, endpointId);
    }

    @Override
    public void pickupCall(String callId, int endpointId) {
        // Forwards the caller's call id rather than mCallId.
        for (VideoCallListener listener : listeners)
            listener.pickupCall(callId, endpointId);
    }

    @Override
    public void setDisconnected() {
        for (VideoCallListener listener : listeners)
            listener.setDisconnected();
    }


    /**
     * Getters - Setters
     */


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long mStartTime) {
        this.startTime = mStartTime;
    }

    public boolean isIsReconnecting() {
        return mIsReconnecting;
    }

    /**
     * Entering reconnect clears poor-network detection and its counter; leaving reconnect changes
     * nothing else.
     */
    public void setIsReconnecting(boolean newValue) {
        this.mIsReconnecting = newValue;
        if (newValue) {
            mPoorNetworkDetected = false;
            mPoorNetworkDetector = 0;
        }
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Reads the ICE flag of the endpoint's in-use connection; false without one.
     */
    public boolean isIceConnected(int endpointId) {
        PeerConnectionClient pc = getPeerConnectionClientForEndpoint(endpointId);
        return pc != null ? ((PeerConnectionEventsImpl) pc.getEvents()).isIceConnected() : false;
    }

    public boolean isIceConnected(int endpointId, String connectionId) {
        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(endpointId, connectionId);
        return peerConnectionEvents != null ? peerConnectionEvents.isIceConnected() : false;
    }

    /**
     * True while a handler exists that has not reached ICE connected.
     */
    public boolean isWatingForSdp(int endpointId, String connectionId) {
        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(endpointId, connectionId);
        return peerConnectionEvents != null && !peerConnectionEvents.isIceConnected();
    }

    public boolean wasIceConnected() {
        return mIceConnected;
    }

    /**
     * Rolls back an unfinished handover: when the in-use handler still holds its previous client,
     * that client is marked in use again, the new one is unmarked, cleared and closed, its entry
     * removed, and listeners get the current camera state. Without a previous client nothing
     * happens.
     */
    public void removeCurrentPc(int endpointId) {
        PeerConnectionEventsImpl peerConnectionEvents = getPeerConnectionEventForEndpoint(endpointId, null);
        if (peerConnectionEvents != null) {
            if (peerConnectionEvents.pcOLD != null) {
                peerConnectionEvents.pcOLD.setCurrentlyUsed(true);
                peerConnectionEvents.pc.setCurrentlyUsed(false);
                peerConnectionEvents.pc.clearMediaStream(!mIsScreenShare && peerConnectionEvents.pcOLD.getVideoTrack() != null);
                peerConnectionEvents.pc.close();
                clearPeerConnections(endpointId, peerConnectionEvents.mConnectionId);
                peerConnectionEvents.onCameraStateChanged(cameraState == 0,
                        cameraState == 1, null);
            }
        }
    }

    /**
     * Clearing the reported flag also clears local detection, so both poor-network sources reset;
     * setting it leaves detection as it is.
     */
    public void setPoorNetworkReported(boolean poorNetworkReported) {
        this.mPoorNetworkReported = poorNetworkReported;
        if (!poorNetworkReported) {
            mPoorNetworkDetected = false;
        }
    }

    public boolean hasPoorNetworkFlag() {
        return mPoorNetworkDetected || mPoorNetworkReported;
    }

    /**
     * Either an explicit request or any poor-network flag makes the call audio-only.
     */
    public boolean isStartAudioOnly() {
        return mStartAudioOnly || hasPoorNetworkFlag();
    }

    /**
     * The camera goes to off for either argument, true or false.
     */
    public void setStartAudioOnly(boolean starAudioOnly) {
        mStartAudioOnly = starAudioOnly;
        cameraState = 0;
    }

    public void setPoorNetworkDetected(boolean poorNetworkDetected) {
        mPoorNetworkDetected = poorNetworkDetected;
    }

    public void setCameraState(int cameraState) {
        this.cameraState = cameraState;
    }

    public boolean isScreenShare() {
        return mIsScreenShare;
    }

    public void setRefVideoCallId(String refVideoCallId) {
        this.mRefVideoCallId = refVideoCallId;
    }

    public String getRefVideoCallId() {
        return mRefVideoCallId;
    }

    public String getCallId() {
        return mCallId;
    }

    /**
     * PeerConnectionEvents
     */
    private class PeerConnectionEventsImpl implements PeerConnectionClient.PeerConnectionEvents {

        /**
         * One handler per connection: pc is the client it serves and pcOLD the client it replaced,
         * kept until ICE connects or the handover is undone.
         */
        private PeerConnectionClient pc;
        private int endpointId;
        /**
         * Per-connection ICE flag, separate from the call-wide field of the same name.
         */
        private boolean mIceConnected;
        /**
         * Stats timer of this connection, started on ICE connect and cancelled by cleanUp or a
         * restart.
         */
        private Timer t;
        private PeerConnectionClient pcOLD;
        private String mConnectionId;
        public AppRTCClient.SignalingParameters appRtcParameters;
        private EglBase.Context renderEGLContext;

        public PeerConnectionEventsImpl(PeerConnectionClient pc, int endpointId, AppRTCClient.SignalingParameters params, String connectionId) {
            this.pc = pc;
            this.endpointId = endpointId;
            appRtcParameters = params;
            mConnectionId = connectionId;
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            // Sequence and priority are read when the description is produced, so they reflect the
            // latest setNegotiationParams for this endpoint.
            for (VideoCallListener listener : listeners)
                listener.onLocalDescription(mCallId, sdp, endpointId, mConnectionId, getNegotiationSequence(endpointId) ,getNegotiationPriority(endpointId));
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            sendLocalIceCandidate(candidate, endpointId, mConnectionId);
        }

        @Override
        public void onIceConnected() {
            Logger.logD("PantICE", "onIceConnected: " + endpointId);
            // Finishes a handover: the replaced client is unmarked and its media cleared; when
            // that client's camera had been stopped, the camera stays stopped and video-stopped is
            // sent. It is then closed, and one entry not in use is removed from the map.
            if (pcOLD != null) {

                pcOLD.setCurrentlyUsed(false);

                if (!mIsScreenShare) {
                    pcOLD.clearMediaStream(cameraState != 0 && !isStartAudioOnly());
                    if (pcOLD.isCameraStopped()) {
                        stopCamera(endpointId);
                        appRtcClient.sendVideoStarted(false, endpointId);
                    }
                } else {
                    pcOLD.clearMediaStream(false);
                }

                pcOLD.close();
                pcOLD = null;
                clearPeerConnections(endpointId, null);
            }

            // A connected call drops the audio-only request and reconnect state; resetting the
            // resolution level to MAX tells listeners the low resolution is over if it was LOW.
            mStartAudioOnly = false;
            mIceConnected = true;
            mIsReconnecting = false;
            checkResolutionLevel(GaugeState.MAX);

            for (VideoCallListener listener : listeners)
                listener.onIceConnected(mCallId, endpointId);

            // Polling restarts on every connect, from a zero packet baseline.
            setupStatsTimer();

            VideoCall.this.mIceConnected = true;
        }

        /**
         * Cancels any earlier timer, zeroes the packet baseline shared by all connections, and
         * polls this connection's stats at a fixed rate.
         */
        private void setupStatsTimer() {
            if (t != null) {
                t.cancel();
            }

            mStatsPrevPacketsSent = 0;
            mStatsPrevPacketsLost = 0;
            t = new Timer();
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    pc.getStats(new StatsObserver() {
                        @Override
                        public void onComplete(StatsReport[] statsReports) {
                            // Ticks are skipped while on hold. Video is rated only with the camera
                            // on, not audio-only, and an enabled local video track.
                            if (!isCallOnHold()) {
                                boolean checkVideo = cameraState != 0 && !isStartAudioOnly() && pc.getVideoTrack() != null && pc.getVideoTrack().enabled();
                                GaugeState[] states = manageStatReportColor(statsReports, checkVideo);
                                if (states[0] != null) {
                                    if (mPoorNetworkEnabled) {
                                        // For poor-network handling remote video alone also counts
                                        // as video, so detection can renegotiate a call that only
                                        // receives video.
                                        checkVideo = !checkVideo && pc.hasRemoteVideo() ? true : checkVideo;
                                        checkForPoorNetwork(states[0], checkVideo);
                                    }

                                    checkResolutionLevel(states[1]);
                                    // Listeners get the worse of quality and resolution: quality
                                    // MEDIUM (1) with resolution LOW (0) sends LOW.
                                    if (mResolutionGauge.getCode() < states[0].getCode()) {
                                        states[0] = mResolutionGauge;
                                    }
                                    for (VideoCallListener listener : listeners) {
                                        listener.onGaugeState(states[0]);
                                    }
                                }
                            }
                        }
                    });
                }
            }, TRIGGER_DELAY, mTriggerInterval);
        }

        @Override
        public void onIceDisconnected() {
            Logger.logD("PantICE", "onIceDisconnected: "+endpointId);
            mIceConnected = false;

            // A disconnect on a connection not in use is only logged; on the active one the call
            // enters reconnect before listeners hear of it.
            if(!pc.isCurrentlyUsed()){
                Logger.logD("onIceDisconnected - not used: "+endpointId);
                return;
            }

            VideoCall.this.setIsReconnecting(true);

            for (VideoCallListener listener : listeners)
                listener.onIceDisconnected(mCallId, endpointId);
        }

        @Override
        public void onPeerConnectionError(String description, PeerConnectionClient.PeerConnectionErrorType type) {

            // Errors on a connection not in use are ignored; on the active one the whole call is
            // torn down with a bye before listeners are told.
            if(!pc.isCurrentlyUsed()) {
                Logger.logD("onPeerConnectionError - not used: "+endpointId);
                return;
            }

            VideoCall.this.disconnect(true);

            for (VideoCallListener listener : listeners)
                listener.onPeerConnectionError(mCallId, description, endpointId, type);
        }

        @Override
        public void onCameraStateChanged(boolean isStopped, boolean isFront, String error) {
            // Reports the call's cameraState and ignores the arguments.
            for (VideoCallListener listener : listeners)
                listener.onCameraStateChanged(mCallId, endpointId, cameraState);
        }

        @Override
        public void onPeerConnectionClosed() {
            Log.d("PantICE", "onPeerConnectionClosed: "+endpointId);
            mIceConnected = false;

            // The timer is cancelled even for a connection not in use.
            cleanUp();

            if (!mIsScreenShare) {
                if(!pc.isCurrentlyUsed()) {
                    Logger.logD("onPeerConnectionClosed - not used: "+endpointId);
                    return;
                }

                // During a switch between endpoints the close ends the previous endpoint without a
                // bye, and listeners are not told; screen-share calls skip both checks and always
                // notify.
                if(from != to){
                    disconnect(false, from);
                    return;
                }
            }

            for (VideoCallListener listener : listeners)
                listener.onPeerConnectionClosed(mCallId, endpointId);
        }

        @Override
        public void onAddStream(boolean isScreenShare) {

            // Stream events of connections not in use are dropped.
            if(!pc.isCurrentlyUsed()) {
                Logger.d("onAddStream - not used: endpointId = %s, callId = %s", endpointId, mCallId);
                return;
            }

            for (VideoCallListener listener : listeners)
                listener.onAddStream(mCallId, isScreenShare);
        }

        @Override
        public void onRemoveStream(boolean isScreenShare) {

            if(!pc.isCurrentlyUsed()) {
                Logger.d("onRemoveStream - not used: endpointId = %s, callId = %s", endpointId, mCallId);
                return;
            }

            for (VideoCallListener listener : listeners)
                listener.onRemoveStream(mCallId, isScreenShare);
        }

        public boolean isIceConnected() {
            return mIceConnected;
        }

        public AppRTCClient.SignalingParameters getAppRtcParameters() {
            return appRtcParameters;
        }

        public void setPcOLD(PeerConnectionClient pc) {
            this.pcOLD = pc;
        }

        /**
         * Stops stats polling and drops the render context; runs when the connection reports
         * closed.
         */
        public void cleanUp() {
            if (t != null) {
                t.cancel();
                t = null;
            }
            renderEGLContext = null;
        }
    }



}
