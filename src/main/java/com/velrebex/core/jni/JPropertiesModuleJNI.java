/*
 * Declares the native functions that JProperties calls, namely the free and the four property
 * reads, together with the getters that supply both nested enums' integer values.
 */
package com.velrebex.core.jni;

@SuppressWarnings({"deprecation"})
public class JPropertiesModuleJNI {

  public final static native void delete_JProperties(long jarg1);
  // The results of these getters become the swigValue of the PropertyFlags constants and, further
  // down, of the TimetableValue constants. The result of JProperties_timetable is mapped through
  // TimetableValue.swigToEnum.
  public final static native int JProperties_PropertyNone_get();
  public final static native int JProperties_PropertyState_get();
  public final static native int JProperties_PropertyTimetable_get();
  public final static native int JProperties_PropertyProfile_get();
  public final static native int JProperties_flags(long jarg1, JProperties jarg1_);
  public final static native int JProperties_TimetableInactive_get();
  public final static native int JProperties_TimetableActiveOn_get();
  public final static native int JProperties_TimetableActiveOff_get();
  public final static native int JProperties_timetable(long jarg1, JProperties jarg1_);
  public final static native boolean JProperties_isAvailable(long jarg1, JProperties jarg1_);
  public final static native int JProperties_profileVersion(long jarg1, JProperties jarg1_);

}
