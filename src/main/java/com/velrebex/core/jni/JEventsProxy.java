/*
 * Bridges native event callbacks into Java: the public constructor creates an owned native proxy
 * and connects it so native events reach onRTCEvent and onRestEvent, which subclasses override.
 */
package com.velrebex.core.jni;

public class JEventsProxy {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JEventsProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JEventsProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        JEventsProxyModuleJNI.delete_JEventsProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership before delete() so only the handle is zeroed and the native proxy is not
   * freed from here.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    JEventsProxyModuleJNI.JEventsProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    JEventsProxyModuleJNI.JEventsProxy_change_ownership(this, swigCPtr, true);
  }

  public JEventsProxy() {
    this(JEventsProxyModuleJNI.new_JEventsProxy(), true);
    JEventsProxyModuleJNI.JEventsProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onRTCEvent(JRTCEvent carb) {
    // The class check picks the plain native call for an exact JEventsProxy and the explicit
    // variant for subclasses, so super.onRTCEvent reaches the native base instead of dispatching
    // back into the override.
    if (getClass() == JEventsProxy.class) JEventsProxyModuleJNI.JEventsProxy_onRTCEvent(swigCPtr, this, JRTCEvent.getCPtr(carb), carb); else JEventsProxyModuleJNI.JEventsProxy_onRTCEventSwigExplicitJEventsProxy(swigCPtr, this, JRTCEvent.getCPtr(carb), carb);
  }

  public void onRestEvent(JRestEvent rest) {
    if (getClass() == JEventsProxy.class) JEventsProxyModuleJNI.JEventsProxy_onRestEvent(swigCPtr, this, JRestEvent.getCPtr(rest), rest); else JEventsProxyModuleJNI.JEventsProxy_onRestEventSwigExplicitJEventsProxy(swigCPtr, this, JRestEvent.getCPtr(rest), rest);
  }

}
