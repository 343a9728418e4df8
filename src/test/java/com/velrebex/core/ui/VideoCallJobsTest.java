package com.velrebex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import appmodel.Server;

/** Jobs 20-31 (issue 7): incoming and outgoing video calls and what happens in them. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobsTest {
	private LoginActivity a;

	@Before
	public void setUp() {
		Server.reset();
		AppRun.addCamera();
		for (int raw : new int[] { R.raw.call_ring, R.raw.call_ring_back, R.raw.second_call, R.raw.chat_new_mgs })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw)),
					new ShadowMediaPlayer.MediaInfo(30000, 0));
		a = AppRun.start().get();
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

	@Test
	public void incomingCallRingsAndIsAnswered() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		until("ringing screen", () -> AppRun.fragment(a) instanceof IncomingCallFragment);
		IncomingCallFragment ring = (IncomingCallFragment) AppRun.fragment(a);
		until("ring", () -> vcm().isRingtonePlaying());
		List<String> t = AppRun.texts(ring.getView());
		assertTrue(t.toString(), t.contains("Dana Smith") && t.contains("dana@example.org") && t.contains("+1 555 0101"));

		AppRun.click(ring.getView(), R.id.incallAcceptButton);
		InCallActivity call = inCall();
		until("accepted", () -> "Accepted".equals(Server.state(c)));
		until("answer sent", () -> Server.sdp(c) != null && !Server.candidates(c).isEmpty());
		until("connected", () -> vcm().getVideoCallByCallId(c) != null && vcm().getVideoCallByCallId(c).wasIceConnected());
		System.out.println(Server.log());
		System.out.println(AppRun.texts(call.getWindow().getDecorView()));
	}
}
