/*
 * Wraps a native REST manager object whose raw address is kept in swigCPtr. Each account, sign-in,
 * suspend and call-wrap operation is forwarded to a static native function in
 * JRestManagerModuleJNI. Each call passes both the address and this, so the Java object stays
 * reachable while the native call runs. Methods that return wrapper objects receive an address and
 * wrap it as a new owning Java object, or return null when the address is 0. The native object is
 * released at most once by delete, called directly or from finalize. Two nested int-backed enum
 * classes turn native status codes into constants.
 */
package com.velrebex.core.jni;

public class JRestManager {
  /**
   * Address of the native object. 0 means there is no object or it has already been deleted, and
   * getCPtr also reports 0 for a null wrapper.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native object. It is cleared before the native delete
   * runs, so a second delete cannot free the object again.
   */
  protected boolean swigCMemOwn;

  /**
   * Takes an existing native address, and cMemoryOwn decides whether delete will free it. There is
   * no public constructor, so instances come only from this package or from subclasses.
   */
  protected JRestManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Lets other wrappers hand this object's address to native calls, with null mapped to address 0.
   */
  protected static long getCPtr(JRestManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Calls delete when the garbage collector reclaims the wrapper, so an owned native object is
   * freed even if delete was never called. Finalization is deprecated, hence the suppression.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two concurrent calls, or a call racing finalize, cannot free the object
   * twice. A non-owning wrapper only forgets its address. Example: owner true and address nonzero,
   * so the flag is cleared, the native delete runs and the address becomes 0; a second call then
   * sees 0 and does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JRestManagerModuleJNI.delete_JRestManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Passes the proxy's native address, which is 0 for null, together with the Java proxy object
   * itself.
   */
  public void setEventsProxy(JEventsProxy eventProxy) {
    JRestManagerModuleJNI.JRestManager_setEventsProxy(swigCPtr, this, JEventsProxy.getCPtr(eventProxy), eventProxy);
  }

  /**
   * The returned wrapper is marked as owning, so its own delete or finalize frees the native
   * result. An address of 0 gives null.
   */
  public JAccountInfo getAccountInfo() {
    long cPtr = JRestManagerModuleJNI.JRestManager_getAccountInfo(swigCPtr, this);
    return (cPtr == 0) ? null : new JAccountInfo(cPtr, true);
  }

  /**
   * Returns the same wrapper type as getAccountInfo, with the same ownership and null rule.
   */
  public JAccountInfo getAgentInfo() {
    long cPtr = JRestManagerModuleJNI.JRestManager_getAgentInfo(swigCPtr, this);
    return (cPtr == 0) ? null : new JAccountInfo(cPtr, true);
  }

  public String getBaseUrl() {
    return JRestManagerModuleJNI.JRestManager_getBaseUrl(swigCPtr, this);
  }

  /**
   * The native int code is mapped through swigToEnum, which throws IllegalArgumentException when
   * no constant matches the code.
   */
  public SignInStatus getSignInStatus() {
    return SignInStatus.swigToEnum(JRestManagerModuleJNI.JRestManager_getSignInStatus(swigCPtr, this));
  }

  public SuspendStatus getSuspendStatus() {
    return SuspendStatus.swigToEnum(JRestManagerModuleJNI.JRestManager_getSuspendStatus(swigCPtr, this));
  }

  /**
   * Returns the native int result unchanged, and resume does the same. What each value means is
   * decided by native code.
   */
  public int suspend() {
    return JRestManagerModuleJNI.JRestManager_suspend(swigCPtr, this);
  }

  public int resume() {
    return JRestManagerModuleJNI.JRestManager_resume(swigCPtr, this);
  }

  /**
   * Like every other int-returning request method here, this passes the native result back without
   * interpreting it on the Java side.
   */
  public int sendReqSignup(String first, String last, String email, String phone, String username, String company, String DNIS) {
    return JRestManagerModuleJNI.JRestManager_sendReqSignup(swigCPtr, this, first, last, email, phone, username, company, DNIS);
  }

  /**
   * Each login overload maps to its own native entry point, one with the channel argument and one
   * without. sendReqLogin is split the same way.
   */
  public int login(String email, String secret, boolean agent, String channel) {
    return JRestManagerModuleJNI.JRestManager_login__SWIG_0(swigCPtr, this, email, secret, agent, channel);
  }

  public int login(String email, String secret, boolean agent) {
    return JRestManagerModuleJNI.JRestManager_login__SWIG_1(swigCPtr, this, email, secret, agent);
  }

  public int sendReqLogin(String email, String secret, String channel) {
    return JRestManagerModuleJNI.JRestManager_sendReqLogin__SWIG_0(swigCPtr, this, email, secret, channel);
  }

  public int sendReqLogin(String email, String secret) {
    return JRestManagerModuleJNI.JRestManager_sendReqLogin__SWIG_1(swigCPtr, this, email, secret);
  }

  public int sendReqAutoLogin() {
    return JRestManagerModuleJNI.JRestManager_sendReqAutoLogin(swigCPtr, this);
  }

  public int sendReqAnonLogin(String shortUrl, String channel) {
    return JRestManagerModuleJNI.JRestManager_sendReqAnonLogin(swigCPtr, this, shortUrl, channel);
  }

  public int sendReqGetShortUrlInfo(String shortUrl, String channel) {
    return JRestManagerModuleJNI.JRestManager_sendReqGetShortUrlInfo(swigCPtr, this, shortUrl, channel);
  }

  public int sendReqResetPassword(String email) {
    return JRestManagerModuleJNI.JRestManager_sendReqResetPassword(swigCPtr, this, email);
  }

  /**
   * The image bytes go to native code as a Java array, along with the format string.
   */
  public int sendReqUploadAvatar(String imgFormat, byte[] imgData) {
    return JRestManagerModuleJNI.JRestManager_sendReqUploadAvatar(swigCPtr, this, imgFormat, imgData);
  }

  public int sendReqLogout() {
    return JRestManagerModuleJNI.JRestManager_sendReqLogout(swigCPtr, this);
  }

  public boolean isLogged() {
    return JRestManagerModuleJNI.JRestManager_isLogged(swigCPtr, this);
  }

  public int setAvailabilityForCalls(String email, String secret, String channel, boolean fAvailable) {
    return JRestManagerModuleJNI.JRestManager_setAvailabilityForCalls(swigCPtr, this, email, secret, channel, fAvailable);
  }

  public void setVisitorPersonalInfo(String email, String phone, String name) {
    JRestManagerModuleJNI.JRestManager_setVisitorPersonalInfo(swigCPtr, this, email, phone, name);
  }

  /**
   * Wraps the returned address as an owning object, or returns null for 0.
   */
  public JVisitorPIIRequirements getVisitorPIIRequirements() {
    long cPtr = JRestManagerModuleJNI.JRestManager_getVisitorPIIRequirements(swigCPtr, this);
    return (cPtr == 0) ? null : new JVisitorPIIRequirements(cPtr, true);
  }

  /**
   * Passes the call wrap's native address together with the Java object. A null callwrap gives
   * address 0, and the same holds for update, submit and cancel.
   */
  public int addNewCallWrap(JCallWrap callwrap) {
    return JRestManagerModuleJNI.JRestManager_addNewCallWrap(swigCPtr, this, JCallWrap.getCPtr(callwrap), callwrap);
  }

  public int updateCallWrap(JCallWrap callwrap) {
    return JRestManagerModuleJNI.JRestManager_updateCallWrap(swigCPtr, this, JCallWrap.getCPtr(callwrap), callwrap);
  }

  /**
   * Each call builds a new owning wrapper around the returned address, so repeated lookups produce
   * separate Java objects. An address of 0 gives null.
   */
  public JCallWrap findCallWrapWithId(String callId) {
    long cPtr = JRestManagerModuleJNI.JRestManager_findCallWrapWithId(swigCPtr, this, callId);
    return (cPtr == 0) ? null : new JCallWrap(cPtr, true);
  }

  public JCallWrap findNextCallWrap() {
    long cPtr = JRestManagerModuleJNI.JRestManager_findNextCallWrap(swigCPtr, this);
    return (cPtr == 0) ? null : new JCallWrap(cPtr, true);
  }

  public int submitCallWrap(JCallWrap callwrap) {
    return JRestManagerModuleJNI.JRestManager_submitCallWrap(swigCPtr, this, JCallWrap.getCPtr(callwrap), callwrap);
  }

  public int cancelCallWrap(JCallWrap callwrap) {
    return JRestManagerModuleJNI.JRestManager_cancelCallWrap(swigCPtr, this, JCallWrap.getCPtr(callwrap), callwrap);
  }

  public int deleteCallWrapById(String callId) {
    return JRestManagerModuleJNI.JRestManager_deleteCallWrapById(swigCPtr, this, callId);
  }

  /**
   * Int-backed enum class in which each constant takes the next value of swigNext in declaration
   * order. So NotSuspendedStatus is 0, SuspendedStatus is 1 and ResumingStatus is 2.
   */
  public final static class SuspendStatus {
    public final static SuspendStatus NotSuspendedStatus = new SuspendStatus("NotSuspendedStatus");
    public final static SuspendStatus SuspendedStatus = new SuspendStatus("SuspendedStatus");
    public final static SuspendStatus ResumingStatus = new SuspendStatus("ResumingStatus");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * The fast path indexes the array directly when the code equals its position. Otherwise a
     * linear scan covers constants given explicit values. Example: 1 finds swigValues[1] with
     * value 1 and returns SuspendedStatus, while 5 fails both checks and throws.
     */
    public static SuspendStatus swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + SuspendStatus.class + " with value " + swigValue);
    }

    private SuspendStatus(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * Also moves swigNext past the given value, so any later implicit constant continues numbering
     * from it.
     */
    private SuspendStatus(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    /**
     * Makes an alias that shares another constant's value, and numbering continues after it.
     */
    private SuspendStatus(String swigName, SuspendStatus swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Declared after the constants so they already exist when the array is filled. Its order must
     * match their values for the fast path in swigToEnum to hit.
     */
    private static SuspendStatus[] swigValues = { NotSuspendedStatus, SuspendedStatus, ResumingStatus };
    /**
     * Its initializer runs after the constants in textual order, resetting the counter to 0 once
     * they are built. This leaves their values unchanged.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Follows the same numbering scheme: NotSignedInStatus is 0, SigningInStatus is 1 and
   * SignedInStatus is 2.
   */
  public final static class SignInStatus {
    public final static SignInStatus NotSignedInStatus = new SignInStatus("NotSignedInStatus");
    public final static SignInStatus SigningInStatus = new SignInStatus("SigningInStatus");
    public final static SignInStatus SignedInStatus = new SignInStatus("SignedInStatus");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * An unknown code throws IllegalArgumentException, which reaches the caller of
     * getSignInStatus.
     */
    public static SignInStatus swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + SignInStatus.class + " with value " + swigValue);
    }

    private SignInStatus(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private SignInStatus(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private SignInStatus(String swigName, SignInStatus swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static SignInStatus[] swigValues = { NotSignedInStatus, SigningInStatus, SignedInStatus };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
