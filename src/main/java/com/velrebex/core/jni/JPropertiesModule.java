/*
 * Declares no members and sits alongside JPropertiesModuleJNI.
 */
package com.velrebex.core.jni;

@SuppressWarnings({"deprecation"})
public class JPropertiesModule {

}
