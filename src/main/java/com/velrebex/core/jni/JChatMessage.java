/*
 * Wraps a native chat message behind a raw pointer, with the same pointer-and-ownership handling
 * as JCall. From Java, a message is built through two static factories. Each returns an owning
 * wrapper, or null when the native side yields address 0. Getters forward to
 * JChatMessageModuleJNI.
 */
package com.velrebex.core.jni;

public class JChatMessage {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JChatMessage(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JChatMessage obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JChatMessageModuleJNI.delete_JChatMessage(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * type must be non-null, because its swigValue is read first. Unlike createMessage2, this one
   * takes no message id or unread flag.
   */
  public static JChatMessage createMessage(ChatMessageType type, String text, int time, String callId, String sender) {
    long cPtr = JChatMessageModuleJNI.JChatMessage_createMessage(type.swigValue(), text, time, callId, sender);
    return (cPtr == 0) ? null : new JChatMessage(cPtr, true);
  }

  /**
   * Also takes an explicit message id and an unread flag; the returned wrapper owns the new
   * message.
   */
  public static JChatMessage createMessage2(String msgId, ChatMessageType type, String text, int time, boolean unread, String callId, String sender) {
    long cPtr = JChatMessageModuleJNI.JChatMessage_createMessage2(msgId, type.swigValue(), text, time, unread, callId, sender);
    return (cPtr == 0) ? null : new JChatMessage(cPtr, true);
  }

  public ChatMessageType getType() {
    // Maps the native integer through ChatMessageType.swigToEnum.
    return ChatMessageType.swigToEnum(JChatMessageModuleJNI.JChatMessage_getType(swigCPtr, this));
  }

  public String getSender() {
    return JChatMessageModuleJNI.JChatMessage_getSender(swigCPtr, this);
  }

  public String getReceiver() {
    return JChatMessageModuleJNI.JChatMessage_getReceiver(swigCPtr, this);
  }

  public String getText() {
    return JChatMessageModuleJNI.JChatMessage_getText(swigCPtr, this);
  }

  public int getTime() {
    return JChatMessageModuleJNI.JChatMessage_getTime(swigCPtr, this);
  }

  public boolean isUnread() {
    return JChatMessageModuleJNI.JChatMessage_isUnread(swigCPtr, this);
  }

  public String getCallId() {
    return JChatMessageModuleJNI.JChatMessage_getCallId(swigCPtr, this);
  }

  public boolean isRelatedMe() {
    return JChatMessageModuleJNI.JChatMessage_isRelatedMe(swigCPtr, this);
  }

  public int duration() {
    return JChatMessageModuleJNI.JChatMessage_duration(swigCPtr, this);
  }

}
