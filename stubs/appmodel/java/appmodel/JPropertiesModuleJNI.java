// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JPropertiesModuleJNI (our availability and timetable as the server holds them).
package appmodel;

import com.velrebex.core.jni.JProperties;

public final class JPropertiesModuleJNI {
	private JPropertiesModuleJNI() {
	}

	private static Core.Props p(long h) {
		return Handles.get(h, new Core.Props());
	}

	/** PropertyFlags: which properties a value carries. */
	public static int JProperties_PropertyNone_get() {
		return 0;
	}

	public static int JProperties_PropertyState_get() {
		return 1;
	}

	public static int JProperties_PropertyTimetable_get() {
		return 2;
	}

	public static int JProperties_PropertyProfile_get() {
		return 4;
	}

	public static int JProperties_TimetableInactive_get() {
		return 0;
	}

	public static int JProperties_TimetableActiveOn_get() {
		return 1;
	}

	public static int JProperties_TimetableActiveOff_get() {
		return 2;
	}

	public static void delete_JProperties(long h) {
		Handles.free(h);
	}

	public static int JProperties_flags(long h, JProperties self) {
		return p(h).flags;
	}

	public static boolean JProperties_isAvailable(long h, JProperties self) {
		return p(h).available;
	}

	public static int JProperties_timetable(long h, JProperties self) {
		return p(h).timetable;
	}
}
