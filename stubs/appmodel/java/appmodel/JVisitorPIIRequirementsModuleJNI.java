// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JVisitorPIIRequirementsModuleJNI (the details an agent asks its visitors for).
package appmodel;

import com.velrebex.core.jni.JVisitorPIIRequirements;

public final class JVisitorPIIRequirementsModuleJNI {
	private JVisitorPIIRequirementsModuleJNI() {
	}

	private static Core.Account a(long h) {
		Core.Account a = Handles.find(h, Core.Account.class);
		return a != null ? a : new Core.Account();
	}

	public static void delete_JVisitorPIIRequirements(long h) {
		Handles.free(h);
	}

	/** None 0, Optional 1, Mandatory 2. */
	public static int JVisitorPIIRequirements_necessity(long h, JVisitorPIIRequirements self) {
		String n = a(h).pii;
		return "mandatory".equals(n) ? 2 : "optional".equals(n) ? 1 : 0;
	}

	/** Seconds. */
	public static int JVisitorPIIRequirements_presentationDelay(long h, JVisitorPIIRequirements self) {
		return a(h).piiDelay;
	}

	public static int JVisitorPIIRequirements_autodismissTimeout(long h, JVisitorPIIRequirements self) {
		return a(h).piiTimeout;
	}
}
