/*
 * Robolectric tests that make the app start its LogsUpload IntentService, run that service to its
 * end, then check what the stub log server saved in a temporary folder, the upload-failed
 * preference and the toasts. Each test that needs a server starts one through serverUp, and
 * tearDown always stops it. A test that has not called serverUp yet uploads to no server, which is
 * how the failure path is reached. An uncaught-exception handler set once for the class stores the
 * last throwable in handedOn, which the crash test reads after joining its thread.
 */
package com.velrebex.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;
import com.velrebex.core.ui.CollapsingChooserFragment;
import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import appmodel.Server;
import io.fabric.sdk.android.Fabric;
import logserver.LogServer;

/** A report (zipped logs) reaches the log server of stubs/logserver (set up by the build: see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class LogsUploadTest {
	/**
	 * Both come from JVM system properties, and the server's PKCS#12 keystore must sit beside the
	 * trust store; with no trustStore property, new File(null) throws a NullPointerException when
	 * the class loads.
	 */
	private static final String PASS = System.getProperty("javax.net.ssl.trustStorePassword");
	private static final File KEYSTORE = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12");

	/**
	 * JUnit creates this folder before each test and deletes it after, so uploads() and uploaded()
	 * only ever see that test's uploads.
	 */
	@Rule
	public TemporaryFolder received = new TemporaryFolder();
	private LogServer server;
	private Application app;
	/**
	 * Written on the crashing worker thread and read on the test thread.
	 */
	private static volatile Throwable handedOn;

	/** Stands in for the platform's default handler (which ends the process): the app's handlers hand on to it. */
	@BeforeClass
	public static void platformHandler() {
		// Set once for the whole class; each throwable that reaches the default handler replaces
		// the one stored before it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
	}

	@Before
	public void setUp() {
		Server.reset();
		// Robolectric builds a new Application for each test, so it is fetched again here.
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails partway, so port 9443 is free for the next test's serverUp.
		serverDown();
	}

	private void serverUp(String credentials) throws Exception {
		// With null credentials the server is started without any; otherwise the five-argument
		// start gets a "user:password" string, as the retry test does to make the server refuse
		// the app.
		server = credentials == null ? LogServer.start(9443, received.getRoot(), KEYSTORE, PASS)
				: LogServer.start(9443, received.getRoot(), KEYSTORE, PASS, credentials);
	}

	private void serverDown() {
		if (server != null)
			server.stop();
		// Cleared so that a second call, from a test and then from tearDown, does nothing.
		server = null;
	}

	/** Runs the LogsUpload the app has started, on the service's own worker thread, to its end. */
	private Intent runUpload() {
		Intent i;
		// Each getNextStartedService call uses up one started intent; services of other classes
		// are skipped, and the assertion fails if the queue empties before a LogsUpload turns up.
		do {
			i = shadowOf(app).getNextStartedService();
			assertNotNull("no LogsUpload started", i);
		} while (!LogsUpload.class.getName().equals(i.getComponent().getClassName()));
		IntentServiceController<LogsUpload> c = Robolectric.buildIntentService(LogsUpload.class, i).create().startCommand(0, 1);
		// Waits until the service has stopped itself after handling its one intent; destroy then
		// ends it, and idle lets the main-thread work it posted run, such as the toast the tests
		// check.
		AppRun.waitFor("the upload", () -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		AppRun.idle();
		return i;
	}

	private int uploads() {
		// Names starting with a dot are skipped, so only uploaded files are counted.
		return received.getRoot().list((d, n) -> !n.startsWith(".")).length;
	}

	/** The one upload the server has, named as LogsUpload names it: its zip entries and their texts. */
	private Map<String, String> uploaded(String kind, String username, String sessionId) throws Exception {
		String[] names = received.getRoot().list((d, n) -> !n.startsWith("."));
		assertEquals(1, names.length);
		// Regex for the expected name: "a_Agent_", a four-digit year and five two-digit fields,
		// the kind ("U_", "U_RETRY_" or "A_"), then the username and the session id, each followed
		// by "_" only when given, then the device name with spaces turned into underscores. For
		// example, kind "A_", empty username, null session and device "Test Phone" match a_Agent_
		// plus the timestamp, then A_Test_Phone.zip. Callers pass "" for no username, because null
		// would fail on isEmpty.
		String name = "a_Agent_\\d{4}(_\\d\\d){5}_" + kind + (username.isEmpty() ? "" : username + "_")
				+ (sessionId == null ? "" : sessionId + "_") + Util.getDeviceName().replace(" ", "_") + "\\.zip";
		assertTrue(names[0], names[0].matches(name));
		Map<String, String> out = new HashMap<>();
		try (ZipFile z = new ZipFile(server.file(names[0]))) {
			// The entry whose name starts with "/.Description-" is stored under "description"; the
			// others keep their full names, such as "/Agent.log". All texts are decoded as UTF-8.
			for (ZipEntry e : Collections.list(z.entries()))
				out.put(e.getName().startsWith("/.Description-") ? "description" : e.getName(),
						new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
		}
		return out;
	}

	private boolean failed() {
		// Reads false when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_UPLOAD_FAILED", false);
	}

	/** The report dialog: types the message and taps Send. */
	private static void send(String message) {
		// The title assertion makes sure the latest dialog is the report dialog. Idling after the
		// click lets the Send handler's posted work run, so runUpload can find the service start.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Report a problem", shadowOf(d).getTitle().toString());
		((TextView) d.findViewById(R.id.reportMessage)).setText(message);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
	}

	@Test
	public void reportFromDrawerReachesServer() throws Exception {
		serverUp(null);
		LoginActivity a = AppRun.start().get();
		AppRun.login(a);
		ListView drawer = a.findViewById(R.id.right_drawer);
		// Starts at row 1 and moves down until a row's text reads "Report a problem".
		int row = 1;
		while (!"Report a problem".equals(((TextView) drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.menu_row_text)).getText().toString()))
			row++;
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		// Moves the main looper's clock 250 ms so that the delayed work from the click, which
		// opens the dialog, runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		// The surrounding spaces check that the description arrives trimmed.
		send("  The video froze  ");
		runUpload();

		// The stored session id is part of the expected file name.
		String session = PreferenceManager.getDefaultSharedPreferences(app).getString("session_id", null);
		Map<String, String> zip = uploaded("U_", AppRun.EMAIL, session);
		assertEquals("The video froze", zip.get("description"));
		File log = new File(LogsUpload.logsPath("Agent"), "Agent.log");
		assertTrue(zip.get("/Agent.log").contains("Activity lifecycle onCreate"));
		// The live log keeps growing after the zip is made, so the uploaded copy only has to be a
		// prefix of it.
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith(zip.get("/Agent.log")));
		assertEquals("The report was uploaded. Thank you.", ShadowToast.getTextOfLatestToast());
		assertFalse(failed());
		// Sent files are deleted but for the log being written; the zip goes too.
		assertEquals("[Agent.log]", Arrays.toString(log.getParentFile().list()));
	}

	@Test
	public void failedUploadIsRetriedOnNextStart() throws Exception {
		// No serverUp yet, so this first upload can reach nothing and fails.
		LoginActivity a = AppRun.start().get();
		AppRun.click(AppRun.waitForFragment(a, CollapsingChooserFragment.class).getView(), R.id.submitReportTextView);
		send("Calls drop");
		runUpload();
		assertTrue(failed());
		assertEquals("The report could not be uploaded.", ShadowToast.getTextOfLatestToast());
		// Recorded so the two later starts can be shown to add no toast.
		int toasts = ShadowToast.shownToastCount();

		// Next start, the server refuses the credentials: still failed, the message kept, no toast.
		serverUp("someone:else");
		AppRun.start();
		Intent i = runUpload();
		// A retry started by the app is flagged as both user-initiated and a resend.
		assertTrue(i.getBooleanExtra("EXTRA_FROM_USER", false) && i.getBooleanExtra("EXTRA_RE_SEND", false));
		assertTrue(failed());
		assertEquals(0, uploads());
		// Stopped so that the next serverUp can bind the same port.
		serverDown();

		// The start after it: sent as a retry, with the message of the first try.
		serverUp(null);
		AppRun.start();
		runUpload();
		assertFalse(failed());
		// The retry carries kind "U_RETRY_" with no username or session in its name, and it keeps
		// the first try's message.
		assertEquals("Calls drop", uploaded("U_RETRY_", "", null).get("description"));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void crashIsLoggedHandedOnAndReportedOnNextStart() throws Exception {
		AppRun.start();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		// join makes sure the handler chain has run, and handedOn has been set, before it is read.
		worker.join();
		assertEquals("boom", handedOn.getMessage());
		String log = new String(Files.readAllBytes(new File(LogsUpload.logsPath("Agent"), "Agent.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Fatal Exception uncaught: Thread: ") && log.contains("IllegalStateException: boom"));

		// The next start (a new process: Fabric starts its kits again) sends the logs by itself.
		Fabric.reset();
		serverUp(null);
		AppRun.start();
		Intent i = runUpload();
		// The defaults are true, so a missing extra fails too: the automatic send must be marked
		// neither user-initiated nor a resend.
		assertFalse(i.getBooleanExtra("EXTRA_FROM_USER", true) || i.getBooleanExtra("EXTRA_RE_SEND", true));
		assertTrue(uploaded("A_", "", null).get("/Agent.log").contains("IllegalStateException: boom"));
		assertFalse(failed());
		// An automatic send shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
