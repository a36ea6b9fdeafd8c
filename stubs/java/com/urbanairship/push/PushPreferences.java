// Stand-in for the push service's user settings (com.urbanairship.push), which can't be had here:
// push, sound, vibration and quiet time kept in the app's SharedPreferences so they persist.
package com.urbanairship.push;

import java.util.Calendar;
import java.util.Date;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {

	static final String NAME = "com.urbanairship.push";

	private static final String PUSH_ENABLED = "push_enabled";
	private static final String SOUND_ENABLED = "sound_enabled";
	private static final String VIBRATE_ENABLED = "vibrate_enabled";
	private static final String QUIET_TIME_ENABLED = "quiet_time_enabled";
	private static final String QUIET_TIME_START = "quiet_time_start";
	private static final String QUIET_TIME_END = "quiet_time_end";

	private final SharedPreferences prefs;

	PushPreferences(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public boolean isPushEnabled() {
		return prefs.getBoolean(PUSH_ENABLED, false);
	}

	public void setPushEnabled(boolean enabled) {
		prefs.edit().putBoolean(PUSH_ENABLED, enabled).commit();
	}

	public boolean isSoundEnabled() {
		return prefs.getBoolean(SOUND_ENABLED, true);
	}

	public void setSoundEnabled(boolean enabled) {
		prefs.edit().putBoolean(SOUND_ENABLED, enabled).commit();
	}

	public boolean isVibrateEnabled() {
		return prefs.getBoolean(VIBRATE_ENABLED, true);
	}

	public void setVibrateEnabled(boolean enabled) {
		prefs.edit().putBoolean(VIBRATE_ENABLED, enabled).commit();
	}

	public boolean isQuietTimeEnabled() {
		return prefs.getBoolean(QUIET_TIME_ENABLED, false);
	}

	public void setQuietTimeEnabled(boolean enabled) {
		prefs.edit().putBoolean(QUIET_TIME_ENABLED, enabled).commit();
	}

	/** Only the time of day of start and end counts; an end before the start runs past midnight. */
	public void setQuietTimeInterval(Date start, Date end) {
		prefs.edit().putLong(QUIET_TIME_START, start.getTime())
				.putLong(QUIET_TIME_END, end.getTime()).commit();
	}

	/** {start, end}, or null when no interval was set. */
	public Date[] getQuietTimeInterval() {
		if (!prefs.contains(QUIET_TIME_START) || !prefs.contains(QUIET_TIME_END)) {
			return null;
		}
		return new Date[] { new Date(prefs.getLong(QUIET_TIME_START, 0)),
				new Date(prefs.getLong(QUIET_TIME_END, 0)) };
	}

	/** Whether quiet time is on and the time of day of now falls in its interval. */
	public boolean isInQuietTime(Date now) {
		Date[] interval = getQuietTimeInterval();
		if (!isQuietTimeEnabled() || interval == null) {
			return false;
		}
		int start = minuteOfDay(interval[0]), end = minuteOfDay(interval[1]), at = minuteOfDay(now);
		return start <= end ? at >= start && at < end : at >= start || at < end;
	}

	private static int minuteOfDay(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}
}
