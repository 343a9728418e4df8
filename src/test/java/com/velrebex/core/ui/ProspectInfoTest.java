/*
 * Robolectric tests for a prospect who joined by link. Setup gives the ring-back sound a known
 * 30-second length, joins and pauses the choreographer so frames come only as `until` moves the
 * clock. `call` picks video from the choose-how-to-reach dialog, has the server answer, catches
 * the started `InCallActivity` intent, builds that activity and waits for ICE to connect. `enter`
 * fills the contact dialog on whichever activity shows it. `call` stores the call id in a field
 * that the recording test reads afterwards.
 */
package com.velrebex.core.ui;

import static com.velrebex.core.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velrebex.core.AppRun;
import com.velrebex.core.InstacApp;
import com.velrebex.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import appmodel.Server;

/** A prospect (joined by a link) is asked for contact details, and its call is recorded. */
@RunWith(RobolectricTestRunner.class)
public class ProspectInfoTest {
	private LoginActivity a;
	/**
	 * Set by `call()` and read by `agentRecordsTheCall`, so it is valid only after `call()` has
	 * run.
	 */
	private String callId;

	@Before
	public void join() {
		Server.reset();
		AppRun.addCamera();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.call_ring_back)), new ShadowMediaPlayer.MediaInfo(30000, 0));
		a = AppRun.start().get();
		AppRun.join(a);
		ShadowChoreographer.setPaused(true);
	}

	/** Video call from the choose-how-to-reach dialog; the agent answers: the prospect's in-call screen, connected. */
	private InCallActivity call() {
		// One-slot arrays let the lambdas passed to `until` assign results.
		AlertDialog[] choose = new AlertDialog[1];
		until("choose dialog", () -> {
			// Keeps the last showing alert dialog whose items are non-null, that is a list dialog.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getItems() != null)
					choose[0] = (AlertDialog) d;
			return choose[0] != null;
		});
		// Chosen by the video label rather than position, so item order does not matter.
		shadowOf(choose[0]).clickOnItem(Arrays.asList(shadowOf(choose[0]).getItems()).indexOf(a.getString(R.string.video)));
		until("calling", () -> AppRun.fragment(a) instanceof CallingFragment && Server.log().contains("call agent-1 video"));
		callId = ((CallingFragment) AppRun.fragment(a)).getCallId();
		Server.answer(callId);
		Intent[] i = new Intent[1];
		until("in call", () -> {
			Intent n;
			// Drains every started activity, keeping the last `InCallActivity` intent; others are
			// dropped.
			while ((n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				i[0] = InCallActivity.class.getName().equals(n.getComponent().getClassName()) ? n : i[0];
			return i[0] != null;
		});
		// `setup()` runs create, start and resume, as Android would.
		InCallActivity call = Robolectric.buildActivity(InCallActivity.class, i[0]).setup().get();
		until("connected", () -> InstacApp.getApplication().getVcManager().getVideoCallByCallId(callId).wasIceConnected());
		return call;
	}

	/** The contact dialog is up on the activity's screen: the prospect fills it in and continues. */
	private static void enter(BaseActivity on, String name, String email, String phone) {
		// Static and given the activity, because the dialog belongs to whichever activity was on
		// top when the agent asked.
		until("contact dialog", () -> on.getEmailPhoneDialog() != null && on.getEmailPhoneDialog().isShowing());
		AlertDialog d = on.getEmailPhoneDialog();
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		AppRun.type(d.getWindow().getDecorView(), R.id.nameEditText, name);
		AppRun.type(d.getWindow().getDecorView(), R.id.emailEditText, email);
		AppRun.type(d.getWindow().getDecorView(), R.id.phoneEditText, phone);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server must receive exactly name, email and phone in that order, and the dialog must
		// close.
		until("sent", () -> Arrays.asList(name, email, phone).equals(Server.sentInfo()) && !d.isShowing());
	}

	/** The agent asks for contact details, on the dashboard and in a call; what is entered reaches the agent. */
	@Test
	public void agentAsksForContactDetails() {
		// Asked on the dashboard, so the dialog appears on the login activity.
		Server.askForInfo();
		enter(a, "Ann Lee", "ann@example.org", "5550102030");
		InCallActivity call = call();
		Server.askForInfo();
		// Asked again in the call, so it appears on the call screen; the dashboard's earlier
		// dialog must not be showing.
		enter(call, "Ann", "ann@example.org", "5550102031");
		assertFalse(a.getEmailPhoneDialog().isShowing());
	}

	/** The agent records the call and stops: the prospect's in-call screen shows, then hides, the indicator. */
	@Test
	public void agentRecordsTheCall() {
		View rec = call().findViewById(R.id.incallRecordingIndicator);
		// Hidden until the agent starts recording.
		assertFalse(rec.isShown());
		Server.record(callId, true);
		until("recording shown", rec::isShown);
		Server.record(callId, false);
		until("recording hidden", () -> !rec.isShown());
	}
}
