/*
 * Wraps one native record behind a long pointer and exposes it read-only through native getters:
 * six Strings and four booleans. The ownership flag decides whether delete, called directly or
 * from finalize, releases the native object.
 */
package com.velrebex.core.jni;

public class JRecordingInfo {
  /**
   * True only when this wrapper must free the native object. Both public constructors set it; the
   * protected constructor takes it from the caller.
   */
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected JRecordingInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JRecordingInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clears the flag before freeing and zeroes the pointer afterwards. A second call, or a finalize
   * after an explicit delete, therefore frees nothing twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JRecordingInfoModuleJNI.delete_JRecordingInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JRecordingInfo() {
    this(JRecordingInfoModuleJNI.new_JRecordingInfo__SWIG_1(), true);
  }

  public JRecordingInfo(JRecordingInfo other) {
    this(JRecordingInfoModuleJNI.new_JRecordingInfo__SWIG_2(JRecordingInfo.getCPtr(other), other), true);
  }

  public String getService() {
    return JRecordingInfoModuleJNI.JRecordingInfo_getService(swigCPtr, this);
  }

  public String getAddress() {
    return JRecordingInfoModuleJNI.JRecordingInfo_getAddress(swigCPtr, this);
  }

  public String getPath() {
    return JRecordingInfoModuleJNI.JRecordingInfo_getPath(swigCPtr, this);
  }

  public String getFormat() {
    return JRecordingInfoModuleJNI.JRecordingInfo_getFormat(swigCPtr, this);
  }

  public String getPrefix() {
    return JRecordingInfoModuleJNI.JRecordingInfo_getPrefix(swigCPtr, this);
  }

  public String getTag() {
    return JRecordingInfoModuleJNI.JRecordingInfo_getTag(swigCPtr, this);
  }

  public boolean isEnabled() {
    return JRecordingInfoModuleJNI.JRecordingInfo_isEnabled(swigCPtr, this);
  }

  public boolean isMandatory() {
    return JRecordingInfoModuleJNI.JRecordingInfo_isMandatory(swigCPtr, this);
  }

  public boolean mixer() {
    return JRecordingInfoModuleJNI.JRecordingInfo_mixer(swigCPtr, this);
  }

  public boolean isDebug() {
    return JRecordingInfoModuleJNI.JRecordingInfo_isDebug(swigCPtr, this);
  }

}
