// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JVisitorModuleJNI (a visitor, and the call vectors every module hands out).
package appmodel;

import com.velrebex.core.jni.JVisitor;
import com.velrebex.core.jni.VecCallPtrT;

import java.util.ArrayList;
import java.util.List;

public final class JVisitorModuleJNI {
	private JVisitorModuleJNI() {
	}

	public static void delete_JVisitor(long h) {
		Handles.free(h);
	}

	public static String JVisitor_getId(long h, JVisitor self) {
		return Handles.get(h, new Core.Participant("")).id;
	}

	public static long JVisitor_videoCalls(long h, JVisitor self) {
		return Handles.own(Core.calls(Handles.get(h, new Core.Participant("")), 0));
	}

	public static void delete_VecCallPtrT(long h) {
		Handles.free(h);
	}

	public static long VecCallPtrT_size(long h, VecCallPtrT self) {
		return Handles.get(h, new ArrayList<>()).size();
	}

	public static long VecCallPtrT_get(long h, VecCallPtrT self, int i) {
		List<?> l = Handles.get(h, new ArrayList<>());
		return i >= 0 && i < l.size() ? Handles.keep(l.get(i)) : 0;
	}
}
