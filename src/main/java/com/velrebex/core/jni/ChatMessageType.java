/*
 * Java enum of chat entry kinds carrying an integer value for exchange with native code. Every
 * constant uses the no-argument constructor, so values run 0 through 8 in declaration order.
 * swigToEnum maps an integer back to its constant.
 */
package com.velrebex.core.jni;

public enum ChatMessageType {
  ChatMessageTypeIncoming,
  ChatMessageTypeOutgoing,
  ChatMessageTypeMissedChat,
  ChatMessageTypeMissedCall,
  ChatMessageTypeUnAnsweredChat,
  ChatMessageTypeUnAnsweredCall,
  ChatMessageTypeIncomingCall,
  ChatMessageTypeOutgoingCall,
  ChatMessageTypeDateMarker;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Example: 3 passes the range check and index 3 holds ChatMessageTypeMissedCall with value 3, so
   * it returns directly; an unmatched value throws IllegalArgumentException.
   */
  public static ChatMessageType swigToEnum(int swigValue) {
    ChatMessageType[] swigValues = ChatMessageType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ChatMessageType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ChatMessageType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ChatMessageType() {
    // Reads and bumps the counter, giving consecutive values from zero.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ChatMessageType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ChatMessageType(ChatMessageType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because an enum constructor may not refer to the enum's
   * own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
