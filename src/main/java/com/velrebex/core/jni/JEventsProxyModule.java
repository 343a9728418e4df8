/*
 * Declares no members and carries no state or behavior.
 */
package com.velrebex.core.jni;

public class JEventsProxyModule {
}
