/*
 * Java handle for one native account location: id, name, postal address, coordinates and an
 * enforced flag. It uses the same ownership scheme as JAccountInfo. Memory is freed by delete only
 * when this wrapper owns it, and repeated delete calls do nothing.
 */
package com.velrebex.core.jni;

public class JAccountLocation {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected JAccountLocation(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JAccountLocation obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is dropped before the native free so a second call, such as from finalize, skips it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JAccountLocationModuleJNI.delete_JAccountLocation(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JAccountLocation() {
    this(JAccountLocationModuleJNI.new_JAccountLocation__SWIG_1(), true);
  }

  /**
   * Builds an owned native copy of other; null passes address 0.
   */
  public JAccountLocation(JAccountLocation other) {
    this(JAccountLocationModuleJNI.new_JAccountLocation__SWIG_2(JAccountLocation.getCPtr(other), other), true);
  }

  public String getId() {
    return JAccountLocationModuleJNI.JAccountLocation_getId(swigCPtr, this);
  }

  public String getName() {
    return JAccountLocationModuleJNI.JAccountLocation_getName(swigCPtr, this);
  }

  public String getPostalAddress() {
    return JAccountLocationModuleJNI.JAccountLocation_getPostalAddress(swigCPtr, this);
  }

  /**
   * Both coordinates are fetched from native code on every call rather than cached.
   */
  public double getLongitude() {
    return JAccountLocationModuleJNI.JAccountLocation_getLongitude(swigCPtr, this);
  }

  public double getLatitude() {
    return JAccountLocationModuleJNI.JAccountLocation_getLatitude(swigCPtr, this);
  }

  public boolean getEnforced() {
    return JAccountLocationModuleJNI.JAccountLocation_getEnforced(swigCPtr, this);
  }

}
