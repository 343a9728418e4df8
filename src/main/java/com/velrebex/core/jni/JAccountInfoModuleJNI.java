/*
 * Declares the native functions behind the account info and location-vector wrappers. Each call
 * takes a native address as a long, and most also take the Java wrapper that holds it. Names
 * follow Type_method for members, with new_ and delete_ for allocation and release. Suffixes such
 * as __SWIG_1 keep overloaded constructors apart. Results that are objects come back as raw
 * addresses, which callers wrap themselves and map to null when zero.
 */
package com.velrebex.core.jni;

public class JAccountInfoModuleJNI {
  /**
   * Functions from here to delete_VecAccountLocationPtrT operate on a native vector of location
   * pointers; size and capacity return long, while get and set take an int index.
   */
  public final static native long new_VecAccountLocationPtrT__SWIG_0();
  public final static native long new_VecAccountLocationPtrT__SWIG_1(long jarg1);
  public final static native long VecAccountLocationPtrT_size(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native long VecAccountLocationPtrT_capacity(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native void VecAccountLocationPtrT_reserve(long jarg1, VecAccountLocationPtrT jarg1_, long jarg2);
  public final static native boolean VecAccountLocationPtrT_isEmpty(long jarg1, VecAccountLocationPtrT jarg1_);
  public final static native void VecAccountLocationPtrT_clear(long jarg1, VecAccountLocationPtrT jarg1_);
  /**
   * The element is passed both as an address and as its wrapper.
   */
  public final static native void VecAccountLocationPtrT_add(long jarg1, VecAccountLocationPtrT jarg1_, long jarg2, JAccountLocation jarg2_);
  public final static native long VecAccountLocationPtrT_get(long jarg1, VecAccountLocationPtrT jarg1_, int jarg2);
  public final static native void VecAccountLocationPtrT_set(long jarg1, VecAccountLocationPtrT jarg1_, int jarg2, long jarg3, JAccountLocation jarg3_);
  public final static native void delete_VecAccountLocationPtrT(long jarg1);
  /**
   * Constructor overloads; the second copies from the object at the given address.
   */
  public final static native long new_JAccountInfo__SWIG_1();
  public final static native long new_JAccountInfo__SWIG_2(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getId(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getRole(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getEmail(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getFirstName(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getLastName(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getPhone(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getCompany(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getTenantId(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getDeeplinkCallMeUrl(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getCallMeUrl(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getAvatar(long jarg1, JAccountInfo jarg1_);
  /**
   * Returns a raw address that JAccountInfo wraps, or 0 when there is none.
   */
  public final static native long JAccountInfo_getLocations(long jarg1, JAccountInfo jarg1_);
  public final static native boolean JAccountInfo_isChatCapable(long jarg1, JAccountInfo jarg1_);
  public final static native boolean JAccountInfo_isVideoCapable(long jarg1, JAccountInfo jarg1_);
  public final static native boolean JAccountInfo_isScreenCapable(long jarg1, JAccountInfo jarg1_);
  public final static native String JAccountInfo_getVideoQoSData(long jarg1, JAccountInfo jarg1_);
  public final static native long JAccountInfo_getRecordingInfo(long jarg1, JAccountInfo jarg1_);
  /**
   * Releases the native object at the given address; JAccountInfo calls it only when it owns that
   * memory.
   */
  public final static native void delete_JAccountInfo(long jarg1);
}
