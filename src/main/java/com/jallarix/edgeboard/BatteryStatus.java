/*
 * Charge states that BatteryState maps from the status extra; otherwise Unknown.
 */
package com.jallarix.edgeboard;

enum BatteryStatus
{
	Unknown,
	Charging,
	Discharging,
	Full,
	NotCharging
}
