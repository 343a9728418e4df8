/*
 * Robolectric tests that feed Firebase-style data pushes straight into
 * FcmService.onMessageReceived, and the token into InstanceIDService. They then check what the app
 * did: activities and services it asked Android to start, notifications, toasts and entries in the
 * fake core's log. Most tests log in and send the LoginActivity to the background with
 * loginAndLeave, then hand the started intent back to it with bringBack, as Android does for a
 * singleTop activity. The Choreographer is paused so that idling can end while the ringing
 * animation runs, and frames() moves the clock 50 ms so the screen still draws.
 */
package com.velrebex.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.velrebex.core.AppRun;
import com.velrebex.core.InstacApp;
import com.velrebex.core.R;
import com.velrebex.core.service.LogsUpload;
import com.velrebex.core.ui.InCallActivity;
import com.velrebex.core.ui.IncomingCallFragment;
import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.ui.VanityFragment;
import com.velrebex.core.util.Util;
import com.velrebex.core.video.CallArguments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import appmodel.Server;

/** Pushes and the push token as Firebase hands them to the app's services, referrer and toast broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Controller of the current LoginActivity, set by loginAndLeave or callbackRings; bringBack
	 * and the tests that use c need one of these to have run first.
	 */
	private ActivityController<LoginActivity> c;

	@Before
	public void setUp() {
		// The fake server is reset and a camera is added before each test.
		Server.reset();
		AppRun.addCamera();
	}

	/** Firebase hands the service a data push: "type" (may be null) and the JSON "payload". */
	static void push(String type, String payload) {
		Map<String, String> data = new HashMap<>();
		// The type key is left out when null, as for call and chat pushes, which carry only a
		// payload.
		if (type != null)
			data.put("type", type);
		data.put("payload", payload);
		// The queue is cleared, so started() afterwards returns only what this push started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Every push goes to a newly created service instance.
		Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
		AppRun.idle();
	}

	/** Logs in, then the agent leaves the app: the session is suspended. */
	private LoginActivity loginAndLeave() {
		c = AppRun.start();
		AppRun.login(c.get());
		// Pausing and stopping puts the activity in the background.
		c.pause().stop();
		AppRun.idle();
		ShadowChoreographer.setPaused(true); // else the ringing pulse (infinite) keeps idle() drawing frames
		return c.get();
	}

	/** The activity the app last asked Android to start (from a service or receiver). */
	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Android hands the intent to the LoginActivity in the background (singleTop), which comes to the front. */
	private void bringBack(Intent i) {
		// The intent is delivered first, then the activity restarts and resumes, as when it comes
		// back to the front.
		c.newIntent(i).restart().resume();
		frames();
	}

	/** With frames paused (ShadowChoreographer) the screen draws only as the clock moves: 50 ms of it. */
	private static void frames() {
		AppRun.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static IncomingCallFragment ringing(LoginActivity a) {
		// Each poll draws 50 ms of frames before checking the shown fragment.
		AppRun.waitFor("the incoming-call screen", () -> {
			frames();
			return AppRun.fragment(a) instanceof IncomingCallFragment;
		});
		return (IncomingCallFragment) AppRun.fragment(a);
	}

	private static void tap(View v) {
		v.performClick();
		frames();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String text(Notification n) {
		// String.valueOf turns a missing text into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String video(String call, String visitor) {
		return "{\"callType\":\"video\",\"id\":\"" + call + "\",\"startTime\":1700000000,\"callerInfo\":{\"email\":\"dana@example.org\","
				+ "\"telephone\":\"+1 555 0101\",\"name\":\"Dana Smith\",\"visitorId\":\"" + visitor + "\"}}";
	}

	@Test
	public void tokenGoesToTheCoreAfterLoginAndOnRefresh() {
		String token = FirebaseInstanceId.getInstance().getToken();
		AppRun.login(AppRun.start().get());
		assertTrue(Server.log().contains("voipToken " + token));
		// The login already sent the token once, so the count before and after the refresh is
		// compared.
		int before = Collections.frequency(Server.log(), "voipToken " + token);
		// A refresh sends the same token to the core one more time.
		Robolectric.buildService(InstanceIDService.class).create().get().onTokenRefresh();
		assertEquals(before + 1, Collections.frequency(Server.log(), "voipToken " + token));
	}

	@Test
	public void videoPushWhileLoggedOutLogsInAndRingsForThatCall() {
		LoginActivity a = loginAndLeave();
		Server.reset(); // the session is gone; the stored email and password stay
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String call = Server.call(v, true);
		push(null, video(call, v));
		// The activity intent that the push started is delivered to the backgrounded
		// LoginActivity.
		bringBack(started());
		IncomingCallFragment f = ringing(a);
		assertEquals(call, f.getCallId());
		assertTrue(AppRun.texts(f.getView()).contains("Dana Smith"));
		// The app logged in again with the stored credentials.
		assertTrue(Server.log().contains("login " + AppRun.EMAIL));
		// Waits until the call manager holds arguments for this call.
		AppRun.waitFor("the core announces the call again", () -> InstacApp.getApplication().getVcManager().getCallArguments(call) != null);
		// Accepting starts InCallActivity.
		tap(f.getView().findViewById(R.id.incallAcceptButton));
		Intent in = started();
		assertEquals(InCallActivity.class.getName(), in.getComponent().getClassName());
	}

	@Test
	public void chatRequestPushNotifiesAcceptRejectAndARepeatCancelsIt() {
		loginAndLeave();
		String gone = Server.chat(Server.arrive("Lee", "lee@example.org", ""), null);
		push(null, "{\"callType\":\"chat\",\"id\":\"" + gone + "\"}");
		// Notifications are keyed by Util.getUniqueInt of the chat id, so a repeat push for the
		// same id reaches the same notification.
		Notification n = notifications().getNotification(Util.getUniqueInt(gone));
		assertEquals("Chat request", text(n));
		assertEquals("Accept", n.actions[0].title.toString());
		assertEquals("Reject", n.actions[1].title.toString());
		// A second push for the same chat removes its notification.
		push(null, "{\"callType\":\"chat\",\"id\":\"" + gone + "\"}");
		assertNull(notifications().getNotification(Util.getUniqueInt(gone)));

		String chat = Server.chat(Server.arrive("Dana Smith", "dana@example.org", ""), null);
		push(null, "{\"callType\":\"chat\",\"id\":\"" + chat + "\"}");
		// The Accept action's saved intent is handed to the activity, which accepts the chat with
		// the core.
		bringBack(shadowOf(notifications().getNotification(Util.getUniqueInt(chat)).actions[0].actionIntent).getSavedIntent());
		AppRun.waitFor("chat accepted", () -> "Accepted".equals(Server.state(chat)));
	}

	@Test
	public void chatMessagePushIsStoredAndNotified() {
		loginAndLeave();
		String v = Server.arrive("Dana Smith", "dana@example.org", "");
		String chat = Server.chat(v, null);
		push(null, "{\"from\":{\"id\":\"" + v + "\",\"type\":\"visitor\"},\"callId\":\"" + chat
				+ "\",\"time\":1700000000000,\"event\":{\"type\":\"msg\",\"data\":{\"text\":\"Are you there?\"}}}");
		// The message push opens the agent's database and stores the message as incoming.
		assertTrue(Server.log().contains("database " + AppRun.EMAIL));
		assertEquals(Collections.singletonList("in: Are you there?"), Server.messages(v));
		Notification n = notifications().getNotification(Util.getUniqueInt(chat));
		assertEquals("Are you there?", text(n));
		// Tapping the notification opens the chat with that visitor.
		assertEquals(v, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("EXTRA_OPEN_CHAT_WITH"));
		push(null, "{\"id\":\"" + chat + "\",\"endReason\":\"Caller hangup\"}"); // the visitor left: the notice goes
		assertNull(notifications().getNotification(Util.getUniqueInt(chat)));
	}

	@Test
	public void statePushAcceptedByAnotherAgentStopsTheRinging() {
		LoginActivity a = loginAndLeave();
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		String call = Server.call(v, true);
		push(null, video(call, v));
		// The ringing intent is kept before the state push arrives, then delivered afterwards.
		Intent ring = started();
		Server.answeredElsewhere(call, "Jamie Lee");
		push(null, "{\"id\":\"" + call + "\",\"state\":\"accepted\",\"answerByUser\":\"Jamie Lee\"}");
		bringBack(ring);
		frames();
		// The stale ringing intent only brings a toast; no incoming-call screen stays up.
		assertTrue(ShadowToast.showedToast("Call accepted by Jamie Lee"));
		assertFalse(AppRun.fragment(a) instanceof IncomingCallFragment);
		// The call's notification now says the caller hung up.
		assertEquals("Dana Smith hung up", text(notifications().getNotification(Util.getUniqueInt(call))));
	}

	/** The visitor v asks the logged-in agent for a call back: the app rings. */
	private IncomingCallFragment callbackRings(String v) {
		c = AppRun.start();
		AppRun.login(c.get());
		// Frames are paused for the same reason as in loginAndLeave, since the ringing screen
		// animates.
		ShadowChoreographer.setPaused(true);
		push("callback", "{\"call-ref\":\"ref-7\",\"visitor\":\"" + v + "\",\"visitor-info\":{\"name\":\"Dana Smith\",\"phone\":\"+1 555 0101\"}}");
		// The activity is still in front, so only the new intent is delivered, with no restart.
		c.newIntent(started());
		frames();
		return ringing(c.get());
	}

	@Test
	public void callbackPushRingsAndAnsweringCallsTheVisitorBack() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		IncomingCallFragment f = callbackRings(v);
		assertEquals("ref-7", f.getCallId());
		assertTrue(AppRun.texts(f.getView()).contains("Dana Smith"));
		tap(f.getView().findViewById(R.id.incallAcceptButton));
		// Accepting a callback calls the visitor back by video.
		assertTrue(Server.log().toString(), Server.log().contains("callback " + v + " video"));
	}

	/** A reject pressed while the connection is down waits for it, and is then carried out: no call back. */
	@Test
	public void callbackRejectedWhileOfflineIsNotAnsweredLater() {
		String v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		IncomingCallFragment f = callbackRings(v);
		AppRun.network(false);
		// The core drops the connection while the phone is offline.
		Server.dropConnection(4000);
		AppRun.idle();
		// The reject is pressed while the connection is down.
		tap(f.getView().findViewById(R.id.incallRejectButton));
		AppRun.network(true);
		AppRun.waitFor("the ringing screen closes", () -> {
			frames();
			return !(AppRun.fragment(c.get()) instanceof IncomingCallFragment);
		});
		// The app reconnected, and the reject was carried out without calling the visitor back.
		assertTrue(Server.log().contains("reconnect"));
		assertFalse(Server.log().toString(), Server.log().contains("callback " + v + " video"));
	}

	@Test
	public void returningVisitorPushNotifiesWithCallAndChat() {
		// The app is started but never logged in.
		AppRun.start();
		push("retvis", "{\"visitorId\":\"visitor-9\",\"info\":{\"email\":\"dana@example.org\"}}");
		Notification n = notifications().getNotification(Util.getUniqueInt("visitor-9"));
		assertEquals("dana@example.org is back", text(n));
		assertEquals("Call", n.actions[0].title.toString());
		// The Call action's intent carries ACTION_CALL_BACK.
		assertEquals("ACTION_CALL_BACK", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals("Chat", n.actions[1].title.toString());
	}

	@Test
	public void logsPushStartsTheLogUpload() {
		AppRun.start();
		push("LOGS", "{\"descr\":\"Agent reports no sound\"}");
		Intent up;
		// Started services are skipped until the one whose class name ends in LogsUpload.
		while (!(up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName().endsWith("LogsUpload"))
			;
		assertEquals(LogsUpload.class.getName(), up.getComponent().getClassName());
		assertEquals("Agent reports no sound", up.getStringExtra("EXTRA_MSG"));
		// The default is true, so this checks that the extra is really set to false.
		assertFalse(up.getBooleanExtra("EXTRA_FROM_USER", true));
	}

	@Test
	public void installReferrerOpensTheAgentLinkAndToastBroadcastShows() {
		Context app = RuntimeEnvironment.getApplication();
		// The install referrer broadcast carries the agent link as its referrer extra.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "https://shortlink.example/alex"));
		AppRun.idle();
		Intent i = started();
		// The receiver asks Android to view the referrer link.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://shortlink.example/alex", i.getDataString());
		// LoginActivity launched with that intent opens the agent's vanity screen after 1600 ms
		// and asks the core about the link's last path segment.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		AppRun.waitForFragment(a, VanityFragment.class);
		assertTrue(Server.log().contains("shortUrl alex"));

		// The toast broadcast shows the string as a toast.
		Util.sendActionToast(app, R.string.chat_request);
		AppRun.idle();
		assertEquals("Chat request", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushesActOnlyWhenTheSessionIsDownAndCredentialsAreStored() {
		AppRun.start();
		// Without stored credentials a video push starts nothing.
		push(null, video("call-1", "visitor-1")); // never logged in: no credentials to log in with
		assertNull(started());
		// A returning-visitor push with neither name nor email posts no notification.
		push("retvis", "{\"visitorId\":\"visitor-1\",\"info\":{}}"); // neither name nor email
		assertTrue(notifications().getAllNotifications().isEmpty());

		loginAndLeave();
		// An end with reason "Transferred" is not kept as the last push intent, while "Caller
		// hangup" is kept.
		push(null, "{\"id\":\"call-1\",\"state\":\"ended\",\"endReason\":\"Transferred\"}");
		assertNull(InstacApp.getApplication().getLastGcmIntent());
		push(null, "{\"id\":\"call-1\",\"state\":\"ended\",\"endReason\":\"Caller hangup\"}");
		assertEquals("call-1", InstacApp.getApplication().getLastGcmIntent().getStringExtra("id"));
		// a transfer rings whatever its type, with the party's details before the caller's
		push(null, "{\"id\":\"call-2\",\"callType\":\"chat\",\"transfer\":{\"partyInfo\":{\"name\":\"Jamie Lee\",\"sessionId\":\"visitor-7\"}},"
				+ "\"callerInfo\":{\"name\":\"Dana Smith\"}}");
		Intent ring = started();
		// The extras class loader must be set before the CallArguments extra can be unparcelled.
		ring.setExtrasClassLoader(CallArguments.class.getClassLoader());
		assertEquals("call-2", ring.getStringExtra("extra_incoming_call"));
		CallArguments args = ring.getParcelableExtra("extra_incoming_call_arguments");
		// The ringing screen gets the transfer party's name and session instead of the caller's.
		assertEquals("Jamie Lee visitor-7", args.getName() + " " + args.getSession());
		assertEquals("call-2", InstacApp.getApplication().getVcManager().getLastCallId());

		bringBack(new Intent(c.get(), LoginActivity.class)); // back in front: the core hands calls and chats itself
		String chat = Server.chat(Server.arrive("Lee", "", ""), null);
		push(null, "{\"callType\":\"chat\",\"id\":\"" + chat + "\"}");
		// With the app in front a chat request posts no notification.
		assertNull(notifications().getNotification(Util.getUniqueInt(chat)));
	}
}
