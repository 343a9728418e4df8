// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JAccountInfoModuleJNI (an account's details and its work locations).
package appmodel;

import com.velrebex.core.jni.JAccountInfo;
import com.velrebex.core.jni.VecAccountLocationPtrT;

import java.util.ArrayList;
import java.util.List;

public final class JAccountInfoModuleJNI {
	private JAccountInfoModuleJNI() {
	}

	private static Core.Account a(long h) {
		Core.Account a = Handles.find(h, Core.Account.class);
		return a != null ? a : new Core.Account();
	}

	private static String url(String scheme, Core.Account a) {
		return a.link == null || a.link.isEmpty() ? "" : scheme + Core.host + "/" + a.link;
	}

	public static void delete_JAccountInfo(long h) {
		Handles.free(h);
	}

	public static String JAccountInfo_getId(long h, JAccountInfo self) {
		return Core.str(a(h).id);
	}

	public static String JAccountInfo_getEmail(long h, JAccountInfo self) {
		return Core.str(a(h).email);
	}

	public static String JAccountInfo_getFirstName(long h, JAccountInfo self) {
		return a(h).first;
	}

	public static String JAccountInfo_getLastName(long h, JAccountInfo self) {
		return a(h).last;
	}

	public static String JAccountInfo_getPhone(long h, JAccountInfo self) {
		return a(h).phone;
	}

	public static String JAccountInfo_getTenantId(long h, JAccountInfo self) {
		return Core.str(a(h).tenant);
	}

	/** Base64 of the uploaded picture, "" if none. */
	public static String JAccountInfo_getAvatar(long h, JAccountInfo self) {
		return a(h).avatar;
	}

	/** The link visitors open to reach the agent; its last part is what sendReqGetShortUrlInfo takes. */
	public static String JAccountInfo_getCallMeUrl(long h, JAccountInfo self) {
		return url("https://", a(h));
	}

	public static String JAccountInfo_getDeeplinkCallMeUrl(long h, JAccountInfo self) {
		return url("videome://", a(h));
	}

	public static boolean JAccountInfo_isChatCapable(long h, JAccountInfo self) {
		return a(h).chat;
	}

	public static boolean JAccountInfo_isVideoCapable(long h, JAccountInfo self) {
		return a(h).video;
	}

	/** JSON of the video quality settings, "" when none are set. */
	public static String JAccountInfo_getVideoQoSData(long h, JAccountInfo self) {
		return a(h).qos;
	}

	/** Read by JRecordingInfo's natives from the account itself. */
	public static long JAccountInfo_getRecordingInfo(long h, JAccountInfo self) {
		return Handles.own(a(h));
	}

	public static long JAccountInfo_getLocations(long h, JAccountInfo self) {
		return Handles.own(new ArrayList<>(Core.snapshot(a(h).locations)));
	}

	public static void delete_VecAccountLocationPtrT(long h) {
		Handles.free(h);
	}

	public static long VecAccountLocationPtrT_size(long h, VecAccountLocationPtrT self) {
		return Handles.get(h, new ArrayList<>()).size();
	}

	public static boolean VecAccountLocationPtrT_isEmpty(long h, VecAccountLocationPtrT self) {
		return Handles.get(h, new ArrayList<>()).isEmpty();
	}

	public static long VecAccountLocationPtrT_get(long h, VecAccountLocationPtrT self, int i) {
		List<?> l = Handles.get(h, new ArrayList<>());
		return i >= 0 && i < l.size() ? Handles.keep(l.get(i)) : 0;
	}
}
