/*
 * Holds one native server record with four string fields, each read and written through a paired
 * getter and setter in JRTCEventModuleJNI. The public constructor allocates the record and owns
 * it, so delete() or finalization frees it; setters change the native record directly, with no
 * copy kept in Java.
 */
package com.velrebex.core.jni;

public class JIceServer {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JIceServer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JIceServer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        // Release goes through JRTCEventModuleJNI, the same class that serves the field accessors.
        JRTCEventModuleJNI.delete_JIceServer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void set_uri(String value) {
    JRTCEventModuleJNI.JIceServer__uri_set(swigCPtr, this, value);
  }

  public String get_uri() {
    return JRTCEventModuleJNI.JIceServer__uri_get(swigCPtr, this);
  }

  public void set_username(String value) {
    JRTCEventModuleJNI.JIceServer__username_set(swigCPtr, this, value);
  }

  public String get_username() {
    return JRTCEventModuleJNI.JIceServer__username_get(swigCPtr, this);
  }

  public void set_password(String value) {
    JRTCEventModuleJNI.JIceServer__password_set(swigCPtr, this, value);
  }

  public String get_password() {
    return JRTCEventModuleJNI.JIceServer__password_get(swigCPtr, this);
  }

  public void set_key(String value) {
    JRTCEventModuleJNI.JIceServer__key_set(swigCPtr, this, value);
  }

  public String get_key() {
    return JRTCEventModuleJNI.JIceServer__key_get(swigCPtr, this);
  }

  public JIceServer() {
    this(JRTCEventModuleJNI.new_JIceServer(), true);
  }

}
