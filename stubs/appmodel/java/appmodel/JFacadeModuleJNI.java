// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JFacadeModuleJNI that the app reaches (the facade singleton and its managers).
package appmodel;

import com.velrebex.core.jni.JEventsProxy;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JSystemProfile;

public final class JFacadeModuleJNI {
	private JFacadeModuleJNI() {
	}

	public static long JFacade_getInstance() {
		return Handles.keep(Core.FACADE);
	}

	public static long JFacade_getRTCManager(long self, JFacade facade) {
		return Handles.keep(Core.RTC_MANAGER);
	}

	public static long JFacade_getRestManager(long self, JFacade facade) {
		return Handles.keep(Core.REST_MANAGER);
	}

	/** The app passes its package name and data directory; the session kept for auto-login lives there. */
	public static void JFacade_initialize(long self, JFacade facade, String baseUrl, String rootDir) {
		synchronized (Core.class) {
			Core.note("initialize " + baseUrl);
			Core.dataDir = rootDir;
			if (Core.remembered == null)
				Core.loadSession();
		}
	}

	/** Every REST and RTC event goes to this one proxy. */
	public static void JFacade_setEventsProxy(long self, JFacade facade, long proxy, JEventsProxy events) {
		Core.proxy = events;
	}

	public static void JFacade_setServerInfo(long self, JFacade facade, String host, int port, boolean secure) {
		synchronized (Core.class) {
			Core.host = Core.str(host);
			Core.note("server " + host + ":" + port);
		}
	}

	public static void JFacade_setSystemProfile(long self, JFacade facade, long profile, JSystemProfile p) {
		Core.Profile from = Handles.get(profile, new Core.Profile()), to = Core.profile;
		synchronized (Core.class) {
			to.appName = from.appName;
			to.appVersion = from.appVersion;
			to.build = from.build;
			to.osName = from.osName;
			to.osVersion = from.osVersion;
			to.deviceModel = from.deviceModel;
		}
	}
}
