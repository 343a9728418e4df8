/*
 * Declares the static native functions behind JCallWrap and VecCallWrapPtrT. These are per-record
 * getters and setters taking the raw address plus the wrapper, a factory returning a new record's
 * address, list operations that move elements as raw addresses, and getters for integer constants.
 * Calling any of them before their native library is loaded throws UnsatisfiedLinkError.
 */
package com.velrebex.core.jni;

public class JCallWrapModuleJNI {
  public final static native String JCallWrap_callId(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_callType(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_visitorId(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_subject(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_page(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_name(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_email(long jarg1, JCallWrap jarg1_);
  public final static native String JCallWrap_phone(long jarg1, JCallWrap jarg1_);
  public final static native int JCallWrap_created(long jarg1, JCallWrap jarg1_);
  public final static native int JCallWrap_modified(long jarg1, JCallWrap jarg1_);
  public final static native int JCallWrap_type(long jarg1, JCallWrap jarg1_);
  /**
   * The type crosses as the integer that JCallWrap.setType gets from CallWrapType.swigValue.
   */
  public final static native void JCallWrap_setType(long jarg1, JCallWrap jarg1_, int jarg2);
  public final static native void JCallWrap_setSubject(long jarg1, JCallWrap jarg1_, String jarg2);
  public final static native void JCallWrap_setName(long jarg1, JCallWrap jarg1_, String jarg2);
  public final static native void JCallWrap_setEmail(long jarg1, JCallWrap jarg1_, String jarg2);
  public final static native void JCallWrap_setPhone(long jarg1, JCallWrap jarg1_, String jarg2);
  /**
   * JCallWrap.delete calls this only when its wrapper owns the record.
   */
  public final static native void delete_JCallWrap(long jarg1);
  public final static native long new_VecCallWrapPtrT__SWIG_0();
  public final static native long new_VecCallWrapPtrT__SWIG_1(long jarg1);
  public final static native long VecCallWrapPtrT_size(long jarg1, VecCallWrapPtrT jarg1_);
  public final static native long VecCallWrapPtrT_capacity(long jarg1, VecCallWrapPtrT jarg1_);
  public final static native void VecCallWrapPtrT_reserve(long jarg1, VecCallWrapPtrT jarg1_, long jarg2);
  public final static native boolean VecCallWrapPtrT_isEmpty(long jarg1, VecCallWrapPtrT jarg1_);
  public final static native void VecCallWrapPtrT_clear(long jarg1, VecCallWrapPtrT jarg1_);
  /**
   * Takes the element's address together with its JCallWrap wrapper.
   */
  public final static native void VecCallWrapPtrT_add(long jarg1, VecCallWrapPtrT jarg1_, long jarg2, JCallWrap jarg2_);
  /**
   * Returns the element at an int index as a raw address, not a wrapper.
   */
  public final static native long VecCallWrapPtrT_get(long jarg1, VecCallWrapPtrT jarg1_, int jarg2);
  public final static native void VecCallWrapPtrT_set(long jarg1, VecCallWrapPtrT jarg1_, int jarg2, long jarg3, JCallWrap jarg3_);
  public final static native void delete_VecCallWrapPtrT(long jarg1);
  /**
   * Takes the type as an int, then eight strings in createCallWrap's order; the Java factory turns
   * a 0 result into null.
   */
  public final static native long JCallWrap_createCallWrap(int jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8, String jarg9);
  /**
   * Each of these five getters returns one named native integer constant, passing no object.
   */
  public final static native int CallWrapNone_get();
  public final static native int CallWrapOther_get();
  public final static native int CallWrapCallback_get();
  public final static native int CallWrapSale_get();
  public final static native int CallWrapAppointment_get();
}
