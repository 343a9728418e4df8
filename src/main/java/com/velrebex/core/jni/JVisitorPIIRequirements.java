/*
 * Java handle on a native requirements object, reached through a raw pointer, that reads a
 * necessity level and two integer settings through native calls. Objects from the public
 * constructors own their native memory, which delete releases either when called directly or from
 * finalize.
 */
package com.velrebex.core.jni;

public class JVisitorPIIRequirements {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected JVisitorPIIRequirements(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JVisitorPIIRequirements obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if this handle owns it; clearing the flag and zeroing the pointer
   * make any repeated call do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JVisitorPIIRequirementsModuleJNI.delete_JVisitorPIIRequirements(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JVisitorPIIRequirements() {
    this(JVisitorPIIRequirementsModuleJNI.new_JVisitorPIIRequirements__SWIG_1(), true);
  }

  public JVisitorPIIRequirements(JVisitorPIIRequirements other) {
    this(JVisitorPIIRequirementsModuleJNI.new_JVisitorPIIRequirements__SWIG_2(JVisitorPIIRequirements.getCPtr(other), other), true);
  }

  public JVisitorPIINecessity necessity() {
    // The native integer goes through swigToEnum, which throws if no constant matches.
    return JVisitorPIINecessity.swigToEnum(JVisitorPIIRequirementsModuleJNI.JVisitorPIIRequirements_necessity(swigCPtr, this));
  }

  public int presentationDelay() {
    return JVisitorPIIRequirementsModuleJNI.JVisitorPIIRequirements_presentationDelay(swigCPtr, this);
  }

  public int autodismissTimeout() {
    return JVisitorPIIRequirementsModuleJNI.JVisitorPIIRequirements_autodismissTimeout(swigCPtr, this);
  }

}
