/*
 * Wraps a native endpoint behind a long handle; each query forwards that handle and this object to
 * a static native in JEndPointModuleJNI and returns its result.
 */
package com.velrebex.core.jni;

public class JEndPoint {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JEndPoint(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JEndPoint obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if this wrapper owns it; the flag is cleared first and the handle
   * zeroed, so a second call or finalize does nothing.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        JEndPointModuleJNI.delete_JEndPoint(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean isIndividual() {
    return JEndPointModuleJNI.JEndPoint_isIndividual(swigCPtr, this);
  }

  public String name() {
    return JEndPointModuleJNI.JEndPoint_name(swigCPtr, this);
  }

  public String identifier() {
    return JEndPointModuleJNI.JEndPoint_identifier(swigCPtr, this);
  }

  public boolean isAvailableForChat() {
    return JEndPointModuleJNI.JEndPoint_isAvailableForChat(swigCPtr, this);
  }

  public boolean isAvailableForVideo() {
    return JEndPointModuleJNI.JEndPoint_isAvailableForVideo(swigCPtr, this);
  }

}
