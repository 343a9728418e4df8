/*
 * Declares no members, so it holds no state or behavior of its own.
 */
package com.velrebex.core.jni;

public class JEndPointModule {
}
