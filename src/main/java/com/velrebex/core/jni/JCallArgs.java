/*
 * Wraps a native call-arguments object with a raw pointer and an ownership flag, as JCall does,
 * and its accessors forward to JCallArgsModuleJNI. Unlike JCall, it has public constructors that
 * allocate the native object and take ownership of it, so delete or finalization frees it.
 */
package com.velrebex.core.jni;

import com.velrebex.core.jni.JCall.CallDirection;

public class JCallArgs {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JCallArgs(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JCallArgs obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only when owned, and zeroing the pointer makes later calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JCallArgsModuleJNI.delete_JCallArgs(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JCallArgs() {
    // The wrapper owns the newly allocated native object.
    this(JCallArgsModuleJNI.new_JCallArgs__SWIG_1(), true);
  }

  public JCallArgs(JCallArgs other) {
    // Passes the source's pointer and wrapper; a null other gives pointer 0.
    this(JCallArgsModuleJNI.new_JCallArgs__SWIG_2(JCallArgs.getCPtr(other), other), true);
  }

  public String identifier() {
    return JCallArgsModuleJNI.JCallArgs_identifier(swigCPtr, this);
  }

  public String type() {
    return JCallArgsModuleJNI.JCallArgs_type(swigCPtr, this);
  }

  public String name() {
    return JCallArgsModuleJNI.JCallArgs_name(swigCPtr, this);
  }

  public String email() {
    return JCallArgsModuleJNI.JCallArgs_email(swigCPtr, this);
  }

  public String phone() {
    return JCallArgsModuleJNI.JCallArgs_phone(swigCPtr, this);
  }

  public String session() {
    return JCallArgsModuleJNI.JCallArgs_session(swigCPtr, this);
  }

  public String avatar() {
    return JCallArgsModuleJNI.JCallArgs_avatar(swigCPtr, this);
  }

  public CallDirection direction() {
    // Reuses JCall's CallDirection mapping; an unknown code throws IllegalArgumentException.
    return CallDirection.swigToEnum(JCallArgsModuleJNI.JCallArgs_direction(swigCPtr, this));
  }

  public String visitorId() {
    return JCallArgsModuleJNI.JCallArgs_visitorId(swigCPtr, this);
  }

  public String refId() {
    return JCallArgsModuleJNI.JCallArgs_refId(swigCPtr, this);
  }

}
