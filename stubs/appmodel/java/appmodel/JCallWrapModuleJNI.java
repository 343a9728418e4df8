// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JCallWrapModuleJNI (the wrap-up an agent files after a call).
package appmodel;

import com.velrebex.core.jni.JCallWrap;

public final class JCallWrapModuleJNI {
	private JCallWrapModuleJNI() {
	}

	private static Core.Wrap w(long h) {
		return Handles.get(h, new Core.Wrap());
	}

	/** CallWrapType: None 0, Sale 1, Appointment 2, Callback 3, Other 4. */
	public static int CallWrapNone_get() {
		return 0;
	}

	public static int CallWrapSale_get() {
		return 1;
	}

	public static int CallWrapAppointment_get() {
		return 2;
	}

	public static int CallWrapCallback_get() {
		return 3;
	}

	public static int CallWrapOther_get() {
		return 4;
	}

	public static long JCallWrap_createCallWrap(int type, String callId, String callType, String visitorId, String subject, String page,
			String name, String email, String phone) {
		Core.Wrap w = new Core.Wrap();
		w.type = type;
		w.callId = Core.str(callId);
		w.callType = Core.str(callType);
		w.visitorId = Core.str(visitorId);
		w.subject = Core.str(subject);
		w.page = Core.str(page);
		w.name = Core.str(name);
		w.email = Core.str(email);
		w.phone = Core.str(phone);
		return Handles.own(w);
	}

	public static void delete_JCallWrap(long h) {
		Handles.free(h);
	}

	public static int JCallWrap_type(long h, JCallWrap self) {
		return w(h).type;
	}

	public static String JCallWrap_callId(long h, JCallWrap self) {
		return Core.str(w(h).callId);
	}

	public static String JCallWrap_subject(long h, JCallWrap self) {
		return Core.str(w(h).subject);
	}

	public static String JCallWrap_page(long h, JCallWrap self) {
		return Core.str(w(h).page);
	}

	public static String JCallWrap_name(long h, JCallWrap self) {
		return Core.str(w(h).name);
	}

	public static String JCallWrap_email(long h, JCallWrap self) {
		return Core.str(w(h).email);
	}

	public static String JCallWrap_phone(long h, JCallWrap self) {
		return Core.str(w(h).phone);
	}

	/** Seconds since 1970. */
	public static int JCallWrap_created(long h, JCallWrap self) {
		return w(h).created;
	}

	public static void JCallWrap_setType(long h, JCallWrap self, int type) {
		w(h).type = type;
	}

	public static void JCallWrap_setSubject(long h, JCallWrap self, String v) {
		w(h).subject = Core.str(v);
	}

	public static void JCallWrap_setName(long h, JCallWrap self, String v) {
		w(h).name = Core.str(v);
	}

	public static void JCallWrap_setEmail(long h, JCallWrap self, String v) {
		w(h).email = Core.str(v);
	}

	public static void JCallWrap_setPhone(long h, JCallWrap self, String v) {
		w(h).phone = Core.str(v);
	}
}
