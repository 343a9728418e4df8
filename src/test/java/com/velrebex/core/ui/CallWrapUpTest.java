package com.velrebex.core.ui;

import static com.velrebex.core.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import appmodel.Server;

/** The call wrap-up offered after a video call, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CallWrapUpTest {
	private ActivityController<LoginActivity> c;
	private LoginActivity a;

	@Before
	public void setUp() {
		Server.reset();
		AppRun.addCamera();
		c = AppRun.start();
		a = c.get();
		AppRun.login(a);
		// frames run only as the clock moves (until() moves it), so the ringing screen's endless pulse can't keep idle() busy
		ShadowChoreographer.setPaused(true);
	}

	private <T> T screen(Class<T> type) {
		until(type.getSimpleName(), () -> type.isInstance(AppRun.fragment(a)));
		return type.cast(AppRun.fragment(a));
	}

	/** The activity the application started last of that class, or null. */
	private static Intent started(Class<?> type) {
		Intent found = null, i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
				found = i;
		return found;
	}

	/** The visitor calls, the agent takes the call until it connects, then the visitor hangs up. */
	private String talk(String visitor) {
		String call = Server.call(visitor, true);
		AppRun.click(screen(IncomingCallFragment.class).getView(), R.id.incallAcceptButton);
		Robolectric.buildActivity(InCallActivity.class, started(InCallActivity.class)).setup();
		until("connected", () -> Server.log().contains("callWrap add " + call));
		Server.hangUp(call);
		Intent[] back = new Intent[1];
		until("back to the app", () -> (back[0] = started(LoginActivity.class)) != null);
		c.newIntent(back[0]); // the app asks Android to bring LoginActivity back (SINGLE_TOP)
		return call;
	}

	private View pick(int position) {
		ListView list = screen(CallWrapUpSelectFragment.class).getView().findViewById(R.id.listWrapupOptions);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return screen(CallWrapUpFormFragment.class).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The wrap-up names the call's visitor; a type opens the form filled with the visitor's details. */
	@Test
	public void wrapUpShowsVisitorAndTypeOpensFilledForm() {
		talk(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"));
		View select = screen(CallWrapUpSelectFragment.class).getView();
		assertTrue(text(select, R.id.footer), text(select, R.id.footer).matches("Call at .* with Dana Smith from Home"));
		ListView list = select.findViewById(R.id.listWrapupOptions);
		assertEquals(4, list.getAdapter().getCount());
		// brought forward again, the app keeps the wrap-up it shows rather than stacking it twice
		int depth = a.getSupportFragmentManager().getBackStackEntryCount();
		c.newIntent(a.getIntent());
		AppRun.idle();
		assertTrue(screen(CallWrapUpSelectFragment.class).getView() == select);
		assertEquals(depth, a.getSupportFragmentManager().getBackStackEntryCount());
		View form = pick(1);
		assertEquals("Appointment set", text(form, R.id.txtTitle));
		assertEquals("When?", text(form, R.id.callWrapupDescr));
		assertEquals("Dana Smith", text(form, R.id.callWrapUpName));
		assertEquals("dana@example.org", text(form, R.id.callWrapUpEmail));
		assertEquals("+1 555 0101", text(form, R.id.callWrapUpPhone));
	}

	/** The subject and fields reach the core; after SubmitCallWrap the next pending wrap-up shows, then the dashboard. */
	@Test
	public void submitSendsWrapThenNextThenDashboard() {
		String first = talk(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"));
		screen(CallWrapUpSelectFragment.class);
		// a second call interrupts the wrap-up, which is saved and closed; both wraps now wait
		String second = talk(Server.arrive("Lee Chan", "lee@example.org", "+1 555 0202"));
		View form = pick(0);
		assertEquals("Dana Smith", text(form, R.id.callWrapUpName));
		AppRun.type(form, R.id.editDescr, "Yearly plan");
		AppRun.click(form, R.id.submitButton);
		until("next wrap-up", () -> AppRun.fragment(a) instanceof CallWrapUpSelectFragment
				&& text(AppRun.fragment(a).getView(), R.id.footer).contains("Lee Chan"));
		assertTrue(Server.log().toString(), Server.log().contains("callWrap submit " + first + " 1 Yearly plan"));
		AppRun.click(pick(2), R.id.submitButton);
		screen(VanityFragment.class);
		assertTrue(Server.log().toString(), Server.log().contains("callWrap submit " + second + " 3 "));
	}

	/** Leaving the form saves it and it is offered again later; cancelling drops the wrap. */
	@Test
	public void leftWrapUpIsOfferedAgainAndCancelDropsIt() {
		String call = talk(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"));
		AppRun.type(pick(3), R.id.editDescr, "Wants a demo");
		// a call comes in over the form: the form saves and closes; the agent rejects the call
		String next = Server.call(Server.arrive("Lee Chan", null, null), true);
		View ring = screen(IncomingCallFragment.class).getView();
		assertTrue(Server.log().toString(), Server.log().contains("callWrap update " + call));
		AppRun.click(ring, R.id.incallRejectButton);
		assertEquals("Ended", Server.state(next));
		View form = pick(3);
		assertEquals("Wants a demo", text(form, R.id.editDescr));
		AppRun.click(form, R.id.btnLeft);
		AppRun.click(screen(CallWrapUpSelectFragment.class).getView(), R.id.cancelButton);
		screen(VanityFragment.class);
		assertTrue(Server.log().toString(), Server.log().contains("callWrap cancel " + call));
	}

	/** The form never finds fields missing (updateCallWrapup always passes), so empty fields are sent, with no alert. */
	@Test
	public void emptyFieldsAreSubmittedWithoutAlert() {
		String call = talk(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"));
		View form = pick(2);
		for (int id : new int[] { R.id.editDescr, R.id.callWrapUpName, R.id.callWrapUpEmail, R.id.callWrapUpPhone })
			AppRun.type(form, id, "");
		AppRun.click(form, R.id.submitButton);
		screen(VanityFragment.class);
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			TextView m = d.findViewById(android.R.id.message);
			assertTrue(m == null || !m.getText().toString().equals(a.getString(R.string.alert_enter_all_fields)));
		}
		assertTrue(Server.log().toString(), Server.log().contains("callWrap submit " + call + " 3 "));
	}

	/** No wrap-up for a call that never connected: the visitor hangs up while it rings. */
	@Test
	public void callEndedWhileRingingLeavesNoWrapUp() {
		String call = Server.call(Server.arrive("Dana Smith", null, null), true);
		screen(IncomingCallFragment.class);
		Server.hangUp(call);
		until("ended", () -> "Ended".equals(Server.state(call)));
		for (int i = 0; i < 20; i++) {
			AppRun.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(String.valueOf(AppRun.fragment(a)), !(AppRun.fragment(a) instanceof AutoSaveableFragment));
		assertTrue(Server.log().toString(), Server.log().stream().noneMatch(l -> l.startsWith("callWrap")));
		Intent back = started(LoginActivity.class);
		assertTrue(back == null || !"ACTION_CALL_WRAP_UP".equals(back.getAction()));
	}
}
