/*
 * Declares the static native functions that JCall and VecCallPtrT forward to. Each per-object
 * function takes the raw address plus the Java wrapper, which keeps the wrapper reachable during
 * the call. Enum-typed properties come back as integers for the Java side to map. The vector
 * functions create, size, reserve, clear, read and write a native list whose elements cross as raw
 * addresses. Calling any of them before their native library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.velrebex.core.jni;

public class JCallModuleJNI {
  public final static native String JCall_callId(long jarg1, JCall jarg1_);
  public final static native int JCall_to(long jarg1, JCall jarg1_);
  public final static native int JCall_callType(long jarg1, JCall jarg1_);
  public final static native int JCall_callState(long jarg1, JCall jarg1_);
  public final static native int JCall_callDirection(long jarg1, JCall jarg1_);
  public final static native boolean JCall_isTransfer(long jarg1, JCall jarg1_);
  public final static native boolean JCall_isConnectedToThisDevice(long jarg1, JCall jarg1_);
  public final static native String JCall_visitorId(long jarg1, JCall jarg1_);
  public final static native String JCall_participantId(long jarg1, JCall jarg1_);
  public final static native boolean JCall_isAnsweredByMe(long jarg1, JCall jarg1_);
  public final static native String JCall_answeredByUser(long jarg1, JCall jarg1_);
  public final static native String JCall_participantName(long jarg1, JCall jarg1_);
  public final static native boolean JCall_isMuted(long jarg1, JCall jarg1_);
  public final static native void JCall_setMuted(long jarg1, JCall jarg1_, boolean jarg2);
  public final static native int JCall_answerTime(long jarg1, JCall jarg1_);
  public final static native void JCall_setIsRejectSent(long jarg1, JCall jarg1_, boolean jarg2);
  public final static native boolean JCall_isRejectSent(long jarg1, JCall jarg1_);
  public final static native String JCall_endReason(long jarg1, JCall jarg1_);
  public final static native boolean JCall_isRecording(long jarg1, JCall jarg1_);
  /**
   * JCall.delete calls this only when its wrapper owns the pointer.
   */
  public final static native void delete_JCall(long jarg1);
  public final static native long new_VecCallPtrT__SWIG_0();
  /**
   * Takes one long argument and returns the address of the new list.
   */
  public final static native long new_VecCallPtrT__SWIG_1(long jarg1);
  public final static native long VecCallPtrT_size(long jarg1, VecCallPtrT jarg1_);
  public final static native long VecCallPtrT_capacity(long jarg1, VecCallPtrT jarg1_);
  public final static native void VecCallPtrT_reserve(long jarg1, VecCallPtrT jarg1_, long jarg2);
  public final static native boolean VecCallPtrT_isEmpty(long jarg1, VecCallPtrT jarg1_);
  public final static native void VecCallPtrT_clear(long jarg1, VecCallPtrT jarg1_);
  /**
   * The element goes in as both its raw address and its JCall wrapper.
   */
  public final static native void VecCallPtrT_add(long jarg1, VecCallPtrT jarg1_, long jarg2, JCall jarg2_);
  /**
   * Returns the element at an int index as a raw address, not a wrapper, so the caller must wrap
   * it.
   */
  public final static native long VecCallPtrT_get(long jarg1, VecCallPtrT jarg1_, int jarg2);
  public final static native void VecCallPtrT_set(long jarg1, VecCallPtrT jarg1_, int jarg2, long jarg3, JCall jarg3_);
  public final static native void delete_VecCallPtrT(long jarg1);
}
