// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JSystemProfileModuleJNI (the device and app description the app hands the core).
package appmodel;

import com.velrebex.core.jni.JSystemProfile;

public final class JSystemProfileModuleJNI {
	private JSystemProfileModuleJNI() {
	}

	private static Core.Profile p(long h) {
		return Handles.get(h, new Core.Profile());
	}

	public static long new_JSystemProfile() {
		return Handles.own(new Core.Profile());
	}

	public static void delete_JSystemProfile(long h) {
		Handles.free(h);
	}

	public static void JSystemProfile_setAppName(long h, JSystemProfile self, String v) {
		p(h).appName = Core.str(v);
	}

	public static void JSystemProfile_setAppVersion(long h, JSystemProfile self, String v) {
		p(h).appVersion = Core.str(v);
	}

	public static void JSystemProfile_setBuild(long h, JSystemProfile self, String v) {
		p(h).build = Core.str(v);
	}

	public static void JSystemProfile_setDeviceModel(long h, JSystemProfile self, String v) {
		p(h).deviceModel = Core.str(v);
	}

	public static void JSystemProfile_setOsName(long h, JSystemProfile self, String v) {
		p(h).osName = Core.str(v);
	}

	public static void JSystemProfile_setOsVersion(long h, JSystemProfile self, String v) {
		p(h).osVersion = Core.str(v);
	}
}
