/*
 * Represents three necessity levels as fixed singleton objects, each holding a name and an integer
 * code exchanged with native code. swigToEnum maps a code back to its constant, while swigValue
 * and toString expose the code and the name.
 */
package com.velrebex.core.jni;

public final class JVisitorPIINecessity {
  /**
   * These constants get codes 0, 1 and 2 in declaration order, because swigNext still holds its
   * default 0 when they are built; the later swigNext initializer then sets it to 0 again.
   */
  public final static JVisitorPIINecessity JVisitorPIINecessityNone = new JVisitorPIINecessity("JVisitorPIINecessityNone");
  public final static JVisitorPIINecessity JVisitorPIINecessityOptional = new JVisitorPIINecessity("JVisitorPIINecessityOptional");
  public final static JVisitorPIINecessity JVisitorPIINecessityMandatory = new JVisitorPIINecessity("JVisitorPIINecessityMandatory");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static JVisitorPIINecessity swigToEnum(int swigValue) {
    // Tries the code as an array index first, so 2 finds Mandatory at once; otherwise it scans
    // every entry, and a code such as 5 that no constant holds throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + JVisitorPIINecessity.class + " with value " + swigValue);
  }

  private JVisitorPIINecessity(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private JVisitorPIINecessity(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private JVisitorPIINecessity(String swigName, JVisitorPIINecessity swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static JVisitorPIINecessity[] swigValues = { JVisitorPIINecessityNone, JVisitorPIINecessityOptional, JVisitorPIINecessityMandatory };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
