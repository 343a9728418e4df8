/*
 * Reports a geofence ENTER or EXIT transition that was saved in default shared preferences under
 * pref_pending_location_transition, once the device has a network. A connectivity broadcast must
 * pass checks on the network state, the user's availability setting and the push token before it
 * reports. Any other broadcast reports at once. Reporting runs on a new thread that takes a
 * partial wake lock and calls the REST manager with stored credentials, or schedules a background
 * network check through LocationManager when there is no network. An unknown or missing transition
 * clears the preference and cancels that check.
 */
package com.velrebex.core.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.Geofence;
import com.velrebex.core.InstacApp;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.managers.LocationManager;
import com.velrebex.core.managers.NetworkManager;
import com.velrebex.core.push.InstanceIDService;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.PreferencesUtil;
import com.velrebex.core.util.Util;

/**
 * Background receiver that reports a pending geofence transition once the network is available.
 */
public class ConnectivityChangeListener extends WakefulBroadcastReceiver {

  /**
   * Set by aquireWakeLock and cleared by releaseWakeLock. Worker threads started by the same
   * receiver instance share it, and each acquire replaces the previous lock.
   */
  private PowerManager.WakeLock mWakeLock;

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Bundle extras = intent.getExtras();
    Logger.logD("LOCATION: ConnectivityChangeListener: " + intent.toString() + "extras: " + extras);
    // Any action other than a connectivity change skips the network, availability and token checks
    // and goes straight to reporting the saved transition.
    if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());
      // -1 means no transition is pending. checkNetworkAndReport then removes the key and cancels
      // the background check.
      final int savedTransition = pref.getInt("pref_pending_location_transition", -1);
      checkNetworkAndReport(savedTransition, pref, context);
    } else if (extras != null) {
      final NetworkInfo ni = (NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO); // network info
      if (ni != null) {
        Logger.logD("LOCATION: NetworkInfo: type=" + ni.getType()
                + " typeName=" + ni.getTypeName()
                + " state=" + ni.getState()
                + " DetailedState=" + ni.getDetailedState()
                + " reason=" + ni.getReason()
                + " extraInfo=" + ni.getExtraInfo());
      }
      final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InstacApp.getApplication().getApplicationContext());
      final int savedTransition = pref.getInt("pref_pending_location_transition", -1);
      // Both the CONNECTED state and isConnected must hold. A network that is still connecting or
      // has disconnected goes to the else branch.
      if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED && ni.isConnected()) {
        Logger.logD("LOCATION: ConnectivityChangeListener 1");
        final PreferencesUtil.UserSetAvailability setLocationPref = PreferencesUtil.retrieveUserSetAvailabilityPref(context);
        Logger.logD("LOCATION: ConnectivityChangeListener 2 "
                + (savedTransition == -1 ? "No pending" : savedTransition)
                + " - " + (setLocationPref != PreferencesUtil.UserSetAvailability.DoNotSet));
        // Report only when a transition is pending and the availability preference is not
        // DoNotSet. Otherwise the pending value is removed so a later connection will not report
        // it.
        if (savedTransition != -1 && setLocationPref != PreferencesUtil.UserSetAvailability.DoNotSet) {
          // Check that the FCM token was sent before reporting.
          if (!InstanceIDService.sendToken()) {
            Logger.logW("Location: ConnectivityChangeListener failed to register GCM");
          } else {
            checkNetworkAndReport(savedTransition, pref, context);
          }
        } else {
          // commit writes synchronously, so the key is already gone when the background check is
          // cancelled.
          pref.edit().remove("pref_pending_location_transition").commit();
          LocationManager.getInstance(context.getApplicationContext()).cancelBackgroundNetworkCheck();
        }
      } else {
        // With no connected network, a pending transition only cancels the background check. The
        // saved value stays in preferences for a later broadcast.
        if (savedTransition != -1) {
          LocationManager.getInstance(context.getApplicationContext()).cancelBackgroundNetworkCheck();
        }
      }
    }
  }

  /**
   * Only ENTER and EXIT are reported. Credentials are read on the calling thread and captured by
   * the worker thread. This method never removes the key on the reporting path, so the transition
   * stays saved.
   */
  private void checkNetworkAndReport(final int savedTransition, final SharedPreferences pref, final Context context) {
    Logger.logD("LOCATION: ConnectivityChangeListener thread - saved transition: " + savedTransition);

    if (savedTransition == Geofence.GEOFENCE_TRANSITION_ENTER || savedTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      // Send ENTER / EXIT report.
      final String userName = pref.getString("pref_username", null);
      final String password = pref.getString("pref_password", null);
      final String userAgent = pref.getString("pref_user_agent", "");
      LocationManager.getInstance(context.getApplicationContext());
      Thread waitForNetwork = new Thread(new Runnable() {
        @Override
        public void run() {
          // The partial wake lock keeps the CPU running for at most 120000 ms. It is released
          // early only on the no-network path. Otherwise it ends when its timeout runs out.
          aquireWakeLock();

          if (savedTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            if (NetworkManager.isNetworkAvailable(context)) {
              JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, true);
            } else {
              Logger.logD("Location: no network access");
              // The saved transition stays in preferences, so a later broadcast can still report
              // it.
              LocationManager.getInstance(context.getApplicationContext()).scheduleBackgroundNetworkCheck(-1);
              releaseWakeLock();
            }
          } else if (savedTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            if (NetworkManager.isNetworkAvailable(context)) {
              JFacade.getInstance().getRestManager().setAvailabilityForCalls(userName, password, userAgent, false);
            } else {
              Logger.logD("Location: no network access");
              LocationManager.getInstance(context.getApplicationContext()).scheduleBackgroundNetworkCheck(-1);
              releaseWakeLock();
            }
          }

        }
      });
      waitForNetwork.start();
    } else {
      // Any other value, including -1, is discarded.
      pref.edit().remove("pref_pending_location_transition").commit();
      LocationManager.getInstance(context.getApplicationContext()).cancelBackgroundNetworkCheck();
    }
  }

  /**
   * Does nothing unless a lock is held. An exception from release is logged and not rethrown.
   */
  private void releaseWakeLock() {
    try {
      if (mWakeLock != null && mWakeLock.isHeld()) {
        mWakeLock.release();
        mWakeLock = null;
      }
    } catch (Exception e) {
      Logger.logW(Util.toString(e.getStackTrace()));
    }
  }

  private void aquireWakeLock() {
    // Any lock still held is released first, so its reference is not overwritten while it is still
    // held.
    releaseWakeLock();
    try {
      PowerManager powerManager = (PowerManager)InstacApp.getApplication().getSystemService(Context.POWER_SERVICE);
      mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
      // The timeout releases the lock after two minutes even if releaseWakeLock is never called.
      mWakeLock.acquire(120000); // wait max 2 mins.
    } catch (Exception e) {
      Logger.logW(Util.toString(e.getStackTrace()));
      Logger.logD(getClass().getName(), "Could not wake the screen");
    }
  }
}
