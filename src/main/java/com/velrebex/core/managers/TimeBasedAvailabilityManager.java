/*
 * Schedules exact alarms that switch the user's availability at set times and turns the alarm
 * receiver component on or off to match. enableAlarm and disableAlarm build the same broadcast
 * PendingIntent, so a new alarm replaces the old one and cancel removes it. When an alarm fires,
 * onAlarm reports the change to LocationManager as a geofence enter or exit and then calls
 * checkSettings. In both of checkSettings' branches the alarm is cancelled and the receiver
 * disabled; only a time-based preference is also reset to DoNotSet. A single shared instance holds
 * the context given on first use.
 */
package com.velrebex.core.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.velrebex.core.push.InstanceIDService;
import com.velrebex.core.service.AvailabilityAlarmReceiver;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.PreferencesUtil;

import java.util.Calendar;

public class TimeBasedAvailabilityManager {

	private static TimeBasedAvailabilityManager _instance = null;

	/**
	 * The context from the first call is kept; later contexts are ignored until reset clears the
	 * instance.
	 */
	public static TimeBasedAvailabilityManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new TimeBasedAvailabilityManager(context);
		}
		return _instance;
	}

	private final Context mContext;

	private TimeBasedAvailabilityManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Cancels the alarm and disables the receiver before dropping the instance, so the next
	 * getInstance builds a fresh one.
	 */
	public void reset() {
		disableAlarm(true);

		_instance = null;
	}

	public void checkSettings() {

		if (PreferencesUtil.retrieveUserSetAvailabilityPref(mContext) == PreferencesUtil.UserSetAvailability.SetTimeBased) {

			PreferencesUtil.saveUserSetAvailabilityPref(mContext, PreferencesUtil.UserSetAvailability.DoNotSet);

			disableAlarm(true);

		} else {
			disableAlarm(true);
		}
	}

	// days is a bit mask: Monday = 1, Tuesday = 2, ... Saturday = 0x20, Sunday = 0x40
	private boolean checkToday(Calendar cal_now, Calendar cal_s, Calendar cal_e, int days) {

		boolean todayMask = false;

		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, while the mask puts Monday in bit 0 and
		// Sunday in bit 6, so each day is mapped by hand. For example, Wednesday needs bit 0x04.
		int dayOfWeek = cal_now.get(Calendar.DAY_OF_WEEK);
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			if ((days & 0x40) != 0) {

				todayMask = true;
			}
			break;
		case Calendar.MONDAY:
			if ((days & 1) != 0) {

				todayMask = true;
			}
			break;
		case Calendar.TUESDAY:
			if ((days & 2) != 0) {

				todayMask = true;
			}
			break;
		case Calendar.WEDNESDAY:
			if ((days & 4) != 0) {

				todayMask = true;
			}
			break;
		case Calendar.THURSDAY:
			if ((days & 8) != 0) {

				todayMask = true;
			}
			break;
		case Calendar.FRIDAY:
			if ((days & 0x10) != 0) {

				todayMask = true;
			}
			break;
		case Calendar.SATURDAY:
			if ((days & 0x20) != 0) {

				todayMask = true;
			}
			break;
		}

		if (todayMask) {

			todayMask = true;

			int now_h = cal_now.get(Calendar.HOUR_OF_DAY);
			int now_m = cal_now.get(Calendar.MINUTE);

			int s_h = cal_s.get(Calendar.HOUR_OF_DAY);
			int s_m = cal_s.get(Calendar.MINUTE);

			int e_h = cal_e.get(Calendar.HOUR_OF_DAY);
			int e_m = cal_e.get(Calendar.MINUTE);

			// Compares hour and minute only. If now is 09:30, start 10:00 and end 18:00, the else
			// branch sets an alarm for 10:00 today that turns availability on. At 12:00 an alarm
			// for 18:00 turns it off. At 18:30 nothing is set and false is returned.
			if (now_h >= s_h && (now_h != s_h || now_m >= s_m)) {
				//now > start

				if (now_h < e_h || (now_h == e_h && now_m < e_m)) {
					//now < end

					//add alarm
					cal_now.set(Calendar.HOUR_OF_DAY, e_h);
					cal_now.set(Calendar.MINUTE, e_m);
					cal_now.set(Calendar.SECOND, 0);
					enableAlarm(cal_now.getTimeInMillis(), false);
					return todayMask;
				}
			} else {
				//now < start
				//add alarm
				cal_now.set(Calendar.HOUR_OF_DAY, s_h);
				cal_now.set(Calendar.MINUTE, s_m);
				cal_now.set(Calendar.SECOND, 0);
				enableAlarm(cal_now.getTimeInMillis(), true);
				return todayMask;
			}
		}
		return false;
	}

	private boolean checkNextDay(int day, Calendar cal_now, Calendar cal_s, int days) {

		boolean nextDayMask = false;

		int dayOfWeek = cal_now.get(Calendar.DAY_OF_WEEK);
		// Shifts the weekday by 'day' and wraps it back into 1..7. Friday (6) plus 2 gives 8 % 7 =
		// 1, which is Sunday and bit 0x40; Saturday (7) plus 0 gives 0, which is turned back into
		// 7.
		dayOfWeek = (dayOfWeek + day) % 7;
		if (dayOfWeek == 0) {
			dayOfWeek = 7;
		}

		if (dayOfWeek == 1 && (days & 0x40) != 0 || dayOfWeek == 2 && (days & 1) != 0
		        || dayOfWeek == 3 && (days & 2) != 0 || dayOfWeek == 4 && (days & 4) != 0
		        || dayOfWeek == 5 && (days & 8) != 0 || dayOfWeek == 6 && (days & 0x10) != 0
		        || dayOfWeek == 7 && (days & 0x20) != 0) {
			nextDayMask = true;

			int s_h = cal_s.get(Calendar.HOUR_OF_DAY);
			int s_m = cal_s.get(Calendar.MINUTE);

			//add alarm
			cal_now.set(Calendar.HOUR_OF_DAY, s_h);
			cal_now.set(Calendar.MINUTE, s_m);
			cal_now.set(Calendar.SECOND, 0);

			// add 'day' day
			long millis = cal_now.getTimeInMillis();
			// The start time is set on today's date and then moved forward by whole 24-hour days.
			millis += (long) day * 24 * 60 * 60 * 1000;

			enableAlarm(millis, true);
			return nextDayMask;
		}
		return false;
	}

	private void enableAlarm(long date, boolean startState) {
		Logger.logV("[presence] enable alarm: " + date + "; set available: " + startState);

		enableReceiver(true);
		// Cancels the previous alarm but keeps the receiver enabled, since it has just been
		// switched on.
		disableAlarm(false);

		Intent intent = new Intent(mContext, AvailabilityAlarmReceiver.class);
		intent.setAction("videoengager.availability.alarm.action");
		intent.putExtra("videoengager.availability.extra", startState ? 1 : 0);
		// Request code 0 and the fixed action make every alarm share one PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extra, so only the newest alarm survives.
		PendingIntent operation = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// From API 23 the exact alarm also fires while the device is idle in Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date, operation);
		else
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, date, operation);
	}

	private void disableAlarm(boolean disableReceiver) {
		Logger.logV("[presence] disable alarm: " + disableReceiver);

		if (disableReceiver)
			enableReceiver(false);

		Intent intent = new Intent(mContext, AvailabilityAlarmReceiver.class);
		intent.setAction("videoengager.availability.alarm.action");
		// Extras do not count when PendingIntents are matched, so this intent matches the one from
		// enableAlarm and cancel removes it.
		PendingIntent operation = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(operation);
	}

	private void enableReceiver(boolean enable) {

		ComponentName receiver = new ComponentName(mContext, AvailabilityAlarmReceiver.class);
		PackageManager pm = mContext.getPackageManager();

		if (enable) {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} else {
			int state = pm.getComponentEnabledSetting(receiver);
			// Disables only when the reported state has the enabled bit set, so a receiver left in
			// its default state is not changed.
			if ((state & PackageManager.COMPONENT_ENABLED_STATE_ENABLED) != 0) {
				pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
	}

	public void onAlarm(boolean available) {

		boolean autologin = PreferencesUtil.retrieveAutologin(mContext.getApplicationContext());
		// The alarm does nothing unless the autologin preference is set.
		if (!autologin) {

			Logger.logW("[presence] onAlarm: not logged in");
			return;
		}

		// A failed token send is only logged; the availability change still goes ahead.
		if (!InstanceIDService.sendToken()) {
			Logger.logW("[presence] onAlarm: Failed to register FCM");
		}

		boolean isOffline = LocationManager.getInstance(mContext).checkOffline();
		LocationManager.getInstance(mContext).handleGeofenceTransition(
		        (available ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT), isOffline);

		// Cancels any alarm and disables the receiver, and resets a time-based preference to
		// DoNotSet.
		checkSettings();
	}
}
