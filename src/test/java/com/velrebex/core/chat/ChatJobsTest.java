/*
 * Chat tests driven through the Server model: setUp logs in with frames paused and has one visitor
 * arrive, then each test raises events on Server (chat, answeredElsewhere, inactive, a second
 * arrival) and checks both what the screens show and what Server records in its state, log and
 * message list. Screens are reached through ChatRun, whose tap, texts and screen helpers each move
 * the main looper's clock, because a ringing row animates for ever and a plain idle would never
 * finish. acceptFromList is the common opening for most tests: it rings a chat and accepts it from
 * the visitor list.
 */
package com.velrebex.core.chat;

import static com.velrebex.core.chat.ChatRun.pick;
import static com.velrebex.core.chat.ChatRun.row;
import static com.velrebex.core.chat.ChatRun.screen;
import static com.velrebex.core.chat.ChatRun.tap;
import static com.velrebex.core.chat.ChatRun.texts;
import static com.velrebex.core.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;
import com.velrebex.core.ui.CallingFragment;
import com.velrebex.core.ui.ChatFragment;
import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.ui.VanityFragment;
import com.velrebex.core.util.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appmodel.Server;

/** Chats with visitors from the visitor list and in the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * Kept in a field so a test can send the activity to the background and bring it back through
	 * ChatRun.
	 */
	private ActivityController<LoginActivity> c;
	private LoginActivity a;
	/**
	 * The visitor's id as Server.arrive returns it; row(), badge() and every Server assertion key
	 * on it.
	 */
	private String v;

	@Before
	public void setUp() {
		// ChatRun.start resets Server, logs in with frames running, then pauses frames, so from
		// here on every wait has to go through until or step to let the clock move.
		c = ChatRun.start();
		a = c.get();
		v = Server.arrive("Dana Smith", "dana@example.org", null);
	}

	/** The visitor opens a chat: the row rings; a tap accepts it and opens the chat with the visitor's text. */
	private ChatFragment acceptFromList(String first) {
		// Server.chat returns the chat's id, which the state and log checks below use; the paging
		// test passes null here because its messages were already sent.
		String c = Server.chat(v, first);
		// texts() steps the clock before reading, so each poll also gives the list a frame in
		// which to bind the ringing row.
		until("ringing row", () -> row(a, v) != null && texts(row(a, v)).contains(a.getString(R.string.info_chat)));
		// Tapping a ringing row accepts the chat, which is why both the Server state and the
		// logged acceptChat call are checked.
		tap(row(a, v));
		ChatFragment f = screen(a, ChatFragment.class);
		assertEquals("Accepted", Server.state(c));
		assertTrue(Server.log().contains("acceptChat " + c));
		return f;
	}

	@Test
	public void incomingChatIsAcceptedFromTheList() {
		ChatFragment f = acceptFromList("Hello!");
		until("visitor's text", () -> texts(f.getView()).contains("Hello!"));
		assertEquals("Dana Smith", ChatRun.text(f.getView(), R.id.visitorName));
	}

	@Test
	public void ringingChatIsAcceptedBySwipingItsRow() {
		String c = Server.chat(v, "Hello!");
		// row() returns the row's sliding front, so its parent holds the txtChat option that the
		// swipe uncovers.
		until("ringing row", () -> row(a, v) != null && ((View) row(a, v).getParent()).findViewById(R.id.txtChat).getVisibility() == View.VISIBLE);
		ChatRun.step(); // the chat's message and the list's rebinding arrive before the swipe
		View rowView = (View) row(a, v).getParent();
		RecyclerView list = a.findViewById(R.id.ongoingCallContainerRecyclerView);
		// The swipe starts 10 px inside the right edge and moves left in 20 px steps across the
		// row's full width; with a 720 px row, DOWN lands at at[0]+710, the last MOVE at at[0]-10,
		// and UP at at[0]+10.
		int[] at = new int[2];
		rowView.getLocationOnScreen(at);
		float y = at[1] + rowView.getHeight() / 2f;
		touch(list, android.view.MotionEvent.ACTION_DOWN, at[0] + rowView.getWidth() - 10, y);
		for (int dx = 20; dx <= rowView.getWidth(); dx += 20)
			touch(list, android.view.MotionEvent.ACTION_MOVE, at[0] + rowView.getWidth() - 10 - dx, y);
		touch(list, android.view.MotionEvent.ACTION_UP, at[0] + 10, y);
		View chat = rowView.findViewById(R.id.txtChat);
		assertTrue(chat.isShown());
		assertTrue(row(a, v).getTranslationX() < 0); // the row stays open, its options uncovered
		chat.getLocationOnScreen(at);
		// The uncovered option is pressed at its centre through the list's own touch dispatch, the
		// same path a finger on the open row would take.
		touch(list, android.view.MotionEvent.ACTION_DOWN, at[0] + chat.getWidth() / 2f, at[1] + chat.getHeight() / 2f);
		touch(list, android.view.MotionEvent.ACTION_UP, at[0] + chat.getWidth() / 2f, at[1] + chat.getHeight() / 2f);
		screen(a, ChatFragment.class);
		assertEquals("Accepted", Server.state(c));
	}

	/** A touch at screen coordinates, as the window hands it to the list. */
	private static void touch(View list, int action, float x, float y) {
		// touch takes screen coordinates, but dispatchTouchEvent expects coordinates local to the
		// list, so the list's screen position is subtracted; a list at y=100 that is touched at
		// y=250 receives y=150.
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
		e.offsetLocation(-at[0], -at[1]);
		list.dispatchTouchEvent(e);
		e.recycle();
		// The step after each event runs whatever the list posted and gives it 20 ms of clock time
		// before the next event arrives.
		ChatRun.step();
	}

	@Test
	public void messagesGoBothWaysAndUnreadCountsWhileClosed() throws Exception {
		ChatFragment f = acceptFromList("Hello!");
		// the chat is open: the code tries a new chat call first, gets 4014 and sends over the open one
		AppRun.type(f.getView(), R.id.chatMessageEdit, "How can I help?");
		tap(f.getView().findViewById(R.id.chatMessageSendButton));
		assertTrue(Server.log().contains("message to " + v + ": How can I help?"));
		// Sending clears the input box.
		assertEquals("", ChatRun.text(f.getView(), R.id.chatMessageEdit));
		until("sent text", () -> texts(f.getView()).contains("How can I help?"));

		Server.chat(v, "Where is my order?");
		until("received text", () -> texts(f.getView()).contains("Where is my order?"));
		// to the background and back: the chat shows its messages again
		ChatRun.background(c);
		ChatRun.foreground(c, null);
		until("messages again", () -> texts(f.getView()).containsAll(java.util.Arrays.asList("Hello!", "How can I help?", "Where is my order?")));
		View in = rowWith(f, "Where is my order?");
		// The incoming row's time must match TimeUtil's short form of the current time, with
		// milliseconds divided down to seconds.
		assertEquals(TimeUtil.getMessageShortTime(System.currentTimeMillis() / 1000), ChatRun.text(in, R.id.chatRowInTimeText));

		tap(f.getView().findViewById(R.id.btnBack));
		screen(a, VanityFragment.class);
		Server.chat(v, "Hello?");
		// The badge sits on the list row while the chat is closed; a single message received away
		// from the chat must read 1.
		until("unread badge", () -> badge() != null && badge().isShown() && "1".equals(ChatRun.text(badge(), R.id.chatBadge)));
		// opening the chat resets the count
		tap(row(a, v));
		screen(a, ChatFragment.class);
		tap(AppRun.fragment(a).getView().findViewById(R.id.btnBack));
		screen(a, VanityFragment.class);
		until("badge gone", () -> badge() != null && !badge().isShown());
	}

	/**
	 * The agent starts the chat here, not the visitor, so the input comes filled with the default
	 * text, and sending it opens a chat on Server that holds just that outgoing message.
	 */
	@Test
	public void agentStartsAChatFromTheList() {
		until("row", () -> row(a, v) != null);
		tap(row(a, v));
		ChatFragment f = screen(a, ChatFragment.class);
		String text = a.getString(R.string.chat_msg_default);
		assertEquals(text, ChatRun.text(f.getView(), R.id.chatMessageEdit));
		tap(f.getView().findViewById(R.id.chatMessageSendButton));
		assertTrue(Server.log().toString(), Server.log().contains("chat " + v));
		assertEquals("[out: " + text + "]", Server.messages(v).toString());
		until("sent text", () -> texts(f.getView()).contains(text));
	}

	@Test
	public void olderMessagesPageInWhenScrollingUp() {
		// Thirty messages are queued before the chat is accepted, so the chat opens on its newest
		// page only.
		for (int i = 1; i <= 30; i++)
			Server.chat(v, "Message " + i);
		ChatFragment f = acceptFromList(null);
		RecyclerView list = f.getView().findViewById(R.id.chatList);
		until("newest page", () -> texts(list).contains("Message 30"));
		int shown = list.getAdapter().getItemCount();
		// A scroll far beyond any real height goes straight to the top and asks for the previous
		// page.
		list.scrollBy(0, -100000);
		// the older page is laid out with the reading position kept; scrolling up again shows the oldest,
		// and nothing older is left
		LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
		// The older page adds exactly 10 items, and a first fully visible position above 0 shows
		// the reading position was kept rather than jumping to the top.
		until("older page", () -> list.getAdapter().getItemCount() == shown + 10 && lm.findFirstCompletelyVisibleItemPosition() > 0);
		list.scrollBy(0, -100000);
		until("oldest message", () -> texts(list).contains("Message 1"));
		until("nothing older", () -> a.getString(R.string.chat_history_no_more).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void chatMenuAsksInfoTransfersAndCalls() throws Exception {
		// The call picked at the end of this test opens a calling screen that needs the front
		// camera.
		AppRun.addCamera();
		ChatFragment f = acceptFromList("Hello!");
		tap(f.getView().findViewById(R.id.btnMore));
		pick(a.getString(R.string.request_info));
		assertTrue(Server.askedForInfo(v));
		assertEquals(a.getString(R.string.info_asked), ShadowToast.getTextOfLatestToast());

		tap(f.getView().findViewById(R.id.btnMore));
		pick(a.getString(R.string.transfer));
		pick("Jamie Lee");
		// the dialog's video box starts checked for a video-capable visitor, so the chat goes as a video transfer
		assertTrue(Server.log().toString(), Server.log().stream().anyMatch(s -> s.matches("transfer \\S+ ep-2 video")));
		until("transfer banner", () -> texts(f.getView()).contains(a.getString(R.string.transfer_call_in_progress)));

		tap(f.getView().findViewById(R.id.btnMore));
		pick(a.getString(R.string.call));
		assertTrue(Server.log().toString(), Server.log().contains("call " + v + " video"));
		screen(a, CallingFragment.class);
	}

	@Test
	public void engagedVisitorAsksBeforeSendingOthersOnlyNotifyAndIdleLocksInput() {
		// The row is only waited for, not tapped, so the chat stays ringing until Server reports
		// someone else answered it.
		String c = Server.chat(v, "Hello!");
		until("ringing row", () -> row(a, v) != null);
		Server.answeredElsewhere(c, "Jamie Lee");
		until("helped by Jamie", () -> texts(row(a, v)).contains(String.format(a.getString(R.string.info_being_helped_by), "Jamie Lee")));
		tap(row(a, v));
		ChatFragment f = screen(a, ChatFragment.class);
		until("state", () -> texts(f.getView()).contains(String.format(a.getString(R.string.info_being_helped_by), "Jamie Lee")));
		// An engaged chat opens with an empty input, unlike the default text an agent-started chat
		// gets.
		assertEquals("", ChatRun.text(f.getView(), R.id.chatMessageEdit));
		AppRun.type(f.getView(), R.id.chatMessageEdit, "Can I help too?");
		tap(f.getView().findViewById(R.id.chatMessageSendButton));
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.are_you_sure_you_want_to_send_message), shadowOf(d).getMessage().toString());
		// Declining the confirmation sends nothing: only the visitor's opening message remains.
		tap(d.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
		assertEquals("[in: Hello!]", Server.messages(v).toString());
		tap(f.getView().findViewById(R.id.chatMessageSendButton));
		tap(((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertEquals("[in: Hello!, out: Can I help too?]", Server.messages(v).toString());

		// another visitor's message while this chat is open only raises the app's "new message" notification
		Server.chat(Server.arrive("Lee Park", "lee@example.org", null), "Hi");
		until("notification", () -> !shadowOf((android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		android.app.Notification n = shadowOf((android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(a.getString(R.string.new_message), String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
		// The notification does not switch screens; the open chat is still this visitor's.
		assertEquals(v, ((ChatFragment) AppRun.fragment(a)).getVisitor().getId());

		Server.inactive(v);
		// An inactive visitor disables the input and swaps its hint.
		until("input locked", () -> !f.getView().findViewById(R.id.chatMessageEdit).isEnabled());
		assertEquals(a.getString(R.string.inactive_user), ((android.widget.EditText) f.getView().findViewById(R.id.chatMessageEdit)).getHint().toString());
	}

	/**
	 * Returns null while the visitor has no row, so until conditions can poll before the list
	 * binds it.
	 */
	private View badge() {
		View r = row(a, v);
		return r == null ? null : ((View) r.getParent()).findViewById(R.id.chatBadge);
	}

	/**
	 * Only rows currently laid out as children of the chat list are searched; a message scrolled
	 * off screen fails the test.
	 */
	private static View rowWith(ChatFragment f, String text) {
		RecyclerView list = f.getView().findViewById(R.id.chatList);
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}
}
