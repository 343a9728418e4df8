/*
 * Wraps a native logger: an instance owns its native object from the public constructor, while
 * logging itself runs through static methods that need no instance. The int level is passed to
 * native code unchanged.
 */
package com.velrebex.core.jni;

public class JLogger {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected JLogger(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(JLogger obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        JLoggerModuleJNI.delete_JLogger(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JLogger() {
    this(JLoggerModuleJNI.new_JLogger(), true);
  }

  public static void initializeLogging(String path, String file, int level) {
    JLoggerModuleJNI.JLogger_initializeLogging(path, file, level);
  }

  /**
   * Log goes straight to the native side; any filtering by level happens there, not in Java.
   */
  public static void Log(int level, String logString) {
    JLoggerModuleJNI.JLogger_Log(level, logString);
  }

  public static int fd() {
    return JLoggerModuleJNI.JLogger_fd();
  }

}
