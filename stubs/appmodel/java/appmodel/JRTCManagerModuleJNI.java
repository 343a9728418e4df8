// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JRTCManagerModuleJNI (channel, visitors, calls, chat; results come back as RTC events).
package appmodel;

import com.velrebex.core.jni.JChatMessage;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.jni.JRTCManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JRTCManagerModuleJNI {
	private JRTCManagerModuleJNI() {
	}

	private static Core.Participant byId(String id) {
		synchronized (Core.class) {
			return Core.list().get(Core.str(id));
		}
	}

	public static boolean JRTCManager_isAgent(long self, JRTCManager m) {
		return Core.agent;
	}

	public static boolean JRTCManager_isConnected(long self, JRTCManager m) {
		return Core.connected;
	}

	public static int JRTCManager_requestReconnect(long self, JRTCManager m) {
		return Core.reconnect();
	}

	public static void JRTCManager_setDeviceInfo(long self, JRTCManager m, String deviceId) {
		Core.deviceId = Core.str(deviceId);
		Core.note("deviceInfo " + deviceId);
	}

	public static void JRTCManager_setVoipToken(long self, JRTCManager m, String token) {
		Core.voipToken = Core.str(token);
		Core.note("voipToken " + token);
	}

	public static int JRTCManager_sendPing(long self, JRTCManager m) {
		return Core.connected ? 0 : Core.ierr(Core.APPLICATION, 4002);
	}

	/** Bits: video 1, chat 2; 0 while we (or a prospect's agent) are unavailable. */
	public static long JRTCManager_getFloorFeatures(long self, JRTCManager m) {
		return Core.floorFeatures();
	}

	public static long JRTCManager_getProperties(long self, JRTCManager m) {
		return Handles.own(Core.properties(3));
	}

	public static int JRTCManager_setSelfState(long self, JRTCManager m, boolean available) {
		return Core.setSelfState(available);
	}

	// ---- participants

	public static long JRTCManager_participantsCount(long self, JRTCManager m) {
		return Core.participants().size();
	}

	public static long JRTCManager_participantAtIndex(long self, JRTCManager m, long index) {
		List<Core.Participant> l = Core.participants();
		return index >= 0 && index < l.size() ? Handles.own(l.get((int) index)) : 0;
	}

	public static long JRTCManager_participantWithId(long self, JRTCManager m, String id) {
		return Handles.own(byId(id));
	}

	public static long JRTCManager_visitorWithId(long self, JRTCManager m, String id) {
		return Handles.own(byId(id));
	}

	public static long JRTCManager_getParticipantsResult(long self, JRTCManager m) {
		Core.Result r = new Core.Result();
		r.rows = Core.participants();
		return Handles.own(r);
	}

	public static int JRTCManager_deleteVisitorWithId(long self, JRTCManager m, String id) {
		return Core.deleteVisitor(id);
	}

	public static int JRTCManager_requestVisitorPersonalInfo(long self, JRTCManager m, String id) {
		Core.note("requestPersonalInfo " + id);
		Core.Participant p = byId(id);
		if (p == null)
			return Core.ierr(Core.APPLICATION, 404);
		p.askedForInfo = true;
		return 0;
	}

	/** A prospect's details go to its agent. */
	public static int JRTCManager_sendVisitorPersonalInfo(long self, JRTCManager m) {
		synchronized (Core.class) {
			if (!Core.logged || !Core.connected)
				return Core.ierr(Core.APPLICATION, 4002);
			Core.note("sendPersonalInfo");
			if (Core.guest != null)
				Core.sentInfo = Arrays.asList(Core.guest.first, Core.guest.email, Core.guest.phone);
			return 0;
		}
	}

	public static int JRTCManager_updateVisitorPII(long self, JRTCManager m, boolean opened) {
		Core.note("personalInfoDialog " + opened);
		return 0;
	}

	// ---- calls

	public static long JRTCManager_getCall(long self, JRTCManager m, String callId) {
		synchronized (Core.class) {
			return Handles.own(Core.calls.get(Core.str(callId)));
		}
	}

	public static boolean JRTCManager_hasActiveVideoCall(long self, JRTCManager m) {
		return Core.hasActive(false);
	}

	public static boolean JRTCManager_hasActiveChatCall(long self, JRTCManager m) {
		return Core.hasActive(true);
	}

	public static int JRTCManager_callParticipantWithAudioOrVideo(long self, JRTCManager m, String id, String clientCallId, boolean video) {
		return Core.call(id, video, "", Core.OUTGOING_CALL);
	}

	public static int JRTCManager_callParticipantWithVideo(long self, JRTCManager m, String id) {
		return Core.call(id, true, "", Core.OUTGOING_CALL);
	}

	public static int JRTCManager_callbackVisitor(long self, JRTCManager m, String visitorId, String clientCallId, String refId) {
		return Core.call(visitorId, true, refId, Core.CALLBACK_CALL);
	}

	public static int JRTCManager_acceptCall(long self, JRTCManager m, String callId) {
		return Core.acceptCall(callId);
	}

	public static int JRTCManager_rejectCall(long self, JRTCManager m, String callId) {
		return Core.rejectCall(callId);
	}

	public static int JRTCManager_hangupCall(long self, JRTCManager m, String callId) {
		return Core.hangupCall(callId);
	}

	public static int JRTCManager_rejectTransferCallAndDeleteVisitor(long self, JRTCManager m, String callId) {
		return Core.rejectTransferAndDelete(callId);
	}

	public static int JRTCManager_pickupCall(long self, JRTCManager m, String callId) {
		return Core.pickupCall(callId);
	}

	public static int JRTCManager_didFinishPickingCall(long self, JRTCManager m, String callId) {
		Core.note("pickedUp " + callId);
		return 0;
	}

	public static int JRTCManager_sendSdp__SWIG_0(long self, JRTCManager m, String callId, int endpoint, String connection, long seq, long prio,
			String type, String sdp) {
		return Core.sendSdp(callId, connection, seq, prio, type, sdp);
	}

	public static int JRTCManager_sendCandidate__SWIG_0(long self, JRTCManager m, String callId, int endpoint, String connection, int index,
			String mid, String candidate) {
		return Core.sendCandidate(callId, candidate);
	}

	/** Hold, Resume, VideoStarted, VideoStopped... go to the remote browser, which answers nothing. */
	public static int JRTCManager_sendEvent__SWIG_0(long self, JRTCManager m, String callId, String type) {
		Core.note("event " + callId + " " + type);
		return 0;
	}

	public static int JRTCManager_sendEvent__SWIG_1(long self, JRTCManager m, String callId, int endpoint, String type) {
		Core.note("event " + callId + " " + type);
		return 0;
	}

	public static int JRTCManager_sendPoorNetworkEvent(long self, JRTCManager m, String callId) {
		Core.note("event " + callId + " PoorNetwork");
		return 0;
	}

	public static int JRTCManager_sendClearPoorNetworkEvent(long self, JRTCManager m, String callId) {
		Core.note("event " + callId + " ClearPoorNetwork");
		return 0;
	}

	public static int JRTCManager_startCallRecording(long self, JRTCManager m, String callId) {
		return Core.recording(callId, true);
	}

	public static int JRTCManager_stopCallRecording(long self, JRTCManager m, String callId) {
		return Core.recording(callId, false);
	}

	// ---- transfers

	public static long JRTCManager_allendpoints(long self, JRTCManager m) {
		return Handles.own(new ArrayList<>(Core.snapshot(Core.endpoints)));
	}

	public static int JRTCManager_transferCall(long self, JRTCManager m, String callId, String to, boolean group) {
		return Core.transfer(callId, to, true);
	}

	public static int JRTCManager_transferChat(long self, JRTCManager m, String callId, String to, boolean group) {
		return Core.transfer(callId, to, false);
	}

	public static int JRTCManager_cancelTransferCall(long self, JRTCManager m, long participant, JParticipant p) {
		Core.Participant x = Handles.find(participant, Core.Participant.class);
		return x == null ? Core.ierr(Core.APPLICATION, 404) : Core.cancelTransfer(x);
	}

	// ---- chat

	/** Fails with code 4014 when a chat with the participant is open: the app then uses sendChatMessageToParticipantWithId. */
	public static int JRTCManager_callParticipantWithChat(long self, JRTCManager m, String id, String text) {
		return Core.chatWith(id, text);
	}

	public static int JRTCManager_acceptChat(long self, JRTCManager m, String callId) {
		return Core.acceptChat(callId);
	}

	public static int JRTCManager_sendChatMessageToParticipantWithId(long self, JRTCManager m, String id, String text) {
		return Core.sendChat(id, text);
	}

	public static long JRTCManager_getParticipantMessagesCount(long self, JRTCManager m, String id) {
		Core.Participant p = byId(id);
		return p == null ? 0 : p.loaded;
	}

	/** Index 0 is the oldest message loaded. */
	public static long JRTCManager_getParticipantMessageAtIndex(long self, JRTCManager m, long index, String id) {
		Core.Participant p = byId(id);
		return p == null ? 0 : Handles.keep(Core.message(p, index));
	}

	public static int JRTCManager_getNextMessagesForParticipant(long self, JRTCManager m, long participant, JParticipant p) {
		Core.Participant x = Handles.find(participant, Core.Participant.class);
		return x == null ? -1 : Core.nextMessages(x);
	}

	public static int JRTCManager_resetMessagesForParticipant(long self, JRTCManager m, long participant, JParticipant p) {
		Core.Participant x = Handles.find(participant, Core.Participant.class);
		return x == null ? 0 : Core.resetMessages(x);
	}

	public static boolean JRTCManager_hasParticipantUnreadChatMessages(long self, JRTCManager m, String id) {
		Core.Participant p = byId(id);
		return p != null && p.unread > 0;
	}

	public static long JRTCManager_unreadParticipantChatMessagesCount(long self, JRTCManager m, String id) {
		Core.Participant p = byId(id);
		return p == null ? 0 : p.unread;
	}

	public static void JRTCManager_resetParticipantUnreadChatMessages(long self, JRTCManager m, String id) {
		Core.Participant p = byId(id);
		if (p != null)
			p.unread = 0;
	}

	public static int JRTCManager_prepareDatabaseWithAccount(long self, JRTCManager m, String accountId) {
		Core.note("database " + accountId);
		return 0;
	}

	/** A message that came by push, filed under its sender (a participant id). */
	public static int JRTCManager_addMessege(long self, JRTCManager m, long message, JChatMessage msg) {
		Core.Msg x = Handles.find(message, Core.Msg.class);
		return x == null ? Core.ierr(Core.CHAT, 404) : Core.addMessage(x);
	}
}
