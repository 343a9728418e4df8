/*
 * Gives Java access to a native facade object and to the managers it hands out. The static
 * factories and both manager getters wrap returned pointers without ownership, so delete() on
 * those wrappers only drops the handle and leaves the native objects alive; a zero pointer yields
 * null. Setters pass Java values and other wrappers' handles straight through to JFacadeModuleJNI.
 */
package com.velrebex.core.jni;

public class JFacade {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JFacade(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JFacade obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        JFacadeModuleJNI.delete_JFacade(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static JFacade createInstance(String appId, String path) {
    long cPtr = JFacadeModuleJNI.JFacade_createInstance(appId, path);
    return (cPtr == 0) ? null : new JFacade(cPtr, false);
  }

  public static JFacade getInstance() {
    long cPtr = JFacadeModuleJNI.JFacade_getInstance();
    // A new wrapper is built on every call, so reference equality between results says nothing
    // about the native object.
    return (cPtr == 0) ? null : new JFacade(cPtr, false);
  }

  public void setEventsProxy(JEventsProxy evProxy) {
    // A null proxy reaches native code as a zero handle through getCPtr.
    JFacadeModuleJNI.JFacade_setEventsProxy(swigCPtr, this, JEventsProxy.getCPtr(evProxy), evProxy);
  }

  public void initialize(String baseUrl, String rootDirUrl) {
    JFacadeModuleJNI.JFacade_initialize(swigCPtr, this, baseUrl, rootDirUrl);
  }

  public JRTCManager getRTCManager() {
    long cPtr = JFacadeModuleJNI.JFacade_getRTCManager(swigCPtr, this);
    return (cPtr == 0) ? null : new JRTCManager(cPtr, false);
  }

  public JRestManager getRestManager() {
    long cPtr = JFacadeModuleJNI.JFacade_getRestManager(swigCPtr, this);
    return (cPtr == 0) ? null : new JRestManager(cPtr, false);
  }

  public void setServerInfo(String serverIp, int serverPort, boolean securityEnabled) {
    JFacadeModuleJNI.JFacade_setServerInfo(swigCPtr, this, serverIp, serverPort, securityEnabled);
  }

  public void setSystemProfile(JSystemProfile sysProfile) {
    JFacadeModuleJNI.JFacade_setSystemProfile(swigCPtr, this, JSystemProfile.getCPtr(sysProfile), sysProfile);
  }

}
