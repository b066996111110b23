/*
 * Checks how BatteryState reads the sticky battery broadcast, and how the dashboard and Provider
 * turn that state into a level text and an icon. Each test sends its broadcast through
 * EdgeBoardStart.battery or builds a BatteryState by hand, then reads the result through
 * PanelHost's dashboard or Provider.getBatteryIcon.
 */
package com.jallarix.edgeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;

public class BatteryStateTest extends PanelHost
{
	@Test
	public void obtainReadsTheBatteryBroadcast()
	{
		// No battery broadcast has been sent yet in this test, so obtain is expected to return
		// null rather than a state holding defaults.
		assertNull(BatteryState.obtain(app));

		EdgeBoardStart.battery(45, 50, BatteryManager.BATTERY_PLUGGED_WIRELESS, BatteryManager.BATTERY_STATUS_FULL,
				BatteryManager.BATTERY_HEALTH_OVERHEAT);
		// Level 45 of scale 50 gives 45 * 100 / 50 = 90 percent.
		BatteryState state = BatteryState.obtain(app);
		assertEquals(90, state.mPercentage, 0.001);
		assertEquals(PowerSource.Wireless, state.mSource);
		assertEquals(BatteryStatus.Full, state.mStatus);
		assertEquals(BatteryHealth.OverHeat, state.mHealth);

		// Missing or unknown extras keep the defaults.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		// Without EXTRA_SCALE no percentage can be worked out, so it stays -1 even though a level
		// of 30 was sent, and plugged 0 gives PowerSource.None.
		state = BatteryState.obtain(app);
		assertEquals(-1, state.mPercentage, 0.001);
		assertEquals(PowerSource.None, state.mSource);
		assertEquals(BatteryStatus.Unknown, state.mStatus);
		assertEquals(BatteryHealth.Unknown, state.mHealth);
	}

	@Test
	public void levelIsTruncatedAndHiddenFromNinetyNineAndAHalf()
	{
		// 497 of 500 is 99.4 percent, shown truncated as "99" rather than rounded.
		EdgeBoardStart.battery(497, 500, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals("99", text(dashboard(), R.id.dashboard_panel_battery_level));
		// 199 of 200 is exactly 99.5 percent, and from there the level text is expected to be
		// hidden altogether.
		EdgeBoardStart.battery(199, 200, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals(View.GONE, dashboard().findViewById(R.id.dashboard_panel_battery_level).getVisibility());
	}

	@Test
	public void iconFollowsLevelThresholdsChargingAndHealth()
	{
		// 55 shows the 50 icon, 90 the 80 icon and 21 while charging the charging 20 icon, while
		// 95 already counts as full.
		assertEquals(R.drawable.ic_battery_50_white_18dp, icon(55, PowerSource.None, BatteryStatus.Discharging, true));
		assertEquals(R.drawable.ic_battery_80_white_18dp, icon(90, PowerSource.None, BatteryStatus.Discharging, true));
		assertEquals(R.drawable.ic_battery_charging_20_white_18dp, icon(21, PowerSource.USB, BatteryStatus.Charging, true));
		assertEquals(R.drawable.ic_battery_full_white_18dp, icon(95, PowerSource.None, BatteryStatus.Discharging, true));
		// Charging on a source switches to the charging form of the same icon, and at 100 with
		// status Full the AC source still picks the charging full icon.
		assertEquals(R.drawable.ic_battery_charging_full_white_18dp, icon(95, PowerSource.AC, BatteryStatus.Charging, true));
		assertEquals(R.drawable.ic_battery_full_white_18dp, icon(100, PowerSource.None, BatteryStatus.Full, true));
		assertEquals(R.drawable.ic_battery_charging_full_white_18dp, icon(100, PowerSource.AC, BatteryStatus.Full, true));
		// 20 % or less, a battery that is not good or not there: the alert.
		assertEquals(R.drawable.ic_battery_alert_white_18dp, icon(20, PowerSource.None, BatteryStatus.Discharging, true));
		assertEquals(R.drawable.ic_battery_alert_white_18dp, icon(55, PowerSource.None, BatteryStatus.Discharging, false));
		// A battery marked absent gets the alert even though its health is Good.
		final BatteryState missing = new BatteryState();
		missing.mHealth = BatteryHealth.Good;
		missing.mIsPresent = false;
		assertEquals(R.drawable.ic_battery_alert_white_18dp, new Provider().getBatteryIcon(app, missing));
	}

	/**
	 * Asks Provider for the icon of a hand-built BatteryState; good picks Good health and
	 * otherwise Dead, which alone gives the alert at 55 percent.
	 */
	private int icon(final float percentage, final PowerSource source, final BatteryStatus status, final boolean good)
	{
		final BatteryState battery = new BatteryState();
		battery.mPercentage = percentage;
		battery.mSource = source;
		battery.mStatus = status;
		battery.mHealth = good ? BatteryHealth.Good : BatteryHealth.Dead;
		return new Provider().getBatteryIcon(app, battery);
	}
}
