/*
 * Exposes string constants held by the native participant module as static getters. Each getter
 * returns its JParticipantModuleJNI counterpart's result directly on every call, and nothing is
 * cached on the Java side, so repeated calls each cross into native code.
 */
package com.velrebex.core.jni;

public class JParticipantModule {
	/**
	 * Like every getter in this class, this makes one native read per call. A caller that uses a
	 * key repeatedly can keep the returned string in a local.
	 */
	public static String getSCHEMA_KEY_CONTEXT() {
		return JParticipantModuleJNI.SCHEMA_KEY_CONTEXT_get(); }
	public static String getSCHEMA_KEY_TYPE() {
		return JParticipantModuleJNI.SCHEMA_KEY_TYPE_get(); }
	public static String getSCHEMA_KEY_CALLERTYPE() {
		return JParticipantModuleJNI.SCHEMA_KEY_CALLERTYPE_get(); }
	public static String getSCHEMA_KEY_CAPABILITIES() {
		return JParticipantModuleJNI.SCHEMA_KEY_CAPABILITIES_get(); }
	public static String getSCHEMA_KEY_CREATEDAT() {
		return JParticipantModuleJNI.SCHEMA_KEY_CREATEDAT_get(); }
	public static String getSCHEMA_KEY_EMAIL() {
		return JParticipantModuleJNI.SCHEMA_KEY_EMAIL_get(); }
	public static String getSCHEMA_KEY_IMAGE() {
		return JParticipantModuleJNI.SCHEMA_KEY_IMAGE_get(); }
	public static String getSCHEMA_KEY_IP() {
		return JParticipantModuleJNI.SCHEMA_KEY_IP_get(); }
	public static String getSCHEMA_KEY_LOCATION() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_get(); }
	/**
	 * The ADDRESS_ getters form one set: city, country, country code, postcode, region, region
	 * code, subregion and subregion code.
	 */
	public static String getSCHEMA_KEY_ADDRESS() {
		return JParticipantModuleJNI.SCHEMA_KEY_ADDRESS_get(); }
	public static String getSCHEMA_KEY_CITY() {
		return JParticipantModuleJNI.SCHEMA_KEY_CITY_get(); }
	public static String getSCHEMA_KEY_COUNTRY() {
		return JParticipantModuleJNI.SCHEMA_KEY_COUNTRY_get(); }
	public static String getSCHEMA_KEY_COUNTRYCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_COUNTRYCODE_get(); }
	public static String getSCHEMA_KEY_POSTCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_POSTCODE_get(); }
	public static String getSCHEMA_KEY_REGION() {
		return JParticipantModuleJNI.SCHEMA_KEY_REGION_get(); }
	public static String getSCHEMA_KEY_REGIONCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_REGIONCODE_get(); }
	public static String getSCHEMA_KEY_SUBREGION() {
		return JParticipantModuleJNI.SCHEMA_KEY_SUBREGION_get(); }
	public static String getSCHEMA_KEY_SUBREGIONCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_SUBREGIONCODE_get(); }
	/**
	 * These LOCATION_ADDRESS_ getters mirror the ADDRESS_ set one for one. Each reads its own
	 * native constant, so nothing here makes the two sets' strings equal or different.
	 */
	public static String getSCHEMA_KEY_LOCATION_ADDRESS() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_CITY() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_CITY_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_COUNTRY() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_COUNTRY_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_COUNTRYCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_COUNTRYCODE_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_POSTCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_POSTCODE_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_REGION() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_REGION_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_REGIONCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_REGIONCODE_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_SUBREGION() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_SUBREGION_get(); }
	public static String getSCHEMA_KEY_LOCATION_ADDRESS_SUBREGIONCODE() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_ADDRESS_SUBREGIONCODE_get(); }
	/**
	 * The LAT and LNG getters read separate native constants from the LOCATION_LAT and
	 * LOCATION_LNG getters below.
	 */
	public static String getSCHEMA_KEY_LAT() {
		return JParticipantModuleJNI.SCHEMA_KEY_LAT_get(); }
	public static String getSCHEMA_KEY_LNG() {
		return JParticipantModuleJNI.SCHEMA_KEY_LNG_get(); }
	public static String getSCHEMA_KEY_LOCATION_LAT() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_LAT_get(); }
	public static String getSCHEMA_KEY_LOCATION_LNG() {
		return JParticipantModuleJNI.SCHEMA_KEY_LOCATION_LNG_get(); }
	public static String getSCHEMA_KEY_NAME() {
		return JParticipantModuleJNI.SCHEMA_KEY_NAME_get(); }
	public static String getSCHEMA_KEY_REFERRER() {
		return JParticipantModuleJNI.SCHEMA_KEY_REFERRER_get(); }
	public static String getSCHEMA_KEY_TELEPHONE() {
		return JParticipantModuleJNI.SCHEMA_KEY_TELEPHONE_get(); }
	public static String getSCHEMA_KEY_TITLE() {
		return JParticipantModuleJNI.SCHEMA_KEY_TITLE_get(); }
	/**
	 * The UA_ getters cover the whole value plus browser, engine and OS entries with their
	 * sub-entries.
	 */
	public static String getSCHEMA_KEY_UA() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_get(); }
	public static String getSCHEMA_KEY_UA_BROWSER() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_BROWSER_get(); }
	public static String getSCHEMA_KEY_UA_BROWSER_MAJOR() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_BROWSER_MAJOR_get(); }
	public static String getSCHEMA_KEY_UA_BROWSER_NAME() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_BROWSER_NAME_get(); }
	public static String getSCHEMA_KEY_UA_BROWSER_VERSION() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_BROWSER_VERSION_get(); }
	public static String getSCHEMA_KEY_UA_ENGINE() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_ENGINE_get(); }
	public static String getSCHEMA_KEY_UA_ENGINE_NAME() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_ENGINE_NAME_get(); }
	public static String getSCHEMA_KEY_UA_ENGINE_VERSION() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_ENGINE_VERSION_get(); }
	public static String getSCHEMA_KEY_UA_OS() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_OS_get(); }
	public static String getSCHEMA_KEY_UA_OS_NAME() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_OS_NAME_get(); }
	public static String getSCHEMA_KEY_UA_OS_VERSION() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_OS_VERSION_get(); }
	public static String getSCHEMA_KEY_UA_UA() {
		return JParticipantModuleJNI.SCHEMA_KEY_UA_UA_get(); }
	public static String getSCHEMA_KEY_UPDATEDAT() {
		return JParticipantModuleJNI.SCHEMA_KEY_UPDATEDAT_get(); }
	public static String getSCHEMA_KEY_URL() {
		return JParticipantModuleJNI.SCHEMA_KEY_URL_get(); }
	public static String getSCHEMA_KEY_USER() {
		return JParticipantModuleJNI.SCHEMA_KEY_USER_get(); }
	public static String getSCHEMA_KEY_TRANSFEREE() {
		return JParticipantModuleJNI.SCHEMA_KEY_TRANSFEREE_get(); }
	/**
	 * The BROWSER, ENGINE, OS, MAJOR and VERSION getters are distinct native reads from the
	 * UA_-prefixed ones above, even where the final word of the name matches.
	 */
	public static String getSCHEMA_KEY_BROWSER() {
		return JParticipantModuleJNI.SCHEMA_KEY_BROWSER_get(); }
	public static String getSCHEMA_KEY_ENGINE() {
		return JParticipantModuleJNI.SCHEMA_KEY_ENGINE_get(); }
	public static String getSCHEMA_KEY_OS() {
		return JParticipantModuleJNI.SCHEMA_KEY_OS_get(); }
	public static String getSCHEMA_KEY_MAJOR() {
		return JParticipantModuleJNI.SCHEMA_KEY_MAJOR_get(); }
	public static String getSCHEMA_KEY_VERSION() {
		return JParticipantModuleJNI.SCHEMA_KEY_VERSION_get(); }
	/**
	 * SCHEMA_VALUE_ getters return values rather than keys, one each for chat, video and screen.
	 * Nothing shown links them to JParticipant's chatCapable, videoCapable or screenCapable, which
	 * read their own native calls.
	 */
	public static String getSCHEMA_VALUE_CAPABILITIES_CHAT() {
		return JParticipantModuleJNI.SCHEMA_VALUE_CAPABILITIES_CHAT_get(); }
	public static String getSCHEMA_VALUE_CAPABILITIES_VIDEO() {
		return JParticipantModuleJNI.SCHEMA_VALUE_CAPABILITIES_VIDEO_get(); }
	public static String getSCHEMA_VALUE_CAPABILITIES_SCREEN() {
		return JParticipantModuleJNI.SCHEMA_VALUE_CAPABILITIES_SCREEN_get(); }

}
