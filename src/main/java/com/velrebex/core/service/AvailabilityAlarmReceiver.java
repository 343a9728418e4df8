/*
 * Routes two kinds of broadcast to the time-based availability manager. After device boot it asks
 * the manager to re-check its settings. Any other intent is read as an alarm whose
 * EXTRA_AVAILABILITY holds EXTRA_AVAILABILITY_ON or EXTRA_AVAILABILITY_OFF.
 */
package com.velrebex.core.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrebex.core.managers.TimeBasedAvailabilityManager;
import com.velrebex.core.util.Logger;

/**
 * {@link AvailabilityAlarmReceiver} handles availability alarms and boot completion.
 */
public class AvailabilityAlarmReceiver extends WakefulBroadcastReceiver {
  /**
   * Alarm intent availability extra
   */
  public static final String EXTRA_AVAILABILITY = "videoengager.availability.extra";
  /**
   * Alarm intent availability on value
   */

  public static final int EXTRA_AVAILABILITY_ON  = 1;
  /**
   * Alarm intent availability off value
   */

  public static final int EXTRA_AVAILABILITY_OFF = 0;
  /**
   * Alarm intent action.
   */

  public static final String ACTION_AVAILABILITY_ALARM  = "videoengager.availability.alarm.action";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Logger.logD("[presence] received intent: " + intent);
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      TimeBasedAvailabilityManager.getInstance(context.getApplicationContext()).checkSettings();
    } else {
      // -1 marks a missing extra. Such intents are logged and then ignored, so only alarms that
      // carry the extra reach the manager.
      final int availability = intent.getIntExtra(EXTRA_AVAILABILITY, -1);
      Logger.logD("[presence] alarm triggered: " + availability);
      if (availability != -1) {
        // Only 1 means on. Any other value, including 0, is passed as off.
        TimeBasedAvailabilityManager.getInstance(context).onAlarm(availability ==
        EXTRA_AVAILABILITY_ON);
      }
    }
  }

}
