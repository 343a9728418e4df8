// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JEndPointModuleJNI (the agents and groups a call or chat can be transferred to).
package appmodel;

import com.velrebex.core.jni.JEndPoint;
import com.velrebex.core.jni.VecEndPointPtrT;

import java.util.ArrayList;
import java.util.List;

public final class JEndPointModuleJNI {
	private JEndPointModuleJNI() {
	}

	private static Core.EndPoint e(long h) {
		return Handles.get(h, new Core.EndPoint());
	}

	public static String JEndPoint_identifier(long h, JEndPoint self) {
		return e(h).id;
	}

	public static String JEndPoint_name(long h, JEndPoint self) {
		return e(h).name;
	}

	public static boolean JEndPoint_isIndividual(long h, JEndPoint self) {
		return e(h).individual;
	}

	public static boolean JEndPoint_isAvailableForChat(long h, JEndPoint self) {
		return e(h).chat && !e(h).away;
	}

	public static boolean JEndPoint_isAvailableForVideo(long h, JEndPoint self) {
		return e(h).video && !e(h).away;
	}

	public static void delete_VecEndPointPtrT(long h) {
		Handles.free(h);
	}

	public static long VecEndPointPtrT_size(long h, VecEndPointPtrT self) {
		return Handles.get(h, new ArrayList<>()).size();
	}

	public static long VecEndPointPtrT_get(long h, VecEndPointPtrT self, int i) {
		List<?> l = Handles.get(h, new ArrayList<>());
		return i >= 0 && i < l.size() ? Handles.keep(l.get(i)) : 0;
	}
}
