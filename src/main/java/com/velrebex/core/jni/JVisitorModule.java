/*
 * Empty public class with no fields or methods, so it holds no state.
 */
package com.velrebex.core.jni;

public class JVisitorModule {
}
