/*
 * Declares the static natives behind JFacade; instance calls take the facade handle plus its
 * wrapper, while createInstance and getInstance take no handle and return a raw one that JFacade
 * wraps.
 */
package com.velrebex.core.jni;

public class JFacadeModuleJNI {
  public final static native long JFacade_createInstance(String jarg1, String jarg2);
  public final static native void delete_JFacade(long jarg1);
  public final static native long JFacade_getInstance();
  public final static native void JFacade_setEventsProxy(long jarg1, JFacade jarg1_, long jarg2, JEventsProxy jarg2_);
  public final static native void JFacade_initialize(long jarg1, JFacade jarg1_, String jarg2, String jarg3);
  public final static native long JFacade_getRTCManager(long jarg1, JFacade jarg1_);
  public final static native long JFacade_getRestManager(long jarg1, JFacade jarg1_);
  public final static native void JFacade_setServerInfo(long jarg1, JFacade jarg1_, String jarg2, int jarg3, boolean jarg4);
  public final static native void JFacade_setSystemProfile(long jarg1, JFacade jarg1_, long jarg2, JSystemProfile jarg2_);
}
