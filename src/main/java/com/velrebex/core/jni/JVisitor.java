/*
 * Read-only wrapper over a native visitor record. It offers string accessors for identity and
 * contact details, an inactivity flag, and three accessors that return call lists for video, chat
 * and screen. Instances come only from a native address given to the protected constructor.
 * Release follows the same once-only delete rule as the other wrappers.
 */
package com.velrebex.core.jni;

public class JVisitor {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JVisitor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JVisitor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that the owned native visitor is freed at most once, even if finalize races an
   * explicit call.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JVisitorModuleJNI.delete_JVisitor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getId() {
    return JVisitorModuleJNI.JVisitor_getId(swigCPtr, this);
  }

  public String callerType() {
    return JVisitorModuleJNI.JVisitor_callerType(swigCPtr, this);
  }

  public String email() {
    return JVisitorModuleJNI.JVisitor_email(swigCPtr, this);
  }

  public String image() {
    return JVisitorModuleJNI.JVisitor_image(swigCPtr, this);
  }

  public String name() {
    return JVisitorModuleJNI.JVisitor_name(swigCPtr, this);
  }

  public String referrer() {
    return JVisitorModuleJNI.JVisitor_referrer(swigCPtr, this);
  }

  public String telephone() {
    return JVisitorModuleJNI.JVisitor_telephone(swigCPtr, this);
  }

  public String title() {
    return JVisitorModuleJNI.JVisitor_title(swigCPtr, this);
  }

  public String url() {
    return JVisitorModuleJNI.JVisitor_url(swigCPtr, this);
  }

  public String user() {
    return JVisitorModuleJNI.JVisitor_user(swigCPtr, this);
  }

  public String location() {
    return JVisitorModuleJNI.JVisitor_location(swigCPtr, this);
  }

  public boolean isInactive() {
    return JVisitorModuleJNI.JVisitor_isInactive(swigCPtr, this);
  }

  /**
   * Each call wraps the returned address in a new owning VecCallPtrT, or returns null for 0.
   * chatCalls and screenCalls work the same way.
   */
  public VecCallPtrT videoCalls() {
    long cPtr = JVisitorModuleJNI.JVisitor_videoCalls(swigCPtr, this);
    return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true);
  }

  public VecCallPtrT chatCalls() {
    long cPtr = JVisitorModuleJNI.JVisitor_chatCalls(swigCPtr, this);
    return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true);
  }

  public VecCallPtrT screenCalls() {
    long cPtr = JVisitorModuleJNI.JVisitor_screenCalls(swigCPtr, this);
    return (cPtr == 0) ? null : new VecCallPtrT(cPtr, true);
  }

}
