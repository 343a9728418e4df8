/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.velrebex.core.jni;

public class JCallModule {

}
