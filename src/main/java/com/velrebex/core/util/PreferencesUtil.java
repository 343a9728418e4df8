/*
 * Stores and reads the user's availability settings, time window, selected days and saved
 * locations in Android shared preferences. Two stores are used: a named private file for
 * availability, time settings and location lists, and the default preferences, which hold the
 * username and login flags. The username from the default store ties data to the current user,
 * either as a key suffix or as a filter on location lists loaded from JSON with Gson. Days of the
 * week are one bit mask built with setDay and clearDay and tested with isDaySet.
 */
package com.velrebex.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrebex.core.data.UserLocation;
import com.velrebex.core.managers.LocationManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PreferencesUtil {
	
	/**
	 * Bit flags for the days mask. Monday takes the lowest bit and Sunday the highest, unlike
	 * Calendar, where Sunday is 1; getDay converts between the two. Monday plus Friday is 0x01 |
	 * 0x10 = 0x11.
	 */
	public static final int DAY_SUNDAY = 0x40;
	public static final int DAY_MONDAY = 0x01;
	public static final int DAY_TUESDAY = 0x02;
	public static final int DAY_WEDNESDAY = 0x04;
	public static final int DAY_THURSDAY = 0x08;
	public static final int DAY_FRIDAY = 0x10;
	public static final int DAY_SATURDAY = 0x20;
	
	/**
	 * Name of the private store from getSharedPreferences; the default store from getPrefs is
	 * separate, so a key written to one is not seen in the other.
	 */
	private static final String VELREBEX_PREFERENCES = "velrebex.preferences";

	// User configured preferences
	public static final String USER_AVAILABILITY_PREFERENCE = "velrebex.availability."; // Manual
	public static final String USER_AUTOMATIC_SET_PREFERENCE = "velrebex.set.automatically"; // Auto

	/**
	 * Start and end are saved as epoch milliseconds, with -1 meaning not set.
	 */
	public static final String USER_TIME_SET_PREFERENCE_START = "velrebex.timebased.set.start";
	public static final String USER_TIME_SET_PREFERENCE_END = "velrebex.timebased.set.end";
	public static final String USER_TIME_SET_PREFERENCE_DAYS = "velrebex.timebased.set.days";

	/**
	 * Each key holds one JSON array shared by all users; readers keep only entries whose user
	 * string matches the current username.
	 */
	public static final String USER_LOCATIONS_LEARNED_OBJECT = "velrebex.learned.mUserLocations";
	public static final String USER_LOCATIONS_OBJECT = "velrebex.mUserLocations";
	public static final String USER_LOCATIONS_WORK_HOURS_OBJECT = "velrebex.mUserLocations.workHours";

	public enum UserAvailability implements Serializable {
		DoNotDisturb(0),
		Available(1);

		private boolean available;
		/**
		 * Any nonzero code counts as available, so getCode returns only 0 or 1.
		 */
		UserAvailability(int code) {
			available = code != 0;
		}

		public int getCode() {
			return available ? 1 : 0;
		}

		public static UserAvailability get(int code) {
			// Code 0 maps to DoNotDisturb and every other value to Available.
			return code == 0 ? DoNotDisturb : Available;
		}
	}

	public enum UserSetAvailability implements Serializable {
		DoNotSet,
		SetLocationBased,
		SetTimeBased;

		/**
		 * Codes follow the ordinals saved by saveUserSetAvailabilityPref: 1 is SetLocationBased, 2
		 * is SetTimeBased, and 0 or any unknown value is DoNotSet.
		 */
		public static UserSetAvailability get(int code) {
			UserSetAvailability availability;
			switch (code) {
				case 1:
					availability = SetLocationBased;
					break;
				case 2:
					availability = SetTimeBased;
					break;
				default:
					availability = DoNotSet;
					break;
			}
			return availability;
		}
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(VELREBEX_PREFERENCES, 0);
	}

	public static SharedPreferences getPrefs(Context context) {
		// A null context gives null, which the username and flag readers below turn into their
		// defaults.
		return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
	}


	public static void saveUserAvailability(Context context, UserAvailability userAvailability) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		final String currentUserId = retrieveUsername(context);
		// The key ends with the username, so each user on the device keeps a separate value; with
		// no username stored the suffix is empty.
		prefsEditor.putInt(USER_AVAILABILITY_PREFERENCE + currentUserId, userAvailability.getCode());
		// commit writes synchronously on the calling thread before returning.
		prefsEditor.commit();
	}

	public static PreferencesUtil.UserAvailability retrieveUserAvailability(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		final String currentUserId = retrieveUsername(context);
		// The fallback Available.ordinal() is 1, which get maps to Available, so a user with
		// nothing saved counts as available.
		final int availabilityCode = prefs.getInt(USER_AVAILABILITY_PREFERENCE + currentUserId,
				UserAvailability.Available.ordinal());
		return PreferencesUtil.UserAvailability.get(availabilityCode);
	}

	public static void saveUserSetAvailabilityPref(Context context, UserSetAvailability userAvailability) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(USER_AUTOMATIC_SET_PREFERENCE, userAvailability.ordinal());
		prefsEditor.commit();
		// Location tracking starts only after the choice is committed; choosing another mode here
		// does not stop it.
		if (userAvailability == UserSetAvailability.SetLocationBased) {
			LocationManager.getInstance(context).startGoogleLocationClient();
		}
	}

	public static UserSetAvailability retrieveUserSetAvailabilityPref(Context context) {
		final int availabilityCode = getSharedPreferences(context)
				.getInt(USER_AUTOMATIC_SET_PREFERENCE, UserSetAvailability.SetLocationBased.ordinal());
		return UserSetAvailability.get(availabilityCode);
	}

	public static Date retrieveUserSetAvailabilityTimeStart(Context context) {
		final long time = getSharedPreferences(context)
				.getLong(USER_TIME_SET_PREFERENCE_START, -1L);
		return time == -1L ? null : new Date(time);
	}

	public static void saveUserSetAvailabilityTimeStart(Context context, Date timeStart) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// A null Date is stored as the -1 marker, which the matching retrieve method turns back
		// into null.
		prefsEditor.putLong(USER_TIME_SET_PREFERENCE_START, timeStart == null ? -1L : timeStart.getTime());
		prefsEditor.commit();
	}

	public static Date retrieveUserSetAvailabilityTimeEnd(Context context) {
		final long time = getSharedPreferences(context)
				.getLong(USER_TIME_SET_PREFERENCE_END, -1L);
		return time == -1L ? null : new Date(time);
	}

	public static void saveUserSetAvailabilityTimeEnd(Context context, Date timeEnd) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong(USER_TIME_SET_PREFERENCE_END, timeEnd == null ? -1L : timeEnd.getTime());
		prefsEditor.commit();
	}

	public static int retrieveUserSetAvailabilityDaysOfWeek(Context context) {
		// The -1 default has every bit set, so with nothing saved isDaySet reports every day as
		// selected.
		return getSharedPreferences(context)
				.getInt(USER_TIME_SET_PREFERENCE_DAYS, -1);
	}

	public static void saveUserSetAvailabilityDaysOfWeek(Context context, int daysOfWeek) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(USER_TIME_SET_PREFERENCE_DAYS, daysOfWeek);
		prefsEditor.commit();
	}

	public static void saveLocationsToPreferences(Context context, ArrayList<UserLocation> locations) {
		if (context != null) {
			SharedPreferences prefs = getSharedPreferences(context);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			Gson gson = new Gson();
			// The whole stored array, including other users' entries, is replaced by this list.
			String json = gson.toJson(locations);
			prefsEditor.putString(USER_LOCATIONS_OBJECT, json);
			prefsEditor.commit();
		}
	}

	public static ArrayList<UserLocation> retrieveLocationsFromPreferences(Context context) {
		ArrayList<UserLocation> savedLocations = new ArrayList<>();
		SharedPreferences prefs = getSharedPreferences(context);
		Gson gson = new Gson();
		String json = prefs.getString(USER_LOCATIONS_OBJECT, "");
		Logger.logD("!!!! retrieveLocationsFromPreferences " + json);
		// An empty string means nothing is stored yet, which leaves the list empty.
		if (!json.isEmpty()) {
			Type type = new TypeToken<List<UserLocation>>(){}.getType();
			savedLocations = gson.fromJson(json, type);
		}

		ArrayList<UserLocation> currentUserLocations = new ArrayList<>();
		final String currentUserId = retrieveUsername(context);
		for (UserLocation location : savedLocations) {
			// The username match ignores case; with no username stored, only entries with an empty
			// user string match.
			if(location.getUserString().equalsIgnoreCase(currentUserId))
				currentUserLocations.add(location);
		}
		return currentUserLocations;
	}

	public static String retrieveUsername(Context context) {
		if (context==null) {
			return "";
		} else {
			return retrieveUsername(getPrefs(context));
		}
	}

	private static String retrieveUsername(SharedPreferences prefs) {
		return prefs == null ? "" : prefs
				.getString("pref_username", "");
	}

	public static boolean retrieveAutologin(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null ? false : prefs.getBoolean(
				"pref_should_autologin", false);
	}

	public static boolean retrieveUserForced(Context context) {
		boolean forced = false;
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			// The forced flag key is suffixed with the username, like the availability key.
			final String currentUserId = retrieveUsername(prefs);
			forced = prefs.getBoolean("pref_user_forced"
				+ currentUserId, false);
		}
		return forced;
	}

	public static void saveUserForced(Context context, boolean userForced) {
		Logger.i("saveUserForced: " + context + " mUserForced " + userForced);
		if (context != null) {
			SharedPreferences prefs = getPrefs(context);
			if (prefs != null) {
				final String currentUserId = retrieveUsername(prefs);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("pref_user_forced"
					+ currentUserId, userForced);
				prefsEditor.commit();
			}
		}
	}

	public static ArrayList<UserLocation> retrieveLearnedLocations(Context context) {
		ArrayList<UserLocation> savedLocations = new ArrayList<>();
		SharedPreferences prefs = getSharedPreferences(context);
		Gson gson = new Gson();
		String json = prefs.getString(USER_LOCATIONS_LEARNED_OBJECT, "");
		if (!json.isEmpty()) {
			Type type = new TypeToken<List<UserLocation>>(){}.getType();
			savedLocations = gson.fromJson(json, type);
		}

		ArrayList<UserLocation> currentUserLocations = new ArrayList<>();
		final String userId = retrieveUsername(context);
		for (UserLocation location : savedLocations) {
			if(location.getUserString().equalsIgnoreCase(userId))
				currentUserLocations.add(location);
		}
		return currentUserLocations;
	}

	public static boolean isDaySet(int dayCode, int daysBitSet){
		// True only when every bit of dayCode is set: isDaySet(DAY_FRIDAY, 0x11) computes 0x11 &
		// 0x10 = 0x10 and returns true. A dayCode of 0 always passes.
		if (dayCode == (daysBitSet & dayCode)) {
			return true;
		}
		return false;
	}
	public static int setDay(int dayCode, int daysBitSet){
		// Setting a bit that is already set leaves the mask unchanged.
		return daysBitSet | dayCode;
	}
	public static int clearDay(int dayCode, int daysBitSet){
		// clearDay(DAY_MONDAY, 0x11) gives 0x11 & ~0x01 = 0x10.
		return daysBitSet & (~dayCode);
	}
	public static int getDay(int day) {
		// Values outside Calendar.SUNDAY to Calendar.SATURDAY keep -1, which used as a mask would
		// match every day.
		int code = -1;
		switch (day) {
			case Calendar.SUNDAY:
				code = DAY_SUNDAY;
				break;
			case Calendar.MONDAY:
				code = DAY_MONDAY;
				break;
			case Calendar.TUESDAY:
				code = DAY_TUESDAY;
				break;
			case Calendar.WEDNESDAY:
				code = DAY_WEDNESDAY;
				break;
			case Calendar.THURSDAY:
				code = DAY_THURSDAY;
				break;
			case Calendar.FRIDAY:
				code = DAY_FRIDAY;
				break;
			case Calendar.SATURDAY:
				code = DAY_SATURDAY;
				break;
		}
		return code;
	}
}
