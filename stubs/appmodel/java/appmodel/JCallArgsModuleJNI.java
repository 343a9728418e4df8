// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JCallArgsModuleJNI (the arguments an RTC event gives about its call).
package appmodel;

import com.velrebex.core.jni.JCallArgs;

public final class JCallArgsModuleJNI {
	private JCallArgsModuleJNI() {
	}

	private static Core.Args a(long h) {
		return Handles.get(h, new Core.Args());
	}

	/** Top-level CallDirection: CallIncomming 1, CallOutgoing 2, the values of JCall.CallDirection. */
	public static int CallIncomming_get() {
		return Core.INCOMING;
	}

	public static void delete_JCallArgs(long h) {
		Handles.free(h);
	}

	public static String JCallArgs_identifier(long h, JCallArgs self) {
		return a(h).id;
	}

	/** "video" or "chat". */
	public static String JCallArgs_type(long h, JCallArgs self) {
		return a(h).type;
	}

	public static String JCallArgs_name(long h, JCallArgs self) {
		return a(h).name;
	}

	public static String JCallArgs_email(long h, JCallArgs self) {
		return a(h).email;
	}

	public static String JCallArgs_phone(long h, JCallArgs self) {
		return a(h).phone;
	}

	/** The visitor's id. */
	public static String JCallArgs_session(long h, JCallArgs self) {
		return a(h).session;
	}

	public static String JCallArgs_avatar(long h, JCallArgs self) {
		return a(h).avatar;
	}

	public static int JCallArgs_direction(long h, JCallArgs self) {
		return a(h).direction;
	}

	public static String JCallArgs_visitorId(long h, JCallArgs self) {
		return a(h).visitorId;
	}

	/** The call a transfer or call-back refers to. */
	public static String JCallArgs_refId(long h, JCallArgs self) {
		return a(h).refId;
	}
}
