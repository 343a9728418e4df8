/*
 * Java handle for a native account record, holding its address and a flag saying whether this
 * wrapper owns that memory. Each getter forwards the stored address and this wrapper to a matching
 * native function. Native memory is released by delete, either called directly or from finalize,
 * and only if owned. After delete the address is zero, and later getters pass zero to native code.
 */
package com.velrebex.core.jni;

public class JAccountInfo {
  /**
   * When true, delete must free the native object; wrappers built with false only borrow it.
   */
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected JAccountInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for null, so callers can pass a missing object as a zero address.
   */
  protected static long getCPtr(JAccountInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing ownership before the native free, and zeroing the address afterwards, makes repeat
   * calls, including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JAccountInfoModuleJNI.delete_JAccountInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JAccountInfo() {
    // Allocates a new native object that this wrapper owns.
    this(JAccountInfoModuleJNI.new_JAccountInfo__SWIG_1(), true);
  }

  /**
   * Copies the other record's native object into a new one owned by this wrapper; a null argument
   * is passed as address 0.
   */
  public JAccountInfo(JAccountInfo other) {
    this(JAccountInfoModuleJNI.new_JAccountInfo__SWIG_2(JAccountInfo.getCPtr(other), other), true);
  }

  public String getId() {
    return JAccountInfoModuleJNI.JAccountInfo_getId(swigCPtr, this);
  }

  public String getRole() {
    return JAccountInfoModuleJNI.JAccountInfo_getRole(swigCPtr, this);
  }

  public String getEmail() {
    return JAccountInfoModuleJNI.JAccountInfo_getEmail(swigCPtr, this);
  }

  public String getFirstName() {
    return JAccountInfoModuleJNI.JAccountInfo_getFirstName(swigCPtr, this);
  }

  public String getLastName() {
    return JAccountInfoModuleJNI.JAccountInfo_getLastName(swigCPtr, this);
  }

  public String getPhone() {
    return JAccountInfoModuleJNI.JAccountInfo_getPhone(swigCPtr, this);
  }

  public String getCompany() {
    return JAccountInfoModuleJNI.JAccountInfo_getCompany(swigCPtr, this);
  }

  public String getTenantId() {
    return JAccountInfoModuleJNI.JAccountInfo_getTenantId(swigCPtr, this);
  }

  public String getDeeplinkCallMeUrl() {
    return JAccountInfoModuleJNI.JAccountInfo_getDeeplinkCallMeUrl(swigCPtr, this);
  }

  public String getCallMeUrl() {
    return JAccountInfoModuleJNI.JAccountInfo_getCallMeUrl(swigCPtr, this);
  }

  public String getAvatar() {
    return JAccountInfoModuleJNI.JAccountInfo_getAvatar(swigCPtr, this);
  }

  /**
   * A zero address becomes null; otherwise the returned wrapper owns the native vector and frees
   * it on its own delete.
   */
  public VecAccountLocationPtrT getLocations() {
    long cPtr = JAccountInfoModuleJNI.JAccountInfo_getLocations(swigCPtr, this);
    return (cPtr == 0) ? null : new VecAccountLocationPtrT(cPtr, true);
  }

  public boolean isChatCapable() {
    return JAccountInfoModuleJNI.JAccountInfo_isChatCapable(swigCPtr, this);
  }

  public boolean isVideoCapable() {
    return JAccountInfoModuleJNI.JAccountInfo_isVideoCapable(swigCPtr, this);
  }

  public boolean isScreenCapable() {
    return JAccountInfoModuleJNI.JAccountInfo_isScreenCapable(swigCPtr, this);
  }

  public String getVideoQoSData() {
    return JAccountInfoModuleJNI.JAccountInfo_getVideoQoSData(swigCPtr, this);
  }

  /**
   * Same rule as getLocations: null for a zero address, otherwise an owning wrapper.
   */
  public JRecordingInfo getRecordingInfo() {
    long cPtr = JAccountInfoModuleJNI.JAccountInfo_getRecordingInfo(swigCPtr, this);
    return (cPtr == 0) ? null : new JRecordingInfo(cPtr, true);
  }

}
