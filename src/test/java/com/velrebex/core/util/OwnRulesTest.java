/*
 * Tests the helper classes on their own, without logging in: initials for avatars, decoding a
 * base64 data URI to a bitmap, proximity readings turned into callbacks through Robolectric's
 * shadow sensor manager, and LooperExecutor's rule that tasks run only between requestStart and
 * requestStop. Each test builds its own inputs and checks the results, or the order of callbacks,
 * as a list.
 */
package com.velrebex.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Rules of the own helper classes that the list, chat, avatar and call screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class OwnRulesTest {

	@Test
	public void initialsTakeFirstAndLastWord() {
		assertEquals("JS", AvatarUtil.getShortName("john smith"));
		// Spaces around and between words are ignored and middle words skipped: "Ana Maria Lopez"
		// gives A and L.
		assertEquals("AL", AvatarUtil.getShortName("  Ana  Maria Lopez "));
		// One word gives one letter.
		assertEquals("D", AvatarUtil.getShortName("dana"));
	}

	@Test
	public void avatarDecodeTakesDataUriAndRefusesBadInput() {
		// A 3×2 PNG with the data-URI prefix; getting width 3 back shows the prefix was removed
		// before decoding.
		Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		String data = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
		Bitmap decoded = CameraUtil.decodeBitmapFromString(data);
		assertNotNull(decoded);
		assertEquals(3, decoded.getWidth());
		// Malformed text and null both give null instead of an exception.
		assertNull(CameraUtil.decodeBitmapFromString("not base64 at all!"));
		assertNull(CameraUtil.decodeBitmapFromString(null));
	}

	@Test
	public void proximityReportsOnlyChanges() {
		Context ctx = RuntimeEnvironment.getApplication();
		final List<String> calls = new ArrayList<>();
		// Each callback appends a tag, so the order of the calls can be checked as a list.
		ProximitySensorController.onProximitySensorCallback cb = new ProximitySensorController.onProximitySensorCallback() {
			public void onSensorUnregister() { calls.add("unregister"); }
			public void onSensorRegister() { calls.add("register"); }
			public void onPlay() { calls.add("near"); }
			public void onPause() { calls.add("far"); }
			public void onError(int code, String message) { calls.add("error " + code); }
		};
		// With no proximity sensor, registering reports only the no-sensor error, without a
		// register callback.
		new ProximitySensorController(ctx, cb).registerListener();
		assertEquals(Collections.singletonList("error " + ProximitySensorController.ERROR_NO_SENSOR), calls);

		calls.clear();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(sensor);
		ProximitySensorController p = new ProximitySensorController(ctx, cb);
		p.registerListener();
		// Readings of 8, 1, 0.5, 8, 8 cm: the first 8 reports nothing, 1 reports near, 0.5 is
		// still near, 8 reports far and the repeated 8 is not a change.
		for (float cm : new float[] {8f, 1f, 0.5f, 8f, 8f})
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {cm}).build());
		p.unregisterListener();
		// A second unregister adds no callback.
		p.unregisterListener();
		assertEquals(java.util.Arrays.asList("register", "near", "far", "unregister"), calls);
	}

	@Test
	public void looperExecutorRunsInOrderOnlyWhileStarted() throws Exception {
		LooperExecutor executor = new LooperExecutor();
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		// Queued before the start, this task never runs.
		executor.execute(() -> ran.add("before start"));
		executor.requestStart();
		final CountDownLatch done = new CountDownLatch(1);
		for (int i = 0; i < 3; i++) {
			final int n = i;
			// Each task records whether it ran on the executor's looper thread.
			executor.execute(() -> ran.add("task " + n + " " + executor.checkOnLooperThread()));
		}
		executor.execute(done::countDown);
		// The latch task is queued after the three, so waiting for it (at most 5 s) means they
		// have run.
		done.await(5, TimeUnit.SECONDS);
		executor.requestStop();
		executor.execute(() -> ran.add("after stop"));
		// Gives a task queued after the stop 50 ms in which it could still run, before checking
		// that it did not.
		Thread.sleep(50);
		assertEquals(java.util.Arrays.asList("task 0 true", "task 1 true", "task 2 true"), ran);
	}
}
