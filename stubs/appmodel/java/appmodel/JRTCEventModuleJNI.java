// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JRTCEventModuleJNI (what an RTC event carries, ICE server lists).
package appmodel;

import com.velrebex.core.jni.JIceServer;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.VecJIceServersT;

import java.util.ArrayList;
import java.util.List;

public final class JRTCEventModuleJNI {
	private JRTCEventModuleJNI() {
	}

	private static Core.Event e(long h) {
		return Handles.get(h, new Core.Event(false, 0));
	}

	public static int JRTCEvent_ActionNone_get() {
		return 0;
	}

	/** Type: ActionCapabilityChanged 1, ActionCompletion 2 (as in REST events). */
	public static int JRTCEvent_ActionCapabilityChanged_get() {
		return 1;
	}

	public static void delete_JRTCEvent(long h) {
		Handles.free(h);
	}

	/** An owned copy for the app's worker thread: a new handle of the same event. */
	public static long JRTCEvent_getRefPtr(long h, JRTCEvent self) {
		return Handles.own(Handles.find(h, Core.Event.class));
	}

	public static int JRTCEvent_getAction(long h, JRTCEvent self) {
		return e(h).action;
	}

	public static int JRTCEvent_getType(long h, JRTCEvent self) {
		return e(h).type;
	}

	public static long JRTCEvent_getErrorCode(long h, JRTCEvent self) {
		return e(h).error;
	}

	public static String JRTCEvent_getErrorDescription(long h, JRTCEvent self) {
		return e(h).desc;
	}

	public static String JRTCEvent_getCallId(long h, JRTCEvent self) {
		return e(h).callId;
	}

	public static int JRTCEvent_getEndpoint(long h, JRTCEvent self) {
		return e(h).endpoint;
	}

	public static String JRTCEvent_getConnectionId(long h, JRTCEvent self) {
		return e(h).connection;
	}

	public static int JRTCEvent_getNegotiationSequence(long h, JRTCEvent self) {
		return e(h).seq;
	}

	public static int JRTCEvent_getNegotiationPriority(long h, JRTCEvent self) {
		return e(h).prio;
	}

	public static String JRTCEvent_getSdp(long h, JRTCEvent self) {
		return e(h).sdp;
	}

	public static String JRTCEvent_getMid(long h, JRTCEvent self) {
		return e(h).mid;
	}

	public static int JRTCEvent_getLabel(long h, JRTCEvent self) {
		return e(h).label;
	}

	public static String JRTCEvent_getCandidate(long h, JRTCEvent self) {
		return e(h).candidate;
	}

	/** Never null: events about no call carry empty arguments. */
	public static long JRTCEvent_getCallArgs(long h, JRTCEvent self) {
		return Handles.own(e(h).args);
	}

	public static boolean JRTCEvent_hasTransferCallArgs(long h, JRTCEvent self) {
		return e(h).transferArgs != null;
	}

	public static long JRTCEvent_getTransferCallArgs(long h, JRTCEvent self) {
		return Handles.keep(e(h).transferArgs);
	}

	public static long JRTCEvent_getParticipant(long h, JRTCEvent self) {
		return Handles.own(e(h).participant);
	}

	public static long JRTCEvent_getVisitor(long h, JRTCEvent self) {
		return Handles.own(e(h).participant);
	}

	public static long JRTCEvent_getProperties(long h, JRTCEvent self) {
		return Handles.own(e(h).props);
	}

	/** Never null; an empty list lets the app use its own servers. */
	public static long JRTCEvent_iceServers(long h, JRTCEvent self) {
		List<Core.Ice> ice = e(h).ice;
		return Handles.own(ice == null ? new ArrayList<Core.Ice>() : new ArrayList<>(ice));
	}

	public static long new_VecJIceServersT__SWIG_0() {
		return Handles.own(new ArrayList<Core.Ice>());
	}

	public static void delete_VecJIceServersT(long h) {
		Handles.free(h);
	}

	public static long VecJIceServersT_size(long h, VecJIceServersT self) {
		return Handles.get(h, new ArrayList<>()).size();
	}

	public static long VecJIceServersT_get(long h, VecJIceServersT self, int i) {
		List<?> l = Handles.get(h, new ArrayList<>());
		return i >= 0 && i < l.size() ? Handles.keep(l.get(i)) : 0;
	}

	private static Core.Ice ice(long h) {
		return Handles.get(h, new Core.Ice());
	}

	public static String JIceServer__uri_get(long h, JIceServer self) {
		return ice(h).uri;
	}

	public static String JIceServer__username_get(long h, JIceServer self) {
		return ice(h).user;
	}

	public static String JIceServer__password_get(long h, JIceServer self) {
		return ice(h).password;
	}
}
