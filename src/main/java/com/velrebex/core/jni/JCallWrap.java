/*
 * Wraps a native call-wrap record behind a raw pointer. The static createCallWrap builds one
 * natively and returns an owning wrapper. Getters read fields through JCallWrapModuleJNI, and
 * setters write type, subject, name, email and phone back into the native object. Ownership and
 * release follow JCall's pointer-and-flag rules, and finalize runs delete.
 */
package com.velrebex.core.jni;

public class JCallWrap {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JCallWrap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JCallWrap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JCallWrapModuleJNI.delete_JCallWrap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * type must be non-null, since its swigValue is read before the native call. A native result of
   * 0 yields null; any other address is wrapped with ownership, so deleting the wrapper frees the
   * record.
   */
  public static JCallWrap createCallWrap(CallWrapType type, String callId, String callType, String visitorId, String subject, String page, String name, String email, String phone) {
    long cPtr = JCallWrapModuleJNI.JCallWrap_createCallWrap(type.swigValue(), callId, callType, visitorId, subject, page, name, email, phone);
    return (cPtr == 0) ? null : new JCallWrap(cPtr, true);
  }

  public CallWrapType type() {
    // Maps the stored integer back through CallWrapType.swigToEnum.
    return CallWrapType.swigToEnum(JCallWrapModuleJNI.JCallWrap_type(swigCPtr, this));
  }

  public String callId() {
    return JCallWrapModuleJNI.JCallWrap_callId(swigCPtr, this);
  }

  public String callType() {
    return JCallWrapModuleJNI.JCallWrap_callType(swigCPtr, this);
  }

  public String visitorId() {
    return JCallWrapModuleJNI.JCallWrap_visitorId(swigCPtr, this);
  }

  public String subject() {
    return JCallWrapModuleJNI.JCallWrap_subject(swigCPtr, this);
  }

  public String page() {
    return JCallWrapModuleJNI.JCallWrap_page(swigCPtr, this);
  }

  public String name() {
    return JCallWrapModuleJNI.JCallWrap_name(swigCPtr, this);
  }

  public String email() {
    return JCallWrapModuleJNI.JCallWrap_email(swigCPtr, this);
  }

  public String phone() {
    return JCallWrapModuleJNI.JCallWrap_phone(swigCPtr, this);
  }

  /**
   * created and modified come back as plain ints from the native record.
   */
  public int created() {
    return JCallWrapModuleJNI.JCallWrap_created(swigCPtr, this);
  }

  public int modified() {
    return JCallWrapModuleJNI.JCallWrap_modified(swigCPtr, this);
  }

  public void setType(CallWrapType type) {
    // Sends the enum's integer value; a null type throws NullPointerException before any native
    // code runs.
    JCallWrapModuleJNI.JCallWrap_setType(swigCPtr, this, type.swigValue());
  }

  public void setSubject(String value) {
    JCallWrapModuleJNI.JCallWrap_setSubject(swigCPtr, this, value);
  }

  public void setName(String value) {
    JCallWrapModuleJNI.JCallWrap_setName(swigCPtr, this, value);
  }

  public void setEmail(String value) {
    JCallWrapModuleJNI.JCallWrap_setEmail(swigCPtr, this, value);
  }

  public void setPhone(String value) {
    JCallWrapModuleJNI.JCallWrap_setPhone(swigCPtr, this, value);
  }

}
