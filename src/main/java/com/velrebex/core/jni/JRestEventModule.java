/*
 * Declares no fields or methods and holds no state.
 */
package com.velrebex.core.jni;

public class JRestEventModule {
}
