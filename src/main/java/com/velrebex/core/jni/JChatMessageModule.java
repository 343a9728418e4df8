/*
 * Declares an empty public class with no members of any kind.
 */
package com.velrebex.core.jni;

public class JChatMessageModule {

}
