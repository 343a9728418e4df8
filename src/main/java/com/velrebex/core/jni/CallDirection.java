/*
 * Enum-like class mapping call directions to integer values shared with native code. Constants are
 * built during static initialization, and the two-argument constructor records the next free value
 * for any constant built after it. swigToEnum turns a native integer back into the matching
 * constant.
 */
package com.velrebex.core.jni;

public final class CallDirection {
  public final static CallDirection CallIncomming = new CallDirection("CallIncomming", JCallArgsModuleJNI.CallIncomming_get());
  /**
   * Takes one more than CallIncomming's value, because that constructor left swigNext there; if
   * the native value were 0, this would be 1.
   */
  public final static CallDirection CallOutgoing = new CallDirection("CallOutgoing");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the value as an array index first, then scans all constants; a value matching none
   * throws IllegalArgumentException.
   */
  public static CallDirection swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CallDirection.class + " with value " + swigValue);
  }

  private CallDirection(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private CallDirection(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CallDirection(String swigName, CallDirection swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Array order matches declaration order, which the index fast path relies on.
   */
  private static CallDirection[] swigValues = { CallIncomming, CallOutgoing };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
