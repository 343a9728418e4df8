// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JParticipantModuleJNI (a visitor as the core lists it).
package appmodel;

import com.velrebex.core.jni.JParticipant;

public final class JParticipantModuleJNI {
	private JParticipantModuleJNI() {
	}

	private static Core.Participant p(long h) {
		return Handles.get(h, new Core.Participant(""));
	}

	public static void delete_JParticipant(long h) {
		Handles.free(h);
	}

	public static String JParticipant_getId(long h, JParticipant self) {
		return p(h).id;
	}

	public static String JParticipant_name(long h, JParticipant self) {
		return p(h).name;
	}

	public static String JParticipant_email(long h, JParticipant self) {
		return p(h).email;
	}

	public static String JParticipant_telephone(long h, JParticipant self) {
		return p(h).phone;
	}

	public static String JParticipant_title(long h, JParticipant self) {
		return p(h).title;
	}

	public static String JParticipant_location(long h, JParticipant self) {
		return p(h).location;
	}

	public static String JParticipant_avatar(long h, JParticipant self) {
		return p(h).avatar;
	}

	public static String JParticipant_image(long h, JParticipant self) {
		return p(h).avatar;
	}

	public static String JParticipant_osName(long h, JParticipant self) {
		return p(h).os;
	}

	public static String JParticipant_browserName(long h, JParticipant self) {
		return p(h).browser;
	}

	/** The social network a visitor came from; none here. */
	public static String JParticipant_callerType(long h, JParticipant self) {
		return "";
	}

	public static double JParticipant_createdAt(long h, JParticipant self) {
		return p(h).created;
	}

	/** The agent who has (or last had) the visitor's call or chat. */
	public static String JParticipant_peerName(long h, JParticipant self) {
		return p(h).peerName;
	}

	public static String JParticipant_peerEmail(long h, JParticipant self) {
		return p(h).peerEmail;
	}

	public static boolean JParticipant_isInactive(long h, JParticipant self) {
		return p(h).inactive;
	}

	public static boolean JParticipant_isReturning(long h, JParticipant self) {
		return p(h).returning;
	}

	public static boolean JParticipant_chatCapable(long h, JParticipant self) {
		return p(h).chat;
	}

	public static boolean JParticipant_videoCapable(long h, JParticipant self) {
		return p(h).video;
	}

	public static int JParticipant_getState(long h, JParticipant self) {
		return Core.state(p(h));
	}

	public static long JParticipant_videoCalls(long h, JParticipant self) {
		return Handles.own(Core.calls(p(h), 0));
	}

	public static long JParticipant_chatCalls(long h, JParticipant self) {
		return Handles.own(Core.calls(p(h), 1));
	}

	public static long JParticipant_activeVideoCalls(long h, JParticipant self) {
		return Handles.own(Core.calls(p(h), 2));
	}

	public static long JParticipant_getTransferCall(long h, JParticipant self) {
		return Handles.own(p(h).transfer);
	}
}
