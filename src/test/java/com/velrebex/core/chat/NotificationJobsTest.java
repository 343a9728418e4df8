/*
 * Tests the app's notifications, their texts, their actions, and what tapping them opens. posted()
 * reads the shadow NotificationManager, action() picks a PendingIntent by its title, and tap()
 * replays that intent into the running LoginActivity. Pushes skip the network entirely: push()
 * builds a RemoteMessage from a map and hands it straight to a freshly set-up FcmService. The
 * stopped flag records whether background() has run, so tap() knows whether to resume the activity
 * through the full restart path or through a plain pause, new intent and resume.
 */
package com.velrebex.core.chat;

import static com.velrebex.core.chat.ChatRun.screen;
import static com.velrebex.core.chat.ChatRun.step;
import static com.velrebex.core.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrebex.core.R;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.push.FcmService;
import com.velrebex.core.ui.CallingFragment;
import com.velrebex.core.ui.ChatFragment;
import com.velrebex.core.ui.IncomingCallFragment;
import com.velrebex.core.ui.LoginActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import appmodel.Server;

/** The app's notifications, their texts and actions, and what tapping them opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
	private ActivityController<LoginActivity> c;
	private LoginActivity a;
	private String v;
	/**
	 * Set by background() and cleared by tap(); it selects which lifecycle path the next tap
	 * replays.
	 */
	private boolean stopped;

	@Before
	public void setUp() {
		c = ChatRun.start();
		a = c.get();
		// This visitor has a phone number; the others here pass null.
		v = Server.arrive("Dana Smith", "dana@example.org", "+1 555 0101");
		// Lets the arrival reach the app before the test starts.
		step();
	}

	private Notification posted() {
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected: none, or a second one left over, fails here.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static String text(Notification n) {
		// A missing text reads as "null", which then fails the equality checks.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static PendingIntent action(Notification n, String title) {
		for (Notification.Action x : n.actions)
			if (title.equals(String.valueOf(x.title)))
				return x.actionIntent;
		throw new AssertionError("no action " + title);
	}

	/** The app goes to the background: the session is suspended, so what happens reaches it as a push. */
	private void background() {
		ChatRun.background(c);
		stopped = true;
	}

	/** Taps what starts the intent at LoginActivity (SINGLE_TOP|CLEAR_TOP): the running activity gets onNewIntent; onResume clears the notifications. */
	private void tap(PendingIntent pi) throws Exception {
		// The PendingIntent is not sent; its saved intent is checked and delivered to the activity
		// by hand.
		Intent i = shadowOf(pi).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// The mask keeps just these two flag bits, so any other flags on the intent do not affect
		// the check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, i.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		if (stopped)
			ChatRun.foreground(c, i);
		else
			c.pause().newIntent(i).resume(); // "an activity will always be paused before receiving a new intent"
		stopped = false;
		step();
		// onResume is what clears the notifications, so they must all be gone after either path.
		assertTrue(shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	private static void push(String type, String payload) {
		Map<String, String> m = new HashMap<>();
		// With a null type the map holds only the payload, which is the shape the chat pushes
		// below use.
		if (type != null)
			m.put("type", type);
		m.put("payload", payload);
		Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(m));
	}

	@Test
	public void missedCallOffersChatBack() throws Exception {
		// The call is hung up while it is still ringing on the incoming screen, which is what
		// posts a missed-call notification offering both call and chat.
		String call = Server.call(v, true);
		screen(a, IncomingCallFragment.class);
		Server.hangUp(call);
		until("notification", () -> !shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		Notification n = posted();
		assertEquals(String.format(a.getString(R.string.caller_hung_up), "Dana Smith"), text(n));
		assertNotNull(action(n, a.getString(R.string.call)));
		tap(action(n, a.getString(R.string.chat)));
		assertEquals(v, ((ChatFragment) screen(a, ChatFragment.class)).getVisitor().getId());
	}

	@Test
	public void chatRequestNotificationAcceptsOrRejects() throws Exception {
		background();
		String chat = Server.chat(v, "Hello!");
		push(null, "{\"callType\":\"chat\",\"id\":\"" + chat + "\"}");
		Notification n = posted();
		assertEquals(a.getString(R.string.chat_request), text(n));
		tap(action(n, a.getString(R.string.accept)));
		until("accepted", () -> "Accepted".equals(Server.state(chat)));
		assertEquals(v, screen(a, ChatFragment.class).getVisitor().getId());

		String w = Server.arrive("Lee Park", "lee@example.org", null);
		// The accept tap above brought the app to the front, so it has to be sent back before the
		// second push.
		background();
		String other = Server.chat(w, "Hi");
		push(null, "{\"callType\":\"chat\",\"id\":\"" + other + "\"}");
		tap(action(posted(), a.getString(R.string.reject)));
		until("rejected", () -> Server.log().contains("rejectCall " + other));
		assertEquals("Ended", Server.state(other));
	}

	@Test
	public void chatMessageNotificationOpensTheChat() throws Exception {
		String chat = Server.chat(v, "Hello!");
		step();
		// The chat is accepted through the RTC manager directly rather than through the list, so
		// that a later message arrives as a push.
		JFacade.getInstance().getRTCManager().acceptChat(chat);
		// in the background the visitor's message arrives as a push
		background();
		push(null, "{\"callId\":\"" + chat + "\",\"time\":" + System.currentTimeMillis() + ",\"from\":{\"id\":\"" + v
				+ "\",\"type\":\"visitor\"},\"event\":{\"type\":\"msg\",\"data\":{\"text\":\"Are you there?\"}}}");
		Notification n = posted();
		assertEquals("Are you there?", text(n));
		assertEquals("Are you there?", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
		tap(n.contentIntent);
		assertEquals(v, screen(a, ChatFragment.class).getVisitor().getId());
	}

	@Test
	public void returningVisitorsOfferChatAndCallBack() throws Exception {
		com.velrebex.core.AppRun.addCamera();
		String w = Server.arrive("Lee Park", "lee@example.org", null);
		background();
		push("retvis", "{\"visitorId\":\"" + v + "\",\"info\":{\"name\":\"Dana Smith\"}}");
		push("retvis", "{\"visitorId\":\"" + w + "\",\"info\":{\"name\":\"Lee Park\"}}");
		List<Notification> all = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		List<String> texts = all.stream().map(NotificationJobsTest::text).collect(Collectors.toList());
		String back = a.getString(R.string.visitor_is_back);
		// Pushes for two different visitors give two notifications, not one replacing the other.
		assertEquals(2, texts.size()); // one each, side by side
		assertTrue(texts.containsAll(Arrays.asList(String.format(back, "Dana Smith"), String.format(back, "Lee Park"))));
		tap(action(all.get(texts.indexOf(String.format(back, "Dana Smith"))), a.getString(R.string.chat))); // the older one
		assertEquals(v, screen(a, ChatFragment.class).getVisitor().getId());

		// Sent while the app is in front; posted() needs exactly one notification, so the two
		// earlier ones must have been cleared by onResume.
		push("retvis", "{\"visitorId\":\"" + v + "\",\"info\":{\"name\":\"Dana Smith\"}}");
		tap(action(posted(), a.getString(R.string.call)));
		until("call back", () -> Server.log().contains("call " + v + " video"));
		screen(a, CallingFragment.class);
	}

	@Test
	public void callBackToAVisitorWhoLeftOnlySaysSoAndARepeatedChatPushClearsTheRequest() throws Exception {
		push("retvis", "{\"visitorId\":\"" + v + "\"}"); // no info: nothing to show
		// The name is empty, so the text falls back to the email.
		push("retvis", "{\"visitorId\":\"" + v + "\",\"info\":{\"name\":\"\",\"email\":\"dana@example.org\"}}");
		Notification n = posted();
		assertEquals(String.format(a.getString(R.string.visitor_is_back), "dana@example.org"), text(n));
		// The visitor leaves before the call action is tapped, so the app shows an alert and
		// places no call.
		Server.leave(v);
		step();
		tap(action(n, a.getString(R.string.call)));
		until("visitor left", () -> com.velrebex.core.AppRun.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.alert_visitor_left)));
		assertFalse(Server.log().contains("call " + v + " video"));

		String w = Server.arrive("Lee Park", "lee@example.org", null);
		background();
		String chat = Server.chat(w, "Hi");
		push(null, "{\"callType\":\"chat\",\"id\":\"" + chat + "\"}");
		posted();
		// The same chat pushed a second time removes the request notification instead of posting
		// another.
		push(null, "{\"callType\":\"chat\",\"id\":\"" + chat + "\"}");
		assertTrue(shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
