/*
 * Wraps a native event object that is reached through a raw pointer, and exposes its fields
 * through getters that each forward that pointer to a static native method in JRTCEventModuleJNI.
 * Results that are pointers come back as new wrapper objects, or as null when the native side
 * returns 0. Native memory is released by delete, which is called explicitly or from finalize, and
 * only when this wrapper owns that memory. The nested Action and Type classes turn the integer
 * codes from getAction and getType into named constants, numbered from a base value that is read
 * from native code while each class initializes.
 */
package com.velrebex.core.jni;

public class JRTCEvent {
    /**
     * Whether delete must free the native object; it is cleared before the native delete runs, so
     * a later call can never free the same object again.
     */
    protected boolean swigCMemOwn;
    /**
     * Address of the native object; it becomes 0 once delete has run, or starts at 0 if the
     * constructor was given 0.
     */
    private long swigCPtr;

    /**
     * When cMemoryOwn is false, delete only forgets the address and never calls delete_JRTCEvent,
     * so the native object stays alive.
     */
    protected JRTCEvent(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Yields 0 for a null wrapper, so callers can hand a missing event to native code without
     * their own null check; it reads the field directly, so a deleted wrapper also yields 0.
     */
    protected static long getCPtr(JRTCEvent obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    /**
     * Runs delete when the collector reclaims the wrapper, so an owned native object is still
     * freed if delete was never called; after an explicit delete this finds a zero pointer and
     * does nothing.
     */
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized, so two threads cannot both see a nonzero pointer and both reach
     * delete_JRTCEvent for it.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                // Ownership is dropped before the native call, so a reentrant delete on the same
                // thread, which the monitor allows, sees false and skips the free.
                this.swigCMemOwn = false;
                JRTCEventModuleJNI.delete_JRTCEvent(this.swigCPtr);
            }
            // The address is zeroed whether or not this wrapper owned the memory, so non-owning
            // wrappers also stop referring to it.
            this.swigCPtr = 0L;
        }
    }

    /**
     * Every getter passes both the raw pointer and this; holding this as an argument keeps the
     * wrapper reachable for the length of the native call, so finalize cannot free the object
     * underneath it. swigToEnum throws IllegalArgumentException if the code is not the value of
     * either Type constant.
     */
    public Type getType() {
        return Type.swigToEnum(JRTCEventModuleJNI.JRTCEvent_getType(this.swigCPtr, this));
    }

    /**
     * The native integer is mapped through Action.swigToEnum, which throws
     * IllegalArgumentException for a code that no Action constant carries.
     */
    public Action getAction() {
        return Action.swigToEnum(JRTCEventModuleJNI.JRTCEvent_getAction(this.swigCPtr, this));
    }

    public long getErrorCode() {
        return JRTCEventModuleJNI.JRTCEvent_getErrorCode(this.swigCPtr, this);
    }

    public String getErrorDescription() {
        return JRTCEventModuleJNI.JRTCEvent_getErrorDescription(this.swigCPtr, this);
    }

    public int getEndpoint() {
        return JRTCEventModuleJNI.JRTCEvent_getEndpoint(this.swigCPtr, this);
    }

    public String getConnectionId() {
        return JRTCEventModuleJNI.JRTCEvent_getConnectionId(this.swigCPtr, this);
    }

    public int getNegotiationSequence() {
        return JRTCEventModuleJNI.JRTCEvent_getNegotiationSequence(this.swigCPtr, this);
    }

    public int getNegotiationPriority() {
        return JRTCEventModuleJNI.JRTCEvent_getNegotiationPriority(this.swigCPtr, this);
    }

    public String getSdp() {
        return JRTCEventModuleJNI.JRTCEvent_getSdp(this.swigCPtr, this);
    }

    /**
     * A 0 result becomes null; otherwise the pointer is wrapped with the ownership flag true, as
     * in getCallArgs, getParticipant, getVisitor, getProperties and getRefPtr, and each call
     * yields a new Java wrapper object.
     */
    public VecJIceServersT iceServers() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_iceServers(this.swigCPtr, this);
        return cPtr == 0L ? null : new VecJIceServersT(cPtr, true);
    }

    public String getMid() {
        return JRTCEventModuleJNI.JRTCEvent_getMid(this.swigCPtr, this);
    }

    public int getLabel() {
        return JRTCEventModuleJNI.JRTCEvent_getLabel(this.swigCPtr, this);
    }

    public String getCandidate() {
        return JRTCEventModuleJNI.JRTCEvent_getCandidate(this.swigCPtr, this);
    }

    public String getCallId() {
        return JRTCEventModuleJNI.JRTCEvent_getCallId(this.swigCPtr, this);
    }

    public JCallArgs getCallArgs() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_getCallArgs(this.swigCPtr, this);
        return cPtr == 0L ? null : new JCallArgs(cPtr, true);
    }

    /**
     * Lets callers test for transfer arguments without building a wrapper; getTransferCallArgs
     * still returns null by itself when the native pointer is 0.
     */
    public boolean hasTransferCallArgs() {
        return JRTCEventModuleJNI.JRTCEvent_hasTransferCallArgs(this.swigCPtr, this);
    }

    /**
     * Unlike getCallArgs, the result is built with the ownership flag false; in this class that
     * flag decides whether delete frees the native object.
     */
    public JCallArgs getTransferCallArgs() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_getTransferCallArgs(this.swigCPtr, this);
        return cPtr == 0L ? null : new JCallArgs(cPtr, false);
    }

    public JParticipant getParticipant() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_getParticipant(this.swigCPtr, this);
        return cPtr == 0L ? null : new JParticipant(cPtr, true);
    }

    public JVisitor getVisitor() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_getVisitor(this.swigCPtr, this);
        return cPtr == 0L ? null : new JVisitor(cPtr, true);
    }

    public String getMessage() {
        return JRTCEventModuleJNI.JRTCEvent_getMessage(this.swigCPtr, this);
    }

    public JProperties getProperties() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_getProperties(this.swigCPtr, this);
        return cPtr == 0L ? null : new JProperties(cPtr, true);
    }

    /**
     * Wraps the returned pointer in a new, owning JRTCEvent; calling delete on the result passes
     * that pointer to delete_JRTCEvent independently of this wrapper's own pointer.
     */
    public JRTCEvent getRefPtr() {
        long cPtr = JRTCEventModuleJNI.JRTCEvent_getRefPtr(this.swigCPtr, this);
        return cPtr == 0L ? null : new JRTCEvent(cPtr, true);
    }

    /**
     * Enum-like class whose constructors are private and are called only during static
     * initialization, so every instance is one of the constants below and instances can be
     * compared with ==; swigValue holds the integer the native side uses.
     */
    public static final class Action {
        /**
         * Initialized first, in textual order, from a native call, so the native method must be
         * linked before Action is first used or class initialization fails; its constructor sets
         * swigNext to that value plus one, which seeds the numbering of every constant below.
         */
        public static final Action ActionNone = new Action("ActionNone", JRTCEventModuleJNI.JRTCEvent_ActionNone_get());
        public static final Action ActionDidEstablishCommunicationChannel;
        public static final Action ActionDidRestoreCommunicationChannel;
        public static final Action ActionDidCloseCommunicationChannel;
        public static final Action ActionCommunicationChannelDidFail;
        public static final Action ActionCommunicationChannelDidEnd;
        public static final Action ActionCommunicationChannelDidSuspend;
        public static final Action ActionDidReceiveLocalVideoTrack;
        public static final Action ActionDidReceiveRemoteVideoTrack;
        public static final Action ActionWillRemoveLocalVideoTrack;
        public static final Action ActionWillRemoveRemoteVideoTrack;
        public static final Action ActionDidSetVideoRoute;
        public static final Action ActionDidClosePeerConnection;
        public static final Action ActionStartCall;
        public static final Action ActionSetRemoteSdp;
        public static final Action ActionDidReceiveIceCandidate;
        public static final Action ActionCloseWebRTConnections;
        public static final Action ActionDidReceiveRemoteClose;
        public static final Action ActionDidReceiveVideoStarted;
        public static final Action ActionDidReceiveVideoStopped;
        public static final Action ActiondidReceiveCallMuted;
        public static final Action ActiondidReceiveCallUnmuted;
        public static final Action ActiondidReceiveCallHold;
        public static final Action ActiondidReceiveCallResume;
        public static final Action ActionDidReceiveCallAnswerTime;
        public static final Action ActionDidReceivePoorNetwork;
        public static final Action ActionDidReceiveClearPoorNetwork;
        public static final Action ActionDidDeterminePoorNetwork;
        public static final Action ActionDidDetermineGoodNetwork;
        public static final Action ActionDidDeterminePoorNetwork2;
        public static final Action ActionDidDetermineGoodNetwork2;
        public static final Action ActionIncomingCallRequest;
        public static final Action ActionOutgoingCallRequest;
        public static final Action ActionHangupCall;
        public static final Action ActionCallAnswered;
        public static final Action ActionCallConnected;
        public static final Action ActionCallEnded;
        public static final Action ActionCallInitiated;
        public static final Action ActionCallFailed;
        public static final Action ActionCallAcceptFailed;
        public static final Action ActionCallDeleted;
        public static final Action ActionCallDidSentReject;
        public static final Action ActionPickCallFailed;
        public static final Action ActionCallPickedupByOther;
        public static final Action ActionCallPickedupByMe;
        public static final Action ActionCallReConnected;
        public static final Action ActionDidSetCallOnHold;
        public static final Action ActionDidSetCallResumed;
        public static final Action ActionCallMediaChannelReady;
        public static final Action ActionDidUpdateVisitor;
        public static final Action ActionDidDeleteVisitor;
        public static final Action ActionVisitorDidBecomeInactive;
        public static final Action ActionDidUpdateAgent;
        public static final Action ActionIncomingChatRequest;
        public static final Action ActionOutgoingChatRequest;
        public static final Action ActionChatAccepted;
        public static final Action ActionChatAcceptedByOther;
        public static final Action ActionChatEnded;
        public static final Action ActionDidEnqueueChatMessage;
        public static final Action ActionDidSendChatMessage;
        public static final Action ActionDidReceiveChatMessage;
        public static final Action ActionFloorFeaturesUpdated;
        public static final Action ActionParticipantAvailabilityChanged;
        public static final Action ActionStartPeerConnectionCall;
        public static final Action ActionQoSValueDidChange;
        public static final Action ActionDidReportCallAvailability;
        public static final Action ActionDidRequestPersonalInfo;
        public static final Action ActionCallDidRejectByMe;
        public static final Action ActionDidUpdateEndPoints;
        public static final Action ActionCallTransferDidBegin;
        public static final Action ActionCallTransferDidFinish;
        public static final Action ActionCommunicationChannelDidFinishTemp;
        public static final Action ActionCallWillBePickedUpByMe;
        public static final Action ActionCallTransferDidReplace;
        public static final Action ActionSelfPropertiesDidUpdate;
        public static final Action ActionDidRetrieveMessagesForVisitor;
        public static final Action ActionDidResetVisitors;
        public static final Action ActionCallbackCallRequest;
        public static final Action ActionCallTransferWithReplaceStarted;
        public static final Action ActionScreenShareConnected;
        public static final Action ActionScreenShareEnded;
        public static final Action ActionCallRecordingStartFailed;
        public static final Action ActionCallRecordingStartSent;
        public static final Action ActionCallRecordingStopFailed;
        public static final Action ActionCallRecordingStopSent;
        public static final Action ActionCallRecordingStarting;
        public static final Action ActionCallRecordingStarted;
        public static final Action ActionCallRecordingDeleted;
        public static final Action ActionDidReceiveCallRecordingStarted;
        public static final Action ActionDidReceiveCallRecordingStopped;
        public static final Action ActionMax;
        /**
         * Constants in construction order; the fast path in swigToEnum relies on index i holding
         * the constant whose value is the base value plus i.
         */
        private static Action[] swigValues;
        /**
         * Next value for a constant built without an explicit one; it is declared without an
         * initializer, so it keeps the value ActionNone's constructor set. An initializer here
         * would run after ActionNone and reset the count.
         */
        private static int swigNext;
        private final int swigValue;
        private final String swigName;

        static {
            // Each constant here takes swigNext and then increments it, so with base value b from
            // ActionNone this one is b+1, the next is b+2, and so on; reordering these lines
            // renumbers the constants.
            ActionDidEstablishCommunicationChannel = new Action("ActionDidEstablishCommunicationChannel");
            ActionDidRestoreCommunicationChannel = new Action("ActionDidRestoreCommunicationChannel");
            ActionDidCloseCommunicationChannel = new Action("ActionDidCloseCommunicationChannel");
            ActionCommunicationChannelDidFail = new Action("ActionCommunicationChannelDidFail");
            ActionCommunicationChannelDidEnd = new Action("ActionCommunicationChannelDidEnd");
            ActionCommunicationChannelDidSuspend = new Action("ActionCommunicationChannelDidSuspend");
            ActionDidReceiveLocalVideoTrack = new Action("ActionDidReceiveLocalVideoTrack");
            ActionDidReceiveRemoteVideoTrack = new Action("ActionDidReceiveRemoteVideoTrack");
            ActionWillRemoveLocalVideoTrack = new Action("ActionWillRemoveLocalVideoTrack");
            ActionWillRemoveRemoteVideoTrack = new Action("ActionWillRemoveRemoteVideoTrack");
            ActionDidSetVideoRoute = new Action("ActionDidSetVideoRoute");
            ActionDidClosePeerConnection = new Action("ActionDidClosePeerConnection");
            ActionStartCall = new Action("ActionStartCall");
            ActionSetRemoteSdp = new Action("ActionSetRemoteSdp");
            ActionDidReceiveIceCandidate = new Action("ActionDidReceiveIceCandidate");
            ActionCloseWebRTConnections = new Action("ActionCloseWebRTConnections");
            ActionDidReceiveRemoteClose = new Action("ActionDidReceiveRemoteClose");
            ActionDidReceiveVideoStarted = new Action("ActionDidReceiveVideoStarted");
            ActionDidReceiveVideoStopped = new Action("ActionDidReceiveVideoStopped");
            ActiondidReceiveCallMuted = new Action("ActiondidReceiveCallMuted");
            ActiondidReceiveCallUnmuted = new Action("ActiondidReceiveCallUnmuted");
            ActiondidReceiveCallHold = new Action("ActiondidReceiveCallHold");
            ActiondidReceiveCallResume = new Action("ActiondidReceiveCallResume");
            ActionDidReceiveCallAnswerTime = new Action("ActionDidReceiveCallAnswerTime");
            ActionDidReceivePoorNetwork = new Action("ActionDidReceivePoorNetwork");
            ActionDidReceiveClearPoorNetwork = new Action("ActionDidReceiveClearPoorNetwork");
            ActionDidDeterminePoorNetwork = new Action("ActionDidDeterminePoorNetwork");
            ActionDidDetermineGoodNetwork = new Action("ActionDidDetermineGoodNetwork");
            ActionDidDeterminePoorNetwork2 = new Action("ActionDidDeterminePoorNetwork2");
            ActionDidDetermineGoodNetwork2 = new Action("ActionDidDetermineGoodNetwork2");
            ActionIncomingCallRequest = new Action("ActionIncomingCallRequest");
            ActionOutgoingCallRequest = new Action("ActionOutgoingCallRequest");
            ActionHangupCall = new Action("ActionHangupCall");
            ActionCallAnswered = new Action("ActionCallAnswered");
            ActionCallConnected = new Action("ActionCallConnected");
            ActionCallEnded = new Action("ActionCallEnded");
            ActionCallInitiated = new Action("ActionCallInitiated");
            ActionCallFailed = new Action("ActionCallFailed");
            ActionCallAcceptFailed = new Action("ActionCallAcceptFailed");
            ActionCallDeleted = new Action("ActionCallDeleted");
            ActionCallDidSentReject = new Action("ActionCallDidSentReject");
            ActionPickCallFailed = new Action("ActionPickCallFailed");
            ActionCallPickedupByOther = new Action("ActionCallPickedupByOther");
            ActionCallPickedupByMe = new Action("ActionCallPickedupByMe");
            ActionCallReConnected = new Action("ActionCallReConnected");
            ActionDidSetCallOnHold = new Action("ActionDidSetCallOnHold");
            ActionDidSetCallResumed = new Action("ActionDidSetCallResumed");
            ActionCallMediaChannelReady = new Action("ActionCallMediaChannelReady");
            ActionDidUpdateVisitor = new Action("ActionDidUpdateVisitor");
            ActionDidDeleteVisitor = new Action("ActionDidDeleteVisitor");
            ActionVisitorDidBecomeInactive = new Action("ActionVisitorDidBecomeInactive");
            ActionDidUpdateAgent = new Action("ActionDidUpdateAgent");
            ActionIncomingChatRequest = new Action("ActionIncomingChatRequest");
            ActionOutgoingChatRequest = new Action("ActionOutgoingChatRequest");
            ActionChatAccepted = new Action("ActionChatAccepted");
            ActionChatAcceptedByOther = new Action("ActionChatAcceptedByOther");
            ActionChatEnded = new Action("ActionChatEnded");
            ActionDidEnqueueChatMessage = new Action("ActionDidEnqueueChatMessage");
            ActionDidSendChatMessage = new Action("ActionDidSendChatMessage");
            ActionDidReceiveChatMessage = new Action("ActionDidReceiveChatMessage");
            ActionFloorFeaturesUpdated = new Action("ActionFloorFeaturesUpdated");
            ActionParticipantAvailabilityChanged = new Action("ActionParticipantAvailabilityChanged");
            ActionStartPeerConnectionCall = new Action("ActionStartPeerConnectionCall");
            ActionQoSValueDidChange = new Action("ActionQoSValueDidChange");
            ActionDidReportCallAvailability = new Action("ActionDidReportCallAvailability");
            ActionDidRequestPersonalInfo = new Action("ActionDidRequestPersonalInfo");
            ActionCallDidRejectByMe = new Action("ActionCallDidRejectByMe");
            ActionDidUpdateEndPoints = new Action("ActionDidUpdateEndPoints");
            ActionCallTransferDidBegin = new Action("ActionCallTransferDidBegin");
            ActionCallTransferDidFinish = new Action("ActionCallTransferDidFinish");
            ActionCommunicationChannelDidFinishTemp = new Action("ActionCommunicationChannelDidFinishTemp");
            ActionCallWillBePickedUpByMe = new Action("ActionCallWillBePickedUpByMe");
            ActionCallTransferDidReplace = new Action("ActionCallTransferDidReplace");
            ActionSelfPropertiesDidUpdate = new Action("ActionSelfPropertiesDidUpdate");
            ActionDidRetrieveMessagesForVisitor = new Action("ActionDidRetrieveMessagesForVisitor");
            ActionDidResetVisitors = new Action("ActionDidResetVisitors");
            ActionCallbackCallRequest = new Action("ActionCallbackCallRequest");
            ActionCallTransferWithReplaceStarted = new Action("ActionCallTransferWithReplaceStarted");
            ActionScreenShareConnected = new Action("ActionScreenShareConnected");
            ActionScreenShareEnded = new Action("ActionScreenShareEnded");
            ActionCallRecordingStartFailed = new Action("ActionCallRecordingStartFailed");
            ActionCallRecordingStartSent = new Action("ActionCallRecordingStartSent");
            ActionCallRecordingStopFailed = new Action("ActionCallRecordingStopFailed");
            ActionCallRecordingStopSent = new Action("ActionCallRecordingStopSent");
            ActionCallRecordingStarting = new Action("ActionCallRecordingStarting");
            ActionCallRecordingStarted = new Action("ActionCallRecordingStarted");
            ActionCallRecordingDeleted = new Action("ActionCallRecordingDeleted");
            ActionDidReceiveCallRecordingStarted = new Action("ActionDidReceiveCallRecordingStarted");
            ActionDidReceiveCallRecordingStopped = new Action("ActionDidReceiveCallRecordingStopped");
            // Takes the last number in the sequence, one past
            // ActionDidReceiveCallRecordingStopped.
            ActionMax = new Action("ActionMax");
            // Must match the construction order above; if it does not, the direct index check in
            // swigToEnum fails and lookups fall back to the linear scan.
            swigValues = new Action[]{
                    ActionNone,
                    ActionDidEstablishCommunicationChannel,
                    ActionDidRestoreCommunicationChannel,
                    ActionDidCloseCommunicationChannel,
                    ActionCommunicationChannelDidFail,
                    ActionCommunicationChannelDidEnd,
                    ActionCommunicationChannelDidSuspend,
                    ActionDidReceiveLocalVideoTrack,
                    ActionDidReceiveRemoteVideoTrack,
                    ActionWillRemoveLocalVideoTrack,
                    ActionWillRemoveRemoteVideoTrack,
                    ActionDidSetVideoRoute,
                    ActionDidClosePeerConnection,
                    ActionStartCall,
                    ActionSetRemoteSdp,
                    ActionDidReceiveIceCandidate,
                    ActionCloseWebRTConnections,
                    ActionDidReceiveRemoteClose,
                    ActionDidReceiveVideoStarted,
                    ActionDidReceiveVideoStopped,
                    ActiondidReceiveCallMuted,
                    ActiondidReceiveCallUnmuted,
                    ActiondidReceiveCallHold,
                    ActiondidReceiveCallResume,
                    ActionDidReceiveCallAnswerTime,
                    ActionDidReceivePoorNetwork,
                    ActionDidReceiveClearPoorNetwork,
                    ActionDidDeterminePoorNetwork,
                    ActionDidDetermineGoodNetwork,
                    ActionDidDeterminePoorNetwork2,
                    ActionDidDetermineGoodNetwork2,
                    ActionIncomingCallRequest,
                    ActionOutgoingCallRequest,
                    ActionHangupCall,
                    ActionCallAnswered,
                    ActionCallConnected,
                    ActionCallEnded,
                    ActionCallInitiated,
                    ActionCallFailed,
                    ActionCallAcceptFailed,
                    ActionCallDeleted,
                    ActionCallDidSentReject,
                    ActionPickCallFailed,
                    ActionCallPickedupByOther,
                    ActionCallPickedupByMe,
                    ActionCallReConnected,
                    ActionDidSetCallOnHold,
                    ActionDidSetCallResumed,
                    ActionCallMediaChannelReady,
                    ActionDidUpdateVisitor,
                    ActionDidDeleteVisitor,
                    ActionVisitorDidBecomeInactive,
                    ActionDidUpdateAgent,
                    ActionIncomingChatRequest,
                    ActionOutgoingChatRequest,
                    ActionChatAccepted,
                    ActionChatAcceptedByOther,
                    ActionChatEnded,
                    ActionDidEnqueueChatMessage,
                    ActionDidSendChatMessage,
                    ActionDidReceiveChatMessage,
                    ActionFloorFeaturesUpdated,
                    ActionParticipantAvailabilityChanged,
                    ActionStartPeerConnectionCall,
                    ActionQoSValueDidChange,
                    ActionDidReportCallAvailability,
                    ActionDidRequestPersonalInfo,
                    ActionCallDidRejectByMe,
                    ActionDidUpdateEndPoints,
                    ActionCallTransferDidBegin,
                    ActionCallTransferDidFinish,
                    ActionCommunicationChannelDidFinishTemp,
                    ActionCallWillBePickedUpByMe,
                    ActionCallTransferDidReplace,
                    ActionSelfPropertiesDidUpdate,
                    ActionDidRetrieveMessagesForVisitor,
                    ActionDidResetVisitors,
                    ActionCallbackCallRequest,
                    ActionCallTransferWithReplaceStarted,
                    ActionScreenShareConnected,
                    ActionScreenShareEnded,
                    ActionCallRecordingStartFailed,
                    ActionCallRecordingStartSent,
                    ActionCallRecordingStopFailed,
                    ActionCallRecordingStopSent,
                    ActionCallRecordingStarting,
                    ActionCallRecordingStarted,
                    ActionCallRecordingDeleted,
                    ActionDidReceiveCallRecordingStarted,
                    ActionDidReceiveCallRecordingStopped,
                    ActionMax
            };
            // Numbering is done, so the counter is reset; it matters only while the constants are
            // being constructed.
            swigNext = 0;
        }

        /**
         * Implicit numbering: for example, if ActionNone came back as 0, swigNext is 1 at the
         * first call here, which yields 1 and leaves the counter at 2.
         */
        private Action(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        /**
         * Explicit numbering: fixes this constant's value and restarts the counter just past it,
         * so constants built after it continue from there.
         */
        private Action(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue + 1;
        }

        /**
         * Alias form: copies another constant's value, so two names share one number, swigToEnum
         * returns whichever comes first in swigValues, and the counter continues after the shared
         * value.
         */
        private Action(String swigName, Action swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue + 1;
        }

        public static Action swigToEnum(int swigValue) {
            // Fast path for a value that is a valid index whose constant carries that same value.
            // With base 0, swigToEnum(3) returns swigValues[3] directly; with base 5, index 8
            // holds value 13, so swigToEnum(8) misses here and the scan finds it at index 3.
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            int i;
            // Linear scan that returns the first constant with a matching value; any value no
            // constant carries, negatives included, throws IllegalArgumentException naming the
            // class and the value.
            for (i = 0; ; i++) {
                if (i >= swigValues.length)
                    throw new IllegalArgumentException("No enum " + Action.class + " with value " + swigValue);
                if (swigValues[i].swigValue == swigValue)
                    break;
            }
            return swigValues[i];
        }

        public final int swigValue() {
            return this.swigValue;
        }

        /**
         * Returns the constant's name, such as "ActionChatEnded"; the number comes from swigValue
         * instead.
         */
        public String toString() {
            return this.swigName;
        }
    }

    /**
     * Same numbering scheme as Action, applied to the event type: two constants,
     * ActionCapabilityChanged with a value read from native code and ActionCompletion one above
     * it.
     */
    public static final class Type {
        /**
         * Read from native code during class initialization, as with ActionNone; its constructor
         * leaves swigNext at that value plus one for ActionCompletion.
         */
        public static final Type ActionCapabilityChanged = new Type("ActionCapabilityChanged", JRTCEventModuleJNI.JRTCEvent_ActionCapabilityChanged_get());
        public static final Type ActionCompletion;
        private static Type[] swigValues;
        private static int swigNext;
        private final int swigValue;
        private final String swigName;

        static {
            ActionCompletion = new Type("ActionCompletion");
            // Indexes 0 and 1. The direct lookup in swigToEnum hits only when the native base
            // value is 0; with base 1, for example, swigToEnum(1) finds value 2 at index 1 and
            // scans to index 0.
            swigValues = new Type[]{ActionCapabilityChanged, ActionCompletion};
            // Resets the counter once both constants exist, as in Action.
            swigNext = 0;
        }

        private Type(String swigName) {
            this.swigName = swigName;
            this.swigValue = swigNext++;
        }

        private Type(String swigName, int swigValue) {
            this.swigName = swigName;
            this.swigValue = swigValue;
            swigNext = swigValue + 1;
        }

        private Type(String swigName, Type swigEnum) {
            this.swigName = swigName;
            this.swigValue = swigEnum.swigValue;
            swigNext = this.swigValue + 1;
        }

        /**
         * Accepts only the two constants' values; any other int reaches the scan's end and throws
         * IllegalArgumentException.
         */
        public static Type swigToEnum(int swigValue) {
            if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
                return swigValues[swigValue];
            int i;
            for (i = 0; ; i++) {
                if (i >= swigValues.length)
                    throw new IllegalArgumentException("No enum " + Type.class + " with value " + swigValue);
                if (swigValues[i].swigValue == swigValue)
                    break;
            }
            return swigValues[i];
        }

        public final int swigValue() {
            return this.swigValue;
        }

        public String toString() {
            return this.swigName;
        }
    }
}
