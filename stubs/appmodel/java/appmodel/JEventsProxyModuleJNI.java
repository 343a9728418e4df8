// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JEventsProxyModuleJNI (the director proxy events are delivered through).
package appmodel;

import com.velrebex.core.jni.JEventsProxy;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;

public final class JEventsProxyModuleJNI {
	private JEventsProxyModuleJNI() {
	}

	/** Events are fired by calling the SwigDirector_ statics directly, so there is nothing to cache. */
	public static void swig_module_init() {
	}

	/** The native side of a proxy: a slot for the Java object director_connect links to it. */
	public static long new_JEventsProxy() {
		return Handles.own(new JEventsProxy[1]);
	}

	public static void JEventsProxy_director_connect(JEventsProxy self, long proxy, boolean ownership, boolean weak) {
		Handles.get(proxy, new JEventsProxy[1])[0] = self;
	}

	public static void delete_JEventsProxy(long proxy) {
		Handles.free(proxy);
	}

	/** The base handlers do nothing. */
	public static void JEventsProxy_onRTCEventSwigExplicitJEventsProxy(long proxy, JEventsProxy self, long event, JRTCEvent e) {
	}

	public static void JEventsProxy_onRestEventSwigExplicitJEventsProxy(long proxy, JEventsProxy self, long event, JRestEvent e) {
	}
}
