/*
 * Java handle on a native list of JEndPoint pointers; the class holds only the raw pointer and an
 * ownership flag, and JEndPointModuleJNI performs every list operation on that pointer. After
 * delete the pointer is 0, and any later call passes 0 to native code.
 */
package com.velrebex.core.jni;

public class VecEndPointPtrT {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected VecEndPointPtrT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VecEndPointPtrT obj) {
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
        JEndPointModuleJNI.delete_VecEndPointPtrT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VecEndPointPtrT() {
    this(JEndPointModuleJNI.new_VecEndPointPtrT__SWIG_0(), true);
  }

  public VecEndPointPtrT(long n) {
    this(JEndPointModuleJNI.new_VecEndPointPtrT__SWIG_1(n), true);
  }

  public long size() {
    return JEndPointModuleJNI.VecEndPointPtrT_size(swigCPtr, this);
  }

  public long capacity() {
    return JEndPointModuleJNI.VecEndPointPtrT_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    JEndPointModuleJNI.VecEndPointPtrT_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return JEndPointModuleJNI.VecEndPointPtrT_isEmpty(swigCPtr, this);
  }

  public void clear() {
    JEndPointModuleJNI.VecEndPointPtrT_clear(swigCPtr, this);
  }

  public void add(JEndPoint x) {
    // Passing the JEndPoint object alongside its pointer keeps x reachable for the length of the
    // native call.
    JEndPointModuleJNI.VecEndPointPtrT_add(swigCPtr, this, JEndPoint.getCPtr(x), x);
  }

  public JEndPoint get(int i) {
    long cPtr = JEndPointModuleJNI.VecEndPointPtrT_get(swigCPtr, this, i);
    // Null for a zero native pointer, otherwise a non-owning JEndPoint that shares the list's
    // element.
    return (cPtr == 0) ? null : new JEndPoint(cPtr, false);
  }

  public void set(int i, JEndPoint val) {
    JEndPointModuleJNI.VecEndPointPtrT_set(swigCPtr, this, i, JEndPoint.getCPtr(val), val);
  }

}
