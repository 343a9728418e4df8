/*
 * Wraps a native system profile record with six string fields: OS name and version, device model,
 * app name and version, and build. Each field is read and written through a native getter and
 * setter pair. Unlike JRestManager and JVisitor, it has a public constructor that creates the
 * native object and owns it. Delete or finalize then frees that object.
 */
package com.velrebex.core.jni;

public class JSystemProfile {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JSystemProfile(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JSystemProfile obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Releases the native object at most once, as JRestManager.delete does. Getters and setters
   * called afterwards pass address 0 to native code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JSystemProfileModuleJNI.delete_JSystemProfile(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Creates a native object through JNI and marks this wrapper as its owner.
   */
  public JSystemProfile() {
    this(JSystemProfileModuleJNI.new_JSystemProfile(), true);
  }

  /**
   * The string is handed straight to native code with no check on the Java side, and every other
   * setter here does the same.
   */
  public void setOsName(String osName) {
    JSystemProfileModuleJNI.JSystemProfile_setOsName(swigCPtr, this, osName);
  }

  public String getOsName() {
    return JSystemProfileModuleJNI.JSystemProfile_getOsName(swigCPtr, this);
  }

  public void setOsVersion(String osVersion) {
    JSystemProfileModuleJNI.JSystemProfile_setOsVersion(swigCPtr, this, osVersion);
  }

  public String getOsVersion() {
    return JSystemProfileModuleJNI.JSystemProfile_getOsVersion(swigCPtr, this);
  }

  public void setDeviceModel(String deviceModel) {
    JSystemProfileModuleJNI.JSystemProfile_setDeviceModel(swigCPtr, this, deviceModel);
  }

  public String getDeviceModel() {
    return JSystemProfileModuleJNI.JSystemProfile_getDeviceModel(swigCPtr, this);
  }

  public void setAppName(String appName) {
    JSystemProfileModuleJNI.JSystemProfile_setAppName(swigCPtr, this, appName);
  }

  public String getAppName() {
    return JSystemProfileModuleJNI.JSystemProfile_getAppName(swigCPtr, this);
  }

  public void setAppVersion(String appVersion) {
    JSystemProfileModuleJNI.JSystemProfile_setAppVersion(swigCPtr, this, appVersion);
  }

  public String getAppVersion() {
    return JSystemProfileModuleJNI.JSystemProfile_getAppVersion(swigCPtr, this);
  }

  public void setBuild(String build) {
    JSystemProfileModuleJNI.JSystemProfile_setBuild(swigCPtr, this, build);
  }

  public String getBuild() {
    return JSystemProfileModuleJNI.JSystemProfile_getBuild(swigCPtr, this);
  }

}
