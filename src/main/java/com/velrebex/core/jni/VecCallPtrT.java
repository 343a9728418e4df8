/*
 * Java handle on a native list of JCall pointers, backed by native functions in JVisitorModuleJNI
 * that receive the raw pointer with every call. The sized constructor hands n straight to native
 * code, and both public constructors mark the handle as owner of the new list.
 */
package com.velrebex.core.jni;

public class VecCallPtrT {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected VecCallPtrT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Yields 0 for a null handle, so native functions can receive a missing list as a zero pointer.
   */
  protected static long getCPtr(VecCallPtrT obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JVisitorModuleJNI.delete_VecCallPtrT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VecCallPtrT() {
    this(JVisitorModuleJNI.new_VecCallPtrT__SWIG_0(), true);
  }

  public VecCallPtrT(long n) {
    this(JVisitorModuleJNI.new_VecCallPtrT__SWIG_1(n), true);
  }

  public long size() {
    return JVisitorModuleJNI.VecCallPtrT_size(swigCPtr, this);
  }

  public long capacity() {
    return JVisitorModuleJNI.VecCallPtrT_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    JVisitorModuleJNI.VecCallPtrT_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return JVisitorModuleJNI.VecCallPtrT_isEmpty(swigCPtr, this);
  }

  public void clear() {
    JVisitorModuleJNI.VecCallPtrT_clear(swigCPtr, this);
  }

  public void add(JCall x) {
    JVisitorModuleJNI.VecCallPtrT_add(swigCPtr, this, JCall.getCPtr(x), x);
  }

  public JCall get(int i) {
    long cPtr = JVisitorModuleJNI.VecCallPtrT_get(swigCPtr, this, i);
    // Returned calls are borrowed views: with ownership false, their delete only zeroes the Java
    // pointer and leaves the element alone.
    return (cPtr == 0) ? null : new JCall(cPtr, false);
  }

  public void set(int i, JCall val) {
    JVisitorModuleJNI.VecCallPtrT_set(swigCPtr, this, i, JCall.getCPtr(val), val);
  }

}
