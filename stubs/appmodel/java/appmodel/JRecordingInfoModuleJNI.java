// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JRecordingInfoModuleJNI (whether the account's calls may or must be recorded).
package appmodel;

import com.velrebex.core.jni.JRecordingInfo;

public final class JRecordingInfoModuleJNI {
	private JRecordingInfoModuleJNI() {
	}

	public static void delete_JRecordingInfo(long h) {
		Handles.free(h);
	}

	public static boolean JRecordingInfo_isEnabled(long h, JRecordingInfo self) {
		Core.Account a = Handles.find(h, Core.Account.class);
		return a != null && a.recording;
	}

	public static boolean JRecordingInfo_isMandatory(long h, JRecordingInfo self) {
		Core.Account a = Handles.find(h, Core.Account.class);
		return a != null && a.recording && a.recordingMandatory;
	}
}
