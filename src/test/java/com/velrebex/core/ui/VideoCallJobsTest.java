package com.velrebex.core.ui;

import static com.velrebex.core.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.AppRun;
import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.managers.VideoCallsManager;
import com.velrebex.core.video.VideoCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import appmodel.Server;

/** Incoming and outgoing video calls and what happens in them. */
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
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		controller = AppRun.start();
		a = controller.get();
		AppRun.login(a);
		// A ringing call pulses and blinks for ever: from here frames come only as the clock moves (until), not on
		// every idle, or idling would never end.
		ShadowChoreographer.setPaused(true);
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
		until("ringing screen", () -> AppRun.fragment(a) instanceof IncomingCallFragment
				&& c.equals(((IncomingCallFragment) AppRun.fragment(a)).getCallId()));
		return (IncomingCallFragment) AppRun.fragment(a);
	}

	/** A visitor calls with video and the agent answers: returns the in-call screen, connected. */
	private InCallActivity answered(String c) {
		AppRun.click(ringing(c).getView(), R.id.incallAcceptButton);
		InCallActivity call = inCall();
		until("connected", () -> vcm().getVideoCallByCallId(c) != null && vcm().getVideoCallByCallId(c).wasIceConnected());
		return call;
	}

	/** The call rings with the visitor's details, is answered and connects with video both ways. */
	@Test
	public void incomingCallRingsAndIsAnswered() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		IncomingCallFragment ring = ringing(c);
		until("ring", () -> vcm().isRingtonePlaying());
		List<String> t = AppRun.texts(ring.getView());
		assertTrue(t.toString(), t.contains("Dana Smith") && t.contains("dana@example.org") && t.contains("+1 555 0101"));
		assertNotNull(((ImageView) ring.getView().findViewById(R.id.incomingCallerImage)).getDrawable());

		InCallActivity call = answered(c);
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

	/** In the background, the call brings up the login screen with the call, as VideoCallsManager escalates. */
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
		ringing(c);
	}

	/** Rejecting closes the ringing screen and ends the call; a visitor who gives up closes it as well. */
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

	/** The agent hangs up (the wrap-up follows), then a visitor hangs up a second call. */
	@Test
	public void hangUpFromEitherSide() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		InCallActivity call = answered(c);
		AppRun.click(call.getWindow().getDecorView(), R.id.incallRejectButton);
		until("screen closed", call::isFinishing);
		assertTrue(Server.log().contains("hangupCall " + c));
		assertEquals("Ended", Server.state(c));
		Intent[] wrap = new Intent[1]; // started when the core's CallEnded arrives, after the screen closed
		until("wrap-up started", () -> (wrap[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("ACTION_CALL_WRAP_UP", wrap[0].getAction());

		String c2 = Server.call(v, true);
		InCallActivity call2 = answered(c2);
		Server.hangUp(c2);
		until("screen closed", call2::isFinishing);
		assertTrue(!Server.log().contains("hangupCall " + c2));

		// hung up while the call screen was opening: the caller-hung-up path opens the chat with the visitor
		String c3 = Server.call(v, true);
		AppRun.click(ringing(c3).getView(), R.id.incallAcceptButton);
		Server.hangUp(c3);
		AppRun.idle();
		InCallActivity call3 = inCall();
		assertTrue(call3.isFinishing());
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("ACTION_CALL_BACK_CHAT", i.getAction());
		assertEquals(v, i.getStringExtra("EXTRA_OPEN_CHAT_WITH"));
		assertEquals(c3, i.getStringExtra("id"));
	}

	/** Our other device rejects a call ringing here (the ringing screen closes), then takes over one running here. */
	@Test
	public void otherDeviceRejectsOrTakesOver() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		ringing(c);
		Server.rejectedByMe(c);
		until("ringing screen closed", () -> AppRun.fragment(a) instanceof VanityFragment && !vcm().isRingtonePlaying());

		String c2 = Server.call(v, true);
		InCallActivity call = answered(c2);
		until("wrap entry", () -> Server.log().contains("callWrap add " + c2));
		Server.pickedUpByOther(c2);
		until("call closed here", () -> call.isFinishing() && !vcm().isPcCreated(c2));
		assertTrue(Server.log().contains("callWrap delete " + c2));
		assertEquals("Accepted", Server.state(c2));
	}

	/** The channel drops during the call and comes back: the call is restored (a new offer, connected), not ended. */
	@Test
	public void callRestoredWhenTheChannelComesBack() {
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		InCallActivity call = answered(c);
		Server.dropConnection(4000);
		InCallActivity back = inCall();
		assertTrue(call.isFinishing() && Server.log().contains("reconnect"));
		until("restored", () -> Server.log().contains("sdp " + c + " offer") && vcm().getVideoCallByCallId(c).wasIceConnected()
				&& !vcm().getVideoCallByCallId(c).isIsReconnecting());
		assertTrue(ShadowToast.showedToast(back.getString(R.string.reconnecting)));
		assertEquals("Accepted", Server.state(c));
	}

	/** Rules: a second visitor calling during a call is turned away with a missed-call notice; no answer while the phone is off hook. */
	@Test
	public void busyRules() {
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		InCallActivity call = answered(c);
		String c2 = Server.call(Server.arrive("Lee Park", "lee@example.org", ""), true);
		until("second call rejected", () -> "Ended".equals(Server.state(c2)));
		assertTrue(Server.log().contains("rejectCall " + c2));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		until("missed call notice", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> "Lee Park hung up".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
		AppRun.click(call.getWindow().getDecorView(), R.id.incallRejectButton);
		until("call ended", () -> "Ended".equals(Server.state(c)));

		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		String c3 = Server.call(Server.arrive("Sam", "", ""), true);
		AppRun.click(ringing(c3).getView(), R.id.incallAcceptButton);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(!Server.log().contains("acceptCall " + c3));
		assertEquals("Ringing", Server.state(c3));
	}

	/** Mute, speaker, camera off and on, and the back camera, each reaching the peer as the code sends it. */
	@Test
	public void inCallControls() {
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		View root = answered(c).getWindow().getDecorView();
		AppRun.click(root, R.id.incallMicrophoneButton);
		assertTrue(vcm().getAudioManager().isMicrophoneMute());
		AppRun.click(root, R.id.incallMicrophoneButton);
		assertTrue(!vcm().getAudioManager().isMicrophoneMute());
		until("mute sent", () -> Collections.frequency(Server.log(), "event " + c + " Muted") == 1
				&& Collections.frequency(Server.log(), "event " + c + " Unmuted") == 2);

		boolean speaker = vcm().getAudioManager().isSpeakerphoneOn();
		AppRun.click(root, R.id.incallSpeakerButton);
		assertEquals(!speaker, vcm().getAudioManager().isSpeakerphoneOn());

		// camera off and on again renegotiate (a new offer), the back camera is switched to on the same connection
		int[] item = { 2, 1, 0 };
		for (int i = 0; i < 3; i++) {
			int offers = Collections.frequency(Server.log(), "sdp " + c + " offer");
			root.findViewById(R.id.incallCameraButton).setEnabled(true);
			AppRun.click(root, R.id.incallCameraButton);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item[i]);
			int state = i;
			until("camera " + i, () -> vcm().getVideoCallByCallId(c).getCameraState() == state
					&& Collections.frequency(Server.log(), "sdp " + c + " offer") == offers + (state < 2 ? 1 : 0));
		}
		assertEquals(2, vcm().getVideoCallByCallId(c).getCameraState());
	}

	/** Recording starts and stops from the call, with its indicator (the seeded account allows it). */
	@Test
	public void recordTheCall() {
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		View root = answered(c).getWindow().getDecorView();
		AppRun.click(root, R.id.incallRecordButton);
		until("recording", () -> root.findViewById(R.id.incallRecordingIndicator).isShown());
		assertTrue(Server.log().contains("recording " + c + " true"));
		AppRun.click(root, R.id.incallRecordButton);
		until("stopped", () -> !root.findViewById(R.id.incallRecordingIndicator).isShown());
		assertTrue(Server.log().contains("recording " + c + " false"));
	}

	/** The transfer dialog lists the seeded agents and groups; choosing one transfers, and the chat it opens cancels it. */
	@Test
	public void transferTheCall() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String c = Server.call(v, true);
		View root = answered(c).getWindow().getDecorView();
		AppRun.click(root, R.id.btnTransfer);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.findViewById(R.id.transferList);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.transferTextView)).getText().toString());
		assertEquals(new HashSet<>(Arrays.asList("Sales team", "Jamie Lee")), new HashSet<>(names));
		list.getAdapter().getView(names.indexOf("Jamie Lee"), null, list).performClick();
		AppRun.idle();
		assertTrue(!d.isShowing());
		assertTrue(Server.log().toString(), Server.log().stream().anyMatch(l -> l.startsWith("transfer " + c + " ") && l.endsWith(" video")));
		// the transfer opens the chat with the visitor, whose banner cancels it
		Intent[] chat = new Intent[1];
		until("chat opened", () -> (chat[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(v, chat[0].getStringExtra("open_chat_for_user_id"));
		controller.pause();
		controller.newIntent(chat[0]);
		controller.resume();
		until("chat", () -> AppRun.fragment(a) instanceof ChatFragment);
		View banner = AppRun.fragment(a).getView();
		until("transfer banner", () -> banner.findViewById(R.id.transferCancel).isShown());
		AppRun.click(banner, R.id.transferCancel);
		until("cancelled", () -> Server.log().contains("cancelTransfer " + v));
		until("banner says cancelled", () -> AppRun.texts(banner).contains(a.getString(R.string.transfer_canceled))
				&& !banner.findViewById(R.id.transferCancel).isShown());
		assertEquals("Accepted", Server.state(c));
	}

	/** While the transfer dialog is open, its list follows targets going away and coming back. */
	@Test
	public void transferListFollowsAvailability() {
		View root = answered(Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true)).getWindow().getDecorView();
		AppRun.click(root, R.id.btnTransfer);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.findViewById(R.id.transferList);
		Server.endpointAvailable("Jamie Lee", false);
		until("Jamie gone", () -> AppRun.texts(list).equals(Arrays.asList("Sales team")));
		Server.endpointAvailable("Sales team", false);
		until("nobody", () -> d.findViewById(R.id.transferNobody).isShown() && !list.isShown());
		Server.endpointAvailable("Jamie Lee", true);
		until("Jamie back", () -> AppRun.texts(list).equals(Arrays.asList("Jamie Lee")));
	}

	/** The agent asks a visitor with no details for them; the answer fills in the call screen. */
	@Test
	public void askTheVisitorForContactInfo() {
		String v = Server.arrive("Pat", "", "");
		String c = Server.call(v, true);
		View root = answered(c).getWindow().getDecorView();
		AppRun.click(root, R.id.requestInfoButton);
		assertTrue(Server.askedForInfo(v));
		Server.update(v, null, "pat@example.org", "+1 555 0199");
		until("details shown", () -> AppRun.texts(root).contains("pat@example.org") && AppRun.texts(root).contains("+1 555 0199"));
		assertTrue(!root.findViewById(R.id.requestInfoButton).isShown());
	}

	/** A phone call holds the video call and resumes it, the proximity sensor darkens the screen, poor network shows and clears. */
	@Test
	public void interruptions() {
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		InCallActivity call = answered(c);
		View root = call.getWindow().getDecorView();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "+1 555 0199");
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		AppRun.idle();
		assertTrue(vcm().isCallOnHold(c) && Server.log().contains("event " + c + " Hold"));
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE); // the phone call ends; audio focus is granted at once
		AppRun.idle();
		List<String> log = Server.log();
		assertTrue(log.toString(), !vcm().isCallOnHold(c) && log.lastIndexOf("event " + c + " Resume") > log.indexOf("event " + c + " Hold"));

		ShadowSensorManager sm = shadowOf((SensorManager) call.getSystemService(Context.SENSOR_SERVICE));
		Sensor proximity = ((SensorManager) call.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		until("screen off", () -> call.getWindow().getAttributes().screenBrightness == 0f);
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 100 }).build());
		until("screen on", () -> call.getWindow().getAttributes().screenBrightness == 1f);

		Server.signal(c, "PoorNetwork");
		until("poor network shown", () -> root.findViewById(R.id.poorNetwork).isShown());
		Server.signal(c, "ClearPoorNetwork");
		until("poor network cleared", () -> !root.findViewById(R.id.poorNetwork).isShown());
	}

	/** Touches the screen at (x, y) as a finger does: down, moves to (toX, y), up. */
	private void touch(float x, float y, float toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
		until("settled", () -> true);
	}

	/** Swipes the visitor's row in the list open and taps the option. */
	private void swipeRow(int option) {
		RecyclerView list = AppRun.fragment(a).getView().findViewById(R.id.ongoingCallContainerRecyclerView);
		until("row", () -> list.getChildCount() > 0 && list.getChildAt(0).getWidth() > 0);
		int[] at = new int[2];
		View row = list.getChildAt(0);
		row.getLocationOnScreen(at);
		float y = at[1] + row.getHeight() / 2f;
		touch(at[0] + row.getWidth() - 5, y, at[0] + 5);
		View o = row.findViewById(option);
		until("option shown", () -> o.isShown());
		o.getLocationOnScreen(at);
		touch(at[0] + o.getWidth() / 2f, at[1] + o.getHeight() / 2f, at[0] + o.getWidth() / 2f);
	}

	/** Calling a visitor from the list shows the calling screen until the visitor answers; a second call is cancelled. */
	@Test
	public void callAVisitorAndCancel() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		swipeRow(R.id.txtCall);
		until("calling screen", () -> AppRun.fragment(a) instanceof CallingFragment);
		assertTrue(Server.log().toString(), Server.log().contains("call " + v + " video"));
		String c = lastCall();
		Server.answer(c);
		InCallActivity call = inCall();
		until("connected", () -> vcm().getVideoCallByCallId(c) != null && vcm().getVideoCallByCallId(c).wasIceConnected());
		assertTrue(Server.sdp(c), Server.sdp(c).contains("m=video"));
		AppRun.click(call.getWindow().getDecorView(), R.id.incallRejectButton);
		until("ended", () -> "Ended".equals(Server.state(c)));

		// audio only: the code calls so from the prospect's choice dialog; the agent's screens reach the same method
		a.makeVideoCallWithParticipantId(v, true);
		until("calling again", () -> AppRun.fragment(a) instanceof CallingFragment);
		String c2 = lastCall();
		assertTrue(Server.log().contains("call " + v + " audio"));
		AppRun.click(AppRun.fragment(a).getView(), R.id.incallRejectButton);
		until("cancelled", () -> "Ended".equals(Server.state(c2)) && AppRun.fragment(a) instanceof VanityFragment);
		assertTrue(Server.log().contains("hangupCall " + c2));
	}

	/** The call the calling screen shows. */
	private String lastCall() {
		return AppRun.fragment(a).getArguments().getString("call-id-argument");
	}

	/** Leaving the call for the list, a tap on the visitor's row or a relaunch returns to the running call. */
	@Test
	public void returnToTheCall() {
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		InCallActivity call = answered(c);
		AppRun.click(call.getWindow().getDecorView(), R.id.navigationBarBackButton);
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("Accepted", Server.state(c));
		RecyclerView list = AppRun.fragment(a).getView().findViewById(R.id.ongoingCallContainerRecyclerView);
		until("row", () -> list.getChildCount() > 0 && list.getChildAt(0).getWidth() > 0);
		int[] at = new int[2];
		list.getChildAt(0).getLocationOnScreen(at);
		touch(at[0] + 20, at[1] + 20, at[0] + 20);
		Intent fromList = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c, fromList.getStringExtra("call-id-argument"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(a, LoginActivity.class);
		controller.newIntent(launcher);
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(c, again.getStringExtra("call-id-argument"));
	}

	/** The visitor, camera off, shares the screen: the app answers the share and shows it full screen; the share stops, the call goes on. */
	@Test
	public void visitorSharesTheScreen() {
		String c = Server.call(Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101"), true);
		InCallActivity call = answered(c);
		View root = call.getWindow().getDecorView(), pip = root.findViewById(R.id.pip_video_view), caller = root.findViewById(R.id.incallCallerImageLayout);
		Server.signal(c, "VideoStopped");
		until("own video full screen", () -> caller.isShown() && !pip.isShown());
		String s = Server.screenShare(c, true);
		until("share answered", () -> Server.log().contains("sdp " + s + " answer") && !Server.candidates(s).isEmpty());
		assertTrue(Server.sdp(s), Server.sdp(s).contains("m=video") && Server.sdp(s).contains("a=recvonly") && !Server.sdp(s).contains("m=audio"));
		VideoCall share = vcm().getCurrentCalls().get(s);
		assertTrue(share.isScreenShare() && c.equals(share.getRefVideoCallId()));
		until("share full screen", () -> share.wasIceConnected() && pip.isShown() && !caller.isShown());

		Server.screenShare(c, false);
		until("share gone", () -> !vcm().getCurrentCalls().containsKey(s) && caller.isShown() && !pip.isShown());
		assertEquals("Accepted", Server.state(c));
		assertTrue(!call.isFinishing() && vcm().getVideoCallByCallId(c).wasIceConnected());
	}
}
