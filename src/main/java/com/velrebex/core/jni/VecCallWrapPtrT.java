/*
 * Java handle on a native list of JCallWrap pointers whose queries and edits all run in
 * JCallWrapModuleJNI against the stored raw pointer. The swigCMemOwn flag records whether this
 * handle owns the native list, and it decides whether delete frees the list or just drops the
 * pointer.
 */
package com.velrebex.core.jni;

public class VecCallWrapPtrT {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected VecCallWrapPtrT(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VecCallWrapPtrT obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two threads, or a thread and finalize, cannot both see a nonzero owned
   * pointer and free it twice; after the first call the pointer is 0 and later calls return at
   * once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JCallWrapModuleJNI.delete_VecCallWrapPtrT(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VecCallWrapPtrT() {
    this(JCallWrapModuleJNI.new_VecCallWrapPtrT__SWIG_0(), true);
  }

  public VecCallWrapPtrT(long n) {
    this(JCallWrapModuleJNI.new_VecCallWrapPtrT__SWIG_1(n), true);
  }

  public long size() {
    return JCallWrapModuleJNI.VecCallWrapPtrT_size(swigCPtr, this);
  }

  public long capacity() {
    return JCallWrapModuleJNI.VecCallWrapPtrT_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    JCallWrapModuleJNI.VecCallWrapPtrT_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return JCallWrapModuleJNI.VecCallWrapPtrT_isEmpty(swigCPtr, this);
  }

  public void clear() {
    JCallWrapModuleJNI.VecCallWrapPtrT_clear(swigCPtr, this);
  }

  public void add(JCallWrap x) {
    JCallWrapModuleJNI.VecCallWrapPtrT_add(swigCPtr, this, JCallWrap.getCPtr(x), x);
  }

  public JCallWrap get(int i) {
    long cPtr = JCallWrapModuleJNI.VecCallWrapPtrT_get(swigCPtr, this, i);
    return (cPtr == 0) ? null : new JCallWrap(cPtr, false);
  }

  public void set(int i, JCallWrap val) {
    JCallWrapModuleJNI.VecCallWrapPtrT_set(swigCPtr, this, i, JCallWrap.getCPtr(val), val);
  }

}
