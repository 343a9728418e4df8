package com.velrebex.core.jni;

/**
 * Native functions behind JVisitorPIIRequirements, each taking the raw pointer as a long, with the
 * accessors also taking the Java wrapper; constructors return the new native pointer, and the copy
 * variant receives the source's pointer.
 */
public class JVisitorPIIRequirementsModuleJNI {
  public final static native void delete_JVisitorPIIRequirements(long jarg1);
  public final static native long new_JVisitorPIIRequirements__SWIG_1();
  public final static native long new_JVisitorPIIRequirements__SWIG_2(long jarg1, JVisitorPIIRequirements jarg1_);
  public final static native int JVisitorPIIRequirements_necessity(long jarg1, JVisitorPIIRequirements jarg1_);
  public final static native int JVisitorPIIRequirements_presentationDelay(long jarg1, JVisitorPIIRequirements jarg1_);
  public final static native int JVisitorPIIRequirements_autodismissTimeout(long jarg1, JVisitorPIIRequirements jarg1_);
}
