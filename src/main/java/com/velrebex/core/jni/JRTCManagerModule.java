/*
 * Declares an empty public class in the same JNI package.
 */
package com.velrebex.core.jni;

public class JRTCManagerModule {

}
