/*
 * Checks the dashboard, favourites and tasks panels as Provider, FavsProvider and TasksProvider
 * build them: layouts chosen by prefs and task access, the clock, battery and phone views, list
 * contents, what each tap starts, how the dashboard swaps panels under one id, and when showing it
 * rebuilds it. Panels are placed and drawn with EdgeBoardStart and tapped through PanelHost, which
 * resets Provider's cached statics before each test.
 */
package com.jallarix.edgeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ProviderTest extends PanelHost
{
	@Test
	public void dashboardShowsClockBatteryPhoneAndLists()
	{
		device();
		EdgeBoardStart.battery(55, 100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_HEALTH_GOOD);
		final int id = EdgeBoardStart.place(Provider.class);
		assertEquals(R.layout.dashboard_panel, layout(id));
		final View panel = EdgeBoardStart.show(id);

		// Only the form is checked, since the time depends on when the test runs.
		assertTrue(text(panel, R.id.dashboard_panel_time).matches("\\d{1,2}:\\d\\d"));
		assertEquals(new SimpleDateFormat("d MMM").format(new Date()), text(panel, R.id.dashboard_panel_date));
		assertEquals("55", text(panel, R.id.dashboard_panel_battery_level));
		final ImageView battery = panel.findViewById(R.id.dashboard_panel_battery_icon);
		// 55 percent while charging gives the charging 50 icon, read back as the drawable's
		// resource id.
		assertEquals(R.drawable.ic_battery_charging_50_white_18dp, shadowOf(battery.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.dashboard_panel_phone_button).getVisibility());
		// Running tasks without the favourite, contacts and the calendar.
		assertEquals(Collections.singletonList("Maps"), rows(panel, R.id.dashboard_panel_tasks));
		// Mail, the one favourite, shows as a single icon row.
		assertEquals(Collections.singletonList("icon"), rows(panel, R.id.dashboard_panel_favs));

		// Each tap goes out as a broadcast that tap lets arrive before the started activity is
		// read: time opens the calendar at a time URI, date the date settings, battery the power
		// usage summary, phone the dialler.
		tap(panel, R.id.dashboard_panel_time);
		final Intent calendar = started();
		assertEquals(Intent.ACTION_VIEW, calendar.getAction());
		assertEquals("content://com.android.calendar/time", calendar.getDataString());
		tap(panel, R.id.dashboard_panel_date);
		assertEquals(Settings.ACTION_DATE_SETTINGS, started().getAction());
		tap(panel, R.id.dashboard_panel_battery_icon);
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, started().getAction());
		tap(panel, R.id.dashboard_panel_phone_button);
		assertEquals(Intent.ACTION_DIAL, started().getAction());

		// Once the clock package is installed, the date on a newly placed dashboard opens it
		// instead.
		EdgeBoardStart.install("com.sec.android.app.clockpackage", "Clock", android.R.drawable.ic_menu_recent_history);
		tap(EdgeBoardStart.show(EdgeBoardStart.place(Provider.class)), R.id.dashboard_panel_date);
		assertEquals("com.sec.android.app.clockpackage", started().getComponent().getPackageName());
	}

	@Test
	public void layoutFollowsPrefsAndTaskAccess()
	{
		// A user app cannot read tasks, whatever hidetasks says.
		prefs.edit().putBoolean("hidefavs", true).apply();
		// hidefavs alone still gives the no-tasks layout here, not the no-favs one.
		assertEquals(R.layout.dashboard_panel_no_tasks, Provider.createLayout(app).getLayoutId());

		// Utils keeps the first answer to whether the app is a system app, so that answer is
		// cleared before the flag changes.
		Utils.sIsSystem = IsSystem.unk;
		installAsSystemApp();
		assertEquals(R.layout.dashboard_panel_no_favs, Provider.createLayout(app).getLayoutId());
		prefs.edit().putBoolean("hidetasks", true).apply();
		// With both hidefavs and hidetasks set, the no-tasks layout is chosen.
		assertEquals(R.layout.dashboard_panel_no_tasks, Provider.createLayout(app).getLayoutId());
		prefs.edit().clear().apply();
		// clear() removes every pref, bringing back the full layout.
		assertEquals(R.layout.dashboard_panel, Provider.createLayout(app).getLayoutId());
	}

	@Test
	public void hidephoneHidesThePhoneAndFavsinrunningKeepsFavouritesInTasks()
	{
		device();
		prefs.edit().putBoolean("hidephone", true).putBoolean("favsinrunning", true).apply();
		final View panel = EdgeBoardStart.show(EdgeBoardStart.place(Provider.class));
		assertEquals(View.GONE, panel.findViewById(R.id.dashboard_panel_phone_button).getVisibility());
		// favsinrunning keeps Mail, the favourite, in the list, and Contacts and Calendar appear
		// with these settings as well.
		assertEquals(Arrays.asList("Maps", "Mail", "Contacts", "Calendar"), rows(panel, R.id.dashboard_panel_tasks));
	}

	@Test
	public void clockRollsForwardInAMinutesLastSecondsAndHasA12HourForm()
	{
		// The default zone is kept because timeAt replaces it, and finally restores it even when
		// an assertion fails.
		final TimeZone zone = TimeZone.getDefault();

		try {
			// 13:25:50 stays at 13:25, while 13:25:56 already shows the next minute, as 1:26 in
			// the 12-hour form that ampm turns on.
			assertEquals("13:25", timeAt(13, 25, 50));
			prefs.edit().putBoolean("ampm", true).apply();
			assertEquals("1:26", timeAt(13, 25, 56));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * The dashboard's time in a zone where it is now h:m:s.
	 */
	private String timeAt(final int h, final int m, final int s)
	{
		final long day = 24 * 3600 * 1000;
		final long wanted = ((h * 60L + m) * 60 + s) * 1000;
		// The offset is the wanted time of day minus the current UTC time of day in milliseconds,
		// so local time becomes h:m:s; for 13:25:50 the wanted value is ((13*60+25)*60+50)*1000 =
		// 48350000, and a negative offset works the same.
		TimeZone.setDefault(new SimpleTimeZone((int) (wanted - System.currentTimeMillis() % day), "test"));
		return text(dashboard(), R.id.dashboard_panel_time);
	}

	@Test
	public void favsPanelShowsFavouritesAndOpensTheConfigurator()
	{
		device();
		final int id = EdgeBoardStart.place(FavsProvider.class);
		assertEquals(R.layout.favs_panel, layout(id));
		final View panel = EdgeBoardStart.show(id);
		// Placed on its own, the favourites panel hides its back button.
		assertEquals(View.GONE, panel.findViewById(R.id.favs_panel_back).getVisibility());
		assertEquals(Collections.singletonList("icon"), rows(panel, R.id.favs_panel_list));
		// The panel's button opens the configurator.
		tap(panel, R.id.favs_panel_button);
		assertEquals(ConfiguratorActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void tasksPanelShowsTasksTaskManagerAndRefresh()
	{
		device();
		final int id = EdgeBoardStart.place(TasksProvider.class);
		assertEquals(R.layout.tasks_panel, layout(id));
		final View panel = EdgeBoardStart.show(id);
		// As its own panel the tasks panel hides back, and a system app gets no no-root notice;
		// the list keeps the favourite Mail and all four tasks.
		assertEquals(View.GONE, panel.findViewById(R.id.tasks_panel_back).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.tasks_panel_no_root).getVisibility());
		assertEquals(Arrays.asList("Maps", "Mail", "Contacts", "Calendar"), rows(panel, R.id.tasks_panel_list));

		tap(panel, R.id.tasks_panel_button);
		// The button opens the task manager package, and refresh marks the panel's list as
		// changed.
		assertEquals("com.sec.android.app.taskmanager", started().getComponent().getPackageName());
		tap(panel, R.id.tasks_panel_refresh);
		assertTrue(host.getChangedViewIds(id).contains(R.id.tasks_panel_list));
	}

	@Test
	public void tasksPanelWithoutTaskAccessOpensHelpOnTheSettings()
	{
		// There is no installAsSystemApp here, so tasks cannot be read and the no-root notice
		// shows.
		final View panel = EdgeBoardStart.show(EdgeBoardStart.place(TasksProvider.class));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.tasks_panel_no_root).getVisibility());
		tap(panel, R.id.tasks_panel_no_root_help);
		final Intent help = started();
		assertEquals("edgeboard.no_root", help.getAction());

		// The help intent, handed to a new configurator, opens it on the settings instead of the
		// app grid.
		final ConfiguratorActivity activity = Robolectric.buildActivity(ConfiguratorActivity.class, help).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.configurator_settings).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.configurator_apps).getVisibility());
	}

	@Test
	public void panelTapsSwapPanelsAndStartTasksAndFavourites()
	{
		device();
		final int id = EdgeBoardStart.place(Provider.class);
		// The tasks button swaps the same panel id to the tasks layout rather than placing a new
		// panel.
		tap(EdgeBoardStart.show(id), R.id.dashboard_panel_tasks_button);
		assertEquals(R.layout.tasks_panel, layout(id));
		final View tasks = EdgeBoardStart.show(id);
		// Row 1 is Mail, whose task has id 2, so bringing it to the front records 2.
		tapRow(tasks, R.id.tasks_panel_list, 1, R.id.dashboard_task_icon);
		assertEquals(2, MovedTask.sTaskId);

		// Back returns the same id to the dashboard layout; the favourites button then swaps it to
		// the favourites layout, whose row 0 is Mail.
		tap(tasks, R.id.tasks_panel_back);
		assertEquals(R.layout.dashboard_panel, layout(id));
		tap(EdgeBoardStart.show(id), R.id.dashboard_panel_favs_button);
		assertEquals(R.layout.favs_panel, layout(id));
		tapRow(EdgeBoardStart.show(id), R.id.favs_panel_list, 0, R.id.dashboard_fav_icon);
		assertEquals("org.example.mail", started().getComponent().getPackageName());
	}

	@Test
	public void tapsThatCannotStartAnythingToast()
	{
		// With activity checking on, nothing installed resolves the task manager or the
		// uninstalled favourite, so each start fails and a toast explains it.
		shadowOf(app).checkActivities(true);
		send(new Intent(app, Provider.class).setAction("edgeboard.moretasks"));
		assertEquals("Cannot locate a Task Manager to be started", ShadowToast.getTextOfLatestToast());
		// The favourite's package travels in the edgeboard.package extra.
		send(new Intent(app, Provider.class).setAction("edgeboard.fav").putExtra("edgeboard.package", "org.example.gone"));
		assertEquals("This app does not have a start screen", ShadowToast.getTextOfLatestToast());

		// Without that check, the task manager starts.
		shadowOf(app).checkActivities(false);
		send(new Intent(app, Provider.class).setAction("edgeboard.moretasks"));
		assertEquals("com.sec.android.app.taskmanager", started().getComponent().getPackageName());
	}

	private void send(final Intent intent)
	{
		// Sends the broadcast straight to the provider with the action a tap would carry, and idle
		// lets it arrive.
		app.sendBroadcast(intent);
		EdgeBoardStart.idle();
	}

	@Test
	public void showingTheDashboardRebuildsItWhenStale()
	{
		installAsSystemApp();
		final int id = EdgeBoardStart.place(Provider.class);
		final RemoteViews placed = host.getCocktailViews(id);
		// Showing a dashboard whose tasks have not been refreshed yet replaces its views and marks
		// the task list as changed.
		host.sendVisibility(id, 1);
		EdgeBoardStart.idle();
		final RemoteViews shown = host.getCocktailViews(id);
		assertNotSame(placed, shown);
		assertTrue(host.getChangedViewIds(id).contains(R.id.dashboard_panel_tasks));

		// Refreshed just now, or hidden: left alone.
		host.getChangedViewIds(id).clear();
		// Shown again right after that refresh, then hidden: neither call rebuilds the panel or
		// marks anything.
		host.sendVisibility(id, 1);
		host.sendVisibility(id, 0);
		EdgeBoardStart.idle();
		assertSame(shown, host.getCocktailViews(id));
		assertTrue(host.getChangedViewIds(id).isEmpty());

		// A last refresh 16 seconds ago counts as stale, so the next show rebuilds and marks the
		// list again.
		Provider.sLastTaskRefresh = new Date(System.currentTimeMillis() - 16000);
		host.sendVisibility(id, 1);
		EdgeBoardStart.idle();
		assertNotSame(shown, host.getCocktailViews(id));
		assertTrue(host.getChangedViewIds(id).contains(R.id.dashboard_panel_tasks));

		// norefresh: rebuilt on every show, the lists left as they are.
		prefs.edit().putBoolean("norefresh", true).apply();
		// With norefresh the views are still replaced on each show, but the task list is no longer
		// marked as changed.
		host.getChangedViewIds(id).clear();
		final RemoteViews before = host.getCocktailViews(id);
		host.sendVisibility(id, 1);
		EdgeBoardStart.idle();
		assertNotSame(before, host.getCocktailViews(id));
		assertTrue(host.getChangedViewIds(id).isEmpty());
	}
}
