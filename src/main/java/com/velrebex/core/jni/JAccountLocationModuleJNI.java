/*
 * Declares the native functions behind JAccountLocation and the location-pointer vector, using the
 * same pointer-plus-wrapper calling style as the account info bindings. The vector functions here
 * have the same names and signatures as those in JAccountInfoModuleJNI but are separate methods of
 * this class. Each one takes a native address as a long, and every function except the
 * constructors also takes the wrapper object.
 */
package com.velrebex.core.jni;

public class JAccountLocationModuleJNI {
  /**
   * Vector operations through delete_VecAccountLocationPtrT; elements are passed as both an
   * address and a JAccountLocation wrapper.
   */
  public final static native long new_VecAccountLocationPtrT__SWIG_0();
  public final static native long new_VecAccountLocationPtrT__SWIG_1(long jarg1);
  public final static native long VecAccountLocationPtrT_size(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native long VecAccountLocationPtrT_capacity(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native void VecAccountLocationPtrT_reserve(long jarg1, VecAccountLocationPtrT jarg1_, long jarg2);
  public final static native boolean VecAccountLocationPtrT_isEmpty(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native void VecAccountLocationPtrT_clear(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native void VecAccountLocationPtrT_add(long jarg1, VecAccountLocationPtrT jarg1_, long jarg2, JAccountLocation jarg2_);
  public final static native long VecAccountLocationPtrT_get(long jarg1, VecAccountLocationPtrT jarg1_, int jarg2);
  public final static native void VecAccountLocationPtrT_set(long jarg1, VecAccountLocationPtrT jarg1_, int jarg2, long jarg3, JAccountLocation jarg3_);
  public final static native void delete_VecAccountLocationPtrT(long jarg1);
  /**
   * The first overload allocates an empty location and the second copies the location at the given
   * address.
   */
  public final static native long new_JAccountLocation__SWIG_1();
  public final static native long new_JAccountLocation__SWIG_2(long jarg1, JAccountLocation jarg1_);
  public final static native String JAccountLocation_getId(long jarg1, JAccountLocation jarg1_);
  public final static native String JAccountLocation_getName(long jarg1, JAccountLocation jarg1_);
  public final static native String JAccountLocation_getPostalAddress(long jarg1, JAccountLocation jarg1_);
  /**
   * Coordinates come back as doubles straight from the native object.
   */
  public final static native double JAccountLocation_getLongitude(long jarg1, JAccountLocation jarg1_);
  public final static native double JAccountLocation_getLatitude(long jarg1, JAccountLocation jarg1_);
  public final static native boolean JAccountLocation_getEnforced(long jarg1, JAccountLocation jarg1_);
  /**
   * Frees the native location; JAccountLocation calls this only for memory it owns.
   */
  public final static native void delete_JAccountLocation(long jarg1);
}
