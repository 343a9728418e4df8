// Part of the stand-in for the vendor's native core libAppModel: tells the C bridge (stubs/appmodel/c/appmodel.c)
// which SWIG natives to bind to the same-named static methods of the appmodel.*ModuleJNI classes.
package appmodel;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Bridge {
	private static final String[] MODULES = { "JAccountInfo", "JAccountLocation", "JCallArgs", "JCall", "JCallWrap",
			"JChatMessage", "JEndPoint", "JEventsProxy", "JFacade", "JLogger", "JParticipant", "JParticipantsResult",
			"JProperties", "JRTCEvent", "JRTCManager", "JRecordingInfo", "JRestEvent", "JRestManager", "JSystemProfile",
			"JVisitor", "JVisitorPIIRequirements" };

	private Bridge() {
	}

	/** Binary names of the SWIG classes whose natives the bridge binds. */
	public static String[] modules() {
		String[] names = new String[MODULES.length];
		for (int i = 0; i < names.length; i++)
			names[i] = "com.velrebex.core.jni." + MODULES[i] + "ModuleJNI";
		return names;
	}

	/** The static natives declared by jniClass, as alternating entries: name, JNI descriptor, name, descriptor... */
	public static String[] natives(Class<?> jniClass) {
		List<String> out = new ArrayList<>();
		for (Method m : jniClass.getDeclaredMethods()) {
			if (Modifier.isNative(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
				out.add(m.getName());
				out.add(MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString());
			}
		}
		return out.toArray(new String[0]);
	}
}
