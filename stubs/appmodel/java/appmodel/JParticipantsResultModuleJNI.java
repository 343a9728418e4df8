// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JParticipantsResultModuleJNI (the visitor list the dashboard shows).
package appmodel;

import com.velrebex.core.jni.JParticipantsResult;

import java.util.List;

public final class JParticipantsResultModuleJNI {
	private JParticipantsResultModuleJNI() {
	}

	private static Core.Result r(long h) {
		return Handles.get(h, new Core.Result());
	}

	public static void delete_JParticipantsResult(long h) {
		Handles.free(h);
	}

	/** Takes a new snapshot of the list. */
	public static void JParticipantsResult_fetch(long h, JParticipantsResult self) {
		r(h).rows = Core.participants();
	}

	public static long JParticipantsResult_getItemsCount(long h, JParticipantsResult self) {
		return r(h).rows.size();
	}

	public static long JParticipantsResult_getItemAtRow(long h, JParticipantsResult self, long row) {
		List<Core.Participant> rows = r(h).rows;
		return row >= 0 && row < rows.size() ? Handles.own(rows.get((int) row)) : 0;
	}
}
