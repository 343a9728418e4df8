/*
 * Declares the native functions for JVisitor and for the VecCallPtrT list type. The list type
 * covers construction, size, capacity, reserve, isEmpty, clear, add, get, set and delete. Each
 * instance function takes the native address plus its Java wrapper.
 */
package com.velrebex.core.jni;

public class JVisitorModuleJNI {
  /**
   * The two constructor entry points differ only in the extra long argument.
   */
  public final static native long new_VecCallPtrT__SWIG_0();
  public final static native long new_VecCallPtrT__SWIG_1(long jarg1);
  /**
   * Size and capacity come back as long, while get and set take an int index.
   */
  public final static native long VecCallPtrT_size(long jarg1, VecCallPtrT jarg1_);
  public final static native long VecCallPtrT_capacity(long jarg1, VecCallPtrT jarg1_);
  public final static native void VecCallPtrT_reserve(long jarg1, VecCallPtrT jarg1_, long jarg2);
  public final static native boolean VecCallPtrT_isEmpty(long jarg1, VecCallPtrT jarg1_);
  public final static native void VecCallPtrT_clear(long jarg1, VecCallPtrT jarg1_);
  /**
   * Adding or setting an entry passes the call's address together with its JCall wrapper.
   */
  public final static native void VecCallPtrT_add(long jarg1, VecCallPtrT jarg1_, long jarg2, JCall jarg2_);
  /**
   * Returns the address of the entry at the given index.
   */
  public final static native long VecCallPtrT_get(long jarg1, VecCallPtrT jarg1_, int jarg2);
  public final static native void VecCallPtrT_set(long jarg1, VecCallPtrT jarg1_, int jarg2, long jarg3, JCall jarg3_);
  public final static native void delete_VecCallPtrT(long jarg1);
  /**
   * Frees a visitor. JVisitor.delete calls it only for an owning wrapper.
   */
  public final static native void delete_JVisitor(long jarg1);
  public final static native String JVisitor_getId(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_callerType(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_email(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_image(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_name(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_referrer(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_telephone(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_title(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_url(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_user(long jarg1, JVisitor jarg1_);
  public final static native String JVisitor_location(long jarg1, JVisitor jarg1_);
  public final static native boolean JVisitor_isInactive(long jarg1, JVisitor jarg1_);
  /**
   * The three call-list functions each return an address that JVisitor wraps as an owning
   * VecCallPtrT, with 0 giving null.
   */
  public final static native long JVisitor_videoCalls(long jarg1, JVisitor jarg1_);
  public final static native long JVisitor_chatCalls(long jarg1, JVisitor jarg1_);
  public final static native long JVisitor_screenCalls(long jarg1, JVisitor jarg1_);
}
