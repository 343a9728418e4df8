/*
 * Declares the natives behind JEventsProxy and holds the Java entry points that native code calls
 * to deliver events. The static block runs swig_module_init when the class loads, before any
 * native here is used.
 */
package com.velrebex.core.jni;

public class JEventsProxyModuleJNI {
  public final static native void JEventsProxy_change_ownership(JEventsProxy jarg1, long jarg1_, boolean jarg2);
  public final static native void JEventsProxy_director_connect(JEventsProxy jarg1, long jarg1_, boolean jarg2, boolean jarg3);
  public final static native long new_JEventsProxy();
  public final static native void delete_JEventsProxy(long jarg1);
  public final static native void JEventsProxy_onRTCEvent(long jarg1, JEventsProxy jarg1_, long jarg2, JRTCEvent jarg2_);
  public final static native void JEventsProxy_onRTCEventSwigExplicitJEventsProxy(long jarg1, JEventsProxy jarg1_, long jarg2, JRTCEvent jarg2_);
  public final static native void JEventsProxy_onRestEvent(long jarg1, JEventsProxy jarg1_, long jarg2, JRestEvent jarg2_);
  public final static native void JEventsProxy_onRestEventSwigExplicitJEventsProxy(long jarg1, JEventsProxy jarg1_, long jarg2, JRestEvent jarg2_);

  // Called from native code to dispatch events to the Java-side proxy
  public static void SwigDirector_JEventsProxy_onRTCEvent(JEventsProxy self, long jarg2) {
    // Wraps the native event pointer without ownership, so the handler's object never frees it; a
    // zero pointer arrives as null.
    self.onRTCEvent((jarg2 == 0) ? null : new JRTCEvent(jarg2, false));
  }
  public static void SwigDirector_JEventsProxy_onRestEvent(JEventsProxy self, long jarg2) {
    // Same pattern for Rest events: a non-owning wrapper, and zero becomes null.
    self.onRestEvent((jarg2 == 0) ? null : new JRestEvent(jarg2, false));
  }

  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
}
