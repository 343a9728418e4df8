/*
 * Robolectric tests that drive the app's location-based availability from a simulated GPS fix to
 * the fake core server's log. Each fix goes through the app's location code, and the
 * GeofenceIntentService that the app starts is run by hand. The test then reads which availability
 * reports reached the server. newProcess resets the server and the location singletons before each
 * test, so every test starts like a fresh process. loggedIn records the log length in settled, so
 * availability() sees only reports made after login. The remaining helpers walk the drawer,
 * Locations and Map screens by clicks, touches and drawn frames, and later() moves the main
 * looper's clock forward.
 */
package com.velrebex.core.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.velrebex.core.AppRun;
import com.velrebex.core.R;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.TimeBasedAvailabilityManager;
import com.velrebex.core.service.AvailabilityAlarmReceiver;
import com.velrebex.core.service.ConnectivityChangeListener;
import com.velrebex.core.service.GeofenceIntentService;
import com.velrebex.core.ui.LocationsFragment;
import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.ui.MapFragment;
import com.velrebex.core.ui.VanityFragment;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.PreferencesUtil.UserSetAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import appmodel.Server;

/** Availability by where the agent is (work locations, geofences, alarms, location settings). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkLocationsTest.PhoneGeocoder.class)
public class WorkLocationsTest {
	/** The account's work location (agent.properties), a spot 1.1 km north of it and one 0.7 km north (inside). */
	static final double[] OFFICE = {37.7936, -122.3958}, FAR = {37.8036, -122.3958}, NEAR = {37.8000, -122.3958},
			PIER = {37.8087, -122.4098};

	/**
	 * Replaced in newProcess for every test, so no test sees another test's application.
	 */
	private Application app;
	/**
	 * The system location service; its shadow turns providers on or off and delivers the simulated
	 * fixes.
	 */
	private android.location.LocationManager phone;
	/**
	 * Starts at the wall clock and grows by one minute in each at(), so successive fixes carry
	 * strictly increasing times.
	 */
	private long fixTime = System.currentTimeMillis();
	/**
	 * Index into Server.log() where the post-login entries begin; it stays 0 until loggedIn runs.
	 */
	private int settled;

	/** The phone's geocoder: a few known places, found by name or as the nearest within 2 km. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		/**
		 * Each row holds the display text and a {latitude, longitude} pair; both lookups scan the
		 * rows in this order, so results follow table order rather than distance.
		 */
		static final Object[][] PLACES = {{"1 Market Street, San Francisco", OFFICE}, {"Pier 39, San Francisco", PIER}};

		/**
		 * Returns every place closer than 2000 m to the point, in table order, capped at max; a
		 * point can match both rows, and max 0 yields an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			List<Address> out = new ArrayList<>();
			for (Object[] p : PLACES) {
				float[] d = new float[1];
				// distanceBetween writes the distance in metres into d[0].
				Location.distanceBetween(lat, lon, ((double[]) p[1])[0], ((double[]) p[1])[1], d);
				if (d[0] < 2000 && out.size() < max)
					out.add(address((String) p[0], (double[]) p[1]));
			}
			return out;
		}

		/**
		 * Case-insensitive substring match on the display text, so "pier" finds only the pier row;
		 * an empty name matches every row, because every string contains "".
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> out = new ArrayList<>();
			for (Object[] p : PLACES)
				if (((String) p[0]).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)) && out.size() < max)
					out.add(address((String) p[0], (double[]) p[1]));
			return out;
		}

		static Address address(String text, double[] at) {
			Address a = new Address(Locale.US);
			String[] lines = text.split(", ");
			for (int i = 0; i < lines.length; i++)
				a.setAddressLine(i, lines[i]);
			a.setCountryName("USA");
			a.setLatitude(at[0]);
			a.setLongitude(at[1]);
			return a;
		}
	}

	/** A new process: the app's location singletons start over, the phone has location on and permitted. */
	@Before
	public void newProcess() throws Exception {
		// The server goes first, so the log, session and accounts of the previous test are gone
		// before anything else runs.
		Server.reset();
		// The static singletons are cleared by reflection; otherwise a LocationManager, its API
		// client or the time-based manager built for the previous test's Application would carry
		// over into this one.
		for (Object[] f : new Object[][] {{LocationManager.class, "mInstance"}, {LocationManager.class, "mGoogleApiClient"}, {TimeBasedAvailabilityManager.class, "_instance"}}) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted up front, so the app's location code runs without
		// a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		phone = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is switched on here; tests that need location off switch it, and the network
		// provider, off themselves.
		shadowOf(phone).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		Settings.System.putFloat(app.getContentResolver(), Settings.System.FONT_SCALE, 1f); // set on every phone
	}

	/** The phone gets a GPS fix there. */
	private void at(double[] p) {
		// Each fix has 10 m accuracy, which is far finer than the 400 m gap between NEAR and
		// OFFICE.
		Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(p[0]);
		l.setLongitude(p[1]);
		l.setAccuracy(10);
		l.setTime(fixTime += 60_000);
		// The elapsed time comes from SystemClock, which under Robolectric follows the looper's
		// simulated clock rather than real time.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(phone).simulateLocation(l);
		// Idling lets the listeners that the shadow posts to the main looper run before the caller
		// asserts.
		AppRun.idle();
	}

	/** What reached the core's availability since the login settled, in order: "true"/"false". */
	private List<String> availability() {
		List<String> out = new ArrayList<>();
		List<String> log = Server.log();
		// The entries before settled are skipped, which drops the report that login itself makes.
		for (String s : log.subList(settled, log.size()))
			if (s.startsWith("availability "))
				out.add(s.substring(s.lastIndexOf(' ') + 1));
		return out;
	}

	private LoginActivity loggedIn() {
		LoginActivity a = AppRun.start().get();
		AppRun.login(a);
		// Logging in makes the agent available by hand (forced): later moves alone are not reported.
		later(1000);
		// Read only after the one-second wait, so any reports that login triggers fall before the
		// mark.
		settled = Server.log().size();
		return a;
	}

	private static void later(long ms) {
		// Advances the main looper's clock by ms, running every task that falls due, then drains
		// the rest with AppRun.idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppRun.idle();
	}

	/** Drawer row: 1 visitors, 3 availability, 7 log out (row 0 is the header). */
	private static void drawer(Activity a, int row) {
		ListView l = a.findViewById(R.id.right_drawer);
		// A fresh row view is built for the click; the row index counts the header row, as the doc
		// comment above lists.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, l.getItemIdAtPosition(row));
		// The 300 ms lets the drawer close and the fragment transaction it starts run.
		later(300);
	}

	/** Draws a frame of the window, as the screen does. */
	private static void draw(Activity a) {
		View root = a.getWindow().getDecorView();
		// Math.max keeps both sides at least 1, because Bitmap.createBitmap rejects a zero width
		// or height, which a view that has not been laid out yet would report.
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, as for a new gesture; the event is recycled back to
		// the pool after dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		// 50 ms between down and up stays well under the long-press timeout, so the view sees a
		// tap; the 500 ms afterwards lets the click handling run.
		later(50);
		touch(v, MotionEvent.ACTION_UP, x, y);
		later(500);
	}

	/** The row of the list that shows the text. */
	private static View row(RecyclerView list, String text) {
		// Only attached children are searched, so a row scrolled off screen is not found; the
		// failure message lists every text in the list.
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + AppRun.texts(list));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private UserSetAvailability mode() {
		return PreferencesUtil.retrieveUserSetAvailabilityPref(app);
	}

	/** The availability switch and the time/location headers decide whether geofence transitions reach the core. */
	@Test
	public void availabilityModeIsChosenOnTheLocationsScreen() {
		// The phone is about 1.1 km from the office geofence when the app starts, so the agent
		// starts outside it.
		at(FAR);
		LoginActivity a = loggedIn();
		drawer(a, 3);
		View v = AppRun.waitForFragment(a, LocationsFragment.class).getView();
		later(600);
		View availabilitySwitch = v.findViewById(R.id.availabilitySwitch);
		// After login the switch shows on.
		assertTrue(((android.widget.Checkable) availabilitySwitch).isChecked());

		availabilitySwitch.performClick();
		later(600);
		// Switching it off stores DoNotSet.
		assertEquals(UserSetAvailability.DoNotSet, mode());
		// FAR then NEAR crosses into the geofence; a GeofenceIntentService is still started and
		// run, but nothing is reported.
		at(FAR);
		at(NEAR);
		runGeofenceService();
		assertEquals("transitions are ignored while availability is not automatic", List.of(), availability());

		availabilitySwitch.performClick();
		later(600);
		// Switching it back on chooses location-based mode, not time-based mode.
		assertEquals(UserSetAvailability.SetLocationBased, mode());
		// Moving from NEAR to FAR is an exit, which reports "false".
		at(FAR);
		runGeofenceService();
		assertEquals(List.of("false"), availability());

		v.findViewById(R.id.timeHeader).performClick();
		later(600);
		// Tapping the time header chooses time-based mode, after which entering the geofence at
		// NEAR adds no report.
		assertEquals(UserSetAvailability.SetTimeBased, mode());
		at(NEAR);
		runGeofenceService();
		assertEquals(List.of("false"), availability());
		// Leaving the screen: the schedule is not implemented, time-based falls back to not set.
		drawer(a, 1);
		AppRun.waitForFragment(a, VanityFragment.class);
		later(600);
		assertEquals(UserSetAvailability.DoNotSet, mode());
	}

	/** The account's location is listed read-only; a location is added by search, edited by a tap, removed by swipe. */
	@Test
	public void workLocationIsAddedEditedAndRemovedOnTheMap() {
		at(FAR);
		LoginActivity a = loggedIn();
		drawer(a, 3);
		View v = AppRun.waitForFragment(a, LocationsFragment.class).getView();
		later(600);
		RecyclerView list = v.findViewById(R.id.locationsRecyclerView);
		// The ", CA" form of the address is not one that PhoneGeocoder builds.
		assertTrue(AppRun.texts(list).containsAll(List.of("Main office", "1 Market Street, San Francisco, CA")));
		row(list, "Main office").findViewById(R.id.container).performClick();
		// The account's row only shows a toast when tapped; no map opens.
		assertEquals("This location cannot be changed.", toast());

		AppRun.click(v, R.id.add_work_address_button);
		MapFragment map = AppRun.waitForFragment(a, MapFragment.class);
		View m = map.getView();
		later(100);
		// An empty name is rejected before any place has been picked.
		AppRun.type(m, R.id.mapNewNameEditText, "");
		AppRun.click(m, R.id.mapSaveNewLocationButton);
		assertEquals("Please enter a name for the location.", toast());

		// The search "pier" matches one PLACES row, and suggestion 0 is that row.
		AppRun.type(m, R.id.mapSearchAutoCompleteTextView, "pier");
		AppRun.click(m, R.id.search_button);
		AppRun.waitFor("suggestions", () -> ShadowListPopupWindow.getLatestListPopupWindow() != null);
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		// 1100 ms lets the map move to the chosen place before the name is typed.
		later(1100);
		AppRun.type(m, R.id.mapNewNameEditText, "Warehouse");
		AppRun.click(m, R.id.mapSaveNewLocationButton);
		later(600);
		v = AppRun.waitForFragment(a, LocationsFragment.class).getView();
		later(600);
		list = v.findViewById(R.id.locationsRecyclerView);
		// The listed address is the PLACES text, rebuilt from the geocoder's two address lines.
		assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).containsAll(List.of("Warehouse", "Pier 39, San Francisco")));

		// Edit: the map opens on it; a tap east of the marker moves it there, the new name is saved.
		row(list, "Warehouse").findViewById(R.id.container).performClick();
		m = AppRun.waitForFragment(a, MapFragment.class).getView();
		later(1100);
		View mapView = m.findViewById(R.id.mapview);
		float density = app.getResources().getDisplayMetrics().density;
		// The point midway between a 90 dp top strip and the map's bottom; with density 1 and a
		// height of 800, cy is (90 + 800) / 2 = 445.
		float cy = (90 * density + mapView.getHeight()) / 2f;
		// 200 dp right of the map's centre, which lies east of the marker.
		tap(mapView, mapView.getWidth() / 2f + 200 * density, cy);
		AppRun.type(m, R.id.mapNewNameEditText, "Warehouse 2");
		AppRun.click(m, R.id.mapSaveNewLocationButton);
		later(600);
		v = AppRun.waitForFragment(a, LocationsFragment.class).getView();
		later(600);
		list = v.findViewById(R.id.locationsRecyclerView);
		List<UserLocation> saved = LocationManager.getInstance(app).getUserLocations();
		// Still two locations, the account's and the edited one, so the edit replaced the saved
		// entry instead of adding a new one.
		assertEquals(2, saved.size());
		assertEquals("Warehouse 2", saved.get(1).getLocationName());
		// The saved longitude moved east of the pier by more than 0.001 degrees.
		assertTrue(saved.get(1).getLatLng().longitude > PIER[1] + 0.001);
		assertTrue(AppRun.texts(list).contains("Warehouse 2"));

		// Swipe the row left and tap the Remove button it uncovers.
		View r = row(list, "Warehouse 2");
		// The swipe starts at 90% of the width and moves left in eight steps of 10%, 16 ms apart,
		// ending at 10%.
		float y = r.getTop() + r.getHeight() / 2f, w = list.getWidth();
		touch(list, MotionEvent.ACTION_DOWN, w * 0.9f, y);
		for (int i = 1; i <= 8; i++) {
			later(16);
			touch(list, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y);
		}
		touch(list, MotionEvent.ACTION_UP, w * 0.1f, y);
		// About 640 ms of drawn frames lets the swiped row settle and the uncovered button be
		// drawn in place.
		for (int i = 0; i < 40; i++) {
			later(16);
			draw(a);
		}
		// The tap lands 5 px from the right edge, where the uncovered Remove button sits.
		tap(list, w - 5, y);
		later(600);
		assertEquals(List.of("Main office"), names(LocationManager.getInstance(app).getUserLocations()));
		assertFalse(AppRun.texts(list).contains("Warehouse 2"));
	}

	private static List<String> names(List<UserLocation> l) {
		List<String> out = new ArrayList<>();
		for (UserLocation u : l)
			out.add(u.getLocationName());
		return out;
	}

	/** LoginActivity merges the account's locations by id: logging in again neither repeats them nor drops the agent's own. */
	@Test
	public void accountLocationsAreMergedOnEachLogin() {
		// A location of the agent's own, saved under the same user before this login, as an
		// earlier run would have left it.
		UserLocation home = new UserLocation();
		home.setLocationName("Home base");
		home.setAddress("Pier 39, San Francisco");
		home.setLatLng(new com.google.android.gms.maps.model.LatLng(PIER[0], PIER[1]));
		home.setUserId(AppRun.EMAIL);
		// The username is stored alongside it, as an earlier login would have stored it.
		PreferencesUtil.getPrefs(app).edit().putString("pref_username", AppRun.EMAIL).commit();
		PreferencesUtil.saveLocationsToPreferences(app, new ArrayList<>(List.of(home))); // saved by an earlier run
		at(FAR);
		LoginActivity a = loggedIn();
		// The agent's own location comes first, then the account's.
		assertEquals(List.of("Home base", "Main office"), names(LocationManager.getInstance(app).getUserLocations()));
		// Drawer row 7 logs out, and the dialog's positive button confirms it.
		drawer(a, 7);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		loggedIn();
		drawer(a, 3);
		View v = AppRun.waitForFragment(a, LocationsFragment.class).getView();
		later(600);
		assertEquals(List.of("Home base", "Main office"), names(LocationManager.getInstance(app).getUserLocations()));
		List<String> shown = AppRun.texts(v.findViewById(R.id.locationsRecyclerView));
		// After the second login the account's location is listed exactly once.
		assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "Main office"));
		at(PIER);
		// The geofence id is the location's name, and only the agent's own location is hit at
		// PIER.
		assertEquals(List.of("Home base"), runGeofenceService().getStringArrayListExtra("gms.geofence.ids"));
		assertEquals(List.of("true"), availability());
	}

	/** The geofence's PendingIntent, run as Android runs the started service. */
	private Intent runGeofenceService() {
		Intent i;
		// Other started services are skipped until the GeofenceIntentService one turns up; the
		// test fails if the queue empties first.
		do {
			i = shadowOf(app).getNextStartedService();
			assertNotNull("no geofence transition", i);
		} while (!i.getComponent().getClassName().equals(GeofenceIntentService.class.getName()));
		// handleIntent runs the service's work on the test thread, as Android would run it on the
		// service's worker.
		Robolectric.buildIntentService(GeofenceIntentService.class, i).create().handleIntent();
		AppRun.idle();
		return i;
	}

	/** Entering and leaving the account's work location; the geofence service sets availability. */
	@Test
	public void enteringAndLeavingAWorkLocationSetsAvailability() {
		at(FAR);
		loggedIn();
		// A second fix after login gives the app's location code FAR as its starting point.
		at(FAR);
		at(NEAR); // 400 m: the geofence notices, the fused updates (500 m) do not
		assertEquals(List.of(), availability());
		Intent i = runGeofenceService();
		// The transition's extras name the geofence that was entered.
		assertEquals(List.of("Main office"), i.getStringArrayListExtra("gms.geofence.ids"));
		assertEquals(List.of("true"), availability());
		assertEquals("Available", toast());
		at(FAR);
		runGeofenceService();
		assertEquals(List.of("true", "false"), availability());
		assertEquals("Not available", toast());
		// Location turned off: the geofences are dropped with an error, which the service only logs.
		shadowOf(phone).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		AppRun.idle();
		// With GPS off, the started service carries an error extra instead of a transition, and no
		// report follows.
		assertTrue(runGeofenceService().hasExtra("gms.geofence.error"));
		assertEquals(List.of("true", "false"), availability());
	}

	private void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi NetworkInfo, marked available, that is connected or disconnected as asked, set
		// as the active network.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(ni);
	}

	private int receiverState(Class<?> c) {
		// The package manager's enabled state for the component; the app turns it on and off at
		// run time.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, c));
	}

	/** A transition while offline waits, is retried by alarm (3 times at most) and sent when the network is back. */
	@Test
	public void transitionWhileOfflineIsSentWhenConnectivityReturns() {
		// The phone starts inside the office geofence, so going offline and moving to FAR produces
		// an exit.
		at(NEAR);
		loggedIn();
		at(NEAR);
		network(false);
		at(FAR);
		runGeofenceService();
		assertEquals(List.of(), availability());
		// The exit could not be sent, so the connectivity receiver is enabled to wait for the
		// network.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(ConnectivityChangeListener.class));

		// The retry alarm finds no network: it is set again, three times in all.
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// An explicit broadcast to the receiver while still offline starts the retry chain.
		app.sendBroadcast(new Intent(app, ConnectivityChangeListener.class));
		// Each round waits for exactly one scheduled alarm and fires it.
		for (int n = 1; n <= 3; n++) {
			AppRun.waitFor("alarm " + n, () -> alarms.getScheduledAlarms().size() == 1);
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		}
		later(500);
		// After the third retry no alarm is set again.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(List.of(), availability());

		network(true);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity broadcast carries the now connected network info as its extra.
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
		app.sendBroadcast(change);
		AppRun.waitFor("report", () -> availability().size() == 1);
		assertEquals(List.of("false"), availability());
		// Once the pending report has been sent, the receiver is disabled again.
		AppRun.waitFor("pending cleared", () -> receiverState(ConnectivityChangeListener.class) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	/** The availability alarm reports as a geofence would; boot resets time-based; nothing without a stored login. */
	@Test
	public void availabilityAlarmAndBootReceiver() {
		at(PIER);
		loggedIn();
		Intent alarm = new Intent(app, AvailabilityAlarmReceiver.class).setAction(AvailabilityAlarmReceiver.ACTION_AVAILABILITY_ALARM);
		// Each broadcast copies the base intent, so the ON and OFF extras never pile up on one
		// intent.
		app.sendBroadcast(new Intent(alarm).putExtra(AvailabilityAlarmReceiver.EXTRA_AVAILABILITY, AvailabilityAlarmReceiver.EXTRA_AVAILABILITY_ON));
		AppRun.idle();
		assertEquals(List.of("true"), availability());
		assertEquals("Available", toast());
		app.sendBroadcast(new Intent(alarm).putExtra(AvailabilityAlarmReceiver.EXTRA_AVAILABILITY, AvailabilityAlarmReceiver.EXTRA_AVAILABILITY_OFF));
		AppRun.idle();
		assertEquals(List.of("true", "false"), availability());
		assertEquals("Not available", toast());

		PreferencesUtil.saveUserSetAvailabilityPref(app, UserSetAvailability.SetTimeBased);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRun.idle();
		// Boot turns time-based mode back to not set.
		assertEquals(UserSetAvailability.DoNotSet, mode());

		// With auto-login off there is no stored login to act on, so the ON alarm reports nothing
		// and the count stays at 2.
		PreferencesUtil.getPrefs(app).edit().putBoolean("pref_should_autologin", false).commit();
		app.sendBroadcast(new Intent(alarm).putExtra(AvailabilityAlarmReceiver.EXTRA_AVAILABILITY, AvailabilityAlarmReceiver.EXTRA_AVAILABILITY_ON));
		AppRun.idle();
		assertEquals(2, availability().size());
	}

	/** With location off the app opens the phone's location settings; the answer starts or stops the updates. */
	@Test
	public void locationSettingsOffAskToTurnThemOn() {
		at(NEAR);
		// Both providers are off, so location is off entirely.
		shadowOf(phone).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(phone).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		LoginActivity a = loggedIn();
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
		// The settings screen is opened for a result under the app's own request code.
		assertEquals(LocationManager.REQUEST_CHECK_SETTINGS, asked.requestCode);

		// Declining leaves no location update listeners registered.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		AppRun.idle();
		assertTrue("declined: no location updates", shadowOf(phone).getLocationUpdateListeners().isEmpty());

		shadowOf(phone).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		// GPS is switched on before the OK result, so the app registers for updates.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
		AppRun.idle();
		assertFalse("turned on: updates", shadowOf(phone).getLocationUpdateListeners().isEmpty());
		// No second settings request follows the OK.
		assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
	}
}
