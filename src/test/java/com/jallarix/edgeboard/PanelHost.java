package com.jallarix.edgeboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the app's cached statics reset, the host's panels and their taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EdgeBoardStart.HostList.class, EdgeBoardStart.HostListView.class, PanelHost.MovedTask.class})
public abstract class PanelHost
{
	/**
	 * Records the task that the app brings to the front.
	 */
	@Implements(ActivityManager.class)
	public static class MovedTask extends ShadowActivityManager
	{
		static int sTaskId;

		@Implementation
		protected void moveTaskToFront(final int taskId, final int flags)
		{
			sTaskId = taskId;
		}
	}

	Application app;
	SlookCocktailManager host;
	SharedPreferences prefs;

	@Before
	public void resetStatics()
	{
		Provider.sPrefs = null;
		Provider.sActivityManager = null;
		Provider.sLastTaskRefresh = null;
		Provider.mTaskManType = 0;
		Utils.sIsSystem = IsSystem.unk;
		MovedTask.sTaskId = 0;
		app = RuntimeEnvironment.getApplication();
		host = SlookCocktailManager.getInstance(app);
		prefs = Provider.getPrefs(app);
	}

	void installAsSystemApp()
	{
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
	}

	/**
	 * A system app on a device with four apps and their tasks (ids 1 to 4), Mail a favourite.
	 */
	void device()
	{
		installAsSystemApp();
		EdgeBoardStart.install("com.android.calendar", "Calendar", android.R.drawable.ic_menu_my_calendar);
		EdgeBoardStart.install("com.android.contacts", "Contacts", android.R.drawable.ic_menu_call);
		EdgeBoardStart.install("org.example.mail", "Mail", android.R.drawable.ic_dialog_email);
		EdgeBoardStart.install("org.example.maps", "Maps", android.R.drawable.ic_dialog_map);
		EdgeBoardStart.runTasks("org.example.maps", "org.example.mail", "com.android.contacts", "com.android.calendar");
		prefs.edit().putString("favs", "org.example.mail|").apply();
	}

	int layout(final int cocktailId)
	{
		return host.getCocktailViews(cocktailId).getLayoutId();
	}

	/**
	 * The dashboard as Provider builds it now, drawn without a host, so without its lists.
	 */
	View dashboard()
	{
		final RemoteViews views = Provider.createLayout(app);
		new Provider().updateDashboardView(app, views);
		return views.apply(app, new FrameLayout(app));
	}

	/**
	 * Taps a view of a panel, then lets the broadcast that it sends arrive.
	 */
	void tap(final View panel, final int viewId)
	{
		panel.findViewById(viewId).performClick();
		EdgeBoardStart.idle();
	}

	/**
	 * Taps a view of a list row: its own click, or else the list's, which takes a row's root.
	 */
	void tapRow(final View panel, final int listId, final int position, final int viewId)
	{
		final ListView list = panel.findViewById(listId);
		final View row = list.getChildAt(position);

		if (!row.findViewById(viewId).performClick()) {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}

		EdgeBoardStart.idle();
	}

	/**
	 * Each row of a panel list: a task's title, "icon" for a favourite, or "empty"; a row's icon
	 * that shows nothing is named.
	 */
	static List<String> rows(final View panel, final int listId)
	{
		final ListView list = panel.findViewById(listId);
		final List<String> rows = new ArrayList<>();

		for (int i = 0; i < list.getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			final boolean task = row.findViewById(R.id.dashboard_task_title) != null;
			final ImageView icon = row.findViewById(task ? R.id.dashboard_task_icon : R.id.dashboard_fav_icon);
			final String name = task ? text(row, R.id.dashboard_task_title) : icon != null ? "icon" : "empty";
			rows.add(icon != null && icon.getDrawable() == null ? name + " without icon" : name);
		}

		return rows;
	}

	static String text(final View view, final int viewId)
	{
		return ((TextView) view.findViewById(viewId)).getText().toString();
	}

	Intent started()
	{
		return shadowOf(app).getNextStartedActivity();
	}
}
