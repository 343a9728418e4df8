/*
 * Declares the static native entry points that JRestManager forwards to. Each takes the native
 * object's address as a long, and the instance functions also take the Java wrapper. Addresses
 * returned as long are wrapped by the caller, which treats 0 as no object. The native library must
 * be loaded before any of these is called, or the JVM throws UnsatisfiedLinkError.
 */
package com.velrebex.core.jni;

public class JRestManagerModuleJNI {
  /**
   * Frees the native object. JRestManager.delete calls it only once, and only for an owning
   * wrapper.
   */
  public final static native void delete_JRestManager(long jarg1);
  /**
   * Object arguments arrive as an address-plus-wrapper pair, with jarg2 set to 0 when the proxy is
   * null.
   */
  public final static native void JRestManager_setEventsProxy(long jarg1, JRestManager jarg1_, long jarg2, JEventsProxy jarg2_);
  /**
   * Returns an address that JRestManager wraps as an owning object, where 0 means none.
   * getAgentInfo works the same way.
   */
  public final static native long JRestManager_getAccountInfo(long jarg1, JRestManager jarg1_);
  public final static native long JRestManager_getAgentInfo(long jarg1, JRestManager jarg1_);
  public final static native String JRestManager_getBaseUrl(long jarg1, JRestManager jarg1_);
  /**
   * Returns a raw code that JRestManager decodes with SignInStatus.swigToEnum. The suspend-status
   * function below is decoded by SuspendStatus.swigToEnum.
   */
  public final static native int JRestManager_getSignInStatus(long jarg1, JRestManager jarg1_);
  public final static native int JRestManager_getSuspendStatus(long jarg1, JRestManager jarg1_);
  public final static native int JRestManager_suspend(long jarg1, JRestManager jarg1_);
  public final static native int JRestManager_resume(long jarg1, JRestManager jarg1_);
  /**
   * The seven strings arrive in the order first, last, email, phone, username, company, DNIS, as
   * passed by sendReqSignup.
   */
  public final static native int JRestManager_sendReqSignup(long jarg1, JRestManager jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8);
  /**
   * The __SWIG_0 and __SWIG_1 suffixes separate the overloads of one Java method, with the second
   * lacking the trailing channel argument.
   */
  public final static native int JRestManager_login__SWIG_0(long jarg1, JRestManager jarg1_, String jarg2, String jarg3, boolean jarg4, String jarg5);
  public final static native int JRestManager_login__SWIG_1(long jarg1, JRestManager jarg1_, String jarg2, String jarg3, boolean jarg4);
  public final static native int JRestManager_sendReqLogin__SWIG_0(long jarg1, JRestManager jarg1_, String jarg2, String jarg3, String jarg4);
  public final static native int JRestManager_sendReqLogin__SWIG_1(long jarg1, JRestManager jarg1_, String jarg2, String jarg3);
  public final static native int JRestManager_sendReqAutoLogin(long jarg1, JRestManager jarg1_);
  public final static native int JRestManager_sendReqAnonLogin(long jarg1, JRestManager jarg1_, String jarg2, String jarg3);
  public final static native int JRestManager_sendReqGetShortUrlInfo(long jarg1, JRestManager jarg1_, String jarg2, String jarg3);
  public final static native int JRestManager_sendReqResetPassword(long jarg1, JRestManager jarg1_, String jarg2);
  /**
   * Receives the avatar bytes as a Java byte array.
   */
  public final static native int JRestManager_sendReqUploadAvatar(long jarg1, JRestManager jarg1_, String jarg2, byte[] jarg3);
  public final static native int JRestManager_sendReqLogout(long jarg1, JRestManager jarg1_);
  public final static native boolean JRestManager_isLogged(long jarg1, JRestManager jarg1_);
  public final static native int JRestManager_setAvailabilityForCalls(long jarg1, JRestManager jarg1_, String jarg2, String jarg3, String jarg4, boolean jarg5);
  public final static native void JRestManager_setVisitorPersonalInfo(long jarg1, JRestManager jarg1_, String jarg2, String jarg3, String jarg4);
  public final static native long JRestManager_getVisitorPIIRequirements(long jarg1, JRestManager jarg1_);
  /**
   * The call-wrap functions take the wrap's address and its JCall wrapper object. The find
   * functions return an address, or 0 when nothing is found.
   */
  public final static native int JRestManager_addNewCallWrap(long jarg1, JRestManager jarg1_, long jarg2, JCallWrap jarg2_);
  public final static native int JRestManager_updateCallWrap(long jarg1, JRestManager jarg1_, long jarg2, JCallWrap jarg2_);
  public final static native long JRestManager_findCallWrapWithId(long jarg1, JRestManager jarg1_, String jarg2);
  public final static native long JRestManager_findNextCallWrap(long jarg1, JRestManager jarg1_);
  public final static native int JRestManager_submitCallWrap(long jarg1, JRestManager jarg1_, long jarg2, JCallWrap jarg2_);
  public final static native int JRestManager_cancelCallWrap(long jarg1, JRestManager jarg1_, long jarg2, JCallWrap jarg2_);
  public final static native int JRestManager_deleteCallWrapById(long jarg1, JRestManager jarg1_, String jarg2);
}
