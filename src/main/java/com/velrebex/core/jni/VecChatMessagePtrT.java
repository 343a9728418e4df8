/*
 * Java handle on a native list of JChatMessage pointers, with every operation delegated to
 * JChatMessageModuleJNI using the stored raw pointer. Handles from the public constructors own the
 * list, while handles from the protected constructor own it only when cMemoryOwn is true. Elements
 * come back as non-owning JChatMessage wrappers.
 */
package com.velrebex.core.jni;

public class VecChatMessagePtrT {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected VecChatMessagePtrT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VecChatMessagePtrT obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection release an owned native list that was never deleted explicitly; if
   * delete already ran, this call does nothing.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JChatMessageModuleJNI.delete_VecChatMessagePtrT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VecChatMessagePtrT() {
    this(JChatMessageModuleJNI.new_VecChatMessagePtrT__SWIG_0(), true);
  }

  public VecChatMessagePtrT(long n) {
    this(JChatMessageModuleJNI.new_VecChatMessagePtrT__SWIG_1(n), true);
  }

  public long size() {
    return JChatMessageModuleJNI.VecChatMessagePtrT_size(swigCPtr, this);
  }

  public long capacity() {
    return JChatMessageModuleJNI.VecChatMessagePtrT_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    JChatMessageModuleJNI.VecChatMessagePtrT_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return JChatMessageModuleJNI.VecChatMessagePtrT_isEmpty(swigCPtr, this);
  }

  public void clear() {
    JChatMessageModuleJNI.VecChatMessagePtrT_clear(swigCPtr, this);
  }

  public void add(JChatMessage x) {
    JChatMessageModuleJNI.VecChatMessagePtrT_add(swigCPtr, this, JChatMessage.getCPtr(x), x);
  }

  public JChatMessage get(int i) {
    long cPtr = JChatMessageModuleJNI.VecChatMessagePtrT_get(swigCPtr, this, i);
    return (cPtr == 0) ? null : new JChatMessage(cPtr, false);
  }

  public void set(int i, JChatMessage val) {
    // Stores val's pointer at index i, or pointer 0 when val is null; the Java side does no index
    // check before the native call.
    JChatMessageModuleJNI.VecChatMessagePtrT_set(swigCPtr, this, i, JChatMessage.getCPtr(val), val);
  }

}
