/*
 * Declares an empty public class, with no fields or methods at all.
 */
package com.velrebex.core.jni;

public class JCallWrapModule {

}
