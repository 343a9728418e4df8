/*
 * Empty class with no members.
 */
package com.velrebex.core.jni;

public class JAccountLocationModule {
}
