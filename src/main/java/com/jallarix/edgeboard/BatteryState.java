/*
 * Takes a one-off snapshot of the battery from the sticky battery-changed broadcast. obtain
 * registers a null receiver, which returns the last sticky intent without subscribing to later
 * ones. It copies the raw extras into the fields, maps the health, plug and status codes to the
 * local enums, and then derives a percentage. It returns null when no such broadcast is available,
 * so callers must check the result.
 */
package com.jallarix.edgeboard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

class BatteryState
{
	/**
	 * Fields keep these defaults when the intent lacks a value or its code is not matched below;
	 * -1 marks an unknown number.
	 */
	int mLevel = -1;
	float mScale = -1;
	float mPercentage = -1;
	PowerSource mSource = PowerSource.None;
	BatteryHealth mHealth = BatteryHealth.Unknown;
	BatteryStatus mStatus = BatteryStatus.Unknown;
	int mSmallIcon = -1;
	boolean mIsPresent = true;
	String mTechnology = "";
	int mTemperature = -1;
	int mVoltage = -1;

	static BatteryState obtain(final Context context)
	{
		BatteryState res = null;

		final Intent intent = context.getApplicationContext()
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (intent == null) {
			Utils.log("cannot obtain battery state");
		} else {
			res = new BatteryState();

			//
			// plain data
			//

			res.mLevel = intent.getIntExtra("level", -1);
			res.mScale = intent.getIntExtra("scale", -1);
			res.mSmallIcon = intent.getIntExtra("icon-small", -1);
			res.mIsPresent = intent.getBooleanExtra("present", true);
			// getStringExtra returns null when the extra is absent, so mTechnology can end up null
			// rather than empty.
			res.mTechnology = intent.getStringExtra("technology");
			res.mTemperature = intent.getIntExtra("temperature", -1); // deci-degrees C
			res.mVoltage = intent.getIntExtra("voltage", -1); // mV

			//
			// state enums
			//

			switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
			case BatteryManager.BATTERY_HEALTH_COLD:
				res.mHealth = BatteryHealth.Cold;
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				res.mHealth = BatteryHealth.Dead;
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				res.mHealth = BatteryHealth.Good;
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				res.mHealth = BatteryHealth.OverHeat;
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				res.mHealth = BatteryHealth.OverVoltage;
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				res.mHealth = BatteryHealth.UnspecifiedFailure;
				break;
			}

			// Only exact matches are mapped; any other plugged value, including 0 when unplugged,
			// leaves mSource at None.
			switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				res.mSource = PowerSource.AC;
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				res.mSource = PowerSource.USB;
				break;
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				res.mSource = PowerSource.Wireless;
				break;
			}

			switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				res.mStatus = BatteryStatus.Charging;
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				res.mStatus = BatteryStatus.Discharging;
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				res.mStatus = BatteryStatus.Full;
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				res.mStatus = BatteryStatus.NotCharging;
				break;
			}

			// mScale is a float, so the division is not truncated: level 45 of scale 100 gives
			// 45.0, and level 1 of scale 3 gives about 33.3. A missing level or a zero scale
			// leaves the percentage at -1.
			if (res.mLevel >= 0 && res.mScale > 0) {
				res.mPercentage = (res.mLevel / res.mScale) * 100;
			}
		}

		return res;
	}
}
