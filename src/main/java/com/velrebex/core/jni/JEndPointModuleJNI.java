/*
 * Declares the static native entry points behind JEndPoint and VecEndPointPtrT. Each takes the raw
 * handle as a long, and instance calls also take the Java wrapper alongside it; object results
 * such as VecEndPointPtrT_get come back as long handles rather than wrappers.
 */
package com.velrebex.core.jni;

public class JEndPointModuleJNI {
  public final static native long new_VecEndPointPtrT__SWIG_0();
  public final static native long new_VecEndPointPtrT__SWIG_1(long jarg1);
  public final static native long VecEndPointPtrT_size(long jarg1, VecEndPointPtrT jarg1_);
  public final static native long VecEndPointPtrT_capacity(long jarg1, VecEndPointPtrT jarg1_);
  public final static native void VecEndPointPtrT_reserve(long jarg1, VecEndPointPtrT jarg1_, long jarg2);
  public final static native boolean VecEndPointPtrT_isEmpty(long jarg1, VecEndPointPtrT jarg1_);
  public final static native void VecEndPointPtrT_clear(long jarg1, VecEndPointPtrT jarg1_);
  public final static native void VecEndPointPtrT_add(long jarg1, VecEndPointPtrT jarg1_, long jarg2, JEndPoint jarg2_);
  /**
   * Takes an int index and returns a raw long handle rather than a JEndPoint, so the caller must
   * wrap it itself.
   */
  public final static native long VecEndPointPtrT_get(long jarg1, VecEndPointPtrT jarg1_, int jarg2);
  public final static native void VecEndPointPtrT_set(long jarg1, VecEndPointPtrT jarg1_, int jarg2, long jarg3, JEndPoint jarg3_);
  /**
   * The two release natives take only the handle; JEndPoint.delete() calls delete_JEndPoint after
   * clearing its ownership flag.
   */
  public final static native void delete_VecEndPointPtrT(long jarg1);
  public final static native void delete_JEndPoint(long jarg1);
  public final static native boolean JEndPoint_isIndividual(long jarg1, JEndPoint jarg1_);
  public final static native String JEndPoint_name(long jarg1, JEndPoint jarg1_);
  public final static native String JEndPoint_identifier(long jarg1, JEndPoint jarg1_);
  public final static native boolean JEndPoint_isAvailableForChat(long jarg1, JEndPoint jarg1_);
  public final static native boolean JEndPoint_isAvailableForVideo(long jarg1, JEndPoint jarg1_);
}
