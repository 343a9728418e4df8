/*
 * Declares the static native entry points behind JCallArgs. Accessors take the raw pointer and its
 * wrapper, the constructors return a new raw pointer, and delete frees one. Calling any of them
 * before their native library is loaded throws UnsatisfiedLinkError.
 */
package com.velrebex.core.jni;

public class JCallArgsModuleJNI {
  public final static native String JCallArgs_identifier(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_type(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_name(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_email(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_phone(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_session(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_avatar(long jarg1, JCallArgs jarg1_);
  public final static native int JCallArgs_direction(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_visitorId(long jarg1, JCallArgs jarg1_);
  public final static native String JCallArgs_refId(long jarg1, JCallArgs jarg1_);
  public final static native long new_JCallArgs__SWIG_1();
  /**
   * Takes the source's pointer and wrapper and returns the address of the new object.
   */
  public final static native long new_JCallArgs__SWIG_2(long jarg1, JCallArgs jarg1_);
  public final static native void delete_JCallArgs(long jarg1);
  /**
   * Reads a native integer constant, with no wrapper involved.
   */
  public final static native int CallIncomming_get();
}
