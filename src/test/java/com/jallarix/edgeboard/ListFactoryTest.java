/*
 * Checks the rows the panel list factories build for running tasks and favourites, through panels
 * placed and drawn with the EdgeBoardStart helpers on PanelHost's device.
 */
package com.jallarix.edgeboard;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ListFactoryTest extends PanelHost
{
	@Test
	public void taskRowsDropFavouritesAutomaticHidesAndAppsWithoutAStartScreen()
	{
		device();
		EdgeBoardStart.install("com.sec.android.app.clockpackage", "Clock", android.R.drawable.ic_menu_recent_history);
		// org.example.gone has no start screen: it is not installed, so its row also fails.
		EdgeBoardStart.runTasks("org.example.maps", "org.example.mail", "com.android.contacts", "com.android.calendar",
				"com.sec.android.app.clockpackage", "org.example.gone");
		final int dashboard = EdgeBoardStart.place(Provider.class);
		// With default prefs the dashboard lists only Maps: Mail is a favourite, Contacts,
		// Calendar and Clock are left out without any setting, and gone has no start screen.
		assertEquals(Collections.singletonList("Maps"), rows(EdgeBoardStart.show(dashboard), R.id.dashboard_panel_tasks));

		prefs.edit().putBoolean("hidephone", true).apply();
		// hidephone brings Contacts back into the dashboard's list, while Calendar and Clock stay
		// out.
		assertEquals(Arrays.asList("Maps", "Contacts"), rows(EdgeBoardStart.show(dashboard), R.id.dashboard_panel_tasks));
		prefs.edit().putBoolean("evennonrunnable", true).apply();
		// evennonrunnable adds a row for gone, which has neither a task title nor a favourite
		// icon.
		assertEquals(Arrays.asList("Maps", "Contacts", "empty"),
				rows(EdgeBoardStart.show(dashboard), R.id.dashboard_panel_tasks));

		// The tasks panel, with both prefs still set, keeps the favourite and every task, in task
		// order.
		assertEquals(Arrays.asList("Maps", "Mail", "Contacts", "Calendar", "Clock", "empty"),
				rows(EdgeBoardStart.show(EdgeBoardStart.place(TasksProvider.class)), R.id.tasks_panel_list));
	}

	@Test
	public void favouriteRowsFollowTheSavedOrderAndCarryTheirPackage()
	{
		device();
		EdgeBoardStart.install("org.example.noicon", "No icon", 0);
		// Four saved entries give three rows, and the tap below shows the third is Mail, so one of
		// gone and noicon yields no row and the other an empty one.
		prefs.edit().putString("favs", "org.example.maps|org.example.gone|org.example.noicon|org.example.mail|").apply();
		final View panel = EdgeBoardStart.show(EdgeBoardStart.place(FavsProvider.class));
		assertEquals(Arrays.asList("icon", "empty", "icon"), rows(panel, R.id.favs_panel_list));

		// Tapping a row's icon starts that row's package, in the saved order.
		tapRow(panel, R.id.favs_panel_list, 0, R.id.dashboard_fav_icon);
		assertEquals("org.example.maps", started().getComponent().getPackageName());
		tapRow(panel, R.id.favs_panel_list, 2, R.id.dashboard_fav_icon);
		assertEquals("org.example.mail", started().getComponent().getPackageName());
	}
}
