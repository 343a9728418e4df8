package com.velrebex.core.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;
import com.velrebex.core.jni.JParticipant;
import com.velrebex.core.ui.LoginActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

import appmodel.Server;

/** Drives the chat screens: a ringing row blinks for ever, so frames here wait for the clock, moved a frame at a time. */
final class ChatRun {
	private ChatRun() {
	}

	static ActivityController<LoginActivity> start() {
		Server.reset();
		ShadowChoreographer.setPaused(false);
		ActivityController<LoginActivity> c = AppRun.start();
		AppRun.login(c.get());
		ShadowChoreographer.setPaused(true);
		return c;
	}

	/** The app goes to the background: LoginActivity stops and suspends the session. */
	static void background(ActivityController<LoginActivity> c) {
		c.pause().stop();
		step();
	}

	/**
	 * Back to the front, by the intent i if not null: Android runs onRestart, onStart (the app resumes the session),
	 * onNewIntent and onResume at once; the server's answer comes later over the network, so the core waits here.
	 */
	static void foreground(ActivityController<LoginActivity> c, android.content.Intent i) throws Exception {
		synchronized (Class.forName("appmodel.Core")) {
			c.restart();
			if (i != null)
				c.newIntent(i);
			c.resume();
		}
		step();
	}

	static void step() {
		AppRun.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		AppRun.idle();
	}

	static <T extends Fragment> T screen(LoginActivity a, Class<T> type) {
		AppRun.until(type.getSimpleName(), () -> type.isInstance(AppRun.fragment(a)));
		return type.cast(AppRun.fragment(a));
	}

	static void tap(View v) {
		v.performClick();
		step();
	}

	static List<String> texts(View v) {
		step();
		return AppRun.texts(v);
	}

	/** The visitor's row on the list (its front, which takes the taps), or null. */
	static View row(LoginActivity a, String visitorId) {
		RecyclerView list = a.findViewById(R.id.ongoingCallContainerRecyclerView);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View front = list.getChildAt(i).findViewById(R.id.rowFront);
			if (front != null && front.getTag() instanceof JParticipant && ((JParticipant) front.getTag()).getId().equals(visitorId))
				return front;
		}
		return null;
	}

	/** Taps the item with that text in the last list shown in a popup window (a popup menu's or a dialog's). */
	static void pick(String text) throws Exception {
		Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		List<?> roots = (List<?>) f.get(g);
		for (int r = roots.size() - 1; r >= 0; r--) {
			ListView list = find((View) roots.get(r));
			for (int i = 0; list != null && i < list.getChildCount(); i++)
				if (AppRun.texts(list.getChildAt(i)).contains(text)) {
					View item = list.getChildAt(i);
					if (!item.performClick())
						list.performItemClick(item, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
					step();
					return;
				}
		}
		throw new AssertionError("no item " + text);
	}

	private static ListView find(View v) {
		if (v instanceof ListView && v.isShown())
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				ListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
