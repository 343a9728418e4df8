/*
 * Declares an empty public class with no fields or methods.
 */
package com.velrebex.core.jni;

public class JCallArgsModule {

}
