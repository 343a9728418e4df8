/*
 * Declares the static native entry points that the wrapper classes call; when each is invoked the
 * JVM must find a linked native implementation, otherwise it throws UnsatisfiedLinkError.
 * Operations on an instance take the raw address followed by the Java wrapper, constant getters
 * take no arguments, and delete functions take only the address. Besides the JRTCEvent accessors,
 * it covers construction, field access and release for JIceServer and for VecJIceServersT.
 */
package com.velrebex.core.jni;

public class JRTCEventModuleJNI {
    /**
     * Give the base values for the numbering of Action and Type; these two are called from those
     * classes' static initializers.
     */
    public static final native int JRTCEvent_ActionNone_get();

    public static final native int JRTCEvent_ActionCapabilityChanged_get();

    /**
     * Return raw integer codes that JRTCEvent turns into constants through swigToEnum.
     */
    public static final native int JRTCEvent_getType(long cPtr, JRTCEvent self);

    public static final native int JRTCEvent_getAction(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getErrorCode(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getErrorDescription(long cPtr, JRTCEvent self);

    public static final native int JRTCEvent_getEndpoint(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getConnectionId(long cPtr, JRTCEvent self);

    public static final native int JRTCEvent_getNegotiationSequence(long cPtr, JRTCEvent self);

    public static final native int JRTCEvent_getNegotiationPriority(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getSdp(long cPtr, JRTCEvent self);

    /**
     * Methods that return long here return a native address, with 0 meaning none; JRTCEvent maps 0
     * to null before building any wrapper.
     */
    public static final native long JRTCEvent_iceServers(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getMid(long cPtr, JRTCEvent self);

    public static final native int JRTCEvent_getLabel(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getCandidate(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getCallId(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getCallArgs(long cPtr, JRTCEvent self);

    public static final native boolean JRTCEvent_hasTransferCallArgs(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getTransferCallArgs(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getParticipant(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getVisitor(long cPtr, JRTCEvent self);

    public static final native String JRTCEvent_getMessage(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getProperties(long cPtr, JRTCEvent self);

    public static final native long JRTCEvent_getRefPtr(long cPtr, JRTCEvent self);

    /**
     * Takes only the address; JRTCEvent.delete calls it just once per owning wrapper.
     */
    public static final native void delete_JRTCEvent(long cPtr);

    /**
     * Returns the address of a newly created native JIceServer as a long.
     */
    public static final native long new_JIceServer();

    /**
     * Setter and getter pairs for each JIceServer field; each one takes the address and the
     * wrapper, and the setters also take the new string.
     */
    public static final native void JIceServer__uri_set(long cPtr, JIceServer self, String value);

    public static final native String JIceServer__uri_get(long cPtr, JIceServer self);

    public static final native void JIceServer__username_set(long cPtr, JIceServer self, String value);

    public static final native String JIceServer__username_get(long cPtr, JIceServer self);

    public static final native void JIceServer__password_set(long cPtr, JIceServer self, String value);

    public static final native String JIceServer__password_get(long cPtr, JIceServer self);

    public static final native void JIceServer__key_set(long cPtr, JIceServer self, String value);

    public static final native String JIceServer__key_get(long cPtr, JIceServer self);

    public static final native void delete_JIceServer(long cPtr);

    /**
     * Two creation variants told apart by suffix: one takes no arguments and one takes a count n.
     */
    public static final native long new_VecJIceServersT__SWIG_0();

    public static final native long new_VecJIceServersT__SWIG_1(long n);

    /**
     * Size and capacity come back as long, while element access below uses an int index.
     */
    public static final native long VecJIceServersT_size(long cPtr, VecJIceServersT self);

    public static final native long VecJIceServersT_capacity(long cPtr, VecJIceServersT self);

    public static final native void VecJIceServersT_reserve(long cPtr, VecJIceServersT self, long n);

    public static final native boolean VecJIceServersT_isEmpty(long cPtr, VecJIceServersT self);

    public static final native void VecJIceServersT_clear(long cPtr, VecJIceServersT self);

    /**
     * set and add pass both the element's address and its wrapper, in the same pairing that the
     * JRTCEvent accessors use for this.
     */
    public static final native void VecJIceServersT_set(long cPtr, VecJIceServersT self, int index, long valuePtr, JIceServer value);

    public static final native long VecJIceServersT_get(long cPtr, VecJIceServersT self, int index);

    public static final native void VecJIceServersT_add(long cPtr, VecJIceServersT self, long valuePtr, JIceServer value);

    /**
     * Takes only the vector's address, as delete_JRTCEvent and delete_JIceServer do for their
     * objects.
     */
    public static final native void delete_VecJIceServersT(long cPtr);
}
