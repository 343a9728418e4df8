package com.velrebex.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrebex.core.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appmodel.Server;

/** Test helper: starts the app as Android would and drives it as a user does. */
public final class AppRun {
	public static final String EMAIL = "agent@example.com";
	public static final String PASSWORD = "agent123";

	private AppRun() {
	}

	/** The phone's front camera, which the call screens open. */
	public static void addCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Starts the launcher activity and runs past the splash screen. */
	public static ActivityController<LoginActivity> start() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		idle();
		return c;
	}

	/** Lets the core deliver its events and the main thread handle what they posted. */
	public static void idle() {
		for (int i = 0; i < 3; i++) {
			Server.idle();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's network goes up or down, and Android tells the app. */
	public static void network(boolean up) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up ? ni : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
		idle();
	}

	/** Idles until the condition holds; fails after 10 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle();
		}
	}

	/**
	 * waitFor, letting 20 ms pass on the phone's clock each round. Tests pause frames
	 * (ShadowChoreographer.setPaused(true)) once something rings, since a ringing screen or row animates for
	 * ever and idle() would never end; the screen then draws only as the clock moves.
	 */
	public static void until(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	public static Fragment fragment(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	public static <T extends Fragment> T waitForFragment(FragmentActivity a, Class<T> type) {
		waitFor(type.getSimpleName(), () -> type.isInstance(fragment(a)));
		return type.cast(fragment(a));
	}

	/** Types into a text field as a user would. */
	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		View v = root.findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + id);
		v.performClick();
		idle();
	}

	/** Logs in on the login screen with the seeded agent account. */
	public static void login(LoginActivity a) {
		View v = waitForFragment(a, com.velrebex.core.ui.CollapsingChooserFragment.class).getView();
		type(v, R.id.signInMobileEdit, EMAIL);
		type(v, R.id.signInPasswordEdit, PASSWORD);
		click(v, R.id.signInEnterButton);
		waitForFragment(a, com.velrebex.core.ui.VanityFragment.class);
	}

	/** Joins the seeded agent by the link typed on the start screen, as a prospect. */
	public static void join(LoginActivity a) {
		View v = waitForFragment(a, com.velrebex.core.ui.CollapsingChooserFragment.class).getView();
		click(v, R.id.joinHeader);
		type(v, R.id.welcomeEdit, "videome://join.service.example/alex");
		click(v, R.id.welcomeNextButton);
		waitForFragment(a, com.velrebex.core.ui.VanityFragment.class);
	}

	/** The texts a person sees under the view, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || !v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the window at a phone's size into a PNG. */
	public static void screenshot(FragmentActivity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = 720, h = 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
