/*
 * Wraps a native call object behind a raw pointer. Each accessor passes that pointer, together
 * with the wrapper itself, to a static native method in JCallModuleJNI and returns the result.
 * Integer codes are turned into the nested enums through swigToEnum. The pointer and an ownership
 * flag are the only state. delete, which finalize also runs, frees the native object once and only
 * when this wrapper owns it, then zeroes the pointer.
 */
package com.velrebex.core.jni;

public class JCall {
  /**
   * Address of the native object; 0 once released.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native object; delete clears it so the free happens at
   * most once.
   */
  protected boolean swigCMemOwn;

  /**
   * Protected, so a wrapper is built around an existing native pointer, and cMemoryOwn says
   * whether this wrapper must free it.
   */
  protected JCall(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JCall obj) {
    // A null wrapper maps to pointer 0 instead of throwing.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets the collector's finalization free an owned native object even if delete was never called.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so a direct call and the finalizer cannot both free the pointer. The flag is
   * cleared before the native free, and the pointer is zeroed even when it is not owned. A second
   * delete then finds 0 and does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JCallModuleJNI.delete_JCall(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String callId() {
    // Passing this along with the raw pointer keeps the wrapper reachable until the native call
    // returns; every accessor below follows this pattern.
    return JCallModuleJNI.JCall_callId(swigCPtr, this);
  }

  public int to() {
    return JCallModuleJNI.JCall_to(swigCPtr, this);
  }

  public CallType callType() {
    // A code that matches no CallType constant makes swigToEnum throw IllegalArgumentException.
    return CallType.swigToEnum(JCallModuleJNI.JCall_callType(swigCPtr, this));
  }

  public CallState callState() {
    return CallState.swigToEnum(JCallModuleJNI.JCall_callState(swigCPtr, this));
  }

  public CallDirection callDirection() {
    return CallDirection.swigToEnum(JCallModuleJNI.JCall_callDirection(swigCPtr, this));
  }

  public boolean isTransfer() {
    return JCallModuleJNI.JCall_isTransfer(swigCPtr, this);
  }

  public boolean isConnectedToThisDevice() {
    return JCallModuleJNI.JCall_isConnectedToThisDevice(swigCPtr, this);
  }

  public String visitorId() {
    return JCallModuleJNI.JCall_visitorId(swigCPtr, this);
  }

  public String participantId() {
    return JCallModuleJNI.JCall_participantId(swigCPtr, this);
  }

  public boolean isAnsweredByMe() {
    return JCallModuleJNI.JCall_isAnsweredByMe(swigCPtr, this);
  }

  public String answeredByUser() {
    return JCallModuleJNI.JCall_answeredByUser(swigCPtr, this);
  }

  public String participantName() {
    return JCallModuleJNI.JCall_participantName(swigCPtr, this);
  }

  public boolean isMuted() {
    return JCallModuleJNI.JCall_isMuted(swigCPtr, this);
  }

  public void setMuted(boolean mute) {
    // The mute state lives in the native object; this wrapper caches nothing.
    JCallModuleJNI.JCall_setMuted(swigCPtr, this, mute);
  }

  public int answerTime() {
    return JCallModuleJNI.JCall_answerTime(swigCPtr, this);
  }

  public void setIsRejectSent(boolean isRejectSent) {
    JCallModuleJNI.JCall_setIsRejectSent(swigCPtr, this, isRejectSent);
  }

  public boolean isRejectSent() {
    return JCallModuleJNI.JCall_isRejectSent(swigCPtr, this);
  }

  public String endReason() {
    return JCallModuleJNI.JCall_endReason(swigCPtr, this);
  }

  public boolean isRecording() {
    return JCallModuleJNI.JCall_isRecording(swigCPtr, this);
  }

  /**
   * The no-arg constructor bumps the shared counter, so the constants get values 0, 1 and 2 in
   * declaration order.
   */
  public enum CallState {
    CallStateRinging,
    CallStateAccepted,
    CallStateEnded;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * The direct index is tried first: value 1 is in range and the constant at position 1 has
     * value 1, so CallStateAccepted is returned without a scan. Otherwise every constant is
     * searched, and a value such as 5 or -1 matches none and throws.
     */
    public static CallState swigToEnum(int swigValue) {
      CallState[] swigValues = CallState.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + CallState.class + " with value " + swigValue);
    }

    private CallState() {
      // Takes the counter's current value and post-increments it.
      this.swigValue = SwigNext.next++;
    }

    /**
     * Moves the counter to swigValue+1, so a following no-arg constant continues from there; with
     * 10, the next one gets 11.
     */
    private CallState(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    /**
     * Copies another constant's value and continues numbering after it.
     */
    private CallState(CallState swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    // Holds the running value counter, since enum constructors cannot touch the enum's own statics
    private static class SwigNext {
      /**
       * Starts at 0, so the first constant has value 0.
       */
      private static int next = 0;
    }
  }

  /**
   * Values 0 and 1 in declaration order; lookup works as in CallState.
   */
  public enum CallType {
    CallTypeVideo,
    CallTypeChat;

    public final int swigValue() {
      return swigValue;
    }

    public static CallType swigToEnum(int swigValue) {
      CallType[] swigValues = CallType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + CallType.class + " with value " + swigValue);
    }

    private CallType() {
      this.swigValue = SwigNext.next++;
    }

    private CallType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private CallType(CallType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    // Holds the running value counter, since enum constructors cannot touch the enum's own statics
    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * CallDirectionUnknown is 0, CallDirectionIncomming 1 and CallDirectionOutgoing 2; lookup works
   * as in CallState.
   */
  public enum CallDirection {
    CallDirectionUnknown,
    CallDirectionIncomming,
    CallDirectionOutgoing;

    public final int swigValue() {
      return swigValue;
    }

    public static CallDirection swigToEnum(int swigValue) {
      CallDirection[] swigValues = CallDirection.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + CallDirection.class + " with value " + swigValue);
    }

    private CallDirection() {
      this.swigValue = SwigNext.next++;
    }

    private CallDirection(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private CallDirection(CallDirection swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    // Holds the running value counter, since enum constructors cannot touch the enum's own statics
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
