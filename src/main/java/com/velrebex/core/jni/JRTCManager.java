/*
 * Wraps a native manager object, held only by its address, in a Java handle. Each public method
 * forwards to a static function in JRTCManagerModuleJNI, passing the stored address first and the
 * wrapper itself second. Primitive and string results come back unchanged. Object results come
 * back as a new wrapper around the returned address, or null when that address is 0. The address
 * and an ownership flag are the only state. delete() releases the native object at most once and
 * zeroes the address, and finalize() calls it as a fallback. Two nested enum-like classes map
 * native integers to named constants.
 */
package com.velrebex.core.jni;

public class JRTCManager {
  /**
   * Address of the native object; 0 means no object is attached, either because none was given or
   * because delete() has already run.
   */
  private long swigCPtr;
  /**
   * When true, this wrapper is responsible for freeing the native object in delete(). When false,
   * delete() only forgets the address.
   */
  protected boolean swigCMemOwn;

  /**
   * Takes the native address and whether this wrapper owns it. It is protected, so instances come
   * from this package or subclasses rather than from callers.
   */
  protected JRTCManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Unwraps a wrapper for passing to native code; a null wrapper maps to address 0 instead of
   * throwing.
   */
  protected static long getCPtr(JRTCManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the garbage collector reclaims the wrapper, so an owned native object is
   * freed even if delete() was never called explicitly.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that an explicit call and the finalizer, or two threads, cannot both see a
   * non-zero address and free the native object twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      // Only an owning wrapper frees native memory. Clearing the flag before the native call means
      // a repeated call cannot reach the free again.
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JRTCManagerModuleJNI.delete_JRTCManager(swigCPtr);
      }
      // Zeroing the address in both the owning and non-owning cases makes later delete() calls
      // no-ops.
      swigCPtr = 0;
    }
  }

  /**
   * Sends both the proxy's address and the proxy object itself, matching how this class passes its
   * own address alongside this.
   */
  public void setEventsProxy(JEventsProxy eventProxy) {
    JRTCManagerModuleJNI.JRTCManager_setEventsProxy(swigCPtr, this, JEventsProxy.getCPtr(eventProxy), eventProxy);
  }

  public int requestVisitorPersonalInfo(String visitorId) {
    // Passing this alongside the address keeps the wrapper reachable for the length of the native
    // call, so the finalizer cannot free the object mid-call. Every method below does the same.
    return JRTCManagerModuleJNI.JRTCManager_requestVisitorPersonalInfo(swigCPtr, this, visitorId);
  }

  public int makeAvailableForCalls() {
    return JRTCManagerModuleJNI.JRTCManager_makeAvailableForCalls(swigCPtr, this);
  }

  public int makeNotAvailableForCalls() {
    return JRTCManagerModuleJNI.JRTCManager_makeNotAvailableForCalls(swigCPtr, this);
  }

  /**
   * Reads the state from the native object on every call; nothing is cached on the Java side.
   */
  public boolean isAvailableForCalls() {
    return JRTCManagerModuleJNI.JRTCManager_isAvailableForCalls(swigCPtr, this);
  }

  public int sendMessage(String message) {
    return JRTCManagerModuleJNI.JRTCManager_sendMessage(swigCPtr, this, message);
  }

  public int hangupCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_hangupCall(swigCPtr, this, callId);
  }

  public int pickupCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_pickupCall(swigCPtr, this, callId);
  }

  public int rejectCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_rejectCall(swigCPtr, this, callId);
  }

  public int rejectTransferCallAndDeleteVisitor(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_rejectTransferCallAndDeleteVisitor(swigCPtr, this, callId);
  }

  public int acceptCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_acceptCall(swigCPtr, this, callId);
  }

  public int startCallRecording(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_startCallRecording(swigCPtr, this, callId);
  }

  public int stopCallRecording(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_stopCallRecording(swigCPtr, this, callId);
  }

  public int callParticipantWithVideo(String participantId) {
    return JRTCManagerModuleJNI.JRTCManager_callParticipantWithVideo(swigCPtr, this, participantId);
  }

  public int callParticipantWithChat(String participantId, String chatMessage) {
    return JRTCManagerModuleJNI.JRTCManager_callParticipantWithChat(swigCPtr, this, participantId, chatMessage);
  }

  public int callParticipantWithAudioOrVideo(String participantId, String clientCallId, boolean withVideo) {
    return JRTCManagerModuleJNI.JRTCManager_callParticipantWithAudioOrVideo(swigCPtr, this, participantId, clientCallId, withVideo);
  }

  public int callParticipant(String participantId, boolean withVideo) {
    return JRTCManagerModuleJNI.JRTCManager_callParticipant(swigCPtr, this, participantId, withVideo);
  }

  public int initiateCall(String name, String email, String phone, boolean withVideo) {
    return JRTCManagerModuleJNI.JRTCManager_initiateCall(swigCPtr, this, name, email, phone, withVideo);
  }

  public int initiateCall2(String name, String email, String phone, boolean withVideo, String clientCallId) {
    return JRTCManagerModuleJNI.JRTCManager_initiateCall2(swigCPtr, this, name, email, phone, withVideo, clientCallId);
  }

  public int initiateChatCallIfNeededForParticipant(String participantId) {
    return JRTCManagerModuleJNI.JRTCManager_initiateChatCallIfNeededForParticipant(swigCPtr, this, participantId);
  }

  public int callVisitor(String visitorSession, boolean withVideo) {
    return JRTCManagerModuleJNI.JRTCManager_callVisitor(swigCPtr, this, visitorSession, withVideo);
  }

  public int acceptChat(String chatId) {
    return JRTCManagerModuleJNI.JRTCManager_acceptChat(swigCPtr, this, chatId);
  }

  /**
   * Overload without an endpoint id; it maps to a separate native entry point from the
   * three-argument form below.
   */
  public int sendEvent(String callId, String type) {
    return JRTCManagerModuleJNI.JRTCManager_sendEvent__SWIG_0(swigCPtr, this, callId, type);
  }

  /**
   * Same as the two-argument form but also names an endpoint; the overloads are told apart on the
   * native side by distinct function names.
   */
  public int sendEvent(String callId, int endpointId, String type) {
    return JRTCManagerModuleJNI.JRTCManager_sendEvent__SWIG_1(swigCPtr, this, callId, endpointId, type);
  }

  public int sendPoorNetworkEvent(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_sendPoorNetworkEvent(swigCPtr, this, callId);
  }

  public int sendClearPoorNetworkEvent(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_sendClearPoorNetworkEvent(swigCPtr, this, callId);
  }

  /**
   * Full form that also carries a connection id plus a negotiation sequence and priority, both as
   * long; the four-argument overload below omits them.
   */
  public int sendSdp(String callId, int endpointId, String connectionId, long negotiationSequence, long negotiationPriority, String type, String sdp) {
    return JRTCManagerModuleJNI.JRTCManager_sendSdp__SWIG_0(swigCPtr, this, callId, endpointId, connectionId, negotiationSequence, negotiationPriority, type, sdp);
  }

  public int sendSdp(String callId, int endpointId, String type, String sdp) {
    return JRTCManagerModuleJNI.JRTCManager_sendSdp__SWIG_1(swigCPtr, this, callId, endpointId, type, sdp);
  }

  /**
   * Full form with a connection id; the overload below sends the same candidate fields without it.
   */
  public int sendCandidate(String callId, int endpointId, String connectionId, int sdpLineIdx, String sdpMediaId, String sdpCandidate) {
    return JRTCManagerModuleJNI.JRTCManager_sendCandidate__SWIG_0(swigCPtr, this, callId, endpointId, connectionId, sdpLineIdx, sdpMediaId, sdpCandidate);
  }

  public int sendCandidate(String callId, int endpointId, int sdpLineIdx, String sdpMediaId, String sdpCandidate) {
    return JRTCManagerModuleJNI.JRTCManager_sendCandidate__SWIG_1(swigCPtr, this, callId, endpointId, sdpLineIdx, sdpMediaId, sdpCandidate);
  }

  public int sendChatMessageToParticipantWithId(String participantId, String chatMessage) {
    return JRTCManagerModuleJNI.JRTCManager_sendChatMessageToParticipantWithId(swigCPtr, this, participantId, chatMessage);
  }

  public void setDeviceInfo(String deviceId) {
    JRTCManagerModuleJNI.JRTCManager_setDeviceInfo(swigCPtr, this, deviceId);
  }

  public void setVoipToken(String token) {
    JRTCManagerModuleJNI.JRTCManager_setVoipToken(swigCPtr, this, token);
  }

  public int requestReconnect() {
    return JRTCManagerModuleJNI.JRTCManager_requestReconnect(swigCPtr, this);
  }

  public int requestReconnectAndAnswerCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_requestReconnectAndAnswerCall(swigCPtr, this, callId);
  }

  public int sendPing() {
    return JRTCManagerModuleJNI.JRTCManager_sendPing(swigCPtr, this);
  }

  /**
   * Returns the raw native value as a long rather than a FloorFeatures constant. Callers that need
   * a constant must convert it themselves, keeping in mind that FloorFeatures.swigToEnum takes an
   * int.
   */
  public long getFloorFeatures() {
    return JRTCManagerModuleJNI.JRTCManager_getFloorFeatures(swigCPtr, this);
  }

  public int didFinishPickingCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_didFinishPickingCall(swigCPtr, this, callId);
  }

  /**
   * Converts the native integer to a WorkingMode constant; an integer with no matching constant
   * makes swigToEnum throw IllegalArgumentException.
   */
  public WorkingMode getWorkingMode() {
    return WorkingMode.swigToEnum(JRTCManagerModuleJNI.JRTCManager_getWorkingMode(swigCPtr, this));
  }

  public boolean hasActiveVideoCall() {
    return JRTCManagerModuleJNI.JRTCManager_hasActiveVideoCall(swigCPtr, this);
  }

  public boolean hasActiveOrRingingVideoCall() {
    return JRTCManagerModuleJNI.JRTCManager_hasActiveOrRingingVideoCall(swigCPtr, this);
  }

  public boolean hasActiveChatCall() {
    return JRTCManagerModuleJNI.JRTCManager_hasActiveChatCall(swigCPtr, this);
  }

  public boolean isAgent() {
    return JRTCManagerModuleJNI.JRTCManager_isAgent(swigCPtr, this);
  }

  public boolean isMuted() {
    return JRTCManagerModuleJNI.JRTCManager_isMuted(swigCPtr, this);
  }

  public boolean isConnected() {
    return JRTCManagerModuleJNI.JRTCManager_isConnected(swigCPtr, this);
  }

  public JParticipantsResult getParticipantsResult() {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_getParticipantsResult(swigCPtr, this);
    // The returned wrapper is built as owner, so its own delete frees the native result. A 0
    // address becomes null, so callers must null-check.
    return (cPtr == 0) ? null : new JParticipantsResult(cPtr, true);
  }

  public long participantsCount() {
    return JRTCManagerModuleJNI.JRTCManager_participantsCount(swigCPtr, this);
  }

  /**
   * Index and count are both long. The meaning of an out-of-range index is decided natively; the
   * only Java-side handling is that a 0 address becomes null.
   */
  public JParticipant participantAtIndex(long index) {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_participantAtIndex(swigCPtr, this, index);
    return (cPtr == 0) ? null : new JParticipant(cPtr, true);
  }

  public JParticipant participantWithId(String participantId) {
    // Lookup by id follows the same pattern: a 0 address from native code means no match and is
    // returned as null.
    long cPtr = JRTCManagerModuleJNI.JRTCManager_participantWithId(swigCPtr, this, participantId);
    return (cPtr == 0) ? null : new JParticipant(cPtr, true);
  }

  public JParticipant getAgent() {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_getAgent(swigCPtr, this);
    return (cPtr == 0) ? null : new JParticipant(cPtr, true);
  }

  public long visitorsCount() {
    return JRTCManagerModuleJNI.JRTCManager_visitorsCount(swigCPtr, this);
  }

  public JVisitor visitorAtIndex(long index) {
    // Like participantAtIndex, each call builds a fresh owning wrapper, so two calls with the same
    // index give two distinct Java objects.
    long cPtr = JRTCManagerModuleJNI.JRTCManager_visitorAtIndex(swigCPtr, this, index);
    return (cPtr == 0) ? null : new JVisitor(cPtr, true);
  }

  public JVisitor visitorWithId(String visitorId) {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_visitorWithId(swigCPtr, this, visitorId);
    return (cPtr == 0) ? null : new JVisitor(cPtr, true);
  }

  public int deleteVisitorWithId(String visitorId) {
    return JRTCManagerModuleJNI.JRTCManager_deleteVisitorWithId(swigCPtr, this, visitorId);
  }

  public JCall getCall(String callId) {
    // A null result means the native side returned address 0 for this call id.
    long cPtr = JRTCManagerModuleJNI.JRTCManager_getCall(swigCPtr, this, callId);
    return (cPtr == 0) ? null : new JCall(cPtr, true);
  }

  public int sendVisitorPersonalInfo() {
    return JRTCManagerModuleJNI.JRTCManager_sendVisitorPersonalInfo(swigCPtr, this);
  }

  public int escalateCall(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_escalateCall(swigCPtr, this, callId);
  }

  public int addMessegesWithParticipant(String visitorId, VecChatMessagePtrT messages) {
    // Sends the vector's address together with the vector object so it stays reachable during the
    // call; a null vector is sent as address 0 via getCPtr.
    return JRTCManagerModuleJNI.JRTCManager_addMessegesWithParticipant(swigCPtr, this, visitorId, VecChatMessagePtrT.getCPtr(messages), messages);
  }

  public int addMessege(JChatMessage message) {
    return JRTCManagerModuleJNI.JRTCManager_addMessege(swigCPtr, this, JChatMessage.getCPtr(message), message);
  }

  public int prepareDatabaseWithAccount(String accountId) {
    return JRTCManagerModuleJNI.JRTCManager_prepareDatabaseWithAccount(swigCPtr, this, accountId);
  }

  public int updateVisitorPII(boolean isOpened) {
    return JRTCManagerModuleJNI.JRTCManager_updateVisitorPII(swigCPtr, this, isOpened);
  }

  public VecEndPointPtrT allendpoints() {
    // The endpoint vector wrapper is created as owner of the returned native vector.
    long cPtr = JRTCManagerModuleJNI.JRTCManager_allendpoints(swigCPtr, this);
    return (cPtr == 0) ? null : new VecEndPointPtrT(cPtr, true);
  }

  public int transferCall(String callId, String to, boolean isGroup) {
    return JRTCManagerModuleJNI.JRTCManager_transferCall(swigCPtr, this, callId, to, isGroup);
  }

  public int transferChat(String callId, String to, boolean isGroup) {
    return JRTCManagerModuleJNI.JRTCManager_transferChat(swigCPtr, this, callId, to, isGroup);
  }

  public int cancelTransferCall(JParticipant participant) {
    // A null participant reaches native code as address 0, since getCPtr maps null to 0.
    return JRTCManagerModuleJNI.JRTCManager_cancelTransferCall(swigCPtr, this, JParticipant.getCPtr(participant), participant);
  }

  public boolean hasParticipantUnreadChatMessages(String participantId) {
    return JRTCManagerModuleJNI.JRTCManager_hasParticipantUnreadChatMessages(swigCPtr, this, participantId);
  }

  public long unreadParticipantChatMessagesCount(String participantId) {
    return JRTCManagerModuleJNI.JRTCManager_unreadParticipantChatMessagesCount(swigCPtr, this, participantId);
  }

  public void resetParticipantUnreadChatMessages(String participantId) {
    JRTCManagerModuleJNI.JRTCManager_resetParticipantUnreadChatMessages(swigCPtr, this, participantId);
  }

  public long getParticipantMessagesCount(String participantId) {
    return JRTCManagerModuleJNI.JRTCManager_getParticipantMessagesCount(swigCPtr, this, participantId);
  }

  public JChatMessage getParticipantMessageAtIndex(long index, String participantId) {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_getParticipantMessageAtIndex(swigCPtr, this, index, participantId);
    // Unlike the other object getters, this passes false as the ownership flag, so deleting the
    // returned message wrapper does not free the native message.
    return (cPtr == 0) ? null : new JChatMessage(cPtr, false);
  }

  public int clearParticipantMessages(String participantId) {
    return JRTCManagerModuleJNI.JRTCManager_clearParticipantMessages(swigCPtr, this, participantId);
  }

  public long getCallMessagesCount(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_getCallMessagesCount(swigCPtr, this, callId);
  }

  public JChatMessage getCallMessageAtIndex(long index, String callId) {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_getCallMessageAtIndex(swigCPtr, this, index, callId);
    // Also non-owning, like getParticipantMessageAtIndex; note that index comes before callId in
    // the argument order.
    return (cPtr == 0) ? null : new JChatMessage(cPtr, false);
  }

  public int clearCallMessages(String callId) {
    return JRTCManagerModuleJNI.JRTCManager_clearCallMessages(swigCPtr, this, callId);
  }

  public void setToPrefetchChatMessages() {
    JRTCManagerModuleJNI.JRTCManager_setToPrefetchChatMessages(swigCPtr, this);
  }

  public int getNextMessagesForParticipant(JParticipant participant) {
    // Takes a participant wrapper rather than an id string, passing its address and the object
    // itself.
    return JRTCManagerModuleJNI.JRTCManager_getNextMessagesForParticipant(swigCPtr, this, JParticipant.getCPtr(participant), participant);
  }

  public int resetMessagesForParticipant(JParticipant participant) {
    return JRTCManagerModuleJNI.JRTCManager_resetMessagesForParticipant(swigCPtr, this, JParticipant.getCPtr(participant), participant);
  }

  public JProperties getProperties() {
    long cPtr = JRTCManagerModuleJNI.JRTCManager_getProperties(swigCPtr, this);
    // Returned properties wrapper owns its native object.
    return (cPtr == 0) ? null : new JProperties(cPtr, true);
  }

  public int setSelfState(boolean available) {
    return JRTCManagerModuleJNI.JRTCManager_setSelfState(swigCPtr, this, available);
  }

  public int gwConnect() {
    return JRTCManagerModuleJNI.JRTCManager_gwConnect(swigCPtr, this);
  }

  public int gwDisconnect() {
    return JRTCManagerModuleJNI.JRTCManager_gwDisconnect(swigCPtr, this);
  }

  public int callbackVisitor(String visitorId, String clientCallId, String refId) {
    // Forwards the three strings in the given order and returns the native int result unchanged.
    return JRTCManagerModuleJNI.JRTCManager_callbackVisitor(swigCPtr, this, visitorId, clientCallId, refId);
  }

  /**
   * Enum-like class with a private constructor and a fixed set of instances, each pairing a name
   * with an integer that matches the native value.
   */
  public final static class WorkingMode {
    /**
     * The one-argument constructor numbers constants in declaration order: swigNext still has its
     * default 0 here, so WorkingModeAgent gets 0 and WorkingModeVisitor gets 1.
     */
    public final static WorkingMode WorkingModeAgent = new WorkingMode("WorkingModeAgent");
    public final static WorkingMode WorkingModeVisitor = new WorkingMode("WorkingModeVisitor");

    /**
     * Integer sent to or received from native code for this constant.
     */
    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Maps a native integer back to a constant. For example, 1 passes the direct check, since
     * swigValues[1] has value 1, and returns WorkingModeVisitor. A value of 5 fails the bounds
     * check, matches nothing in the loop, and throws.
     */
    public static WorkingMode swigToEnum(int swigValue) {
      // Fast path: works when a constant's value equals its position in swigValues, which avoids
      // the scan.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      // Fallback linear scan for values that differ from their array position.
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + WorkingMode.class + " with value " + swigValue);
    }

    /**
     * Assigns the next sequential value and advances the counter for the following constant.
     */
    private WorkingMode(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * Explicit value; later sequential constants continue from value plus one.
     */
    private WorkingMode(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    /**
     * Alias constructor that reuses another constant's value and continues numbering after it.
     */
    private WorkingMode(String swigName, WorkingMode swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Lookup table used by swigToEnum, in declaration order; its positions are what the fast path
     * indexes.
     */
    private static WorkingMode[] swigValues = { WorkingModeAgent, WorkingModeVisitor };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  public final static class FloorFeatures {
    /**
     * Each value is read from native code when the class initializes, so the Java side holds no
     * fixed numbers for these flags.
     */
    public final static FloorFeatures FFNone = new FloorFeatures("FFNone", JRTCManagerModuleJNI.JRTCManager_FFNone_get());
    public final static FloorFeatures FFVideo = new FloorFeatures("FFVideo", JRTCManagerModuleJNI.JRTCManager_FFVideo_get());
    public final static FloorFeatures FFChat = new FloorFeatures("FFChat", JRTCManagerModuleJNI.JRTCManager_FFChat_get());
    public final static FloorFeatures FFScreen = new FloorFeatures("FFScreen", JRTCManagerModuleJNI.JRTCManager_FFScreen_get());
    public final static FloorFeatures FFAll = new FloorFeatures("FFAll", JRTCManagerModuleJNI.JRTCManager_FFAll_get());

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Same lookup as WorkingMode.swigToEnum. Because these values come from native code, whenever
     * one differs from its array position the direct check fails and the loop finds it instead. An
     * integer matching no constant throws.
     */
    public static FloorFeatures swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + FloorFeatures.class + " with value " + swigValue);
    }

    private FloorFeatures(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * Used by every constant here: stores the native value and sets swigNext past it.
     */
    private FloorFeatures(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private FloorFeatures(String swigName, FloorFeatures swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Array order FFNone to FFAll fixes the positions checked by the fast path in swigToEnum.
     */
    private static FloorFeatures[] swigValues = { FFNone, FFVideo, FFChat, FFScreen, FFAll };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
