/*
 * Declares the static native functions behind JChatMessage and VecChatMessagePtrT. These are two
 * factories returning raw addresses, per-message getters taking the address plus the wrapper,
 * delete, and list operations that pass elements as raw addresses. Calling any of them before
 * their native library is loaded throws UnsatisfiedLinkError.
 */
package com.velrebex.core.jni;

public class JChatMessageModuleJNI {
  /**
   * Parameters follow createMessage: type as int, then text, time, call id and sender.
   */
  public final static native long JChatMessage_createMessage(int jarg1, String jarg2, int jarg3, String jarg4, String jarg5);
  /**
   * Adds a leading message id, and an unread flag between time and call id.
   */
  public final static native long JChatMessage_createMessage2(String jarg1, int jarg2, String jarg3, int jarg4, boolean jarg5, String jarg6, String jarg7);
  public final static native int JChatMessage_getType(long jarg1, JChatMessage jarg1_);
  public final static native String JChatMessage_getSender(long jarg1, JChatMessage jarg1_);
  public final static native String JChatMessage_getReceiver(long jarg1, JChatMessage jarg1_);
  public final static native String JChatMessage_getText(long jarg1, JChatMessage jarg1_);
  public final static native int JChatMessage_getTime(long jarg1, JChatMessage jarg1_);
  public final static native boolean JChatMessage_isUnread(long jarg1, JChatMessage jarg1_);
  public final static native String JChatMessage_getCallId(long jarg1, JChatMessage jarg1_);
  public final static native boolean JChatMessage_isRelatedMe(long jarg1, JChatMessage jarg1_);
  public final static native int JChatMessage_duration(long jarg1, JChatMessage jarg1_);
  /**
   * Called from JChatMessage.delete only when that wrapper owns the message.
   */
  public final static native void delete_JChatMessage(long jarg1);
  public final static native long new_VecChatMessagePtrT__SWIG_0();
  public final static native long new_VecChatMessagePtrT__SWIG_1(long jarg1);
  public final static native long VecChatMessagePtrT_size(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native long VecChatMessagePtrT_capacity(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native void VecChatMessagePtrT_reserve(long jarg1, VecChatMessagePtrT jarg1_, long jarg2);
  public final static native boolean VecChatMessagePtrT_isEmpty(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native void VecChatMessagePtrT_clear(long jarg1, VecChatMessagePtrT jarg1_);
  public final static native void VecChatMessagePtrT_add(long jarg1, VecChatMessagePtrT jarg1_, long jarg2, JChatMessage jarg2_);
  /**
   * Returns the element at an int index as a raw address for the caller to wrap.
   */
  public final static native long VecChatMessagePtrT_get(long jarg1, VecChatMessagePtrT jarg1_, int jarg2);
  public final static native void VecChatMessagePtrT_set(long jarg1, VecChatMessagePtrT jarg1_, int jarg2, long jarg3, JChatMessage jarg3_);
  public final static native void delete_VecChatMessagePtrT(long jarg1);
}
