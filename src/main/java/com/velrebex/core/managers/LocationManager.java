/*
 * Decides whether the user is available for calls from how close they are to a saved list of work
 * locations. It does this in two ways. Fused location updates go to checkLocations, which measures
 * the distance to each location. Geofence transitions go through geofenceActivity to
 * handleGeofenceTransition. Both paths send the result to the REST manager on the main looper,
 * save it to preferences and broadcast it locally. When the network is down, the transition is
 * kept under "pref_pending_location_transition" and a connectivity receiver is enabled. onRTCEvent
 * later clears that value, or schedules alarm retries, up to RETRIES_COUNT_LIMIT. A single static
 * Google API client is shared by every instance, and its onConnected callback checks the location
 * settings, starts updates and registers the geofences.
 */
package com.velrebex.core.managers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.velrebex.core.InstacApp;
import com.velrebex.core.ListenerProxy;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JProperties;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.service.ConnectivityChangeListener;
import com.velrebex.core.service.GeofenceIntentService;
import com.velrebex.core.util.ErrorCodeUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.Util;

import java.util.ArrayList;

/**
 * Singleton that receives connection callbacks from the Google API client, fused location updates,
 * Status results of geofence add and remove calls, and RTC and REST events from the proxy.
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener, ResultCallback<Status>, ListenerProxy.ProxyEventsListner {

	/**
	 * Local broadcast action sent when the location settings need a resolution dialog.
	 */
	public static final String ACTION_LOCATION_DIALOG = "com.softavail.instac.broadcast.locationdialog";

	/**
	 * Radius of each work location geofence, in meters.
	 */
	public static final int GEOFENCE_RADIUS_METERS = 1000;

	/**
	 * Location update interval: ten minutes, in milliseconds.
	 */
	public static final int MINUTES_RESPONSIVENESS = 1000 * 60 * 10;

	/**
	 * keep awake for 2 minutes
	 */
	public static final long TIMEOUT_WAKELOCK_REPORT_AVAILABILITY = 1000 * 60 * 2;

	/** stop retry after 3 times */
	public static final int RETRIES_COUNT_LIMIT = 3;

	public static final int REQUEST_CHECK_SETTINGS = 7777;
	
	/**
	 * Default shared preferences. They hold the credentials ("pref_username", "pref_password",
	 * "pref_user_agent") read on each report, and the pending transition key, where -1 means none
	 * is pending.
	 */
	protected SharedPreferences pref;
	
	/**
	 * Replaced on each aquireWakeLock call after the old lock is released, so this instance holds
	 * at most one wake lock.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Ten seconds, used by scheduleBackgroundNetworkCheck when it is passed a delay of -1.
	 */
	public static final long BG_CONN_CHECK_DELAY = 1000 * 10;
	
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile LocationManager mInstance;
	/**
	 * Static, so it outlives clearInstance. It keeps the connection callbacks of the instance that
	 * built it.
	 */
	private static GoogleApiClient mGoogleApiClient;

	private final Context mContext;

	/**
	 * The saved work locations, in user order. The constructor replaces a null result with an
	 * empty list, so later code may call size() on it.
	 */
	private ArrayList<UserLocation> mUserLocations = new ArrayList<UserLocation>();;
	/**
	 * Cached so that adding and removing geofences both use the same PendingIntent.
	 */
	private PendingIntent mPendingIntent;
	private final Geocoder mGeoCoder;
	/**
	 * Built from mUserLocations by updateGeofenceList, with one geofence per location in the same
	 * order. Registration and matching of triggers both read it.
	 */
	private ArrayList<Geofence> mGeofenceList;
	private LocationRequest mLocationRequest;
	/**
	 * While true, checkLocations changes nothing. It is saved by setUserForced and cleared by
	 * every geofence transition.
	 */
	private boolean mUserForced = false;
	/**
	 * Set to DoNotDisturb by checkLocations when no location is near. onRTCEvent reloads it from
	 * preferences before resending a forced state.
	 */
	private PreferencesUtil.UserAvailability mSavedState;
	
	/**
	 * Number of attempts made by scheduleBackgroundNetworkCheck. cancelBackgroundNetworkCheck
	 * resets it, and so does going past the limit.
	 */
	private int mRetriesCount;
	

	/**
	 * The geofence list is built before any client exists, so that a later onConnected can
	 * register it. The client is created only when the static one is null. If a transition was
	 * saved while offline (value not -1), the connectivity receiver is enabled again so the
	 * transition can be resent after a restart.
	 */
	private LocationManager(Context c) {
		mContext = c.getApplicationContext();

		pref = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());

		mUserLocations = PreferencesUtil.retrieveLocationsFromPreferences(mContext.getApplicationContext());
		mUserForced = PreferencesUtil.retrieveUserForced(mContext.getApplicationContext());

        Logger.i("retrieveUserForced: mUserForced " + mUserForced);

		if (mUserLocations == null) {
			mUserLocations = new ArrayList<UserLocation>();
		}
		updateGeofenceList();

		if (mLocationRequest == null) {
			mLocationRequest = createLocationRequest();
		}

		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		}

		mGeoCoder = new Geocoder(mContext);

		int savedTransition = pref.getInt("pref_pending_location_transition", -1);
		if (savedTransition != -1) {
			startStopConnectivityChangeListener(true);
		}
	}

	/**
	 * Turns the ConnectivityChangeListener receiver on or off at the package level. DONT_KILL_APP
	 * stops the change from killing the running process.
	 */
	private void startStopConnectivityChangeListener(boolean start) {
		Logger.logD("Location: startStopConnectivityChangeListener(" + start + ")");
		ComponentName receiver = new ComponentName(mContext, ConnectivityChangeListener.class);
		PackageManager pm = mContext.getPackageManager();

		if (start) {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} else {
			int state = pm.getComponentEnabledSetting(receiver);
			// Disable if enabled.
			if ((state & PackageManager.COMPONENT_ENABLED_STATE_ENABLED) != 0) {
				pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
	}

	/**
	 * Generates a Geofence for a user location.
	 */
	private Geofence generateGeofenceFromLocation(UserLocation userLocation) {
		// The location name is the request id. geofenceActivity matches triggers by this id,
		// ignoring case. Responsiveness 180000 ms is three minutes, and the radius is the same
		// 1000 m used by checkLocations.
		return new Geofence.Builder()
				// Set the request ID of the geofence. This is a string to identify
				// this
				// geofence.
				.setRequestId(userLocation.getLocationName())
				// Set the circular region of this geofence.
				.setCircularRegion(userLocation.getLatLng().latitude, userLocation.getLatLng().longitude,
						GEOFENCE_RADIUS_METERS)
				.setNotificationResponsiveness(180000)
				// The geofence never expires.
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				// Set the transition types of interest. Alerts are only generated
				// for these
				// transition. Entry and exit transitions are tracked.
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				// Create the geofence.
				.build();
	}

	/**
	 * Builds one geofence per location, in the same order. An empty list of locations gives an
	 * empty list of geofences.
	 */
	private ArrayList<Geofence> generateGeofencesForUserLocations(ArrayList<UserLocation> userLocations) {
		ArrayList<Geofence> list = new ArrayList<>();
		for (UserLocation ul : userLocations) {
			list.add(generateGeofenceFromLocation(ul));
		}

		return list;
	}

	/**
	 * Builds and returns a GeofencingRequest. Specifies the list of geofences to
	 * be monitored. Also specifies how the geofence notifications are initially
	 * triggered.
	 */
	private GeofencingRequest getGeofencingRequest() {
		// An initial trigger of 0 sets none of the ENTER, EXIT or DWELL flags.
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

		// No notification is triggered when the geofences are added.
		builder.setInitialTrigger(0);
		// Add the geofences to be monitored by geofencing service.
		builder.addGeofences(mGeofenceList);

		// Return a GeofencingRequest.
		return builder.build();
	}

	/**
	 * Gets a PendingIntent to send with the request to add or remove Geofences.
	 */
	private PendingIntent getGeofencePendingIntent(Context context) {
		// Request code 0 with FLAG_UPDATE_CURRENT points at GeofenceIntentService. Caching it
		// means removeGeofences gets the same object that addGeofences used.
		if (mPendingIntent != null) {
			return mPendingIntent;
		}
		Intent intent = new Intent(context, GeofenceIntentService.class);
		// We use FLAG_UPDATE_CURRENT so that we get the same pending intent back
		// when calling addGeofences() and
		// removeGeofences().

		mPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return mPendingIntent;

	}

	
	/**
	 * Every pair of a triggering id and a geofence in mGeofenceList that match calls
	 * handleGeofenceTransition once. For example, a trigger of ["Office", "Lab"] where both are
	 * registered gives two reports of the same transition. The log calls any value other than
	 * ENTER "EXITING".
	 */
	public void geofenceActivity(int geofenceTransition, ArrayList<String> triggeringGeofencesString) {
		Logger.logD("LOCATION: geofenceActivity " + (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTERING " : "EXITING ") + triggeringGeofencesString.size());

		if (PreferencesUtil.retrieveUserSetAvailabilityPref(mContext) != PreferencesUtil.UserSetAvailability.SetLocationBased) {
			Logger.logD("LOCATION: exit (disabled)");
			return;	//	ignore it
		}

		// Read once, so every match in this call uses the same network state. It also takes a
		// 5-second wake lock.
		boolean offline = checkOffline();

		for (int i = 0; i < triggeringGeofencesString.size(); i++) {
			Logger.logD("LOCATION: TRIGGERED LOCATION " + triggeringGeofencesString.get(i));
		}
		for (int i = 0; i < triggeringGeofencesString.size(); i++) {
			String geofenceNeede = triggeringGeofencesString.get(i);
			for (int j = 0; j < mGeofenceList.size(); j++) {
				if (geofenceNeede.equalsIgnoreCase(mGeofenceList.get(j).getRequestId())) {
					handleGeofenceTransition(geofenceTransition, offline);
				}
			}
		}
	}

	/**
	 * When offline, the transition is only stored. When online, it is first stored as pending, so
	 * it stays until onRTCEvent sees a successful ActionDidReportCallAvailability, and a failure
	 * there schedules a retry. ENTER reports Available (true) and EXIT reports DoNotDisturb
	 * (false). Any other value is stored as pending but nothing is sent.
	 */
	void handleGeofenceTransition(int geofenceTransition, boolean offline) {
		if (offline) {
			saveTransition(geofenceTransition);
		} else {
			pref.edit().putInt("pref_pending_location_transition", geofenceTransition).commit();

			// A missing preference falls back to an empty string, and the value is still sent.
			final String userName = pref.getString("pref_username", "");
			final String password = pref.getString("pref_password", "");
			final String userAgent = pref.getString("pref_user_agent", "");

			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
				Logger.logD("LOCATION: send Available");

				PreferencesUtil.UserAvailability currentState = PreferencesUtil.UserAvailability.Available;

				// keep the CPU awake while reporting
				aquireWakeLock(-1L);

				// post only queues the REST call on the main thread, so the broadcast and the save
				// below can run before it does.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, true);
					}
				});
				sendBroadcastStatus(mContext, currentState);
				PreferencesUtil.saveUserAvailability(mContext, currentState);
				// A geofence transition ends any forced state, so later location updates decide
				// availability again.
				setUserForced(false);
			} else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
				Logger.logD("LOCATION: send DoNotDisturb");

				PreferencesUtil.UserAvailability currentState = PreferencesUtil.UserAvailability.DoNotDisturb;

				// keep the CPU awake while reporting
				aquireWakeLock(-1L);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, false);
					}
				});
				sendBroadcastStatus(mContext, currentState);
				PreferencesUtil.saveUserAvailability(mContext, currentState);
				setUserForced(false);
			}
		}
	}

	/**
	 * Takes a 5-second wake lock, which replaces any longer lock this instance holds. It then
	 * returns true when NetworkManager reports no network.
	 */
	boolean checkOffline() {
		aquireWakeLock(1000 * 5);
		return !NetworkManager.isNetworkAvailable(mContext.getApplicationContext());
	}


	/**
	 * @param duration -1 default
	 */
	private void aquireWakeLock(long duration) {
		// -1 means the default of two minutes. Any other value is used as a timeout in
		// milliseconds.
		if (duration == -1) {
			duration = TIMEOUT_WAKELOCK_REPORT_AVAILABILITY;
		}

		try {
			// The old lock is released first so locks do not pile up. The new one is acquired with
			// a timeout, so it releases itself when the time runs out.
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			PowerManager pm = (PowerManager) InstacApp.getApplication().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
			mWakeLock.acquire(duration); // timeout
		} catch (Exception e) {
			Logger.logW(Util.toString(e.getStackTrace()));
			Logger.logD(getClass().getName(), "Could not wake the screen");
		}
	}

	/**
	 * -1 is skipped because it is the preference value for "nothing pending". Only local state
	 * changes here, and nothing is sent to the server. The receiver is enabled so that sending can
	 * be tried again when connectivity returns.
	 */
	private void saveTransition(int transition) {
		Logger.logD("LOCATION: save offline transition: " + transition);

		if (transition != -1) {
			setUserForced(false);
			pref.edit().putInt("pref_pending_location_transition", transition).commit();

			if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
				PreferencesUtil.saveUserAvailability(mContext, PreferencesUtil.UserAvailability.Available);
			} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
				PreferencesUtil.saveUserAvailability(mContext, PreferencesUtil.UserAvailability.DoNotDisturb);
			}

			startStopConnectivityChangeListener(true);
		}
	}

	/**
	 * The context is used only on the first creation, and later calls ignore it.
	 */
	public static LocationManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (LocationManager.class) {
				if (mInstance == null) {
					mInstance = new LocationManager(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * mGoogleApiClient is static and is not cleared. A new instance reuses the existing client,
	 * whose callbacks (of the instance that built it) hand onConnected on to the current instance.
	 */
	public static void clearInstance() {
		// The old instance stops its location updates, so only the new one reports moves.
		if (mInstance != null) {
			mInstance.stopLocationUpdates();
		}
		mInstance = null;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The static client still calls back into the instance that built it. After clearInstance,
		// that old instance hands the callback to the current one. If mInstance is null, the old
		// instance handles the callback itself.
		if (mInstance != null && mInstance != this) {
			mInstance.onConnected(bundle);
			return;
		}
		// May be null when there is no recent fix. In that case the settings check and geofence
		// registration still go ahead.
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		if (lastLocation != null) {
			Logger.d("LOCATION: lastLocation: " + lastLocation);
			checkLocations(lastLocation);
		}

		// Asks whether the device settings meet mLocationRequest. Updates start only on SUCCESS.
		// RESOLUTION_REQUIRED passes the Status on through ACTION_LOCATION_DIALOG. Any other code
		// starts nothing.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
				builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult locationSettingsResult) {
				final Status status = locationSettingsResult.getStatus();
				switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					startLocationUpdates();
					break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					// the resolution dialog is shown by whoever receives this broadcast
					Intent statusUpdateIntent = new Intent(ACTION_LOCATION_DIALOG);
					statusUpdateIntent.putExtra("status", status);
					LocalBroadcastManager.getInstance(InstacApp.getApplication().getApplicationContext())
							.sendBroadcast(statusUpdateIntent);
					break;
				default:
					break;
				}
			}
		});

		// Runs straight away, before the asynchronous settings result arrives, and does not depend
		// on that result.
		registerWorkLocations();
	}

	/**
	 * Does nothing when there are no locations. Geofences need ACCESS_FINE_LOCATION, and without
	 * it they are silently skipped. When the client is disconnected, this starts a connection, and
	 * onConnected then calls this method again.
	 */
	private void registerWorkLocations() {
		if (mGeofenceList.size() > 0) {
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				final boolean fine = checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
				Logger.i("permission: ACCESS_FINE_LOCATION: %s", fine);

				if (fine) {
					LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(),
							getGeofencePendingIntent(mContext)).setResultCallback(this);
				}
			} else {
				startGoogleLocationClient();
			}
		}
	}

	/**
	 * Posted to the main thread, so the connection check happens when the runnable runs. Removing
	 * by PendingIntent removes every geofence registered with it. mGeofenceList is kept, so update
	 * or registerWorkLocations can register the geofences again.
	 */
	public void unregisterWorkLocations() {
		if (mGeofenceList.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent(mContext))
                                .setResultCallback(LocationManager.this);
                    }
                }
            });
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fused update goes through the same check as the last known location in
		// onConnected.
		Logger.logD("LOCATION: onLocationChanged " + location.getLatitude() + ", " + location.getLongitude());
		checkLocations(location);
	}

	/**
	 * Returns early when there are no locations, when the user is forced, or when availability is
	 * not location based. Only the first location closer than 1000 m counts. For example,
	 * locations at 400 m and 2500 m report Available once, while locations at 1200 m and 2500 m
	 * report DoNotDisturb. A report is sent on every update, even when the state has not changed.
	 */
	private void checkLocations(Location location) {
		Logger.i("checkLocations: mUserForced " + mUserForced);

		if (mUserLocations == null || mUserLocations.size() < 1 || mUserForced) {
			return;
		}

		boolean isInSomeBase = false;
		PreferencesUtil.UserSetAvailability setLocationPref = PreferencesUtil.retrieveUserSetAvailabilityPref(mContext);
		
		//if user not set manual not change the state automatically 
		if (setLocationPref != PreferencesUtil.UserSetAvailability.SetLocationBased) {
			return;
		}
		
		
		String tmpUserName = pref.getString("pref_username", "");
		String tmpPassword = pref.getString("pref_password", "");
		String tmpUserAgent = pref.getString("pref_user_agent", "");
		
		// Final copies so the anonymous Runnables below can capture them.
		final String userName = tmpUserName;
		final String password = tmpPassword;
		final String userAgent = tmpUserAgent;

		for (UserLocation ul : mUserLocations) {
			// A Location with an empty provider, used only as a target for measuring distance.
			Location l1 = new Location("");
			l1.setLatitude(ul.getLatLng().latitude);
			l1.setLongitude(ul.getLatLng().longitude);

			Logger.d("LOCATION: UserLocation: %s", l1);

			// distanceTo gives meters, and the test is strictly less than, so exactly 1000 m
			// counts as outside.
			float distance = location.distanceTo(l1);
			// User is near specified location.
			if (distance < GEOFENCE_RADIUS_METERS) {
				PreferencesUtil.UserAvailability currentState = PreferencesUtil.UserAvailability.Available;
				isInSomeBase = true;

				Logger.d("LOCATION: AvailableForCalls %s", location);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, true);
					}
				});
				sendBroadcastStatus(mContext, currentState);

				PreferencesUtil.saveUserAvailability(mContext, currentState);
				break;
			}
		}

		if (!isInSomeBase) {
			PreferencesUtil.UserAvailability currentState = PreferencesUtil.UserAvailability.DoNotDisturb;
			Logger.d("LOCATION: NOTAvailableForCalls %s, %s", location.getLatitude(), location.getLongitude());

			mSavedState = currentState;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, false);
				}
			});
			sendBroadcastStatus(mContext, currentState);

			PreferencesUtil.saveUserAvailability(mContext, currentState);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * True when the RTC properties report the timetable as TimetableActiveOn or
	 * TimetableActiveOff. Null properties give false.
	 */
	private boolean isTimetableBase() {
		JProperties jProperties = JFacade.getInstance().getRTCManager().getProperties();

		if (jProperties != null) {
			switch (jProperties.timetable()) {
			case TimetableActiveOn:
			case TimetableActiveOff:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * While a timetable is in effect, only the local broadcast is skipped. Callers still send the
	 * REST call and save the state.
	 */
	private void sendBroadcastStatus(Context context, PreferencesUtil.UserAvailability status) {
		if (!isTimetableBase()) {
			Intent statusUpdateIntent = new Intent("InstacApp.update-user-status");

			statusUpdateIntent.putExtra("status", status.getCode());

			LocalBroadcastManager.getInstance(context).sendBroadcast(statusUpdateIntent);
		}

	}

	/**
	 * The interval is 600000 ms, or ten minutes. The fastest interval of 1 s lets updates
	 * requested by others arrive sooner. The smallest displacement is the integer 1000 / 2, which
	 * is 500 m.
	 */
	private LocationRequest createLocationRequest() {
		LocationRequest locationRequest = new LocationRequest();

		locationRequest.setInterval(MINUTES_RESPONSIVENESS);
		locationRequest.setFastestInterval(1000);
		locationRequest.setSmallestDisplacement(GEOFENCE_RADIUS_METERS / 2);
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		return locationRequest;
	}

	/**
	 * Connects only when the client is neither connected nor connecting, so repeated calls do not
	 * restart an attempt. A successful connection leads to onConnected.
	 */
	public void startGoogleLocationClient() {
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Updates are removed first because stopLocationUpdates needs a connected client. Geofences
	 * are left registered.
	 */
	public void stopGoogleLocationClient() {
		Logger.i("stopGoogleLocationClient: %s", mGoogleApiClient);

		if (mGoogleApiClient != null) {
			stopLocationUpdates();
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Needs coarse or fine permission, and otherwise does nothing. Updates arrive on the main
	 * looper. If the client is disconnected, this only connects, and the updates start later from
	 * onConnected once the settings check returns SUCCESS.
	 */
	public void startLocationUpdates() {
		if (mGoogleApiClient == null || mLocationRequest == null) {
            return;
        }
		if (mGoogleApiClient.isConnected()) {
			final boolean coarse = checkPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
			final boolean fine = checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

			Logger.i("permission: ACCESS_COARSE_LOCATION: %s, ACCESS_FINE_LOCATION: %s", coarse, fine);

            if (coarse || fine) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this,
                        Looper.getMainLooper());
            }
		} else {
			startGoogleLocationClient();
		}
	}

	/**
	 * When the client is disconnected there is nothing to remove, so this does nothing.
	 */
	private void stopLocationUpdates() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	/**
	 * Returns the live list. Changes made through it skip persistence and the geofence list.
	 */
	public ArrayList<UserLocation> getUserLocations() {
		return mUserLocations;
	}

	/**
	 * Relies on UserLocation equality to find the entry. The registered geofence is removed by its
	 * request id, the location name, but only while the client is connected. Updates are restarted
	 * afterwards.
	 */
	public void removeLocation(UserLocation userLocation) {
		mUserLocations.remove(userLocation);
		mGeofenceList.remove(generateGeofenceFromLocation(userLocation));

		PreferencesUtil.saveLocationsToPreferences(mContext, mUserLocations);

		stopLocationUpdates();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			ArrayList<String> removedLocations = new ArrayList<String>(1);
			removedLocations.add(userLocation.getLocationName());
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, removedLocations);
		}
		startLocationUpdates();
	}

	/**
	 * contains and indexOf use UserLocation equality, so an equal location replaces the old one at
	 * the same index and keeps the order. A new one is added at the end.
	 */
	public void addLocation(UserLocation userLocation) {
		if (mUserLocations.contains(userLocation)) {
			int indexForReplace = mUserLocations.indexOf(userLocation);
			mUserLocations.remove(indexForReplace);
			mUserLocations.add(indexForReplace, userLocation);
		} else {
			mUserLocations.add(userLocation);
		}
		// The geofence list is rebuilt from the locations, so it holds one entry per location.
		updateGeofenceList();

		update();
	}

	/**
	 * When connected, registers the whole geofence list again, and addGeofences replaces fences
	 * that have the same request id. When disconnected, startLocationUpdates connects, and
	 * onConnected then registers the fences through registerWorkLocations.
	 */
	public void update() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(),
					getGeofencePendingIntent(mContext)).setResultCallback(this);
		}

		PreferencesUtil.saveLocationsToPreferences(mContext, mUserLocations);

		stopLocationUpdates();
		startLocationUpdates();
	}

	/**
	 * Rebuilt from scratch, so it always mirrors mUserLocations.
	 */
	public void updateGeofenceList() {
		mGeofenceList = generateGeofencesForUserLocations(mUserLocations);
	}

	/**
	 * Saved so that the constructor restores the flag after the process restarts.
	 */
	public void setUserForced(boolean forced) {
		mUserForced = forced;
		PreferencesUtil.saveUserForced(InstacApp.getApplication().getApplicationContext(), mUserForced);
	}

	/**
	 * Receives the results of geofence add and remove calls, which are only logged.
	 */
	@Override
	public void onResult(@NonNull Status status) {
		Logger.logD("Location: " + status.toString());
	}

	/**
	 * When the channel is established or restored and availability is location based, a forced
	 * user has the stored state resent straight away on this thread. Otherwise updates are
	 * restarted so a fresh fix is checked again. A call-availability report either clears the
	 * pending transition or retries it. A timetable in the properties switches availability to
	 * DoNotSet and removes the geofences.
	 */
	@Override
	public void onRTCEvent(JRTCEvent event) {
		Logger.logD("LocationManager onRTCEvent " + event.getAction());

		if (event.getAction() == JRTCEvent.Action.ActionDidEstablishCommunicationChannel
				|| event.getAction() == JRTCEvent.Action.ActionDidRestoreCommunicationChannel) {
			PreferencesUtil.UserSetAvailability setLocationPref = PreferencesUtil.retrieveUserSetAvailabilityPref(mContext);
			if (setLocationPref == PreferencesUtil.UserSetAvailability.SetLocationBased) {
				if (mUserForced) {
					// resend the stored forced availability
					mSavedState = PreferencesUtil.retrieveUserAvailability(mContext);

					final String userName = pref.getString("pref_username", "");
					final String password = pref.getString("pref_password", "");
					final String userAgent = pref.getString("pref_user_agent", "");

					Logger.logD("Location: send forced state (after resume): " + (mSavedState == PreferencesUtil.UserAvailability.Available ? "online" : "offline"));

					if (mSavedState == PreferencesUtil.UserAvailability.Available) {
						JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, true);
					} else if (mSavedState == PreferencesUtil.UserAvailability.DoNotDisturb) {
						JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, false);
					}
				} else {
					//	monitor location as long as not forced
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							stopLocationUpdates();
							startLocationUpdates();
						}
					});
				}
			}
		} else if (event.getAction() == JRTCEvent.Action.ActionDidReportCallAvailability) {
			// check pending, offline
			int savedTransition = pref.getInt("pref_pending_location_transition", -1);

			// 0 means the report succeeded. The alarm and the receiver are stopped, and the
			// pending value is removed.
			if (ErrorCodeUtil.checkError(event.getErrorCode()) == 0) {
				if (savedTransition != -1) {
					cancelBackgroundNetworkCheck();
					
					// clear buffers
					pref.edit().remove("pref_pending_location_transition").commit();
				}
			} else {
				// retry later only if a transition is still pending
				if (savedTransition != -1) {
					// A delay of 0 sets the alarm for the current time, so the receiver fires
					// almost at once. Each failure uses up one of the limited retries.
					scheduleBackgroundNetworkCheck(0);
				}
			}
		} else if (event.getAction() == JRTCEvent.Action.ActionSelfPropertiesDidUpdate) {
			JProperties jProperties = event.getProperties();

			if (jProperties != null) {
				switch (jProperties.timetable()) {
				case TimetableActiveOn:
				case TimetableActiveOff:
					// a timetable overrides location based availability
					
					PreferencesUtil.saveUserSetAvailabilityPref(mContext, PreferencesUtil.UserSetAvailability.DoNotSet);
					
					unregisterWorkLocations();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onRestEvent(JRestEvent event) {
		// Logout stops updates and disconnects the shared client. The geofences stay registered.
		if (event.getAction() == JRestEvent.Action.ActionLogout) {
			stopGoogleLocationClient();
		}
	}

	/**
	 * The counter goes up before the check. Calls take it from 0 to 1, 2 and 3 and each schedules
	 * an alarm. The fourth takes it to 4, which is over the limit, so it resets to 0 and schedules
	 * nothing. With nothing pending, everything is cancelled instead.
	 */
	public void scheduleBackgroundNetworkCheck(long delay) {
		Logger.logD("LOCATION: scheduleBackgroundNetworkCheck - " + delay + " " + mRetriesCount);
		mRetriesCount++;

		if (mRetriesCount > RETRIES_COUNT_LIMIT) {
			mRetriesCount = 0;
			return;
		}
		int savePending = pref.getInt("pref_pending_location_transition", -1);
		if (savePending == -1) {
			cancelBackgroundNetworkCheck();
			return;
		}

		startStopConnectivityChangeListener(true);

		Intent intent = new Intent(mContext, ConnectivityChangeListener.class);

		// The same intent, with request code 0 and flags 0, is built in
		// cancelBackgroundNetworkCheck, so the cancel there matches this alarm. Setting it again
		// replaces the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		if (delay == -1) {
			delay = BG_CONN_CHECK_DELAY;
		}

		// RTC_WAKEUP uses wall-clock time and wakes the device. From M onward,
		// setAndAllowWhileIdle also lets the alarm fire during Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
		}
	}

	/**
	 * Resets the retry count, cancels the alarm that matches the scheduled PendingIntent, and
	 * disables the receiver.
	 */
	public void cancelBackgroundNetworkCheck() {
		Logger.logD("LOCATION: cancelBackgroundNetworkCheck");
		mRetriesCount = 0;

		Intent intent = new Intent(mContext, ConnectivityChangeListener.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		startStopConnectivityChangeListener(false);
	}

	/**
	 * Below M it always returns true, since permissions are granted at install time. On M and
	 * later, an app targeting M or higher uses the runtime check. A lower target uses
	 * PermissionChecker, which also looks at app-op state.
	 */
	public static boolean checkPermission(Context c, String permission) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (InstacApp.getApplication().targetSdkVersion >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(c, permission) != PackageManager.PERMISSION_GRANTED) {
					result = false;
				}
			} else {
				if (PermissionChecker.checkSelfPermission(c, permission) != PermissionChecker.PERMISSION_GRANTED) {
					result = false;
				}
			}
		}
		return result;
	}
}
