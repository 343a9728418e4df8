/*
 * Declares static native methods that Java uses to reach a native manager object (JRTCManager),
 * two native pointer vectors (VecChatMessagePtrT and VecEndPointPtrT) and five integer flag
 * constants. The class holds no state, because every call goes straight to native code. Manager
 * methods take the manager's native handle first and its Java wrapper second, followed by String
 * ids, ints, booleans or other handle-and-wrapper pairs. Results are int codes, booleans, counts,
 * or longs that the caller has to interpret. Vector methods use the same handle-and-wrapper
 * pattern with their own wrappers.
 */
package com.velrebex.core.jni;

public class JRTCManagerModuleJNI {
  /**
   * The five FF getters read each flag value from native code at call time instead of fixing it in
   * Java, so a Java caller sees the numbers the native side uses.
   */
  public final static native int JRTCManager_FFNone_get();
  public final static native int JRTCManager_FFVideo_get();
  public final static native int JRTCManager_FFChat_get();
  public final static native int JRTCManager_FFScreen_get();
  public final static native int JRTCManager_FFAll_get();
  /**
   * Frees the native manager behind the handle. It takes no wrapper argument, so the caller must
   * not use that handle again afterwards.
   */
  public final static native void delete_JRTCManager(long jarg1);
  /**
   * jarg1 is the manager's native handle and jarg1_ is its Java wrapper. Passing the wrapper keeps
   * it reachable for the whole native call, so a finalizer cannot free the handle mid-call. Every
   * manager method below starts with the same pair.
   */
  public final static native long JRTCManager_getProperties(long jarg1, JRTCManager jarg1_);
  public final static native void JRTCManager_setEventsProxy(long jarg1, JRTCManager jarg1_, long jarg2, JEventsProxy jarg2_);
  public final static native int JRTCManager_getWorkingMode(long jarg1, JRTCManager jarg1_);
  /**
   * Returns a bare long instead of a Java object, so wrapping the result and deciding who frees it
   * is left to the caller. Other long-returning lookups such as participantWithId, getCall and
   * getAgent behave the same way.
   */
  public final static native long JRTCManager_allendpoints(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_gwConnect(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_gwDisconnect(long jarg1, JRTCManager jarg1_);
  public final static native long JRTCManager_participantWithId(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * The count and at-index calls pair up for iteration: read participantsCount, then call
   * participantAtIndex with indexes from 0 to the count minus one. visitorsCount and
   * visitorAtIndex pair up in the same way.
   */
  public final static native long JRTCManager_participantsCount(long jarg1, JRTCManager jarg1_);
  public final static native long JRTCManager_participantAtIndex(long jarg1, JRTCManager jarg1_, long jarg2);
  public final static native long JRTCManager_visitorWithId(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native long JRTCManager_visitorsCount(long jarg1, JRTCManager jarg1_);
  public final static native long JRTCManager_visitorAtIndex(long jarg1, JRTCManager jarg1_, long jarg2);
  public final static native int JRTCManager_requestReconnect(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_requestReconnectAndAnswerCall(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * There are two native overloads of sendSdp, told apart by suffix. __SWIG_0 takes a String, an
   * int, a String, two longs and two more Strings, while __SWIG_1 keeps only the String, int,
   * String and one trailing String.
   */
  public final static native int JRTCManager_sendSdp__SWIG_0(long jarg1, JRTCManager jarg1_, String jarg2, int jarg3, String jarg4, long jarg5, long jarg6, String jarg7, String jarg8);
  public final static native int JRTCManager_sendSdp__SWIG_1(long jarg1, JRTCManager jarg1_, String jarg2, int jarg3, String jarg4, String jarg5);
  public final static native int JRTCManager_sendVisitorPersonalInfo(long jarg1, JRTCManager jarg1_);
  /**
   * The sendCandidate overloads differ by one argument: __SWIG_0 has a String between the first
   * int and the second int, and __SWIG_1 leaves it out.
   */
  public final static native int JRTCManager_sendCandidate__SWIG_0(long jarg1, JRTCManager jarg1_, String jarg2, int jarg3, String jarg4, int jarg5, String jarg6, String jarg7);
  public final static native int JRTCManager_sendCandidate__SWIG_1(long jarg1, JRTCManager jarg1_, String jarg2, int jarg3, int jarg4, String jarg5, String jarg6);
  /**
   * The sendEvent overloads: __SWIG_0 takes two Strings, and __SWIG_1 inserts an int between them.
   */
  public final static native int JRTCManager_sendEvent__SWIG_0(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3);
  public final static native int JRTCManager_sendEvent__SWIG_1(long jarg1, JRTCManager jarg1_, String jarg2, int jarg3, String jarg4);
  public final static native int JRTCManager_sendChatMessageToParticipantWithId(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3);
  public final static native int JRTCManager_sendMessage(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_initiateChatCallIfNeededForParticipant(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native boolean JRTCManager_hasActiveChatCall(long jarg1, JRTCManager jarg1_);
  public final static native boolean JRTCManager_hasActiveVideoCall(long jarg1, JRTCManager jarg1_);
  public final static native boolean JRTCManager_hasActiveOrRingingVideoCall(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_requestVisitorPersonalInfo(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_updateVisitorPII(long jarg1, JRTCManager jarg1_, boolean jarg2);
  public final static native boolean JRTCManager_isConnected(long jarg1, JRTCManager jarg1_);
  public final static native boolean JRTCManager_isAgent(long jarg1, JRTCManager jarg1_);
  public final static native boolean JRTCManager_isMuted(long jarg1, JRTCManager jarg1_);
  public final static native long JRTCManager_getAgent(long jarg1, JRTCManager jarg1_);
  public final static native long JRTCManager_getFloorFeatures(long jarg1, JRTCManager jarg1_);
  public final static native long JRTCManager_getParticipantsResult(long jarg1, JRTCManager jarg1_);
  public final static native boolean JRTCManager_isAvailableForCalls(long jarg1, JRTCManager jarg1_);
  public final static native void JRTCManager_setDeviceInfo(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native void JRTCManager_setToPrefetchChatMessages(long jarg1, JRTCManager jarg1_);
  public final static native void JRTCManager_setVoipToken(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_setSelfState(long jarg1, JRTCManager jarg1_, boolean jarg2);
  public final static native void JRTCManager_resetParticipantUnreadChatMessages(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native boolean JRTCManager_hasParticipantUnreadChatMessages(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native long JRTCManager_unreadParticipantChatMessagesCount(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * Takes a participant as a handle plus a JParticipant wrapper, unlike most participant calls
   * here, which take a String. resetMessagesForParticipant and cancelTransferCall take the same
   * pair.
   */
  public final static native int JRTCManager_getNextMessagesForParticipant(long jarg1, JRTCManager jarg1_, long jarg2, JParticipant jarg2_);
  public final static native long JRTCManager_getParticipantMessagesCount(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * The index (jarg2) comes before the String, so check it against getParticipantMessagesCount
   * called with the same String first. getCallMessagesCount and getCallMessageAtIndex pair up and
   * order their arguments the same way.
   */
  public final static native long JRTCManager_getParticipantMessageAtIndex(long jarg1, JRTCManager jarg1_, long jarg2, String jarg3);
  public final static native long JRTCManager_getCallMessagesCount(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native long JRTCManager_getCallMessageAtIndex(long jarg1, JRTCManager jarg1_, long jarg2, String jarg3);
  public final static native int JRTCManager_resetMessagesForParticipant(long jarg1, JRTCManager jarg1_, long jarg2, JParticipant jarg2_);
  public final static native int JRTCManager_clearCallMessages(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_clearParticipantMessages(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * Adds one JChatMessage passed as handle and wrapper. addMessegesWithParticipant below instead
   * takes a whole VecChatMessagePtrT, which has to be filled through the vector calls before it is
   * passed.
   */
  public final static native int JRTCManager_addMessege(long jarg1, JRTCManager jarg1_, long jarg2, JChatMessage jarg2_);
  public final static native int JRTCManager_addMessegesWithParticipant(long jarg1, JRTCManager jarg1_, String jarg2, long jarg3, VecChatMessagePtrT jarg3_);
  public final static native int JRTCManager_sendClearPoorNetworkEvent(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_sendPoorNetworkEvent(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_sendPing(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_makeAvailableForCalls(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_makeNotAvailableForCalls(long jarg1, JRTCManager jarg1_);
  public final static native int JRTCManager_pickupCall(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_acceptCall(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_rejectCall(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_callParticipantWithChat(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3);
  public final static native int JRTCManager_acceptChat(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_callbackVisitor(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3, String jarg4);
  public final static native int JRTCManager_callParticipant(long jarg1, JRTCManager jarg1_, String jarg2, boolean jarg3);
  public final static native int JRTCManager_callParticipantWithAudioOrVideo(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3, boolean jarg4);
  public final static native int JRTCManager_callParticipantWithVideo(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_callVisitor(long jarg1, JRTCManager jarg1_, String jarg2, boolean jarg3);
  public final static native int JRTCManager_didFinishPickingCall(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_transferCall(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3, boolean jarg4);
  public final static native int JRTCManager_transferChat(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3, boolean jarg4);
  public final static native int JRTCManager_cancelTransferCall(long jarg1, JRTCManager jarg1_, long jarg2, JParticipant jarg2_);
  public final static native int JRTCManager_rejectTransferCallAndDeleteVisitor(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_deleteVisitorWithId(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_hangupCall(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_startCallRecording(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_stopCallRecording(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native int JRTCManager_escalateCall(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * initiateCall2 takes the same leading arguments as initiateCall plus one trailing String.
   */
  public final static native int JRTCManager_initiateCall(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3, String jarg4, boolean jarg5);
  public final static native int JRTCManager_initiateCall2(long jarg1, JRTCManager jarg1_, String jarg2, String jarg3, String jarg4, boolean jarg5, String jarg6);
  public final static native int JRTCManager_prepareDatabaseWithAccount(long jarg1, JRTCManager jarg1_, String jarg2);
  public final static native long JRTCManager_getCall(long jarg1, JRTCManager jarg1_, String jarg2);
  /**
   * __SWIG_0 creates an empty vector and __SWIG_1 takes one long argument. Both return the new
   * vector's handle, and delete_VecChatMessagePtrT is the matching release call.
   */
  public final static native long new_VecChatMessagePtrT__SWIG_0();
  public final static native long new_VecChatMessagePtrT__SWIG_1(long jarg1);
  /**
   * size and capacity come back as long, but get and set take an int index, so a loop bounded by
   * size must narrow it to int.
   */
  public final static native long VecChatMessagePtrT_size(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native long VecChatMessagePtrT_capacity(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native void VecChatMessagePtrT_reserve(long jarg1, VecChatMessagePtrT jarg1_, long jarg2);
  public final static native boolean VecChatMessagePtrT_isEmpty(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native void VecChatMessagePtrT_clear(long jarg1, VecChatMessagePtrT jarg1_);
  /**
   * add appends one message given as handle and wrapper, and set replaces the entry at an int
   * index.
   */
  public final static native void VecChatMessagePtrT_add(long jarg1, VecChatMessagePtrT jarg1_, long jarg2, JChatMessage jarg2_);
  public final static native long VecChatMessagePtrT_get(long jarg1, VecChatMessagePtrT jarg1_, int jarg2);
  public final static native void VecChatMessagePtrT_set(long jarg1, VecChatMessagePtrT jarg1_, int jarg2, long jarg3, JChatMessage jarg3_);
  public final static native void delete_VecChatMessagePtrT(long jarg1);
  /**
   * The endpoint vector mirrors the message vector call for call, holding JEndPoint entries
   * instead of JChatMessage.
   */
  public final static native long new_VecEndPointPtrT__SWIG_0();
  public final static native long new_VecEndPointPtrT__SWIG_1(long jarg1);
  public final static native long VecEndPointPtrT_size(long jarg1, VecEndPointPtrT jarg1_);
  public final static native long VecEndPointPtrT_capacity(long jarg1, VecEndPointPtrT jarg1_);
  public final static native void VecEndPointPtrT_reserve(long jarg1, VecEndPointPtrT jarg1_, long jarg2);
  public final static native boolean VecEndPointPtrT_isEmpty(long jarg1, VecEndPointPtrT jarg1_);
  public final static native void VecEndPointPtrT_clear(long jarg1, VecEndPointPtrT jarg1_);
  public final static native void VecEndPointPtrT_add(long jarg1, VecEndPointPtrT jarg1_, long jarg2, JEndPoint jarg2_);
  public final static native long VecEndPointPtrT_get(long jarg1, VecEndPointPtrT jarg1_, int jarg2);
  public final static native void VecEndPointPtrT_set(long jarg1, VecEndPointPtrT jarg1_, int jarg2, long jarg3, JEndPoint jarg3_);
  /**
   * Like the other delete calls, this takes only the handle and no wrapper.
   */
  public final static native void delete_VecEndPointPtrT(long jarg1);
}
