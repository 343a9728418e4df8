// Part of the stand-in for the native core libAppModel and its server: the natives of
// com.velrebex.core.jni.JLoggerModuleJNI (the core's log file, which the app's own logging goes through).
package appmodel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class JLoggerModuleJNI {
	private static final String[] LEVELS = { "", "ERR", "WRN", "INF", "DBG", "VBS" };
	private static File file;
	private static int level = 4;

	private JLoggerModuleJNI() {
	}

	public static int IML_ERR_get() {
		return 1;
	}

	public static int IML_WRN_get() {
		return 2;
	}

	public static int IML_INF_get() {
		return 3;
	}

	public static int IML_DBG_get() {
		return 4;
	}

	public static int IML_VBS_get() {
		return 5;
	}

	/** Lines of level up to lvl go to path/file.log; until this runs they are dropped. */
	public static synchronized void JLogger_initializeLogging(String path, String name, int lvl) {
		new File(path).mkdirs();
		file = new File(path, Core.str(name).replace(' ', '_') + ".log");
		level = lvl;
	}

	/** Opened per line: the log uploader deletes the files it has sent. */
	public static synchronized void JLogger_Log(int lvl, String msg) {
		if (file == null || lvl > level)
			return;
		String line = String.format("%tF %<tT.%<tL [%s] %s%n", System.currentTimeMillis(), lvl > 0 && lvl < LEVELS.length ? LEVELS[lvl] : lvl, msg);
		try {
			Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
		}
	}
}
