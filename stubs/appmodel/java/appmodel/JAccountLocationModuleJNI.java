// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JAccountLocationModuleJNI (a work location set on the server for an account).
package appmodel;

import com.velrebex.core.jni.JAccountLocation;

public final class JAccountLocationModuleJNI {
	private JAccountLocationModuleJNI() {
	}

	private static Core.Location l(long h) {
		return Handles.get(h, new Core.Location());
	}

	public static String JAccountLocation_getId(long h, JAccountLocation self) {
		return l(h).id;
	}

	public static String JAccountLocation_getName(long h, JAccountLocation self) {
		return l(h).name;
	}

	public static String JAccountLocation_getPostalAddress(long h, JAccountLocation self) {
		return l(h).address;
	}

	public static double JAccountLocation_getLatitude(long h, JAccountLocation self) {
		return l(h).lat;
	}

	public static double JAccountLocation_getLongitude(long h, JAccountLocation self) {
		return l(h).lon;
	}

	public static boolean JAccountLocation_getEnforced(long h, JAccountLocation self) {
		return l(h).enforced;
	}
}
