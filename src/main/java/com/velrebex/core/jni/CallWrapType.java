/*
 * Enum-like class naming how a call was wrapped up, with each constant's integer value read from
 * native code at class initialization. swigValue gives a constant's integer and swigToEnum maps an
 * integer back. The swigValues array lists the constants in declaration order, and lookup uses
 * that order for its fast path.
 */
package com.velrebex.core.jni;

public final class CallWrapType {
  /**
   * All five constants take their values from native getters, so the Java side never assigns these
   * numbers itself.
   */
  public final static CallWrapType CallWrapNone = new CallWrapType("CallWrapNone", JCallWrapModuleJNI.CallWrapNone_get());
  public final static CallWrapType CallWrapSale = new CallWrapType("CallWrapSale", JCallWrapModuleJNI.CallWrapSale_get());
  public final static CallWrapType CallWrapAppointment = new CallWrapType("CallWrapAppointment", JCallWrapModuleJNI.CallWrapAppointment_get());
  public final static CallWrapType CallWrapCallback = new CallWrapType("CallWrapCallback", JCallWrapModuleJNI.CallWrapCallback_get());
  public final static CallWrapType CallWrapOther = new CallWrapType("CallWrapOther", JCallWrapModuleJNI.CallWrapOther_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * If the native values are 0 through 4, an input of 2 is found directly at index 2; if values
   * are not dense from zero the loop scans every constant, and an unmatched value throws
   * IllegalArgumentException.
   */
  public static CallWrapType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CallWrapType.class + " with value " + swigValue);
  }

  private CallWrapType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private CallWrapType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CallWrapType(String swigName, CallWrapType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must list constants in declaration order for the index check above to hit.
   */
  private static CallWrapType[] swigValues = { CallWrapNone, CallWrapSale, CallWrapAppointment, CallWrapCallback, CallWrapOther };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
