/*
 * Declares the native functions that JParticipantsResult calls: free, fetch, item count and row
 * lookup. The row lookup returns a raw pointer, and the wrapper turns a 0 into null.
 */
package com.velrebex.core.jni;

@SuppressWarnings({"deprecation"})
public class JParticipantsResultModuleJNI {

  public final static native void delete_JParticipantsResult(long jarg1);
  public final static native void JParticipantsResult_fetch(long jarg1, JParticipantsResult jarg1_);
  public final static native long JParticipantsResult_getItemsCount(long jarg1, JParticipantsResult jarg1_);
  public final static native long JParticipantsResult_getItemAtRow(long jarg1, JParticipantsResult jarg1_, long jarg2);

}
