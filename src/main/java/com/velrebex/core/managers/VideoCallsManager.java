/*
 * Routes RTC events from the native facade to calls, screens, sounds and local broadcasts.
 * onRTCEvent receives each event and keeps two tables keyed by call id: _callArgs holds per-call
 * details and _currentCalls holds live VideoCall objects. It turns each event into UI delegate
 * calls, LocalBroadcastManager intents, ringtone, vibration and wake-lock changes. _lastCallId
 * marks the call the UI is focused on. _restoreCallId and needsToRestoreCall carry a call across a
 * signalling drop until tryRestoreCall reopens it. init creates the tables that most methods read,
 * and close tears them down and unregisters the phone and network listeners.
 */
package com.velrebex.core.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velrebex.core.jni.CallWrapType;
import com.velrebex.core.jni.JCall;
import com.velrebex.core.jni.JCallArgs;
import com.velrebex.core.jni.JCallWrap;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JIceServer;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestManager;
import com.velrebex.core.jni.VecJIceServersT;
import com.velrebex.core.ui.InstacRTCClient;
import com.velrebex.core.util.CallUtil;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.AppRTCClient;
import com.velrebex.core.video.CallArguments;
import com.velrebex.core.video.R;
import com.velrebex.core.video.VideoCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

/**
 * Receives network state changes from NetworkManager through setDisconnected, registered in init
 * and removed in close.
 */
public class VideoCallsManager implements NetworkManager.ConnectionStateCallback {


    /**
     * Callbacks into the UI layer; this manager decides when to show incoming, calling, in-call,
     * wrap-up and missed-call screens, and the implementation decides how.
     */
    public interface VideoCallsInterface {

        /**
         * Answers whether this side acts as the prospect; several branches below (QoS source, call
         * answered, call connected, ICE connected, wrap-up) switch on it.
         */
        boolean isProspect();

        boolean isExternalLogin();

        void showIncomingCall(String callId, CallArguments callArguments);

        void showCalling(String callId);

        void showInCall(String callId, int endpointId, boolean restoring);

        void sendNotification(Context context, String from);

        void sendNotificationMissedCall(Context context, String callId, String from, String participantId);

        /**
         * When true, incoming calls and chat messages also raise a notification or incoming-call
         * screen, beyond the local broadcast.
         */
        boolean shouldEscalateIncomingCall();

        void showCallWrapUp(String callRef);

        void showCallerHungUp(String callRef, String participantId);

    }

    private static final String TAG = "VideoCallsManager";
    /**
     * Local broadcast action names. They are public and non-final, so receivers must register with
     * the same values these fields hold when broadcasts are sent.
     */
    public static String CALL_EVENT = "ActiveCall";
    public static String ACTIVE_USER_UPDATE_EVENT = "ActiveUserUpdate";
    public static String INCOMING_CALL_EVENT = "IncomingCallEvent";
    public static String OUTGOING_CALL_EVENT = "OutgoingCallEvent";
    public static String VISITOR_BECAME_INACTIVE_EVENT = "VisitorBecameInactive";
    public static String USER_DELETED_EVENT = "UserDeletedUpdate";

    /**
     * Chat-related broadcast actions, sent from the chat branches of onRTCEvent.
     */
    public static String NEW_CHAT_MESSAGE = "NewChatMessage";
    public static String ACCEPTED_CHAT_EVENT = "AcceptedChatEvent";
    public static String CHAT_ENDED_EVENT = "ChatEndedEvent";
    public static String CHAT_ACCEPTED_BY_OTHER_EVENT = "ChatAcceptedByOtherEvent";

    private boolean _initialized = false;
    private String _restoreCallId;
    /**
     * Set when the signalling channel fails with a restorable code, when setDisconnected runs with
     * a focused call, or when a reconnecting call gets a remote bye. It is cleared by
     * tryRestoreCall and by a failed pickup of the focused call.
     */
    public boolean needsToRestoreCall = false; // custom logic restore call
    /**
     * Id of the call the UI is focused on. Incoming requests only take it when it is null, so a
     * second ringing call does not steal focus from the first.
     */
    private String _lastCallId;
    /**
     * One-shot flag set by initiateOutgoingCall. It is consumed when the outgoing call connects or
     * when startOutgoingCall runs, and reset if the dial request returns an error.
     */
    private boolean _audioOnlyOutgoingCall;
    private Vibrator _vibrator;         // used to trigger a vibrator during call
    /**
     * Per-call details keyed by call id. Entries are added lazily from event arguments and removed
     * on hangup, delete, reject and screen-share end.
     */
    private Hashtable<String, CallArguments> _callArgs;
    private Context mContext;
    private VideoCallsInterface mDelegate;
    /**
     * Live VideoCall objects keyed by call id, including screen-share calls, which point at their
     * video call through a reference id.
     */
    public Hashtable<String, VideoCall> _currentCalls;

    /**
     * Acquired in manageIncomingCall to wake the screen for a ringing call; released by
     * stopWakeLock when no ringing calls remain.
     */
    private PowerManager.WakeLock mWakeLock;

    // Sounds
    private MediaPlayer _ringtoneMediaPlayer; // used to play ringtone for incoming or outgoing call
    /**
     * Guards playRingtone against restarting. It becomes true even when the ringer mode is not
     * normal and no player was created, so vibration alone also counts as ringing.
     */
    private boolean isRingtoneRinging;

    private AppRTCAudioManager _audioManager;

    private String mActiveChatPerson;

    /**
     * Ids of chats this side started; an accept event broadcasts ACCEPTED_CHAT_EVENT only for ids
     * found here, and the id is then removed.
     */
    private CopyOnWriteArrayList<String> mOutgoingChatIds = new CopyOnWriteArrayList<>();

    /**
     * Created on the first setCallMuted; a call id with no entry reads as not muted.
     */
    private HashMap<String, Boolean> mMutedCalls;

    /**
     * Private so instances come only from create, each call of which builds a new manager; nothing
     * is set up until init.
     */
    private VideoCallsManager(final Context c, VideoCallsInterface delegate) {
        mContext = c;
        mDelegate = delegate;
    }

    public static VideoCallsManager create(final Context c, VideoCallsInterface delegate) {
        return new VideoCallsManager(c, delegate);
    }

    private PhoneState mPhoneStateListener;

    /**
     * Idempotent through _initialized: a second call does nothing until close resets the flag.
     * Focus and restore ids are cleared, both tables are created fresh, and the audio manager is
     * created before listeners can deliver events.
     */
    public void init() {
        if (!_initialized) {
            _lastCallId = null;
            _restoreCallId = null;
            _callArgs = new Hashtable<String, CallArguments>();
            _currentCalls = new Hashtable<String, VideoCall>();
            _audioManager = AppRTCAudioManager.create(mContext);

            // Watches cellular call state so a native phone call answered during a ringing
            // incoming video call rejects that video call.
            addInCallListener();
            _initialized = true;

            NetworkManager.getInstance().addConnectionStateCallback(this);
        }
    }

    /**
     * Order matters: clearSession disconnects every VideoCall and stops the ringtone while the
     * audio manager still exists, then the wake lock is released and audio closed before the
     * manager reference is dropped.
     */
    public void close() {
        if (_initialized) {
            clearSession(true, false);
            stopWakeLock();
            closeAudio();
            _audioManager = null;

            removeInCallListener();
            _initialized = false;

            NetworkManager.getInstance().removeConnectionStateCallback(this);
        }
    }

    /**
     * Resets session state. keepCalls true leaves VideoCall objects in place so a dropped channel
     * can restore them; clearRingtone false lets an incoming ring continue.
     */
    public void clearSession(boolean clearRingtone, boolean keepCalls) {
        _lastCallId = null;
        clearCallArgs();
        if (!keepCalls) {
            endCurrentCalls();
        }
        if (clearRingtone) {
            stopRingtone();
        }
        setActiveChatPerson(null);
    }

    public void closeAudio() {
        if (_audioManager != null) {
            _audioManager.close();
        }
    }

    private void clearCallArgs() {
        _callArgs.clear();
    }

    /**
     * Each call is disconnected with a local bye before the table is emptied, so the remote sides
     * are told the calls ended.
     */
    private void endCurrentCalls() {
        for (VideoCall call : _currentCalls.values()) {
            call.disconnect(true);
        }
        _currentCalls.clear();
    }

    /**
     * Broadcasts CALL_EVENT with a flag telling receivers whether the call was answered here
     * (true) or ended/failed (false).
     */
    private void notifyForActiveUser(boolean callWasAnswered) {
        Intent intent = new Intent(CALL_EVENT);
        intent.putExtra("ActionCallAnswered", callWasAnswered);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Unregisters any earlier listener first so repeated calls leave only one PhoneState
     * registered with the TelephonyManager.
     */
    private void addInCallListener() {
        removeInCallListener();
        mPhoneStateListener = new PhoneState();

        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops call-state callbacks; the field keeps its reference, and addInCallListener
     * replaces it.
     */
    private void removeInCallListener() {
        if (mPhoneStateListener != null) {
            final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /*
     * On RTC Event
     */
    public void onRTCEvent(JRTCEvent event) {
        Logger.logD("!! onRTCEvent: " + event.getAction().toString());
        if (!JFacade.getInstance().getRestManager().isLogged()) {
            Logger.logD("!! onRTCEvent: not logged in!");
            return;
        }
        // Incoming call
        if( event.getAction() == JRTCEvent.Action.ActionIncomingCallRequest ) {
            JCallArgs args = event.getCallArgs();

            String callId = args.identifier();
            if (!_callArgs.containsKey(callId)) {
                CallArguments callArguments = createCallArguments(args);
                _callArgs.put(callId, callArguments);
            }
            // A repeated request for the already focused call only restarts the ringtone if it
            // stopped; it is not handled as a new call.
            if (null != callId && callId.equals(_lastCallId)) {
                Logger.logD("VCM  - ActionIncomingCallRequest - ignore");
                if (!isRingtoneRinging) {
                    playRingtone();
                }
            } else {
                // Focus is taken only when nothing is focused. manageIncomingCall then decides
                // whether this call is shown or rejected as missed.
                if (_lastCallId == null) {
                    _lastCallId = callId;
                }
                manageIncomingCall(callId, event.getCallArgs().identifier(), args);
            }
        }
        // Outgoing call / CallBack
        else if( event.getAction() == JRTCEvent.Action.ActionOutgoingCallRequest ||
                event.getAction() == JRTCEvent.Action.ActionCallbackCallRequest) {
            System.out.println("!!!! ActionOutgoingCallRequest || ActionCallbackCallRequest");

            JCallArgs args = event.getCallArgs();
            _lastCallId = args.identifier();
            JCall ringingCall = JFacade.getInstance().getRTCManager().getCall(_lastCallId);
            if (ringingCall != null && ringingCall.isConnectedToThisDevice()) {
                CallArguments callArguments = createCallArguments(args);
                _callArgs.put(args.identifier(), callArguments);

                Intent intent = new Intent(OUTGOING_CALL_EVENT);
                intent.putExtra("callId", _lastCallId);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                switchToCalling(ringingCall.callId());
            }
        }
        else if( event.getAction() == JRTCEvent.Action.ActionDidReceiveVideoStarted) {
            System.out.println("!!!! ActionDidReceiveVideoStarted");
            String callId = event.getCallId();
            if (_currentCalls.containsKey(callId)) {
                _currentCalls.get(callId).setRemoteVideoStarted(true);
            }
        }
        else if( event.getAction() == JRTCEvent.Action.ActionDidReceiveVideoStopped) {
            String callId = event.getCallId();
            if (_currentCalls.containsKey(callId)) {
                VideoCall vCall = _currentCalls.get(callId);

                if (vCall != null && vCall.isScreenShare()) {
                    if (vCall.wasIceConnected()) {
                        _currentCalls.get(callId).setRemoteVideoStarted(false);
                    } else {
                        _currentCalls.get(callId).setRemoteVideoStarted(true);
                    }
                } else {
                    _currentCalls.get(callId).setRemoteVideoStarted(false);
                }
            }
        }
        else if( event.getAction() == JRTCEvent.Action.ActiondidReceiveCallHold) {
            String callId = event.getCallId();
            if (_currentCalls.containsKey(callId)) {
                onHold(callId, false, _currentCalls.get(callId).to);

                setCallOnHold(callId, true, false);
            }

        }
        else if( event.getAction() == JRTCEvent.Action.ActiondidReceiveCallResume) {
            String callId = event.getCallId();
            if (_currentCalls.containsKey(callId)) {
                onResume(callId, _currentCalls.get(callId).to);

                setCallOnHold(callId, false, false);
            }
        }
        // ICE candidate received
        else if( event.getAction() == JRTCEvent.Action.ActionDidReceiveIceCandidate) {
            String callId;

            IceCandidate candidate = new IceCandidate(event.getMid(), event.getLabel(), event.getCandidate());

            callId = event.getCallId();
            if (_currentCalls.containsKey(callId)) {
                _currentCalls.get(callId).onRemoteIceCandidate(candidate, event.getEndpoint(), event.getConnectionId());
            }

            Logger.logD(event.getCandidate());

        }
        // Start call / Set Remote SDP (PeerConnection)
        else if( event.getAction() == JRTCEvent.Action.ActionStartCall ||
                event.getAction() == JRTCEvent.Action.ActionSetRemoteSdp) {
            String callId, connectionId;
            SessionDescription sdp = null;

            connectionId = event.getConnectionId();
            int connectionRenegotiationSequence = event.getNegotiationSequence();
            int connectionRenegotiationPriority = event.getNegotiationPriority();
            int endpointIdInt = event.getEndpoint();
            Log.d("PantNegotiation", "connectionId " + connectionId + " connectionRenegotiationSequence " + connectionRenegotiationSequence +
                    " connectionRenegotiationPriority" + connectionRenegotiationPriority + " endpointId " + endpointIdInt);
            callId = event.getCallId();

            // No stored arguments means the call is not known here, so the event is ignored.
            CallArguments callArguments = getCallArguments(callId);
            if(callArguments == null) return;

            String sdpContent = event.getSdp();

            // Starts from the call direction; the branches below may override whether the SDP is
            // read as an offer or an answer.
            boolean isIncoming = callArguments.getIncomming();
            boolean isNewPCAdded = false;
            VideoCall vCall = _currentCalls.get(callId);
            if (vCall != null) {
                // Collision rule for renegotiation past the first round: when both sides are on
                // the same sequence and the endpoint has no ICE yet, the higher priority wins, and
                // on a tie the outgoing side wins. Example: local sequence 2 priority 5 against
                // remote sequence 2 priority 3 is ignored. Remote priority 7 adopts the remote
                // values and drops the current peer connection.
                if (event.getAction() == JRTCEvent.Action.ActionStartCall && vCall.getNegotiationSequence(endpointIdInt) > 1) {
                    if (vCall.getNegotiationSequence(endpointIdInt) == connectionRenegotiationSequence && !vCall.isIceConnected(endpointIdInt)) {
                        if (vCall.getNegotiationPriority(endpointIdInt) > connectionRenegotiationPriority ||
                                (vCall.getNegotiationPriority(endpointIdInt) == connectionRenegotiationPriority && !isIncoming)) {
                            // ignore
                            return;
                        } else {
                            vCall.setNegotiationParams(endpointIdInt, connectionRenegotiationSequence, connectionRenegotiationPriority);
                            vCall.removeCurrentPc(endpointIdInt);
                        }
                    }
                }
                // A set-remote-SDP on a call that was connected and is waiting for SDP on this
                // connection is treated as an answer to a local offer. A start-call on an endpoint
                // that is already connected or reconnecting instead builds a new peer connection
                // from the event's ICE servers.
                if ((!vCall.isIceConnected(endpointIdInt) && !vCall.isIsReconnecting()) || event.getAction() != JRTCEvent.Action.ActionStartCall) {
                    if (event.getAction() == JRTCEvent.Action.ActionSetRemoteSdp && vCall.wasIceConnected() &&
                            vCall.isWatingForSdp(endpointIdInt, event.getConnectionId())) {
                        isIncoming = false;
                        isNewPCAdded = false;
                    }
                } else {
                    // The new connection gets an offer SDP now and its remote video flag reset to
                    // null, so the video state is learned again.
                    vCall.createPeerConnectionFactory(endpointIdInt, true, connectionId, getIceServers(event.iceServers()));
                    sdp = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm("offer"), sdpContent);
                    isNewPCAdded = true;
                    vCall.setRemoteVideoStarted(null);
                }
            }
            // A peer connection is started for incoming calls, newly added connections and screen
            // shares, passing the event's sequence and priority so later collisions can be
            // compared.
            if (isIncoming || isNewPCAdded || (vCall != null && vCall.isScreenShare())) {
                VecJIceServersT iceServ = event.iceServers();

                startCallInternal(false, callId, iceServ, endpointIdInt, connectionId, connectionRenegotiationSequence, connectionRenegotiationPriority, false);
            }

            // A newly added non-screen-share connection keeps the offer built above. Otherwise the
            // SDP is an offer for incoming calls and an answer for outgoing ones.
            if (isNewPCAdded && !_currentCalls.get(callId).isScreenShare()) {
                // do nothing
            } else {
                if (isIncoming)
                    sdp = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm("offer"), sdpContent);
                else if (!isIncoming)  {
                    sdp = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm("answer") ,sdpContent);
                }

            }

            // The call may still be absent if none of the start conditions held, in which case the
            // SDP is dropped.
            if (_currentCalls.containsKey(callId)) {
                _currentCalls.get(callId).onRemoteDescription(sdp, endpointIdInt, connectionId);
            }

            Logger.logD(event.getSdp());
            // Receiving SDP means the call is negotiating again, so any pending restore target is
            // cleared.
            _restoreCallId = null;
        }
        else if (event.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel ||
                event.getAction() == JRTCEvent.Action.ActionDidRestoreCommunicationChannel) {
            Logger.logD("!!!! ActionDidEstablishCommunicationChannel / ActionDidRestoreCommunicationChannel");
            NetworkManager.getInstance().onRtcReconnectState(true, 0, _lastCallId != null);

            setDisconnected(false);

            if (hasRingingVisitors()) {
                JCall ringingCall = getRingingCall();
                if (ringingCall != null) {
                    String callId = ringingCall.callId();

                    // Arguments are rebuilt from the native call because no event arguments exist
                    // here; the session field is left empty.
                    CallArguments callArguments = createCallArguments(ringingCall);

                    // On a fresh connection, a ringing call that is already focused is ignored.
                    // After a restore, the same call is handled again so its screen comes back.
                    if (event.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel && callId.equals(_lastCallId)) {
                        Logger.logD("VCM - ActionIncomingCallRequest - ignore2");
                    } else {
                        if (_lastCallId == null)
                            _lastCallId = callId;
                        if (!_callArgs.containsKey(callId)) {
                            _callArgs.put(callId, callArguments);
                        }
                        // Direction picks the path: incoming calls go through the first-call
                        // check, outgoing ones just rebroadcast OUTGOING_CALL_EVENT.
                        if (ringingCall.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
                            manageIncomingCall(callId, callId, null);
                        } else if (ringingCall.callDirection() == JCall.CallDirection.CallDirectionOutgoing) {
                            manageOutgoingCall(ringingCall);
                        }
                    }
                }
            }
        }
        // Hangup
        else if (event.getAction() == JRTCEvent.Action.ActionHangupCall ||
                event.getAction() == JRTCEvent.Action.ActionCallFailed ||
                event.getAction() == JRTCEvent.Action.ActionCallEnded) {
            String callId = event.getCallArgs().identifier();
            if (_callArgs.containsKey(callId)) {
                _callArgs.remove(callId);
            }

            if (_lastCallId != null && _lastCallId.equalsIgnoreCase(callId)) {
                setLastCallId(null);
            }
            // A non-agent whose call never got a local VideoCall sees the busy message. Toast is
            // posted to the main looper because RTC events may arrive on another thread.
            if (!JFacade.getInstance().getRTCManager().isAgent() && !_currentCalls.containsKey(callId)) {
                if (event.getAction() == JRTCEvent.Action.ActionHangupCall) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, // show the message
                                    mContext.getString(R.string.specialist_busy_message),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            VideoCall videoCall = _currentCalls.get(callId);


            // If another screen-share call already has a peer connection, that share is
            // disconnected first, and the main call is kept in the table and disconnected 80 ms
            // later on the main thread. Shares without a peer connection are dropped at once.
            // Example: main call A with share B that has a connection: B disconnects now, A after
            // 80 ms.
            if (videoCall != null) {
                boolean needsRemoveCall = true;
                List<VideoCall> toRemoveCalls = new ArrayList<>();
                for (VideoCall call : _currentCalls.values()) {
                    if (call.isScreenShare() && !call.getCallId().equalsIgnoreCase(callId)) {
                        if (call.isPcCreated()) {
                            needsRemoveCall = false;
                            call.disconnect(false, -1);
                        } else {
                            toRemoveCalls.add(call);
                        }
                    }
                }
                if (needsRemoveCall) {
                    videoCall.onClose();
                    videoCall.disconnect(false);
                } else {
                    for (VideoCall call : toRemoveCalls) {
                        if (_callArgs.containsKey(call.getCallId())) {
                            _callArgs.remove(call.getCallId());
                        }
                        _currentCalls.get(call.getCallId()).removeVideoCallListeners();

                        _currentCalls.remove(call.getCallId());
                    }
                    final VideoCall currentCall = videoCall;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentCall.disconnect(false);
                        }
                    }, 80L);
                }
                // Only a normal end leads to the wrap-up or caller-hung-up screens; hangups and
                // failures skip them.
                if (event.getAction() == JRTCEvent.Action.ActionCallEnded) {
                    handleCallEnded(callId, videoCall);
                }
                if (needsRemoveCall) {
                    _currentCalls.remove(callId);
                }
            }
            notifyForActiveUser(false);
            _restoreCallId = null;


            // Ringtone and wake lock stay on while any other call is still ringing.
            if (!hasRingingVisitors()) {
                stopRingtone();
                stopWakeLock();
            }

        } else if (event.getAction() == JRTCEvent.Action.ActionCallPickedupByOther) {
            System.out.println("!!!! ActionCallPickedupByOther");
            String callId = event.getCallArgs().identifier();
            if (_currentCalls.containsKey(callId)) {
                VideoCall vCall = _currentCalls.get(callId);
                vCall.setCameraState(1);
                vCall.onClose();
                vCall.setIsReconnecting(false);

                JFacade.getInstance().getRestManager().deleteCallWrapById(callId);
            }
            notifyForActiveUser(true);
        } else if (event.getAction() == JRTCEvent.Action.ActionCallPickedupByMe) {
            System.out.println("!!!! ActionCallPickedupByMe");
        } else if (event.getAction() == JRTCEvent.Action.ActionVisitorDidBecomeInactive) {
            Intent intent = new Intent(VISITOR_BECAME_INACTIVE_EVENT);
            if (event.getVisitor() != null) {
                String visitorId = event.getVisitor().getId();

                intent.putExtra("visitorId", visitorId);


            } else if (event.getParticipant() != null) {
                String visitorId = event.getParticipant().getId();

                intent.putExtra("visitorId", visitorId);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else if (event.getAction() == JRTCEvent.Action.ActionIncomingChatRequest) {
            String ringingCallIdId = event.getCallArgs().identifier();
            JCall ringingCall = JFacade.getInstance().getRTCManager().getCall(ringingCallIdId);
            String ringingCallParticipantId = ringingCall.participantId();
            JParticipant ringingParticipant = JFacade.getInstance().getRTCManager().participantWithId(ringingCallParticipantId);

            boolean hasVideoCall = false;
            if (ringingParticipant != null) {
                for (int i = 0; i < ringingParticipant.videoCalls().size(); i++) {
                    JCall videoCall = ringingParticipant.videoCalls().get(i);
                    if (videoCall != null && videoCall.isAnsweredByMe()) {
                        hasVideoCall = true;
                        break;
                    }
                }
            }
            if (hasVideoCall && event.getCallArgs() != null && ringingCallIdId != null) {
                JFacade.getInstance().getRTCManager().acceptChat(ringingCallIdId);
            } else {

                Intent intent = new Intent(ACTIVE_USER_UPDATE_EVENT);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

        } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveChatMessage) {
            String visitorId = "";
            if (event.getParticipant() != null) {
                visitorId = event.getParticipant().getId();
            } else if (event.getVisitor() != null) {
                visitorId = event.getVisitor().getId();
            }

            Intent intent = new Intent(NEW_CHAT_MESSAGE);
            intent.putExtra("visitorId", visitorId);
            intent.putExtra("callId", event.getCallId());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            if (mDelegate.shouldEscalateIncomingCall()) {
                mDelegate.sendNotification(mContext, mContext.getResources().getString(R.string.new_message));
            }

            Log.d("check_open_chat", "activeChatPerson " + mActiveChatPerson + "  visitor_id " + visitorId);

            // The new-message sound plays unless the message belongs to the chat currently open,
            // as set through setActiveChatPerson.
            if (mActiveChatPerson == null || !mActiveChatPerson.equals(visitorId)) {
                CallUtil.playSound(mContext, R.raw.chat_new_mgs);
            }

        } else if (event.getAction() == JRTCEvent.Action.ActionDidDeleteVisitor) {
            Intent intent = new Intent(USER_DELETED_EVENT);
            if (event.getVisitor() != null) {
                String userId = event.getVisitor().getId();
                intent.putExtra("visitorId", userId);
            } else if (event.getParticipant() != null) {
                String userId = event.getParticipant().getId();
                intent.putExtra("visitorId", userId);
            }

            if (!hasRingingVisitors()) {
                stopRingtone();
                stopWakeLock();
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else if (event.getAction() == JRTCEvent.Action.ActionChatAccepted) {
            if (event.getCallArgs() != null) {
                String callId = event.getCallArgs().identifier();

                resetMessagesForParticipant(callId);

                if (mOutgoingChatIds.contains(callId)) {
                    mOutgoingChatIds.remove(callId);
                    Intent intent = new Intent(ACCEPTED_CHAT_EVENT);
                    intent.putExtra("callId", event.getCallArgs().identifier());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        } else if (event.getAction() == JRTCEvent.Action.ActionOutgoingChatRequest) {
            if (event.getCallArgs() != null) {
                mOutgoingChatIds.add(event.getCallArgs().identifier());
            }
        } else if (event.getAction() == JRTCEvent.Action.ActionChatEnded) {
            Intent intent = new Intent(CHAT_ENDED_EVENT);

            if (event.getCallArgs() != null) {
                String callId = event.getCallArgs().identifier();

                intent.putExtra("callId", callId);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } else if (event.getAction() == JRTCEvent.Action.ActionChatAcceptedByOther) {
            if (event.getCallArgs() != null) {
                String callId = event.getCallArgs().identifier();

                JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
                if (call.isAnsweredByMe()) {
                    Intent intent = new Intent(CHAT_ACCEPTED_BY_OTHER_EVENT);
                    intent.putExtra("callId", callId);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(ACTIVE_USER_UPDATE_EVENT);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        } else if (event.getAction() == JRTCEvent.Action.ActionDidReceivePoorNetwork) {
            handlePoorNetworkReceived(event, false);
        } else if (event.getAction() == JRTCEvent.Action.ActionDidReceiveClearPoorNetwork) {
            handlePoorNetworkReceived(event, true);
        }
        else if (event.getAction() == JRTCEvent.Action.ActionCallDeleted || event.getAction() == JRTCEvent.Action.ActionCallDidSentReject) {
            Intent intent = new Intent(ACTIVE_USER_UPDATE_EVENT);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            if (!hasRingingVisitors()) {
                stopRingtone();
                stopWakeLock();
            }

            if (event.getCallArgs() != null) {
                String callId = event.getCallArgs().identifier();
                if (_lastCallId != null && _lastCallId.equalsIgnoreCase(callId)) {
                    _lastCallId = null;
                }
                if (callId != null && _callArgs.containsKey(callId)) {
                    _callArgs.remove(callId);
                }
            }
        } else if (event.getAction() == JRTCEvent.Action.ActionCallAnswered) {
            String callId = event.getCallArgs().identifier();

            JCall outgoingCall = JFacade.getInstance().getRTCManager().getCall(callId);


            if (mDelegate.isProspect()) {
                System.out.println("!!!! 4");
                if (outgoingCall.isAnsweredByMe()) {
                    if (_callArgs.containsKey(callId)) {
                        _callArgs.remove(callId);
                    }
                    if (_lastCallId != null && _lastCallId.equalsIgnoreCase(callId)) {
                        setLastCallId(null);
                    }
                    if (_currentCalls.containsKey(callId)) {
                        _currentCalls.get(callId).onClose();
                    }
                    _restoreCallId = null;
                }
            } else {
                if (_currentCalls.containsKey(callId)) {
                    _currentCalls.get(callId).onClose();
                }
                if (outgoingCall.isAnsweredByMe()) {
                    JCallArgs args = event.getCallArgs();
                    _lastCallId = args.identifier();


                    CallArguments callArguments = createCallArguments(args);
                    _callArgs.put(args.identifier(), callArguments);
                    callArguments.setPickup(true);
                    Logger.logD("Broadcasting message: ActionCallAnswered");
                    notifyForActiveUser(true);
                } else {
                    _lastCallId = null;
                    _callArgs.remove(callId);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The toast is formatted on the main thread from the native call's
                            // answering user at the time it runs.
                            String formattedMessage = String.format(mContext.getResources().getString(R.string.call_accepted_by), outgoingCall.answeredByUser());
                            Toast.makeText(mContext, formattedMessage, Toast.LENGTH_SHORT).show();
                        }

                    }) ;
                }
                Intent intent = new Intent(ACTIVE_USER_UPDATE_EVENT);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            if (!hasRingingVisitors()) {
                stopRingtone();
                stopWakeLock();
            }
        }
        else if (event.getAction() == JRTCEvent.Action.ActionCallConnected ||
                event.getAction() == JRTCEvent.Action.ActionScreenShareConnected)  {
            System.out.println("!!!! ActionCallConnected");
            stopRingtone();
            JCallArgs args = event.getCallArgs();

            String callId = args.identifier();
            VideoCall vCall = _currentCalls.get(callId);
            CallArguments callArgs = _callArgs.get(callId);

            // A transfer always takes focus and drops any existing entries under the new id so
            // they can be rebuilt from the transferred call.
            if (null == _lastCallId || event.hasTransferCallArgs()) {
                _lastCallId = callId;

                if (event.hasTransferCallArgs()) {
                    _callArgs.remove(callId);
                    _currentCalls.remove(callId);
                }
            }
            // The VideoCall that lived under the transfer id is moved to the new id, keeping its
            // media. Example: an entry under the transfer id T is updated and stored under the
            // connected callId, and T's arguments are removed.
            if (event.hasTransferCallArgs()) {
                String trCallId = event.getTransferCallArgs().identifier();

                CallArguments callArguments = createCallArguments(args);
                _callArgs.put(callId, callArguments);
                _callArgs.remove(trCallId);

                VideoCall trCall = _currentCalls.get(trCallId);
                if (trCall != null) {
                    trCall.updateId(callId, callArguments);

                    _currentCalls.remove(trCallId);
                    _currentCalls.put(callId, trCall);
                }
            }
            else if (((vCall == null && callArgs == null) || (vCall != null && vCall.isIsReconnecting())) && event.getAction() != JRTCEvent.Action.ActionScreenShareConnected) {
                handleCallReconnected(event.getCallArgs(), event.getEndpoint());
                return;
            }
            // The audio-only flag from initiateOutgoingCall is applied once, to the first outgoing
            // non-screen-share call that connects, then cleared.
            if (vCall == null) {
                CallArguments callArguments = createCallArguments(args);
                _callArgs.put(callId, callArguments);

                vCall = createVideoCall(callId, callArguments, new InstacRTCClient(this), mContext);

                if (event.getAction() != JRTCEvent.Action.ActionScreenShareConnected) {
                    if (!callArguments.getIncomming() && _audioOnlyOutgoingCall) {
                        callArguments.setCameraState(0);
                        vCall.setStartAudioOnly(true);
                        _audioOnlyOutgoingCall = false;
                    }
                }
                _currentCalls.put(callId, vCall);
            }

            JCall ringingCall = JFacade.getInstance().getRTCManager().getCall(callId);
            // When the call is attached to another device, only its arguments are kept; no screen
            // is shown here.
            if (ringingCall != null && !ringingCall.isConnectedToThisDevice()) {
                Logger.logD("[vcm] ActionCallConnected - not to this device");
                if (!_callArgs.containsKey(callId)) {
                    CallArguments callArguments = createCallArguments(args);
                    _callArgs.put(callId, callArguments);
                }
            } else if (ringingCall != null && event.getAction() != JRTCEvent.Action.ActionScreenShareConnected) {
                // The in-call screen opens only for the focused call. For an incoming call with
                // stored arguments, only a prospect switches here, with pickup cleared first.
                int endpointId = ringingCall.to();
                if (args.direction() == JCall.CallDirection.CallDirectionOutgoing) {
                    System.out.println("!!!! ActionCallConnected Outgoing call");
                    if (!_callArgs.containsKey(callId)) {
                        System.out.println("!!!! _callArgs.containsKey(callId)");
                        CallArguments callArguments = createCallArguments(args);
                        _callArgs.put(callId, callArguments);

                        if (_lastCallId.equalsIgnoreCase(callId)) {
                            System.out.println("!!!! switchToInCall(" + callId +", " + endpointId + ")");
                            switchToInCall(callId, endpointId);
                        }
                    } else {
                        System.out.println("!!!! !_callArgs.containsKey(callId)");
                        if (_lastCallId.equalsIgnoreCase(callId)) {
                            System.out.println("!!!! switchToInCall(" + callId +", " + endpointId + ")");
                            switchToInCall(callId, endpointId);
                        }
                    }
                } else if (args.direction() == JCall.CallDirection.CallDirectionIncomming) {
                    System.out.println("!!!! ActionCallConnected Incoming call");
                    if (!_callArgs.containsKey(callId)) {
                        CallArguments callArguments = createCallArguments(args);
                        _callArgs.put(callId, callArguments);
                        _callArgs.get(callId).setPickup(false);

                        if (_lastCallId.equalsIgnoreCase(callId)) {
                            switchToInCall(callId, endpointId);
                        }
                    } else {
                        if (_lastCallId.equalsIgnoreCase(callId)) {
                            if (mDelegate.isProspect()) {
                                _callArgs.get(callId).setPickup(false);
                                switchToInCall(callId, endpointId);
                            }
                        }
                    }
                }

            }
        } else if (event.getAction() == JRTCEvent.Action.ActionStartPeerConnectionCall) {
            String callId = event.getCallId();
            VideoCall videoCall = _currentCalls.get(callId);
            CallArguments callArguments = _callArgs.get(callId);
            if (videoCall != null && callArguments != null) {
                int endpointId = event.getEndpoint();
                _callArgs.get(callId).setPickupRev(true);

                VecJIceServersT iceServ = event.iceServers();
                startCallInternal(true, callId, iceServ, endpointId, null, -1, -1, false);
            } else {
                Logger.logD("ActionStartPeerConnectionCall - not such call");
            }
        }

        else if (event.getAction() == JRTCEvent.Action.ActionCallReConnected ) {
            System.out.println("!!!! ActionCallReConnected");
            handleCallReconnected(event.getCallArgs(), event.getEndpoint());
        }
        else if (event.getAction() == JRTCEvent.Action.ActionPickCallFailed) {
            int errorCode = ErrorCodeUtil.getCode(event.getErrorCode());
            String callId = event.getCallId();
            Logger.e("!!!! ActionPickCallFailed code=%s, callId=%s", errorCode, callId);
            if (!TextUtils.equals(callId, _lastCallId)) {
                Logger.d("ActionPickCallFailed not active call");
                return;
            }

            needsToRestoreCall = false;

            if (null != _lastCallId) setLastCallId(null);

            if (null != callId && _currentCalls.containsKey(callId)) {
                _currentCalls.get(callId).onClose();
            }
            notifyForActiveUser(false);

        } else if (event.getAction() == JRTCEvent.Action.ActionCommunicationChannelDidFail ||event.getAction() == JRTCEvent.Action.ActionCommunicationChannelDidEnd ) {
            int errorCode = ErrorCodeUtil.getCode(event.getErrorCode());
            Logger.logE("!!!! ActionCommunicationChannelDidFailt code=" + errorCode);
            if (errorCode != 4008) {
                stopRingtone();
                stopWakeLock();
            }
            // An event without a call id applies to the focused call.
            String callId = event.getCallArgs().identifier();
            if (TextUtils.isEmpty(callId)) {
                callId = _lastCallId;
            }

            if (errorCode == 4000 || 4008 == errorCode || errorCode == 4010) {
                needsToRestoreCall = true;
                setDisconnected(true);
            }
            NetworkManager.getInstance().onRtcReconnectState(false, errorCode, _lastCallId != null);

            switch (errorCode) {
                case 4004:
                case 4401:
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String username = pref.getString("pref_username", "");
                    String password = pref.getString("pref_password", "");
                    // Login is retried only when both saved values are non-empty and no sign-in is
                    // already running, so repeated failures do not stack logins.
                    if (!username.isEmpty() && !password.isEmpty() && JFacade.getInstance().getRestManager().getSignInStatus() != JRestManager.SignInStatus.SigningInStatus) {
                        JFacade.getInstance().getRestManager().login(username, password, mDelegate.isExternalLogin());
                    } else {
                        Logger.logD("ActionCommunicationChannelDidFailt: ignored");
                    }
                    break;

                default:
                    break;
            }

            // The VideoCall is kept but marked disconnected, and reconnecting only when restore
            // was requested above.
            if (callId != null) {
                VideoCall videoCall = _currentCalls.get(callId);
                if (videoCall != null) {
                    videoCall.setIsReconnecting(needsToRestoreCall);
                    videoCall.setDisconnected();
                }
            }
            // keepCalls is true so VideoCall objects survive for restore; the ringtone is kept
            // only for code 4008.
            clearSession(errorCode != 4008, true);
            notifyForActiveUser(false);
        } else if (event.getAction() == JRTCEvent.Action.ActionScreenShareEnded) {
            String callId = event.getCallArgs().identifier();

            if (_callArgs.containsKey(callId)) {
                _callArgs.remove(callId);
            }

            VideoCall screenShareCall = _currentCalls.get(callId);
            if (screenShareCall != null) {
                if (JFacade.getInstance().getRTCManager().hasActiveVideoCall()) {
                    Logger.d("VCM - ActionScreenShareEnded - screenCallId = %s,  refVideoCallId = %s", screenShareCall.getCallId(), screenShareCall.getRefVideoCallId());
                } else {
                    Logger.d("VCM - ActionScreenShareEnded - screenCallId = %s,  without active Video call.", screenShareCall.getCallId());
                }

                screenShareCall.disconnect(false);
            }
        }
    }

    /**
     * Video quality settings come from agent info for a prospect and from account info otherwise.
     * A screen-share call is tied to the focused call id at creation, which later lookups use to
     * find its video call.
     */
    private VideoCall createVideoCall(String callId, CallArguments callArguments, AppRTCClient appRTCClient, Context context) {
        String videoConfig;
        if (mDelegate.isProspect()) {
            videoConfig = JFacade.getInstance().getRestManager().getAgentInfo().getVideoQoSData();
        } else {
            videoConfig = JFacade.getInstance().getRestManager().getAccountInfo().getVideoQoSData();
        }

        VideoCall videoCall = VideoCall.create(callId, callArguments, appRTCClient, context, videoConfig);

        if (videoCall.isScreenShare()) {
            videoCall.setRefVideoCallId(_lastCallId);
        }
        return videoCall;
    }

    /**
     * clear true lowers the poor-network flag, false raises it; unknown call ids are ignored.
     */
    private void handlePoorNetworkReceived(JRTCEvent event, boolean clear) {
        String callId = event.getCallId();
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).setPoorNetworkReported(!clear);
        }
    }

    /**
     * Clears the unread counter of the participant behind a chat call; any null or empty link in
     * the chain ends it silently.
     */
    private void resetMessagesForParticipant(String callId) {
        if (null != callId) {
            JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
            if (null != call) {
                String participantId = call.participantId();
                if (null != participantId && participantId.length() > 0) {
                    JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(participantId);
                    if (null != participant) {
                        int messageCount = JFacade.getInstance().getRTCManager().resetMessagesForParticipant(participant);
                        Logger.i("VCM - resetMessagesForParticipant messageCount:%d", messageCount);
                    }
                }
            }
        }
    }

    /**
     * Only for the non-prospect role. A prepared call wrap opens the wrap-up screen; without one,
     * a call that never connected ICE may show the caller-hung-up screen.
     */
    private void handleCallEnded(String callId, VideoCall videoCall) {
        if (!mDelegate.isProspect()) {
            if (JFacade.getInstance().getRestManager().findCallWrapWithId(callId) != null) {
                mDelegate.showCallWrapUp(callId);
            } else if (videoCall != null && !videoCall.wasIceConnected()) {
                handleCallerHungUp(callId);
            }
        }
    }

    /**
     * Shows the caller-hung-up screen only for an incoming call in the ended state, using the
     * visitor id when there is no participant id; returns whether it was shown.
     */
    public boolean handleCallerHungUp(String callId) {
        boolean result = false;
        JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
        if (call != null && call.callState() == JCall.CallState.CallStateEnded && call.callDirection() == JCall.CallDirection.CallDirectionIncomming) {
            String participantId = call.participantId();
            if (participantId == null) {
                participantId = call.visitorId();
            }
            mDelegate.showCallerHungUp(call.callId(), participantId);
            result = true;
        }
        return result;
    }


    /**
     * Synchronized so concurrent reconnect events do not create two VideoCall objects for one id.
     * Focus and arguments are filled if missing, and a VideoCall is created and marked
     * reconnecting if absent.
     */
    private synchronized void handleCallReconnected(JCallArgs args, int endpointId) {
        String callId = args.identifier();
        if (null == _lastCallId) _lastCallId = callId;
        if (!_callArgs.containsKey(callId)) {
            CallArguments callArguments = createCallArguments(args);
            _callArgs.put(callId, callArguments);
        }

        boolean restoreHere = false;
        VideoCall vCall = _currentCalls.get(callId);
        if (vCall == null) {
            vCall = createVideoCall(callId, _callArgs.get(callId), new InstacRTCClient(this), mContext);

            _currentCalls.put(callId, vCall);
            vCall.setIsReconnecting(true);
            restoreHere = true;
        } else if (vCall.isIsReconnecting()) {
            restoreHere = true;
        }
        // The restore target is set even when this call does not restore now, so a later
        // tryRestoreCall can still reopen it.
        _restoreCallId = callId;
        if (restoreHere) {
            // Restore happens only if needsToRestoreCall is also set; otherwise tryRestoreCall
            // returns without action.
            tryRestoreCall(endpointId);
        }
    }

    public void setActiveChatPerson(String activeChatPerson) {
        mActiveChatPerson = activeChatPerson;
    }

    public String getActiveChatPerson() {
        return mActiveChatPerson;
    }


    /*
     * Manage outgoing call
     */
    private void manageOutgoingCall(JCall ringingCall) {
        if (ringingCall != null && ringingCall.isConnectedToThisDevice()) {
            Intent intent = new Intent(OUTGOING_CALL_EVENT);
            intent.putExtra("callId", _lastCallId);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /*
     * Manage incoming call
     */
    private void manageIncomingCall(String newCallId, String eventCallId, JCallArgs callArguments) {
        boolean theFirstOne = true;
        long count = JFacade.getInstance().getRTCManager().participantsCount();
        for (long i = 0; i < count; ++i) {
            JParticipant p = JFacade.getInstance().getRTCManager().participantAtIndex(i);
            if (p != null && p.activeVideoCalls().size() > 0 && p.activeVideoCalls().get(0).isAnsweredByMe()) {
                theFirstOne = false;
                break;
            }
        }

        // Example: focus is call X and call Y arrives; if X is ringing and answered on this
        // device, Y is rejected.
        if (theFirstOne && (eventCallId != null) && !eventCallId.equals(_lastCallId)) {
            JCall call = JFacade.getInstance().getRTCManager().getCall(_lastCallId);
            if (call != null && call.callState() == JCall.CallState.CallStateRinging && call.isAnsweredByMe() && call.isConnectedToThisDevice()) {
                theFirstOne = false;
                Logger.logD("ManageIncomingCall theFirstOne - ringing");
            }
        }

        Logger.logD("ManageIncomingCall theFirstOne  " + theFirstOne);
        if (!theFirstOne) {
            rejectCallAndNotifMissed(newCallId, callArguments);
        } else {
            Intent intent = new Intent(INCOMING_CALL_EVENT);
            intent.putExtra("callId", eventCallId);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // turn on the screen if needed
            if ((mWakeLock == null) || !mWakeLock.isHeld()) {
                try {
                    PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getSimpleName());
                    mWakeLock.acquire();
                    Log.d("PantLock", "ACQUIRE LOCK");
                } catch (Exception e) {
                    Logger.logW(Util.toString(e.getStackTrace()));
                    Log.d(getClass().getName(), "Could not wake the screen");
                }
            }

            // Details come from the native participant when found, otherwise from the event
            // arguments or the stored arguments.
            if (mDelegate.shouldEscalateIncomingCall()) {
                System.out.println("!!!! background");

                CallArguments callArguments2;

                String ringingParticipantId = JFacade.getInstance().getRTCManager().getCall(newCallId).participantId();

                JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(ringingParticipantId);
                if (participant != null) {
                    callArguments2 = new CallArguments();
                    callArguments2.setEmail(participant.email());
                    callArguments2.setPhone(participant.telephone());
                    callArguments2.setName(participant.name());
                } else {
                    callArguments2 = callArguments != null ? createCallArguments(callArguments) : getCallArguments(newCallId);
                }
                mDelegate.showIncomingCall(newCallId, callArguments2);
            }
        }
    }

    /*
     * Get last Call Id
     */
    public String getLastCallId() {
        return _lastCallId;
    }

    /*
     * Set last Call Id
     */
    public void setLastCallId(String lastIncomingCallId) {
        _lastCallId = lastIncomingCallId;
    }

    /*
     * Navigate to call
     */
    public void navigateToCall(JParticipant user) {
        if (getCallArgs().containsKey(user.getId())) {
            getCallArgs().get(user.getId()).setIncomming(true);
        }
        for (int i = 0; i < user.videoCalls().size(); i++) {
            if (user.videoCalls().get(i).callState() == JCall.CallState.CallStateRinging ||
                    user.videoCalls().get(i).callState() == JCall.CallState.CallStateAccepted) {
                switchToInCall(user.videoCalls().get(i).callId(), user.videoCalls().get(i).to());
                break;
            }
        }
    }

    /*
     * Switch to in call
     */
    public void switchToInCall(String callId, int endpointId) {
        Logger.i("switchToInCall callId: %s, StackTrace: %s", callId, Util.toString(Thread.currentThread().getStackTrace()));
        if (!TextUtils.isEmpty(callId)) {
            _lastCallId = callId;
            _restoreCallId = null;
            stopRingtone();

            mDelegate.showInCall(callId, endpointId, false);
        }
    }

    /*
     * Switch to calling
     */
    public void switchToCalling(String callId) {
        Logger.i("switchToCalling callId: %s", callId);
        if (!TextUtils.isEmpty(callId)) {
            mDelegate.showCalling(callId);
        }
    }

    /*
     * Accept Incoming Call on RTC
     */
    public void acceptCall(String callId) {
        _lastCallId = callId;

        stopRingtone();
        if (null != callId) {
            JFacade.getInstance().getRTCManager().acceptCall(callId);
        }
    }

    /*
     * Pickup Incoming Call on RTC
     */
    public void pickupCall(String callId) {
        _lastCallId = callId;

        _callArgs.get(callId).setPickup(false);

        if (null != callId) {
            JFacade.getInstance().getRTCManager().pickupCall(callId);
        }
    }

    /**
     * Runs at most once per pickup: pickupRev is cleared, the native side is told the pickup
     * finished, and the old endpoint's connection is dropped.
     */
    public void pickupCompleted(String callId, int endpoint) {
        if (_callArgs.get(callId).getPickupRev()) {
            _callArgs.get(callId).setPickupRev(false);
            if (null != callId) {
                System.out.println("!!!! didFinishPickingCall " + callId + " endpointId " + endpoint);
                JFacade.getInstance().getRTCManager().didFinishPickingCall(callId);
                _currentCalls.get(callId).disconnect(false, endpoint);
            }
        }
    }

    public void rejectCall(String callId) {
        stopRingtone();
        if (null != callId && !callId.isEmpty()) {
            JFacade.getInstance().getRTCManager().rejectCall(callId);
        }

    }

    /**
     * The native reject is sent first. The missed-call notice uses the participant's name and id
     * when found, else the argument name and session; with neither source no notice is sent.
     */
    public void rejectCallAndNotifMissed(String callId, JCallArgs callArguments) {
        if (null != callId) {
            JFacade.getInstance().getRTCManager().rejectCall(callId);

            String ringingParticipantId = JFacade.getInstance().getRTCManager().getCall(callId).participantId();

            JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(ringingParticipantId);
            if (callArguments == null && participant == null) {
                Logger.logW("rejectCallAndNotifMissed participant not found");
            } else {
                String from = "";
                if (participant != null) {
                    from = participant.name();
                } else {
                    from = callArguments.name();
                }
                String target = "";
                if (ringingParticipantId != null) {
                    target = ringingParticipantId;
                } else {
                    target = callArguments.session();
                }
                mDelegate.sendNotificationMissedCall(mContext, callId, from, target);
            }
        }
    }

    /*
     * Hangup call on RTC
     */
    public void hangupCall(String callId) {
        stopRingtone();
        _lastCallId = null;
        if (null != callId && !callId.isEmpty()) {
            JFacade.getInstance().getRTCManager().hangupCall(callId);
        }

    }

    /*
     * Call participant with id on RTC
     */
    public void initiateOutgoingCall(String participantId, boolean audioOnly) {
        if (audioOnly) {
            _audioOnlyOutgoingCall = true;
        }
        int result = JFacade.getInstance().getRTCManager().callParticipantWithAudioOrVideo(participantId, "", audioOnly ? false : true);
        if (audioOnly && ErrorCodeUtil.checkError(result) != 0) {
            _audioOnlyOutgoingCall = false;
        }
    }

    public boolean isCallExist(String callId) {
        return _currentCalls.containsKey(callId);
    }

    public boolean isCallOnHold(String callId) {
        return _currentCalls.containsKey(callId) ? _currentCalls.get(callId).isCallOnHold() : false;
    }

    public boolean isCallHoldByMe(String callId) {
        return _currentCalls.containsKey(callId) ? _currentCalls.get(callId).isCallHoldByMe() : false;
    }

    /*
     * Play Incoming Call Ringtone
     */
    public void playRingtone() {
        if (CallUtil.isCallOffHook(mContext)) {
            playRingtone(R.raw.second_call, false, AudioManager.STREAM_VOICE_CALL);
        } else {
            playRingtone(R.raw.call_ring, true, AudioManager.STREAM_RING);
        }
    }

    /*
     * Play Incoming Call Ringtone
     */
    private void playRingtone(int rawRingtoneId, final boolean canVibrate, int streamType) {
        try {
            Logger.logD("[ringtone] playRingtone - is already ringing: " + isRingtoneRinging);
            if (!isRingtoneRinging) {
                stopRingtone();
                final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                final int mode = audioManager.getRingerMode();
                if (mode == AudioManager.RINGER_MODE_NORMAL) {
                    _ringtoneMediaPlayer = new MediaPlayer();
                    _ringtoneMediaPlayer.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + rawRingtoneId));
                    _ringtoneMediaPlayer.setLooping(true);
                    _ringtoneMediaPlayer.setAudioStreamType(streamType);
                    _ringtoneMediaPlayer.prepare();
                    _ringtoneMediaPlayer.start();
                }
                isRingtoneRinging = true;

                if (canVibrate) {
                    startVibrating();
                }
            }
        } catch (Exception e) {
            Logger.logE("[ringtone] playRingtone() -> " + Log.getStackTraceString(e));
        }
    }

    /**
     * Releases only a held lock, so it can run whenever no call is ringing.
     */
    public void stopWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            try {
                mWakeLock.release();
                Log.d("PantLock", "RELEASE LOCK");
            } catch (Exception e) {
                Log.d(getClass().getName(), "Could not release wakelock");
            }
        }
    }

    public boolean isRingtonePlaying() {
        return (_ringtoneMediaPlayer != null) && _ringtoneMediaPlayer.isPlaying();
    }

    /*
     * Stop Incoming Call Ringtone
     */
    public void stopRingtone() {
        Logger.d("[ringtone] stopRingtone - is already ringing: %s %s", _ringtoneMediaPlayer != null, _ringtoneMediaPlayer == null ? "" : Util.toString(Thread.currentThread().getStackTrace()));
        if (_ringtoneMediaPlayer != null) {
            try {
                _ringtoneMediaPlayer.stop();
            } catch (Exception ex) {
            }
            _ringtoneMediaPlayer.release();
            _ringtoneMediaPlayer = null;
        }
        stopVibrating();
        isRingtoneRinging = false;
    }

    /*
     * Trigger a vibrator during call
     * */
    public void startVibrating() {
        stopVibrating();

        synchronized (this) {
            _vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (_vibrator != null) {
                long DEFAULT_VIBRATE_DURATION_MS = 1000;
                long PATTERN_VIBRATION[] = {0, 100, 200, 300, 200, 100, 500, 200, 100};
                _vibrator.vibrate(DEFAULT_VIBRATE_DURATION_MS);
                final int VIBRATION_INFINITELY = 0;
                _vibrator.vibrate(PATTERN_VIBRATION, VIBRATION_INFINITELY);
            }
        }
    }

    /**
     * Synchronized with startVibrating so a stop cannot interleave with setting up the vibrator.
     */
    public synchronized void stopVibrating() {
        if (_vibrator != null) {
            _vibrator.cancel();
        }
        _vibrator = null;
    }

    public static boolean hasRingingVisitors() {
        return getRingingCall() != null;
    }

    /**
     * Scans participants in order and returns the first call in the ringing state; returns null
     * when the facade, its RTC manager or the participants are missing.
     */
    public static JCall getRingingCall() {
        if (JFacade.getInstance() == null || JFacade.getInstance().getRTCManager() == null || JFacade.getInstance().getRTCManager().participantsCount() <= 0) {
            return null;
        }
        for (int i = 0; i < JFacade.getInstance().getRTCManager().participantsCount(); i++) {
            JParticipant visitor = JFacade.getInstance().getRTCManager().participantAtIndex(i);
            if (visitor != null && visitor.videoCalls().size() > 0) {
                for (int j = 0; j < visitor.videoCalls().size(); j++) {
                    JCall call = visitor.videoCalls().get(j);
                    if (call.callState() == JCall.CallState.CallStateRinging) {
                        return call;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An endpoint of -1 means the call's target endpoint, read from the native call.
     */
    public void sendAudioMute(String callId, boolean isMuted, int endpoint) {
        if (endpoint == -1) {
            JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
            endpoint = call.to();
        }
        Logger.i("sendAudioMute: %s %s", isMuted, Util.toString(Thread.currentThread().getStackTrace()));
        JFacade.getInstance().getRTCManager().sendEvent(callId, endpoint, isMuted ? "Muted" : "Unmuted");
    }

    public void sendVideoStarted(String callId, boolean isStarted, int endpoint) {
        if (endpoint == -1) {
            JCall call = JFacade.getInstance().getRTCManager().getCall(callId);
            endpoint = call.to();
        }
        JFacade.getInstance().getRTCManager().sendEvent(callId, endpoint, isStarted ? "VideoStarted" : "VideoStopped");
    }

    /**
     * Toggles the microphone and tells the remote side only when the state actually changes,
     * unless force is set. Example: microphone already muted, mute true, force false, so nothing
     * is sent.
     */
    public void callAudioMute(String callId, boolean mute, boolean force, int endpoint) {
        if (_audioManager != null) {
            if (mute) {
                if (force || !_audioManager.isMicrophoneMute()) {
                    _audioManager.setMicrophoneMute(true);
                    sendAudioMute(callId, mute, endpoint);
                }
            } else {
                if (force || _audioManager.isMicrophoneMute()) {
                    _audioManager.setMicrophoneMute(false);
                    sendAudioMute(callId, mute, endpoint);
                }
            }
        }
    }

    /**
     * Holds or resumes audio on the call's own target endpoint; ids without a VideoCall are
     * ignored.
     */
    public void callAudioHold(String callId, boolean hold, boolean force) {
        if (_currentCalls.containsKey(callId)) {
            if (_audioManager != null) {
            }
            if (_currentCalls.containsKey(callId)) {
                if (hold) {
                    _currentCalls.get(callId).callAudioHold(_currentCalls.get(callId).to);
                } else {
                    _currentCalls.get(callId).callAudioResume(_currentCalls.get(callId).to);
                }
            }
        }
    }

    private void setCallOnHold(String callId, boolean hold, boolean byMe) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).setCallOnHold(hold, byMe);
        }
    }

    /**
     * Video is always held; audio on that endpoint is held only when the call is hidden, then the
     * call-level audio hold runs and remote video is reported stopped.
     */
    private void onHold(String callId, boolean hideCall, int endpointId) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).callVideoHold(endpointId);
            if (hideCall) {
                _currentCalls.get(callId).callAudioHold(endpointId);
            }
        }
        callAudioHold(callId, true, true);
        sendVideoStarted(callId, false, endpointId);
    }

    /**
     * If video resume reports false, the remote side is told the video state from the camera
     * state, where anything but 0 counts as started. Audio then resumes and a pending pickup is
     * completed on the call's source endpoint.
     */
    private void onResume(String callId, int endpointId) {
        if (_currentCalls.containsKey(callId)) {
            VideoCall vCall = _currentCalls.get(callId);
            if (!_currentCalls.get(callId).callVideoResume(endpointId)) {
                sendVideoStarted(callId, _currentCalls.get(callId).getCameraState() != 0, endpointId);
            }
            callAudioHold(callId, false, false);
            pickupCompleted(callId, _currentCalls.get(callId).from);
        }
    }

    /**
     * Local hold: media is held, the call is flagged as held by this side, and a Hold event is
     * sent.
     */
    public void callHold(String callId, boolean hideCall) {
        JCall ringingCall = JFacade.getInstance().getRTCManager().getCall(callId);

        onHold(callId, hideCall, ringingCall.to());

        setCallOnHold(callId, true, true);
        JFacade.getInstance().getRTCManager().sendEvent(callId, "Hold");
    }

    /**
     * Local resume needs the native call for its endpoint; the hold flag is cleared and a Resume
     * event is sent.
     */
    public void callResume(String callId) {
        JCall ringingCall = JFacade.getInstance().getRTCManager().getCall(callId);
        if (ringingCall != null) {
            onResume(callId, ringingCall.to());
            setCallOnHold(callId, false, false);
            JFacade.getInstance().getRTCManager().sendEvent(callId, "Resume");
        }
    }

    /**
     * Converts native ICE server entries to WebRTC servers with the secure TLS policy. A null or
     * empty list yields a fixed list of three servers instead.
     */
    public static List<PeerConnection.IceServer> getIceServers(VecJIceServersT servers) {
        List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        if (servers != null && servers.size() > 0) {
            for (int i = 0; i < servers.size(); ++i) {
                JIceServer is = servers.get(i);
                PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(is.get_uri()).
                        setUsername(is.get_username()).
                        setPassword(is.get_password()).setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE).
                        createIceServer();
                iceServers.add(iceServer);

            }
        } else {
            // fallback servers when none were provided
            PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder("stun:turn.example").
                    createIceServer();
            iceServers.add(iceServer);
            iceServer = PeerConnection.IceServer.builder("stun:stun.iptel.org").createIceServer();
            iceServers.add(iceServer);
            iceServer = PeerConnection.IceServer.builder("turn:turn.example")
                    .setUsername("YOUR_TURN_USERNAME")
                    .setPassword("YOUR_TURN_PASSWORD")
                    .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                    .createIceServer();
            iceServers.add(iceServer);
        }
        return iceServers;
    }


    /*
     * Start Call
     */
    private void startCallInternal(boolean incoming, String callId, VecJIceServersT servers, int endpointId, String connectionId, final int connectionRenegotiationSequence, final int connectionRenegotiationPriority, boolean audioOnly) {
        CallArguments callArguments = getCallArguments(callId);
        if (callArguments == null) return;

        if (_callArgs.get(callId).getPickupRev()) {
            incoming = true;
        }
        VideoCall videoCall = _currentCalls.get(callId);
        if (videoCall == null) {
            videoCall = createVideoCall(callId, callArguments, new InstacRTCClient(this), mContext);
            videoCall.setStartAudioOnly(audioOnly);

            _currentCalls.put(callId, videoCall);
        }
        videoCall.setNegotiationParams(endpointId, connectionRenegotiationSequence, connectionRenegotiationPriority);
        _currentCalls.get(callId).startCall(!incoming, endpointId, connectionId, servers);

    }

    /**
     * Starts with an empty native server list and consumes the audio-only flag.
     */
    public void startOutgoingCall(String callId, int endpointId) {
        VecJIceServersT servers = new VecJIceServersT();
        startCallInternal(true, callId, servers, endpointId, null, -1, -1, _audioOnlyOutgoingCall);
        _audioOnlyOutgoingCall = false;
    }

    public CallArguments getCallArguments(String callId) {
        return _callArgs != null && callId != null && _callArgs.containsKey(callId) ? _callArgs.get(callId) : null;
    }

    /**
     * For a screen-share call, returns the arguments of the video call it refers to, or null when
     * that call is gone.
     */
    public CallArguments getVideoCallArguments(String callId) {
        CallArguments callArguments = getCallArguments(callId);
        if (callArguments == null) {
            callArguments = null;
        } else if (callArguments.getType() != null && callArguments.getType().equalsIgnoreCase("screen")) {
            VideoCall currentCall = getCurrentCalls().get(callId);
            if (currentCall != null) {
                callArguments = getCallArguments(currentCall.getRefVideoCallId());
            } else {
                callArguments = null;
            }
        }
        return callArguments;
    }

    /**
     * Detaches remote renderers from every call except the given one, compared without case.
     */
    public void removeRemoteRendererFromCalls(String exceptCallId) {
        for (String key : _currentCalls.keySet()) {
            if (!exceptCallId.equalsIgnoreCase(key)) {
                VideoCall vCall = _currentCalls.get(key);

                if (null != vCall) {
                    vCall.removeRemoteRendererFromCall();
                }
            }
        }
    }

    public AppRTCAudioManager getAudioManager() {
        return _audioManager;
    }

    /**
     * Creates the VideoCall on demand, using whatever arguments are stored for the id, so a screen
     * can attach before the call connects.
     */
    public void addVideoCallListener(String callId, VideoCall.VideoCallListener listener) {
        if (!_currentCalls.containsKey(callId)) {
            VideoCall videoCall = createVideoCall(callId, _callArgs.get(callId), new InstacRTCClient(this), mContext);
            _currentCalls.put(callId, videoCall);
        }
        _currentCalls.get(callId).addVideoCallListener(listener);
    }

    public void removeVideoCallListeners(String callId) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).removeVideoCallListeners();
        }
    }

    public void removeVideoCallListener(String callId, VideoCall.VideoCallListener listener) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).removeVideoCallListener(listener);
        }
    }

    /**
     * Reports whether a VideoCall exists for the id, not whether it has listeners.
     */
    public boolean hasVideoCallListeners(String callId) {
        return _currentCalls.containsKey(callId);
    }

    public boolean hasVideoCallListener(String callId, VideoCall.VideoCallListener listener) {
        return !_currentCalls.containsKey(callId) ? false : _currentCalls.get(callId).hasVideoCallListener(listener);
    }

    public boolean sendLocalDescription(String callId, SessionDescription sdp, int endpointId, String connectionId, long negotiationSequence, long negotiationPriority) {
        return _currentCalls.containsKey(callId) ? _currentCalls.get(callId).sendLocalDescription(sdp, endpointId, connectionId, negotiationSequence, negotiationPriority) : false;
    }

    public void sendLocalIceCandidate(String callId, IceCandidate candidate, int endpointId, String connectionId) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).sendLocalIceCandidate(candidate, endpointId, connectionId);
        }
    }

    /**
     * On the first ICE connection of a non-screen-share call, the non-prospect role creates a call
     * wrap from the participant's details, using empty strings when the participant is missing. A
     * prospect whose source and target endpoints differ completes the pickup instead.
     */
    public void iceConnected(String callId, final int endpointId) {
        if (_currentCalls.containsKey(callId)) {
            final VideoCall vCall = _currentCalls.get(callId);
            if (!vCall.isScreenShare()) {
                if (!mDelegate.isProspect() && JFacade.getInstance().getRestManager().findCallWrapWithId(callId) == null) {
                    JCall ringingCall = JFacade.getInstance().getRTCManager().getCall(callId);
                    if (ringingCall != null) {
                        JParticipant participant = JFacade.getInstance().getRTCManager().participantWithId(ringingCall.participantId());
                        if (participant == null) {
                            Logger.logW("[call-wrapup] - participant not found: " + ringingCall.participantId());
                        }
                        JCallWrap wrap = JCallWrap.createCallWrap(CallWrapType.CallWrapNone, callId, "video", ringingCall.participantId(), "", participant != null ? participant.title() : "", participant != null ? participant.name() : "", participant != null ? participant.email() : "", participant != null ? participant.telephone() : "");
                        JFacade.getInstance().getRestManager().addNewCallWrap(wrap);
                    }
                } else {
                    if (mDelegate.isProspect() && vCall.from != vCall.to) {
                        pickupCompleted(callId, vCall.from);
                    }
                }
            }
        }
    }

    /**
     * Each camera and video-source helper targets the native call's endpoint and does nothing, or
     * returns false, when the call is unknown here.
     */
    public void startVideoSource(String callId) {
        if (_currentCalls.containsKey(callId) && JFacade.getInstance().getRTCManager().getCall(callId) != null) {
            _currentCalls.get(callId).startVideoSource(JFacade.getInstance().getRTCManager().getCall(callId).to());
        }
    }

    public void stopVideoSource(String callId) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).stopVideoSource(JFacade.getInstance().getRTCManager().getCall(callId).to());
        }
    }

    public boolean startCamera(String callId) {
        return _currentCalls.containsKey(callId) && JFacade.getInstance().getRTCManager().getCall(callId) != null ? _currentCalls.get(callId).startCamera(JFacade.getInstance().getRTCManager().getCall(callId).to()) : false;
    }

    public boolean stopCamera(String callId) {
        return _currentCalls != null && _currentCalls.containsKey(callId) && JFacade.getInstance().getRTCManager().getCall(callId) != null ? _currentCalls.get(callId).stopCamera(JFacade.getInstance().getRTCManager().getCall(callId).to()) : false;
    }

    public boolean switchCamera(String callId, int state) {
        return _currentCalls != null && _currentCalls.containsKey(callId) && JFacade.getInstance().getRTCManager().getCall(callId) != null ? _currentCalls.get(callId).switchCamera(state, JFacade.getInstance().getRTCManager().getCall(callId).to()) : false;
    }

    /*
     * Start Call
     */
    public void startCallInternal(String callId, VideoRenderer.Callbacks localRenderer, VideoRenderer.Callbacks remoteRenderer,
                                  boolean incoming, int endpointId, String connectionId, VecJIceServersT servers) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).startCallInternal(localRenderer, remoteRenderer, incoming, endpointId, connectionId, getIceServers(servers));
        }
    }

    public boolean hasActiveScreenShare() {
        for (VideoCall videoCall : _currentCalls.values()) {
            if (videoCall.isScreenShare()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A screen-share id resolves to the video call it refers to, searched only among
     * non-screen-share calls; unknown ids give null.
     */
    public VideoCall getVideoCallByCallId(String callId) {
        if (callId != null && _currentCalls.get(callId) != null) {
            VideoCall mainCall = _currentCalls.get(callId);
            if (!mainCall.isScreenShare()) {
                return mainCall;
            } else {
                Hashtable<String, VideoCall> usualCalls = getCurrentVideoCalls();
                if (usualCalls.get(mainCall.getRefVideoCallId()) != null)
                    return usualCalls.get(mainCall.getRefVideoCallId());
            }
        }

        return null;
    }

    /**
     * Falls back to 3 when no video call is found, which the log message labels as the speaker
     * device.
     */
    public int getAudioState(String callId) {
        int audioState;

        VideoCall videoCall = getVideoCallByCallId(callId);
        if (videoCall != null) {
            audioState = videoCall.getAudioState();
        } else {
            audioState = 3;
            Logger.logD("VideoCallsManager", "getAudioState: VideoCall by callId is null. So return 'AUDIO_DEVICE_SPEAKER'");
        }

        return audioState;
    }

    public void setAudioState(String callId, int audioState) {
        VideoCall videoCall = getVideoCallByCallId(callId);
        if (videoCall != null) {
            videoCall.setAudioState(audioState);
        } else {
            Logger.logD("VideoCallsManager", "setAudioState: VideoCall by callId is null. ");
        }
    }

    /*
     * Disconnect call
     */
    public void disconnect(String callId, boolean localBye, int endpointId) {
        if (callId != null) {
            VideoCall videoCall = _currentCalls != null ? _currentCalls.get(callId) : null;
            if (videoCall != null) {
                if (!localBye && videoCall.isIsReconnecting()) {
                    needsToRestoreCall = true;
                    _restoreCallId = callId;
                }
                videoCall.disconnect(localBye, endpointId);
            }
            if ((!needsToRestoreCall || !callId.equals(_restoreCallId)) && null != _lastCallId && _lastCallId.equalsIgnoreCase(callId)) {
                _lastCallId = null;
            }
        }
    }

    public boolean isPcCreated(String callId) {
        return _currentCalls != null && _currentCalls.containsKey(callId) ? _currentCalls.get(callId).isPcCreated() : false;
    }

    /**
     * Unknown calls report remote video and audio as started (true).
     */
    public boolean isRemoteVideoStarted(String callId) {
        return _currentCalls != null && _currentCalls.containsKey(callId) ? _currentCalls.get(callId).isRemoteVideoStarted() : true;
    }

    public boolean isRemoteAudioStarted(String callId) {
        if (_currentCalls != null && _currentCalls.containsKey(callId)) {
            VideoCall vCall = _currentCalls.get(callId);

            // For a screen share call the audio state is taken from the referenced video call.
            if (!vCall.isScreenShare()) {
                return vCall.isRemoteAudioStarted();
            } else {
                VideoCall videoCall = _currentCalls.get(vCall.getRefVideoCallId());
                if (videoCall != null) {
                    return videoCall.isRemoteAudioStarted();
                }
            }
        }

        return true;
    }

    /**
     * Needs both a restore target and needsToRestoreCall. The reconnecting toast is posted to the
     * main thread, the in-call screen reopens, and both markers are cleared so the restore happens
     * once.
     */
    private void tryRestoreCall(int endpointId) {
        Logger.logD("!!! tryRestoreCall  " + _restoreCallId + " " + needsToRestoreCall);
        if (_restoreCallId != null && needsToRestoreCall == true) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, // show the message
                            R.string.reconnecting, Toast.LENGTH_LONG).show();
                }
            });
            switchToInCall(_restoreCallId, endpointId);
            _restoreCallId = null;
            needsToRestoreCall = false;
        }
    }

    /**
     * The closed call's listeners are removed, and the entry is kept if a restore is pending. When
     * online and not disconnected a restore is tried; when offline with nothing to restore a ping
     * is sent.
     */
    public void peerConnectionClosed(String callId, int endpointId) {
        Logger.logD("VCM - peerConnectionClosed: " + callId);
        synchronized (this) {
            if (_currentCalls.containsKey(callId)) {
                _currentCalls.get(callId).removeVideoCallListeners();
                if (!needsToRestoreCall) {
                    _currentCalls.remove(callId);
                }
            }
            boolean isOnline = NetworkManager.isNetworkConnected(mContext);
            if (!NetworkManager.getInstance().isDisconnected() && isOnline) {
                tryRestoreCall(endpointId);
            } else if (!isOnline && !needsToRestoreCall) {
                Logger.logD("Send Ping");
                JFacade.getInstance().getRTCManager().sendPing();
            }
        }
    }

    /*
     * Receive remote ice candidate
     */
    public void receiveRemoteIceCandidate(String callId, IceCandidate iceCandidate, int endpointId, String connectionId) {
        if (_currentCalls.containsKey(callId)) {
            _currentCalls.get(callId).receiveRemoteIceCandidate(iceCandidate, endpointId, connectionId);
        }
    }

    public Hashtable<String, CallArguments> getCallArgs() {
        return _callArgs;
    }

    public Hashtable<String, VideoCall> getCurrentCalls() {
        return _currentCalls;
    }

    /**
     * Returns a new table containing only non-screen-share calls; changes to it do not affect
     * _currentCalls.
     */
    public Hashtable<String, VideoCall> getCurrentVideoCalls() {
        Hashtable<String, VideoCall> videoCalls = new Hashtable<>();
        Iterator it = _currentCalls.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            VideoCall videoCall = (VideoCall) pair.getValue();
            if (!videoCall.isScreenShare()) {
                videoCalls.put((String) pair.getKey(), videoCall);   // put videoCall
            }
        }

        return videoCalls;
    }

    /**
     * Network counts as available only when the device is online and the RTC manager is connected.
     * With a focused call, restore is flagged: a disconnect with network requests renegotiation,
     * one without marks the call reconnecting. The restore target becomes the focused call.
     */
    @Override
    public void setDisconnected(boolean disconnected) {
        Logger.logD("VCM - setDisconnected: " + disconnected + " - " + _lastCallId);
        boolean networkAvailable = NetworkManager.isNetworkConnected(mContext);
        networkAvailable &= JFacade.getInstance().getRTCManager().isConnected();
        if (null != _lastCallId) {
            needsToRestoreCall = true;
            VideoCall vCall = _currentCalls.get(_lastCallId);

            if (vCall != null) {
                if (disconnected && networkAvailable) {
                    vCall.requestRenegotiation();
                } else {
                    if (disconnected) {
                        // The focused id is saved and put back around setIsReconnecting so it is
                        // still set for the restore target below.
                        String oldId = _lastCallId;
                        vCall.setIsReconnecting(needsToRestoreCall);
                        _lastCallId = oldId;
                    }
                }
                _restoreCallId = _lastCallId;
            }
        }
        // The status broadcast is sent on every call, with or without a focused call.
        Intent intent = new Intent("InstacApp.network-status-update");

        intent.putExtra("isNetworkAvailable", networkAvailable);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Copies the event fields into app-side arguments; the direction becomes the incoming flag.
     */
    public CallArguments createCallArguments(JCallArgs args) {
        CallArguments callArguments = new CallArguments();
        callArguments.setIdentifier(args.identifier());
        callArguments.setName(args.name());
        callArguments.setEmail(args.email());
        callArguments.setPhone(args.phone());
        callArguments.setSession(args.session());
        callArguments.setAvatar(args.avatar());
        callArguments.setIncomming(args.direction() == JCall.CallDirection.CallDirectionIncomming);
        callArguments.setType(args.type());
        callArguments.setVisitorId(args.visitorId());
        callArguments.setCallRef(args.refId());

        return callArguments;
    }

    /**
     * Builds arguments from the native call, filling contact details only when its participant is
     * found. The call reference comes from the participant's transfer call, and the session is
     * left empty.
     */
    public CallArguments createCallArguments(JCall call) {
        CallArguments callArguments = new CallArguments();
        callArguments.setIdentifier(call.callId());

        JParticipant data = JFacade.getInstance().getRTCManager().participantWithId(call.participantId());
        if (data != null) {
            callArguments.setName(data.name());
            callArguments.setEmail(data.email());
            callArguments.setPhone(data.telephone());
            callArguments.setAvatar(data.image());
            callArguments.setVisitorId(data.getId());
            JCall transferCall = data.getTransferCall();
            if (transferCall != null) {
                callArguments.setCallRef(transferCall.callId());
            }
        }
        callArguments.setSession("");
        callArguments.setIncomming(call.callDirection() == JCall.CallDirection.CallDirectionIncomming);
        return callArguments;
    }

    public void setCallMuted(String callId, boolean isMuted) {
        if (mMutedCalls == null) {
            mMutedCalls = new HashMap<>();
        }
        mMutedCalls.put(callId, isMuted);
    }

    public boolean isCallMuted(String callId) {
        if (mMutedCalls != null && mMutedCalls.containsKey(callId)) {
            Boolean isMuted = mMutedCalls.get(callId);
            return isMuted != null ? isMuted : false;
        }

        return false;
    }

    /**
     * Clears both poor-network flags and camera state locally, then tells the remote side the
     * condition is cleared.
     */
    public void resetPoorNetworkFlags(String callId) {
        if (_currentCalls != null && _currentCalls.containsKey(callId)) {
            VideoCall vCall = _currentCalls.get(callId);
            resetPoorNetworkFlags(vCall);

            JFacade.getInstance().getRTCManager().sendClearPoorNetworkEvent(callId);
        }
    }

    private void resetPoorNetworkFlags(VideoCall vCall) {
        if (vCall != null) {
            vCall.setPoorNetworkReported(false);
            vCall.setPoorNetworkDetected(false);
            vCall.setCameraState(0);
        }
    }

    /**
     * When the phone goes off hook while the focused call is an incoming ringing call, that call
     * is rejected and reported as missed.
     */
    class PhoneState extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (_lastCallId != null) {
                        JCall incomingCall = JFacade.getInstance().getRTCManager().getCall(_lastCallId);
                        if (incomingCall != null && incomingCall.callDirection() == JCall.CallDirection.CallDirectionIncomming &&
                                incomingCall.callState() == JCall.CallState.CallStateRinging) {
                            rejectCallAndNotifMissed(_lastCallId, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
