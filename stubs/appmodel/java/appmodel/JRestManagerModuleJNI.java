// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JRestManagerModuleJNI (account requests; their results come back as REST events).
package appmodel;

import com.velrebex.core.jni.JCallWrap;
import com.velrebex.core.jni.JRestManager;

public final class JRestManagerModuleJNI {
	private JRestManagerModuleJNI() {
	}

	/** Our own account once logged in; a prospect's is a guest one, filled by setVisitorPersonalInfo. */
	public static long JRestManager_getAccountInfo(long self, JRestManager m) {
		synchronized (Core.class) {
			return Core.logged ? Handles.own(Core.prospect ? Core.guest : Core.account) : 0;
		}
	}

	/** The agent of the session: ourselves, or for a prospect the agent whose link it opened. */
	public static long JRestManager_getAgentInfo(long self, JRestManager m) {
		synchronized (Core.class) {
			return Core.logged ? Handles.own(Core.account) : 0;
		}
	}

	public static int JRestManager_getSignInStatus(long self, JRestManager m) {
		return Core.signIn;
	}

	public static int JRestManager_getSuspendStatus(long self, JRestManager m) {
		return Core.suspend;
	}

	public static boolean JRestManager_isLogged(long self, JRestManager m) {
		return Core.logged;
	}

	public static int JRestManager_login__SWIG_0(long self, JRestManager m, String email, String secret, boolean agent, String channel) {
		return Core.login(email, secret);
	}

	public static int JRestManager_login__SWIG_1(long self, JRestManager m, String email, String secret, boolean agent) {
		return Core.login(email, secret);
	}

	public static int JRestManager_sendReqAutoLogin(long self, JRestManager m) {
		return Core.autoLogin();
	}

	public static int JRestManager_sendReqSignup(long self, JRestManager m, String first, String last, String email, String phone,
			String username, String company, String password) {
		return Core.signup(first, last, email, phone, username, company, password);
	}

	public static int JRestManager_sendReqGetShortUrlInfo(long self, JRestManager m, String shortUrl, String channel) {
		return Core.joinLink(shortUrl);
	}

	public static int JRestManager_sendReqLogout(long self, JRestManager m) {
		return Core.logout();
	}

	public static int JRestManager_sendReqResetPassword(long self, JRestManager m, String email) {
		return Core.resetPassword(email);
	}

	/** An empty upload deletes the avatar. */
	public static int JRestManager_sendReqUploadAvatar(long self, JRestManager m, String format, byte[] data) {
		return Core.uploadAvatar(format, data);
	}

	public static int JRestManager_suspend(long self, JRestManager m) {
		return Core.suspend();
	}

	public static int JRestManager_resume(long self, JRestManager m) {
		return Core.resume();
	}

	public static int JRestManager_setAvailabilityForCalls(long self, JRestManager m, String email, String secret, String channel,
			boolean available) {
		return Core.setAvailability(email, secret, available);
	}

	public static void JRestManager_setVisitorPersonalInfo(long self, JRestManager m, String email, String phone, String name) {
		synchronized (Core.class) {
			Core.note("personalInfo " + name + " " + email + " " + phone);
			if (Core.guest != null) {
				Core.guest.email = Core.str(email);
				Core.guest.phone = Core.str(phone);
				Core.guest.first = Core.str(name);
			}
		}
	}

	/** A prospect gets its agent's requirements; an agent none. */
	public static long JRestManager_getVisitorPIIRequirements(long self, JRestManager m) {
		synchronized (Core.class) {
			return Core.logged && Core.prospect ? Handles.own(Core.account) : 0;
		}
	}

	public static int JRestManager_addNewCallWrap(long self, JRestManager m, long wrap, JCallWrap w) {
		Core.Wrap x = Handles.find(wrap, Core.Wrap.class);
		if (x == null)
			return Core.ierr(Core.REST, 404);
		Core.addWrap(x);
		return 0;
	}

	/** The wrap is the core's own object, already changed by its setters. */
	public static int JRestManager_updateCallWrap(long self, JRestManager m, long wrap, JCallWrap w) {
		Core.Wrap x = Handles.find(wrap, Core.Wrap.class);
		Core.note("callWrap update " + (x == null ? "" : x.callId));
		return x == null ? Core.ierr(Core.REST, 404) : 0;
	}

	public static long JRestManager_findCallWrapWithId(long self, JRestManager m, String callId) {
		return Handles.own(Core.findWrap(callId));
	}

	public static long JRestManager_findNextCallWrap(long self, JRestManager m) {
		return Handles.own(Core.nextWrap());
	}

	public static int JRestManager_submitCallWrap(long self, JRestManager m, long wrap, JCallWrap w) {
		return Core.submitWrap(Handles.find(wrap, Core.Wrap.class));
	}

	public static int JRestManager_cancelCallWrap(long self, JRestManager m, long wrap, JCallWrap w) {
		return Core.dropWrap(Handles.find(wrap, Core.Wrap.class), "cancel");
	}

	public static int JRestManager_deleteCallWrapById(long self, JRestManager m, String callId) {
		return Core.dropWrap(Core.findWrap(callId), "delete");
	}
}
