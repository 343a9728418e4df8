/*
 * Drives the logged-in main screen under Robolectric: each test resets the server model, starts
 * the app and logs in, then makes visitors arrive, chat, call or leave and checks the rows of the
 * list and the requests the core received. settle() paces every step: it waits for the core's
 * events to be handled, then moves the paused main looper forward in 20 ms steps so frames and
 * item animations run. row() finds a row by the texts on its front view. drag() and swipeAndTap()
 * send MotionEvents through the activity, so the list's own touch handling decides what a gesture
 * does. Tests that bring up InCallActivity or a new fragment look up the list view again
 * afterwards.
 */
package com.velrebex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.velrebex.core.AppRun;
import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.managers.VideoCallsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import appmodel.Server;

/** The visitor list on the main screen, as the agent sees and uses it. */
@RunWith(RobolectricTestRunner.class)
public class VisitorListTest {
	/**
	 * Kept so tests can pause, stop and restart the login activity while a call screen is in
	 * front.
	 */
	private ActivityController<LoginActivity> run;
	private LoginActivity a;
	private RecyclerView list;

	@Before
	public void logIn() {
		Server.reset();
		AppRun.addCamera();
		run = AppRun.start();
		a = run.get();
		AppRun.login(a);
		// A ringing row blinks for ever; frames then run only as the clock moves (settle), or idle() would never end.
		ShadowChoreographer.setPaused(true);
		// Valid only while the current fragment's view lives; tests that leave the list and come
		// back look it up again.
		list = a.findViewById(R.id.ongoingCallContainerRecyclerView);
	}

	/** Delivers the core's events, then lets 400 ms pass on the phone (frames, list animations). */
	static void settle() {
		// Events first, so anything they post to the main thread is already queued; then 20 steps
		// of 20 ms (400 ms in all), so an animation started in one step runs on in the later ones.
		AppRun.idle();
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The list's row (its sliding front) that shows the visitor's name, or null. */
	private View row(String name) {
		// Only views laid out as children are scanned, so a row scrolled out of sight is not
		// found; the first child whose front texts contain the name wins, and null means no row
		// shows it, for example after the visitor left.
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if (r.getParent() == list && AppRun.texts(r.findViewById(R.id.rowFront)).contains(name))
				return r;
		}
		return null;
	}

	private List<String> rowTexts(String name) {
		// Dereferences row() directly, so it is used only where a row must exist; otherwise it
		// throws NullPointerException.
		return AppRun.texts(row(name).findViewById(R.id.rowFront));
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; going through the activity
		// lets the window route the event, so the list can intercept it before the row does.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		a.dispatchTouchEvent(e);
		// The event goes back to the pool once dispatch has returned.
		e.recycle();
	}

	/** A finger drags the row from its right edge dx to the left (dy down), and lifts. */
	private void drag(View r, float dx, float dy) {
		int[] at = new int[2];
		r.getLocationOnScreen(at);
		// The gesture starts 5 px inside the right edge, at mid-height: for a row at x 0 and 480
		// px wide, x is 475.
		float x = at[0] + r.getWidth() - 5, y = at[1] + r.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Ten even moves, not one jump: with dx 300, move 3 is at x − 90, so the move passes touch
		// slop and its direction can be judged.
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x - dx * i / 10, y + dy * i / 10);
		touch(MotionEvent.ACTION_UP, x - dx, y + dy);
		// The lift is at the full offset; settle then lets the row's snap animation finish before
		// any check.
		settle();
	}

	/** A finger drags the row to the left, then taps the swipe option it uncovered. */
	private void swipeAndTap(String name, int option) {
		View r = row(name);
		int[] at = new int[2];
		// This is the 300 px drag that opens a row in swipeOpensOnlyAsAFingerMeansIt.
		drag(r, 300, 0);
		View o = r.findViewById(option);
		// isShown is false if the option or any parent is hidden, so this fails before a tap could
		// land elsewhere.
		assertTrue("option shown", o.isShown());
		// Measured after the drag, since the option's position depends on where the row slid.
		o.getLocationOnScreen(at);
		touch(MotionEvent.ACTION_DOWN, at[0] + o.getWidth() / 2f, at[1] + o.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, at[0] + o.getWidth() / 2f, at[1] + o.getHeight() / 2f);
		settle();
	}

	@Test
	public void listFollowsTheVisitors() {
		// arrive returns the visitor's id, which later server calls use.
		String dana = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String eve = Server.arrive("Eve Jones", null, null);
		settle();
		// The row shows the email and phone given on arrival; a visitor without them (next check)
		// shows its system and browser instead.
		assertTrue(rowTexts("Dana Smith").containsAll(List.of("dana@example.org", "+1 555 0101", "Home")));
		assertTrue(rowTexts("Eve Jones").contains("Linux, Firefox"));
		// A row is laid out at the list's full width.
		assertEquals("a row fills the list", list.getWidth(), row("Dana Smith").getWidth());

		String chat = Server.chat(eve, "Hello");
		settle();
		// A chat from the visitor adds the chat notice and shows the row's chat marker.
		assertTrue(rowTexts("Eve Jones").contains(a.getString(R.string.info_chat)));
		assertTrue(row("Eve Jones").findViewById(R.id.txtChat).isShown());
		// Answered by a named colleague, the row names who helps the visitor.
		Server.answeredElsewhere(chat, "Bob Lee");
		settle();
		assertTrue(rowTexts("Eve Jones").contains(a.getString(R.string.info_being_helped_by, "Bob Lee")));

		Server.inactive(dana);
		settle();
		// An inactive visitor's front is drawn light grey.
		assertEquals(Color.LTGRAY, ((ColorDrawable) row("Dana Smith").findViewById(R.id.rowFront).getBackground()).getColor());
		Server.leave(eve);
		settle();
		assertEquals(null, row("Eve Jones"));
		// The row count must be exactly 1: only the visitor who stayed.
		assertEquals(1, list.getAdapter().getItemCount());
	}

	@Test
	public void availabilitySwitchReachesTheCoreAndFollowsIt() {
		CompoundButton sw = a.findViewById(R.id.vanityPresenceSeekBar);
		// The agent logs in available.
		assertTrue(sw.isChecked());
		sw.performClick();
		settle();
		// Each click sends the new state to the core; the switch follows it and a toast names the
		// state.
		assertTrue(Server.log().contains("selfState false"));
		assertFalse(sw.isChecked());
		assertEquals(a.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
		sw.performClick();
		settle();
		assertTrue(Server.log().contains("selfState true"));
		assertTrue(sw.isChecked());
		assertEquals(a.getString(R.string.available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAnInactiveVisitor() {
		String dana = Server.arrive("Dana Smith", null, null);
		Server.arrive("Eve Jones", null, null);
		settle();
		// A long press on an active row does nothing.
		row("Eve Jones").findViewById(R.id.rowFront).performLongClick();
		settle();
		// A long press on an active row opens no dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Server.inactive(dana);
		settle();
		row("Dana Smith").findViewById(R.id.rowFront).performLongClick();
		settle();
		// Cancelling keeps the row, and the next long press opens the dialog again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(row("Dana Smith") != null);
		row("Dana Smith").findViewById(R.id.rowFront).performLongClick();
		settle();
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming sends deleteVisitor with that visitor's id; only that row goes.
		assertTrue(Server.log().contains("deleteVisitor " + dana));
		assertEquals(null, row("Dana Smith"));
		assertTrue(row("Eve Jones") != null);
	}

	@Test
	public void takeOverACallAnsweredOnTheOtherDevice() {
		String dana = Server.arrive("Dana Smith", null, null);
		settle();
		String call = Server.call(dana, true);
		// Holds until the incoming-call screen is up.
		AppRun.waitForFragment(a, IncomingCallFragment.class);
		// With no colleague named, the call counts as answered on this agent's other device, which
		// is what the row marks and what the take option needs.
		Server.answeredElsewhere(call, null);
		settle();
		// The incoming screen goes; the list shows again, the call marked as taken on the other device.
		AppRun.waitForFragment(a, VanityFragment.class);
		// The fragment switch built a new list view.
		list = a.findViewById(R.id.ongoingCallContainerRecyclerView);
		settle();
		assertTrue(rowTexts("Dana Smith").contains(a.getString(R.string.info_call_another_device)));

		swipeAndTap("Dana Smith", R.id.txtTake);
		Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The take option starts InCallActivity with the call's id as an extra.
		assertEquals(call, in.getStringExtra("call-id-argument"));
		run.pause().stop();
		// setup runs create, start and resume, which makes the call screen ask the core to pick up
		// the call.
		View root = Robolectric.buildActivity(InCallActivity.class, in).setup().get().getWindow().getDecorView();
		settle();
		assertTrue(Server.log().contains("pickupCall " + call));
		// The visitor's browser offers to this device; the app answers and the media connects here.
		VideoCallsManager vcm = InstacApp.getApplication().getVcManager();
		// Each poll settles first, so the offer, candidate and answer events reach the app; the
		// wait ends when this call's VideoCall has reached ICE connected.
		AppRun.waitFor("connected here", () -> {
			settle();
			return vcm.getVideoCallByCallId(call) != null && vcm.getVideoCallByCallId(call).wasIceConnected();
		});
		// The app answered the browser's offer, and its answer carries a video m-line.
		assertTrue(Server.log().contains("sdp " + call + " answer") && Server.sdp(call).contains("m=video"));
		assertTrue(JFacade.getInstance().getRTCManager().getCall(call).isConnectedToThisDevice());
		assertEquals("Accepted", Server.state(call));
		assertFalse(root.findViewById(R.id.waitingToConnectContainer).isShown());
	}

	@Test
	public void endACallFromTheList() {
		String dana = Server.arrive("Dana Smith", null, null);
		settle();
		String call = Server.call(dana, true);
		AppRun.click(AppRun.waitForFragment(a, IncomingCallFragment.class).getView(), R.id.incallAcceptButton);
		settle();
		Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		run.pause().stop();
		ActivityController<InCallActivity> inCall = Robolectric.buildActivity(InCallActivity.class, in).setup();
		settle();
		assertEquals("Accepted", Server.state(call));
		// The agent goes back to the list; the call goes on.
		inCall.pause().stop();
		// The login activity comes back to the front with the call still accepted.
		run.restart().resume();
		AppRun.waitForFragment(a, VanityFragment.class);
		list = a.findViewById(R.id.ongoingCallContainerRecyclerView);
		settle();
		assertTrue(rowTexts("Dana Smith").contains(a.getString(R.string.info_call)));
		swipeAndTap("Dana Smith", R.id.txtCallEnd);
		// The end option must drive the server's state to Ended.
		AppRun.waitFor("the call to end", () -> "Ended".equals(Server.state(call)));
		settle();
		// The row drops the call; if the call had connected, its wrap-up form comes first.
		for (int i = 0; i < 30 && !(AppRun.fragment(a) instanceof CallWrapUpSelectFragment); i++)
			settle();
		list = a.findViewById(R.id.ongoingCallContainerRecyclerView);
		// The row is checked only when the list is in front; with the wrap-up form shown there is
		// nothing to check.
		if (AppRun.fragment(a) instanceof VanityFragment)
			assertFalse(rowTexts("Dana Smith").contains(a.getString(R.string.info_call)));
	}

	@Test
	public void swipeOpensOnlyAsAFingerMeansIt() {
		Server.arrive("Dana Smith", null, null);
		Server.arrive("Eve Jones", null, null);
		settle();
		View dana = row("Dana Smith"), front = dana.findViewById(R.id.rowFront);
		drag(dana, 20, 0); // less than half the options' width: snaps back
		assertEquals(0f, front.getTranslationX(), 0);
		drag(dana, 40, 200); // mostly down: the list scrolls, the row stays
		assertEquals(0f, front.getTranslationX(), 0);
		// 300 px opens the row: a negative translation means it slid left.
		drag(dana, 300, 0);
		assertTrue(front.getTranslationX() < 0);
		// A touch elsewhere closes the row and does nothing else.
		View eve = row("Eve Jones");
		int[] at = new int[2];
		eve.getLocationOnScreen(at);
		// 10 px inside the top-left corner of another row.
		touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
		touch(MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
		settle();
		assertEquals(0f, front.getTranslationX(), 0);
		assertEquals(VanityFragment.class, AppRun.fragment(a).getClass());
		// Nothing started a call: no request in the log begins with "call ".
		assertFalse(Server.log().stream().anyMatch(l -> l.startsWith("call ")));
	}
}
