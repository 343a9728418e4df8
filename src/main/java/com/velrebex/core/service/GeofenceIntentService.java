/*
 * Turns geofencing events delivered by Google Play services into a call to
 * LocationManager.geofenceActivity with the transition type and the request ids of the triggering
 * geofences. An event is dropped, with only a log line, when it carries an error, when autologin
 * is off, or when sending the push token fails. Transitions other than ENTER and EXIT are ignored.
 */
package com.velrebex.core.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.push.InstanceIDService;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is service to catch Google Geofencing Events
 */
public class GeofenceIntentService extends IntentService {
  /**  Inner broadcast action*/
  public static final String ACTION_GEOFENCING_INTENT = "com.softavail.instac.broadcast.geofence";

  public GeofenceIntentService() {
    // IntentService uses this string only as the name of its worker thread.
    super("notDebuggable");
  }

  public GeofenceIntentService(final String name) {
    super(name);
  }

  /**
   * @see android.app.IntentService
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    Logger.logD("LOCATION: geofenceService");
    final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent); // check for geofencing event
    // The event is parsed from the intent extras. onHandleIntent runs on the IntentService worker
    // thread, so sendToken below runs off the main thread.
    if (geofencingEvent.hasError()) {
      Logger.logD("LOCATION: geofenceService error: " + geofencingEvent.getErrorCode());
    } else {
      final boolean isLoggedIn = PreferencesUtil.retrieveAutologin(getApplicationContext());
      if (!isLoggedIn) {
        Logger.logD("LOCATION: geofenceService - not logged in");
      } else if (!InstanceIDService.sendToken()) {
        Logger.logW("LOCATION: geofenceService - Failed to register FCM");
      } else {
        final int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {// GEOFENCE IN or OUT
          final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
          // The ids keep the order given by getTriggeringGeofences. Only request id strings are
          // passed on, not Geofence objects.
          final ArrayList<String> affectedGeofenceIds = new ArrayList<String>(triggeringGeofences.size());
          for (final Geofence geofence : triggeringGeofences) {
            affectedGeofenceIds.add(geofence.getRequestId());
          }
          LocationManager.getInstance(getApplicationContext()).geofenceActivity(geofenceTransition, affectedGeofenceIds);
        }
      }
    }
  }
}
