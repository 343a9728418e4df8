/*
 * Native calls behind JRestEvent: two getters that supply the starting numbers for Type and
 * Action, one destructor, and six field reads that take the handle and its wrapper.
 */
package com.velrebex.core.jni;

public class JRestEventModuleJNI {
  /**
   * Read once, when Type is initialized, to seed its numbering.
   */
  public final static native int JRestEvent_UnknownType_get();
  public final static native int JRestEvent_ActionNone_get();
  public final static native void delete_JRestEvent(long jarg1);
  public final static native int JRestEvent_getType(long jarg1, JRestEvent jarg1_);
  public final static native int JRestEvent_getAction(long jarg1, JRestEvent jarg1_);
  public final static native long JRestEvent_getErrorCode(long jarg1, JRestEvent jarg1_);
  public final static native String JRestEvent_getErrorDescription(long jarg1, JRestEvent jarg1_);
  public final static native int JRestEvent_getProperties(long jarg1, JRestEvent jarg1_);
  public final static native String JRestEvent_getInfoKey(long jarg1, JRestEvent jarg1_, String jarg2);
}
