// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JRestEventModuleJNI (what a REST event carries).
package appmodel;

import com.velrebex.core.jni.JRestEvent;

public final class JRestEventModuleJNI {
	private JRestEventModuleJNI() {
	}

	private static Core.Event e(long h) {
		return Handles.get(h, new Core.Event(true, 0));
	}

	/** Type: UnknownType 0, ActionCapabilityChanged 1, ActionCompletion 2, PropertiesChanged 3. */
	public static int JRestEvent_UnknownType_get() {
		return 0;
	}

	public static int JRestEvent_ActionNone_get() {
		return 0;
	}

	public static int JRestEvent_getType(long h, JRestEvent self) {
		return e(h).type;
	}

	public static int JRestEvent_getAction(long h, JRestEvent self) {
		return e(h).action;
	}

	public static long JRestEvent_getErrorCode(long h, JRestEvent self) {
		return e(h).error;
	}

	public static String JRestEvent_getErrorDescription(long h, JRestEvent self) {
		return e(h).desc;
	}

	/** Signup answers "username" and "password". */
	public static String JRestEvent_getInfoKey(long h, JRestEvent self, String key) {
		return Core.str(e(h).info.get(key));
	}
}
