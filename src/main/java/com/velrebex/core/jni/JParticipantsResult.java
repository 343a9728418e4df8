/*
 * Wraps a native participant result set held as a raw pointer and exposes fetch, an item count and
 * row access through JParticipantsResultModuleJNI. Each non-zero row pointer is returned as a new
 * JParticipant built with true as its second argument, and a zero pointer is returned as null.
 */
package com.velrebex.core.jni;

public class JParticipantsResult {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JParticipantsResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JParticipantsResult obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * Clears the ownership flag before freeing and then zeroes the pointer, so a second call or the
   * later finalize does nothing. A non-owning wrapper only forgets its pointer.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        JParticipantsResultModuleJNI.delete_JParticipantsResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void fetch() {
    JParticipantsResultModuleJNI.JParticipantsResult_fetch(swigCPtr, this);
  }

  public long getItemsCount() {
    return JParticipantsResultModuleJNI.JParticipantsResult_getItemsCount(swigCPtr, this);
  }

  public JParticipant getItemAtRow(long row) {
    long cPtr = JParticipantsResultModuleJNI.JParticipantsResult_getItemAtRow(swigCPtr, this, row);
    return (cPtr == 0) ? null : new JParticipant(cPtr, true);
  }

}
