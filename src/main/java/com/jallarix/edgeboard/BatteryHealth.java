/*
 * Battery health values that BatteryState maps from BatteryManager's health extra.
 */
package com.jallarix.edgeboard;

enum BatteryHealth
{
	Unknown,
	Cold,
	Dead,
	Good,
	OverHeat,
	OverVoltage,
	UnspecifiedFailure
}
