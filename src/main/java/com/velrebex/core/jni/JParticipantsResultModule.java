/*
 * Declares no members and sits alongside JParticipantsResultModuleJNI.
 */
package com.velrebex.core.jni;

@SuppressWarnings({"deprecation"})
public class JParticipantsResultModule {

}
