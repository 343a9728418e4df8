/*
 * Java handle on a native list of JAccountLocation pointers; each method forwards this handle's
 * raw pointer, along with the handle itself, to a matching native function in
 * JAccountInfoModuleJNI. Lists built by the public constructors own their native storage, which
 * delete frees at most once, either on an explicit call or from finalize.
 */
package com.velrebex.core.jni;

public class VecAccountLocationPtrT {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected VecAccountLocationPtrT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VecAccountLocationPtrT obj) {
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
        JAccountInfoModuleJNI.delete_VecAccountLocationPtrT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VecAccountLocationPtrT() {
    this(JAccountInfoModuleJNI.new_VecAccountLocationPtrT__SWIG_0(), true);
  }

  public VecAccountLocationPtrT(long n) {
    this(JAccountInfoModuleJNI.new_VecAccountLocationPtrT__SWIG_1(n), true);
  }

  public long size() {
    return JAccountInfoModuleJNI.VecAccountLocationPtrT_size(swigCPtr, this);
  }

  public long capacity() {
    return JAccountInfoModuleJNI.VecAccountLocationPtrT_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    JAccountInfoModuleJNI.VecAccountLocationPtrT_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return JAccountInfoModuleJNI.VecAccountLocationPtrT_isEmpty(swigCPtr, this);
  }

  public void clear() {
    JAccountInfoModuleJNI.VecAccountLocationPtrT_clear(swigCPtr, this);
  }

  public void add(JAccountLocation x) {
    // JAccountLocation.getCPtr turns a null x into pointer 0, and the wrapper is passed along with
    // its pointer.
    JAccountInfoModuleJNI.VecAccountLocationPtrT_add(swigCPtr, this, JAccountLocation.getCPtr(x), x);
  }

  public JAccountLocation get(int i) {
    long cPtr = JAccountInfoModuleJNI.VecAccountLocationPtrT_get(swigCPtr, this, i);
    // A zero pointer maps to null; any other becomes a wrapper with ownership false, so deleting
    // it never frees the list's element.
    return (cPtr == 0) ? null : new JAccountLocation(cPtr, false);
  }

  public void set(int i, JAccountLocation val) {
    JAccountInfoModuleJNI.VecAccountLocationPtrT_set(swigCPtr, this, i, JAccountLocation.getCPtr(val), val);
  }

}
