/*
 * Native entry points for JRecordingInfo: two constructors that return new handles, one
 * destructor, and ten field getters that each take the handle plus its wrapper.
 */
package com.velrebex.core.jni;

public class JRecordingInfoModuleJNI {
  public final static native long new_JRecordingInfo__SWIG_1();
  /**
   * Builds a new native object from the one behind jarg1. The returned handle is owned by the
   * calling wrapper, which passes true for ownership.
   */
  public final static native long new_JRecordingInfo__SWIG_2(long jarg1, JRecordingInfo jarg1_);
  public final static native void delete_JRecordingInfo(long jarg1);
  public final static native String JRecordingInfo_getService(long jarg1, JRecordingInfo jarg1_);
  public final static native String JRecordingInfo_getAddress(long jarg1, JRecordingInfo jarg1_);
  public final static native String JRecordingInfo_getPath(long jarg1, JRecordingInfo jarg1_);
  public final static native String JRecordingInfo_getFormat(long jarg1, JRecordingInfo jarg1_);
  public final static native String JRecordingInfo_getPrefix(long jarg1, JRecordingInfo jarg1_);
  public final static native String JRecordingInfo_getTag(long jarg1, JRecordingInfo jarg1_);
  public final static native boolean JRecordingInfo_isEnabled(long jarg1, JRecordingInfo jarg1_);
  public final static native boolean JRecordingInfo_isMandatory(long jarg1, JRecordingInfo jarg1_);
  public final static native boolean JRecordingInfo_mixer(long jarg1, JRecordingInfo jarg1_);
  public final static native boolean JRecordingInfo_isDebug(long jarg1, JRecordingInfo jarg1_);
}
