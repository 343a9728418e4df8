/*
 * Declares the static native entry points behind the participant wrappers: string getters for
 * schema keys and capability values, accessors on a native participant addressed by a long
 * pointer, and operations on a native vector of call pointers. No method has a Java body, so every
 * call crosses JNI into a native library that must be loaded first, or the call throws
 * UnsatisfiedLinkError. Participant and vector calls take the raw pointer first and the matching
 * Java wrapper second. Constructors and frees take only pointers or plain values. The class holds
 * no fields, so nothing read here is cached on the Java side.
 */
package com.velrebex.core.jni;

public class JParticipantModuleJNI {

  /**
   * Each SCHEMA_KEY getter returns a string constant held in native code. Java keeps no copy, so
   * every call crosses into native code again; callers that use a key often may want to keep the
   * result.
   */
  public final static native String SCHEMA_KEY_ENGINE_get();
  public final static native String SCHEMA_KEY_TYPE_get();
  public final static native String SCHEMA_KEY_VERSION_get();
  public final static native String SCHEMA_KEY_NAME_get();
  public final static native String SCHEMA_KEY_EMAIL_get();
  public final static native String SCHEMA_KEY_TELEPHONE_get();
  public final static native String SCHEMA_KEY_IMAGE_get();
  public final static native String SCHEMA_KEY_TITLE_get();
  public final static native String SCHEMA_KEY_URL_get();
  public final static native String SCHEMA_KEY_CALLERTYPE_get();
  public final static native String SCHEMA_KEY_MAJOR_get();
  public final static native String SCHEMA_KEY_ADDRESS_get();
  public final static native String SCHEMA_KEY_LOCATION_get();
  public final static native String SCHEMA_KEY_IP_get();
  public final static native String SCHEMA_KEY_OS_get();
  public final static native String SCHEMA_KEY_BROWSER_get();
  public final static native String SCHEMA_KEY_REFERRER_get();
  public final static native String SCHEMA_KEY_UA_get();
  /**
   * The UA_ prefixed getters down to UA_OS_VERSION are separate native calls from the flat OS,
   * BROWSER and UA getters above, and the strings they return are decided natively.
   */
  public final static native String SCHEMA_KEY_UA_UA_get();
  public final static native String SCHEMA_KEY_UA_ENGINE_get();
  public final static native String SCHEMA_KEY_UA_ENGINE_NAME_get();
  public final static native String SCHEMA_KEY_UA_ENGINE_VERSION_get();
  public final static native String SCHEMA_KEY_UA_BROWSER_get();
  public final static native String SCHEMA_KEY_UA_BROWSER_NAME_get();
  public final static native String SCHEMA_KEY_UA_BROWSER_VERSION_get();
  public final static native String SCHEMA_KEY_UA_BROWSER_MAJOR_get();
  public final static native String SCHEMA_KEY_UA_OS_get();
  public final static native String SCHEMA_KEY_UA_OS_NAME_get();
  public final static native String SCHEMA_KEY_UA_OS_VERSION_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_COUNTRY_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_COUNTRYCODE_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_REGION_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_REGIONCODE_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_SUBREGION_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_SUBREGIONCODE_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_CITY_get();
  public final static native String SCHEMA_KEY_LOCATION_ADDRESS_POSTCODE_get();
  public final static native String SCHEMA_KEY_LOCATION_LAT_get();
  public final static native String SCHEMA_KEY_LOCATION_LNG_get();
  /**
   * LAT, LNG and the address parts below have flat getters as well as the LOCATION-prefixed ones
   * above, and each getter is its own native call.
   */
  public final static native String SCHEMA_KEY_LAT_get();
  public final static native String SCHEMA_KEY_LNG_get();
  public final static native String SCHEMA_KEY_COUNTRYCODE_get();
  public final static native String SCHEMA_KEY_COUNTRY_get();
  public final static native String SCHEMA_KEY_REGION_get();
  public final static native String SCHEMA_KEY_REGIONCODE_get();
  public final static native String SCHEMA_KEY_SUBREGION_get();
  public final static native String SCHEMA_KEY_SUBREGIONCODE_get();
  public final static native String SCHEMA_KEY_POSTCODE_get();
  public final static native String SCHEMA_KEY_CITY_get();
  public final static native String SCHEMA_KEY_CREATEDAT_get();
  public final static native String SCHEMA_KEY_UPDATEDAT_get();
  public final static native String SCHEMA_KEY_USER_get();
  public final static native String SCHEMA_KEY_TRANSFEREE_get();
  public final static native String SCHEMA_KEY_CONTEXT_get();
  public final static native String SCHEMA_KEY_CAPABILITIES_get();
  public final static native String SCHEMA_VALUE_CAPABILITIES_CHAT_get();
  public final static native String SCHEMA_VALUE_CAPABILITIES_VIDEO_get();
  public final static native String SCHEMA_VALUE_CAPABILITIES_SCREEN_get();
  /**
   * From here on, each participant call takes the native pointer as jarg1 and the JParticipant
   * wrapper as jarg1_. JNI holds the wrapper argument as a local reference for the whole call, so
   * it stays reachable until the native code returns.
   */
  public final static native String JParticipant_getId(long jarg1, JParticipant jarg1_);
  /**
   * getState and participantState both return a raw int that is not mapped to any enum in this
   * class.
   */
  public final static native int JParticipant_getState(long jarg1, JParticipant jarg1_);
  /**
   * Unlike the other participant accessors, schemaValue takes an extra string after the pointer
   * and wrapper, and that string is passed through to native code unchanged.
   */
  public final static native String JParticipant_schemaValue(long jarg1, JParticipant jarg1_, String jarg2);
  public final static native String JParticipant_callerType(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_name(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_email(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_telephone(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_image(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_url(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_avatar(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_title(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_peerName(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_peerEmail(long jarg1, JParticipant jarg1_);
  /**
   * The two timestamps come back as double, not long, and their unit is set by native code.
   */
  public final static native double JParticipant_createdAt(long jarg1, JParticipant jarg1_);
  public final static native double JParticipant_updatedAt(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_user(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_ipAddress(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_osName(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_browserName(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_referrer(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_userAgent(long jarg1, JParticipant jarg1_);
  public final static native String JParticipant_location(long jarg1, JParticipant jarg1_);
  public final static native int JParticipant_participantState(long jarg1, JParticipant jarg1_);
  /**
   * This setter and the getter below are both native calls on the same participant pointer. No
   * Java copy of the flag exists, so a read returns whatever native code currently holds.
   */
  public final static native void JParticipant_setIsOutgoingCallPending(long jarg1, JParticipant jarg1_, boolean jarg2);
  public final static native boolean JParticipant_isOutgoingCallPending(long jarg1, JParticipant jarg1_);
  /**
   * getTransferCall and the call queries from activeChatCalls to screenCalls return raw longs. Any
   * wrapping or interpretation of those values happens in the caller.
   */
  public final static native long JParticipant_getTransferCall(long jarg1, JParticipant jarg1_);
  public final static native boolean JParticipant_isInactive(long jarg1, JParticipant jarg1_);
  public final static native boolean JParticipant_isPIIOpened(long jarg1, JParticipant jarg1_);
  public final static native boolean JParticipant_hasMoreMessages(long jarg1, JParticipant jarg1_);
  public final static native int JParticipant_participantType(long jarg1, JParticipant jarg1_);
  /**
   * isChatAutomaticallyCreated and its setter follow the same pattern as the outgoing-call flag,
   * with the state held only on the native side.
   */
  public final static native boolean JParticipant_isChatAutomaticallyCreated(long jarg1, JParticipant jarg1_);
  public final static native void JParticipant_setIsChatAutomaticallyCreated(long jarg1, JParticipant jarg1_, boolean jarg2);
  public final static native long JParticipant_activeChatCalls(long jarg1, JParticipant jarg1_);
  public final static native long JParticipant_activeVideoCalls(long jarg1, JParticipant jarg1_);
  public final static native long JParticipant_activeScreenCalls(long jarg1, JParticipant jarg1_);
  public final static native long JParticipant_chatCalls(long jarg1, JParticipant jarg1_);
  public final static native long JParticipant_videoCalls(long jarg1, JParticipant jarg1_);
  public final static native long JParticipant_screenCalls(long jarg1, JParticipant jarg1_);
  /**
   * chatCapable, videoCapable and screenCapable are separate calls, so checking all three costs
   * three JNI crossings.
   */
  public final static native boolean JParticipant_chatCapable(long jarg1, JParticipant jarg1_);
  public final static native boolean JParticipant_videoCapable(long jarg1, JParticipant jarg1_);
  public final static native boolean JParticipant_screenCapable(long jarg1, JParticipant jarg1_);
  public final static native boolean JParticipant_isReturning(long jarg1, JParticipant jarg1_);
  /**
   * There are two native constructors for the call-pointer vector: one takes no argument and the
   * other takes a long. Both return a raw long handle that the caller must wrap and later free.
   */
  public final static native long new_VecCallPtrT__SWIG_0();
  public final static native long new_VecCallPtrT__SWIG_1(long jarg1);
  /**
   * Vector operations take the vector pointer and its VecCallPtrT wrapper first, and add and set
   * also take a JCall pointer with its wrapper.
   */
  public final static native void VecCallPtrT_clear(long jarg1, VecCallPtrT jarg1_);
  public final static native void VecCallPtrT_add(long jarg1, VecCallPtrT jarg1_, long jarg2, JCall jarg2_);
  /**
   * get and set take an int index, while size, capacity and reserve use long, so callers convert
   * between the two themselves.
   */
  public final static native long VecCallPtrT_get(long jarg1, VecCallPtrT jarg1_, int jarg2);
  public final static native void VecCallPtrT_set(long jarg1, VecCallPtrT jarg1_, int jarg2, long jarg3, JCall jarg3_);
  public final static native long VecCallPtrT_capacity(long jarg1, VecCallPtrT jarg1_);
  public final static native void VecCallPtrT_reserve(long jarg1, VecCallPtrT jarg1_, long jarg2);
  public final static native boolean VecCallPtrT_isEmpty(long jarg1, VecCallPtrT jarg1_);
  public final static native long VecCallPtrT_size(long jarg1, VecCallPtrT jarg1_);
  /**
   * Frees take only the raw pointer. Once one returns, that pointer must not be passed to any call
   * in this class again.
   */
  public final static native void delete_VecCallPtrT(long jarg1);
  public final static native void delete_JParticipant(long jarg1);

}
