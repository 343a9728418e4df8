/*
 * Declares the native functions behind JSystemProfile: a constructor that returns a fresh address,
 * a destructor, and a getter and setter for each field. Each instance function takes the address
 * and the Java wrapper.
 */
package com.velrebex.core.jni;

public class JSystemProfileModuleJNI {
  /**
   * Returns the address that the public JSystemProfile constructor wraps as owning.
   */
  public final static native long new_JSystemProfile();
  /**
   * JSystemProfile.delete calls this only while the wrapper owns the object.
   */
  public final static native void delete_JSystemProfile(long jarg1);
  public final static native void JSystemProfile_setOsName(long jarg1, JSystemProfile jarg1_, String jarg2);
  public final static native String JSystemProfile_getOsName(long jarg1, JSystemProfile jarg1_);
  public final static native void JSystemProfile_setOsVersion(long jarg1, JSystemProfile jarg1_, String jarg2);
  public final static native String JSystemProfile_getOsVersion(long jarg1, JSystemProfile jarg1_);
  public final static native void JSystemProfile_setDeviceModel(long jarg1, JSystemProfile jarg1_, String jarg2);
  public final static native String JSystemProfile_getDeviceModel(long jarg1, JSystemProfile jarg1_);
  public final static native void JSystemProfile_setAppName(long jarg1, JSystemProfile jarg1_, String jarg2);
  public final static native String JSystemProfile_getAppName(long jarg1, JSystemProfile jarg1_);
  public final static native void JSystemProfile_setAppVersion(long jarg1, JSystemProfile jarg1_, String jarg2);
  public final static native String JSystemProfile_getAppVersion(long jarg1, JSystemProfile jarg1_);
  public final static native void JSystemProfile_setBuild(long jarg1, JSystemProfile jarg1_, String jarg2);
  public final static native String JSystemProfile_getBuild(long jarg1, JSystemProfile jarg1_);
}
