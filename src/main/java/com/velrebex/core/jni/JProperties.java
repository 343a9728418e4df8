/*
 * Wraps a native properties object held as a raw pointer and reads its flags, timetable mode,
 * availability and profile version through JPropertiesModuleJNI. delete frees the native object at
 * most once, and only if this wrapper owns it; finalize calls delete as a fallback. Both nested
 * enums take their integer values from native getters when the enum class initializes. swigToEnum
 * maps an int back to its constant.
 */
package com.velrebex.core.jni;

public class JProperties {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JProperties(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JProperties obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * The ownership flag is cleared before the native free and the pointer is zeroed afterwards.
   * Because of this, repeated calls and the finalizer skip the free.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        JPropertiesModuleJNI.delete_JProperties(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Returns the raw native int, which is not converted through PropertyFlags here.
   */
  public int flags() {
    return JPropertiesModuleJNI.JProperties_flags(swigCPtr, this);
  }

  /**
   * If native code returns an int that matches no TimetableValue constant, swigToEnum throws
   * IllegalArgumentException out of this call.
   */
  public JProperties.TimetableValue timetable() {
    return JProperties.TimetableValue.swigToEnum(JPropertiesModuleJNI.JProperties_timetable(swigCPtr, this));
  }

  public boolean isAvailable() {
    return JPropertiesModuleJNI.JProperties_isAvailable(swigCPtr, this);
  }

  public int profileVersion() {
    return JPropertiesModuleJNI.JProperties_profileVersion(swigCPtr, this);
  }

  public enum TimetableValue {
    /**
     * Each constant's value is fetched from native code while the enum initializes. The native
     * library must therefore be loaded before TimetableValue is first touched.
     */
    TimetableInactive(JPropertiesModuleJNI.JProperties_TimetableInactive_get()),
    TimetableActiveOn(JPropertiesModuleJNI.JProperties_TimetableActiveOn_get()),
    TimetableActiveOff(JPropertiesModuleJNI.JProperties_TimetableActiveOff_get());

    public final int swigValue() {
      return swigValue;
    }

    /**
     * This first tries the value as an array index, which succeeds when values equal ordinals; for
     * example, 1 returns constants[1] if that constant's swigValue is 1. Otherwise it scans every
     * constant, and it throws if none matches.
     */
    public static JProperties.TimetableValue swigToEnum(int swigValue) {
      JProperties.TimetableValue[] swigValues = JProperties.TimetableValue.class.getEnumConstants();
      if(swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for(JProperties.TimetableValue swigEnum : swigValues)
        if(swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + JProperties.TimetableValue.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private TimetableValue() {
      this.swigValue = SwigNext.next++;
    }

    /**
     * All three constants use this constructor, which also sets SwigNext.next to value+1 so that a
     * following no-argument constant would continue the numbering.
     */
    @SuppressWarnings("unused")
    private TimetableValue(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private TimetableValue(JProperties.TimetableValue swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter lives in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Uses the same pattern as TimetableValue: values are read natively when the class initializes,
   * and swigToEnum does an index lookup and then a scan.
   */
  public enum PropertyFlags {
    PropertyNone(JPropertiesModuleJNI.JProperties_PropertyNone_get()),
    PropertyState(JPropertiesModuleJNI.JProperties_PropertyState_get()),
    PropertyTimetable(JPropertiesModuleJNI.JProperties_PropertyTimetable_get()),
    PropertyProfile(JPropertiesModuleJNI.JProperties_PropertyProfile_get());

    public final int swigValue() {
      return swigValue;
    }

    public static JProperties.PropertyFlags swigToEnum(int swigValue) {
      JProperties.PropertyFlags[] swigValues = JProperties.PropertyFlags.class.getEnumConstants();
      if(swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for(JProperties.PropertyFlags swigEnum : swigValues)
        if(swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + JProperties.PropertyFlags.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private PropertyFlags() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private PropertyFlags(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private PropertyFlags(JProperties.PropertyFlags swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
