// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JChatMessageModuleJNI (one chat message of a visitor's conversation).
package appmodel;

import com.velrebex.core.jni.JChatMessage;

public final class JChatMessageModuleJNI {
	private JChatMessageModuleJNI() {
	}

	private static Core.Msg m(long h) {
		return Handles.get(h, new Core.Msg());
	}

	/** A message that arrived by push; the sender is the visitor's id until addMessege files it. */
	public static long JChatMessage_createMessage2(String id, int type, String text, int time, boolean unread, String callId, String sender) {
		Core.Msg m = new Core.Msg();
		m.type = type;
		m.text = Core.str(text);
		m.time = time;
		m.callId = Core.str(callId);
		m.sender = Core.str(sender);
		m.mine = type == 1;
		return Handles.own(m);
	}

	public static void delete_JChatMessage(long h) {
		Handles.free(h);
	}

	/** ChatMessageType by declaration order: Incoming 0, Outgoing 1... */
	public static int JChatMessage_getType(long h, JChatMessage self) {
		return m(h).type;
	}

	public static String JChatMessage_getSender(long h, JChatMessage self) {
		return m(h).sender;
	}

	public static String JChatMessage_getReceiver(long h, JChatMessage self) {
		return m(h).receiver;
	}

	public static String JChatMessage_getText(long h, JChatMessage self) {
		return m(h).text;
	}

	/** Seconds since 1970. */
	public static int JChatMessage_getTime(long h, JChatMessage self) {
		return m(h).time;
	}

	public static boolean JChatMessage_isRelatedMe(long h, JChatMessage self) {
		return m(h).mine;
	}

	/** Only call entries of the history have one; text messages none. */
	public static int JChatMessage_duration(long h, JChatMessage self) {
		return 0;
	}
}
