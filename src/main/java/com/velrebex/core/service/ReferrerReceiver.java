/*
 * Handles the Play Store INSTALL_REFERRER broadcast. The raw referrer string is passed to the
 * observers of one static Observable, then opened in LoginActivity as a VIEW intent with the
 * referrer as its data URI. Any exception is caught and logged, so onReceive does not throw.
 */
package com.velrebex.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velrebex.core.ui.LoginActivity;
import com.velrebex.core.util.Logger;

import java.util.Observable;

public class ReferrerReceiver extends BroadcastReceiver {
  /**
   * One instance is shared by the whole process. Observers added through getObservable receive the
   * raw referrer string as the notify argument.
   */
  private static final ObservableChanged _observable = new ObservableChanged();

  public static Observable getObservable() {
    return _observable;
  }

  protected static class ObservableChanged extends Observable {
    @Override
    public boolean hasChanged() {
      return true;
    }
  }

  /**
   * Reads the private preferences file "referrer" and returns null when the key is absent.
   */
  public static String getReferrer(final Context context) {
    return context.getSharedPreferences("referrer", Context.MODE_PRIVATE).getString("referrer", null);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    try {
      Logger.logD("ReferrerReceiver: " + (intent == null ? "null" : intent.getAction()));
      if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
        final String rawReferrer = intent.getStringExtra("referrer");
        Logger.logD("ReferrerReceiver referrer: " + rawReferrer);
        if (rawReferrer != null) {
          Intent loginActivityIntent = new Intent(context, LoginActivity.class);
          loginActivityIntent.setAction(Intent.ACTION_VIEW);
          loginActivityIntent.setData(Uri.parse(rawReferrer));
          // NEW_TASK is needed because the activity is started from a receiver context, not from
          // an activity.
          loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // Observers are notified on the receiver's thread, before the activity is started.
          _observable.notifyObservers(rawReferrer);
          context.startActivity(loginActivityIntent);
        }
      }
    } catch (Exception e) {
      Logger.logD("ReferrerReceiver failed: " + e);
    }
  }
}
