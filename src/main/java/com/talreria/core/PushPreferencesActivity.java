/*
 * Binds four check boxes and two time pickers to the push library's shared preferences. onResume
 * copies the stored state into the views each time the screen comes to the front, and onPause
 * writes whatever the views show back. Leaving the screen in any way therefore saves it. The
 * quiet-time box enables or disables both pickers: through its listener while the user taps it,
 * and directly when values are loaded.
 */
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.urbanairship.push.PushManager;

import java.util.Calendar;
import java.util.Date;

/**
 * The push notification settings: push on or off, sound, vibration and a daily quiet time.
 * The state is read from the push preferences on resume and written back on pause.
 */
public class PushPreferencesActivity extends Activity {

	private CheckBox pushEnabled;
	private CheckBox soundEnabled;
	private CheckBox vibrateEnabled;
	private CheckBox quietTimeEnabled;
	private TimePicker startTime;
	private TimePicker endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_preferences_dialog);

		pushEnabled = (CheckBox) findViewById(R.id.push_enabled);
		soundEnabled = (CheckBox) findViewById(R.id.sound_enabled);
		vibrateEnabled = (CheckBox) findViewById(R.id.vibrate_enabled);
		quietTimeEnabled = (CheckBox) findViewById(R.id.quiet_time_enabled);
		startTime = (TimePicker) findViewById(R.id.start_time);
		endTime = (TimePicker) findViewById(R.id.end_time);
		// Hours are shown from 0 to 23, matching the HOUR_OF_DAY values that setTime and getTime
		// use.
		startTime.setIs24HourView(true);
		endTime.setIs24HourView(true);

		// The times can be chosen only while quiet time is on.
		quietTimeEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				startTime.setEnabled(isChecked);
				endTime.setEnabled(isChecked);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		pushEnabled.setChecked(PushManager.shared().getPreferences().isPushEnabled());
		soundEnabled.setChecked(PushManager.shared().getPreferences().isSoundEnabled());
		vibrateEnabled.setChecked(PushManager.shared().getPreferences().isVibrateEnabled());
		boolean quiet = PushManager.shared().getPreferences().isQuietTimeEnabled();
		quietTimeEnabled.setChecked(quiet);
		// setChecked calls the listener only when the checked state actually changes. If the box
		// already held the stored value, the pickers would keep their old enabled state, so they
		// are set here directly.
		startTime.setEnabled(quiet);
		endTime.setEnabled(quiet);

		Date[] interval = PushManager.shared().getPreferences().getQuietTimeInterval();
		// Without a stored interval the pickers keep their own initial time.
		if (interval != null) {
			setTime(startTime, interval[0]);
			setTime(endTime, interval[1]);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pushEnabled.isChecked()) {
			PushManager.enablePush();
		} else {
			PushManager.disablePush();
		}
		PushManager.shared().getPreferences().setSoundEnabled(soundEnabled.isChecked());
		PushManager.shared().getPreferences().setVibrateEnabled(vibrateEnabled.isChecked());
		PushManager.shared().getPreferences().setQuietTimeEnabled(quietTimeEnabled.isChecked());
		// With quiet time off, the stored interval is left as it was. Turning quiet time back on
		// later shows the previous times again.
		if (quietTimeEnabled.isChecked()) {
			PushManager.shared().getPreferences().setQuietTimeInterval(getTime(startTime), getTime(endTime));
		}
	}

	/**
	 * Only the hour and minute are taken from the stored date; its day is ignored.
	 */
	private static void setTime(TimePicker picker, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		picker.setHour(c.get(Calendar.HOUR_OF_DAY));
		picker.setMinute(c.get(Calendar.MINUTE));
	}

	/** Today at the picker's time; only the time of day counts. */
	private static Date getTime(TimePicker picker) {
		// Example: 22:30 on the picker gives 22:30:00.000 on the current day. Clearing the seconds
		// and milliseconds means two reads of the same picker give equal dates.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, picker.getHour());
		c.set(Calendar.MINUTE, picker.getMinute());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
