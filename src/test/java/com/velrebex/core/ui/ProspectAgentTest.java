package com.velrebex.core.ui;

import static com.velrebex.core.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import appmodel.Server;

/** What the agent a prospect joined by link does, as the prospect's screens show it. */
@RunWith(RobolectricTestRunner.class)
public class ProspectAgentTest {
	private LoginActivity a;

	/** Starts the app and joins the seeded agent by the link typed on the start screen. */
	@Before
	public void join() {
		Server.reset();
		AppRun.addCamera();
		a = AppRun.start().get();
		AppRun.join(a);
	}

	/** The texts of the choose-how-to-reach dialog once it shows: its options, or its message and buttons. */
	private static List<String> dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			return null;
		if (d.getListView() == null)
			return AppRun.texts(d.getWindow().getDecorView());
		CharSequence[] items = shadowOf(d).getItems();
		return Arrays.asList(Arrays.copyOf(items, items.length, String[].class));
	}

	/** The agent goes offline, then comes back; the dialog is rebuilt each time. */
	@Test
	public void agentGoesOfflineAndComesBack() {
		List<String> online = Arrays.asList("Text chat", "Audio only", "Video call");
		AppRun.waitFor("choice", () -> online.equals(dialog()));
		Server.agentAvailable(false);
		AppRun.waitFor("offline", () -> Arrays.asList("Alex Morgan is offline. How do you want to reach them?", "Cancel", "Email")
				.equals(dialog()));
		Server.agentAvailable(true);
		AppRun.waitFor("back", () -> online.equals(dialog()));
	}

	/** The agent turns the prospect's video call away while it rings; the prospect hears the specialist is busy. */
	@Test
	public void agentTurnsTheCallAway() {
		AppRun.waitFor("choice", () -> dialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowChoreographer.setPaused(true);
		until("calling screen", () -> AppRun.fragment(a) instanceof CallingFragment);
		assertTrue(Server.log().toString(), Server.log().contains("call agent-1 video"));
		String c = ((CallingFragment) AppRun.fragment(a)).getCallId();
		Server.hangUp(c);
		until("calling screen closed", () -> !(AppRun.fragment(a) instanceof CallingFragment));
		assertEquals("Ended", Server.state(c));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.specialist_busy_message)));
	}
}
