/*
 * Plug types BatteryState maps from the plugged extra; otherwise None.
 */
package com.jallarix.edgeboard;

enum PowerSource
{
	None,
	AC,
	USB,
	Wireless
}
