package com.velrebex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velrebex.core.AppRun;
import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.managers.VideoCallsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import appmodel.Server;

/** Jobs 20-31 (issue 7): incoming and outgoing video calls and what happens in them. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobsTest {
	private ActivityController<LoginActivity> controller;
	private LoginActivity a;

	@Before
	public void setUp() {
		Server.reset();
		AppRun.addCamera();
		for (int raw : new int[] { R.raw.call_ring, R.raw.call_ring_back, R.raw.second_call, R.raw.chat_new_mgs })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw)),
					new ShadowMediaPlayer.MediaInfo(30000, 0));
		controller = AppRun.start();
		a = controller.get();
		AppRun.login(a);
		// A ringing call pulses and blinks for ever: from here frames come only as the clock moves (until), not on
		// every idle, or idling would never end.
		ShadowChoreographer.setPaused(true);
	}

	/** AppRun.waitFor, letting 20 ms pass on the phone's clock each round. */
	private static void until(String what, BooleanSupplier c) {
		AppRun.waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return c.getAsBoolean();
		});
	}

	private static VideoCallsManager vcm() {
		return InstacApp.getApplication().getVcManager();
	}

	/** Catches the activity the app started from the application and starts it as Android would. */
	private InCallActivity inCall() {
		Intent[] i = new Intent[1];
		until("InCallActivity started", () -> {
			Intent n;
			while ((n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (n.getComponent() != null && n.getComponent().getClassName().equals(InCallActivity.class.getName()))
					i[0] = n;
			return i[0] != null;
		});
		return Robolectric.buildActivity(InCallActivity.class, i[0]).setup().get();
	}

	private IncomingCallFragment ringing(String c) {
		until("ringing screen", () -> AppRun.fragment(a) instanceof IncomingCallFragment);
		return (IncomingCallFragment) AppRun.fragment(a);
	}

	/** A visitor calls with video and the agent answers: returns the in-call screen, connected. */
	private InCallActivity answered(String v, String c) {
		AppRun.click(ringing(c).getView(), R.id.incallAcceptButton);
		InCallActivity call = inCall();
		until("connected", () -> vcm().getVideoCallByCallId(c) != null && vcm().getVideoCallByCallId(c).wasIceConnected());
		return call;
	}

	/** Jobs 1 and 2: the call rings with the visitor's details, is answered and connects with video both ways. */
	@Test
	public void incomingCallRingsAndIsAnswered() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		IncomingCallFragment ring = ringing(c);
		until("ring", () -> vcm().isRingtonePlaying());
		List<String> t = AppRun.texts(ring.getView());
		assertTrue(t.toString(), t.contains("Dana Smith") && t.contains("dana@example.org") && t.contains("+1 555 0101"));
		assertNotNull(((ImageView) ring.getView().findViewById(R.id.incomingCallerImage)).getDrawable());

		InCallActivity call = answered(v, c);
		assertTrue(Server.log().contains("acceptCall " + c));
		assertEquals("Accepted", Server.state(c));
		until("answer sent", () -> Server.log().contains("sdp " + c + " answer") && !Server.candidates(c).isEmpty());
		assertTrue(Server.sdp(c).contains("m=video"));
		until("remote video", () -> vcm().isRemoteVideoStarted(c));
		View root = call.getWindow().getDecorView();
		until("waiting hidden", () -> !root.findViewById(R.id.waitingToConnectContainer).isShown());
		assertTrue(AppRun.texts(root).contains("Dana Smith"));
		assertTrue(vcm().getVideoCallByCallId(c).getStartTime() > 0);
		assertTrue(!vcm().isRingtonePlaying());
	}

	/** Job 1 in the background: the call brings up the login screen with the call, as VideoCallsManager escalates. */
	@Test
	public void callRingingInBackgroundBringsUpTheApp() {
		controller.pause();
		String c = Server.call(Server.arrive("Lee", "", ""), true);
		Intent[] i = new Intent[1];
		until("login screen started", () -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), i[0].getComponent().getClassName());
		assertEquals(c, i[0].getStringExtra("extra_incoming_call"));
		controller.resume();
		controller.newIntent(i[0]);
		assertEquals(c, ringing(c).getArguments().getString("extra_incoming_call"));
	}

	/** Job 3: rejecting closes the ringing screen and ends the call; a visitor who gives up closes it as well. */
	@Test
	public void rejectAndCallerHangsUp() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		AppRun.click(ringing(c).getView(), R.id.incallRejectButton);
		until("list", () -> AppRun.fragment(a) instanceof VanityFragment);
		assertTrue(Server.log().contains("rejectCall " + c));
		assertEquals("Ended", Server.state(c));
		assertTrue(!vcm().isRingtonePlaying());

		String c2 = Server.call(v, true);
		ringing(c2);
		Server.hangUp(c2);
		until("list again", () -> AppRun.fragment(a) instanceof VanityFragment);
		assertTrue(ShadowToast.showedToast("Dana Smith hung up"));
	}

	/** Job 6: the agent hangs up (the wrap-up follows), then a visitor hangs up a second call. */
	@Test
	public void hangUpFromEitherSide() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		InCallActivity call = answered(v, c);
		AppRun.click(call.getWindow().getDecorView(), R.id.incallRejectButton);
		until("screen closed", call::isFinishing);
		assertTrue(Server.log().contains("hangupCall " + c));
		assertEquals("Ended", Server.state(c));
		Intent wrap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("ACTION_CALL_WRAP_UP", wrap.getAction());

		String c2 = Server.call(v, true);
		InCallActivity call2 = answered(v, c2);
		Server.hangUp(c2);
		until("screen closed", call2::isFinishing);
		assertTrue(!Server.log().contains("hangupCall " + c2));
	}
}
