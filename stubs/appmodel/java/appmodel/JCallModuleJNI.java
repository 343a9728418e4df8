// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JCallModuleJNI (a video call or chat as the core sees it).
package appmodel;

import com.velrebex.core.jni.JCall;

public final class JCallModuleJNI {
	private static final Core.Call NONE = new Core.Call("", new Core.Participant(""), false, 0);

	private JCallModuleJNI() {
	}

	private static Core.Call c(long h) {
		return Handles.get(h, NONE);
	}

	public static void delete_JCall(long h) {
		Handles.free(h);
	}

	public static String JCall_callId(long h, JCall self) {
		return c(h).id;
	}

	/** The endpoint (device) of the other side. */
	public static int JCall_to(long h, JCall self) {
		return c(h).peer.endpoint;
	}

	public static int JCall_callState(long h, JCall self) {
		return c(h).state;
	}

	public static int JCall_callDirection(long h, JCall self) {
		return c(h).direction;
	}

	public static boolean JCall_isTransfer(long h, JCall self) {
		return c(h).transfer;
	}

	public static boolean JCall_isConnectedToThisDevice(long h, JCall self) {
		return c(h).here;
	}

	public static boolean JCall_isAnsweredByMe(long h, JCall self) {
		return c(h).mine;
	}

	public static String JCall_answeredByUser(long h, JCall self) {
		return c(h).answeredBy;
	}

	public static String JCall_participantId(long h, JCall self) {
		return c(h).peer.id;
	}

	public static String JCall_visitorId(long h, JCall self) {
		return c(h).peer.id;
	}

	/** The other side's name; for a transfer, the agent or group it goes to. */
	public static String JCall_participantName(long h, JCall self) {
		Core.Call c = c(h);
		return c.transfer ? c.name : c.peer.name;
	}

	/** Seconds since 1970 when answered, 0 if never. */
	public static int JCall_answerTime(long h, JCall self) {
		return c(h).answerTime;
	}

	public static String JCall_endReason(long h, JCall self) {
		return c(h).endReason;
	}
}
