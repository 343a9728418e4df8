/*
 * Declares an empty public class with no fields or declared methods.
 */
package com.velrebex.core.jni;

public class JRTCEventModule
{
}
