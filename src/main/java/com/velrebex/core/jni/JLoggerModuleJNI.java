/*
 * Declares the static natives behind JLogger and JLoggerModule: constructor and release calls for
 * the logger, getters for the level constants, and the static logging calls, all taking plain Java
 * values.
 */
package com.velrebex.core.jni;

public class JLoggerModuleJNI {
  public final static native long new_JLogger();
  public final static native void delete_JLogger(long jarg1);
  public final static native int IML_ERR_get();
  public final static native int IML_WRN_get();
  public final static native int IML_INF_get();
  public final static native int IML_DBG_get();
  public final static native int IML_VBS_get();
  public final static native int IML_VB2_get();
  public final static native void JLogger_initializeLogging(String jarg1, String jarg2, int jarg3);
  public final static native void JLogger_Log(int jarg1, String jarg2);
  public final static native int JLogger_fd();
}
