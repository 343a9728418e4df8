/*
 * Java handle on a native list of JIceServer entries, with every operation run through
 * JRTCEventModuleJNI on the stored raw pointer. The public constructors create owned lists that
 * delete or finalize release, and elements come back as non-owning JIceServer wrappers.
 */
package com.velrebex.core.jni;

public class VecJIceServersT {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected VecJIceServersT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VecJIceServersT obj) {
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
        JRTCEventModuleJNI.delete_VecJIceServersT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VecJIceServersT() {
    this(JRTCEventModuleJNI.new_VecJIceServersT__SWIG_0(), true);
  }

  /**
   * n goes to the native constructor unchanged, and the new list is owned by this handle.
   */
  public VecJIceServersT(long n) {
    this(JRTCEventModuleJNI.new_VecJIceServersT__SWIG_1(n), true);
  }

  public long size() {
    return JRTCEventModuleJNI.VecJIceServersT_size(swigCPtr, this);
  }

  public long capacity() {
    return JRTCEventModuleJNI.VecJIceServersT_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    JRTCEventModuleJNI.VecJIceServersT_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return JRTCEventModuleJNI.VecJIceServersT_isEmpty(swigCPtr, this);
  }

  public void clear() {
    JRTCEventModuleJNI.VecJIceServersT_clear(swigCPtr, this);
  }

  public void add(JIceServer x) {
    // A null x is sent as pointer 0.
    JRTCEventModuleJNI.VecJIceServersT_add(swigCPtr, this, JIceServer.getCPtr(x), x);
  }

  public JIceServer get(int i) {
    // Wraps whatever pointer native code returns without testing it for zero, so unlike get on the
    // other lists here, this never returns null.
    return new JIceServer(JRTCEventModuleJNI.VecJIceServersT_get(swigCPtr, this, i), false);
  }

  public void set(int i, JIceServer val) {
    JRTCEventModuleJNI.VecJIceServersT_set(swigCPtr, this, i, JIceServer.getCPtr(val), val);
  }

}
