/*
 * Runs the whole app once under Robolectric with native graphics, and holds the helpers the tests
 * share. Static helpers play the device, installing launchable apps, setting running tasks and
 * sending the battery broadcast, and the edge host, placing panels through SlookCocktailManager,
 * drawing their RemoteViews at a fixed panel size and binding panel lists through the HostList
 * shadow. The start test sets up a device, picks favourites in ConfiguratorActivity, then places
 * and draws the dashboard, favourites and tasks panels, printing each view tree and writing PNGs.
 * Helpers that post work are followed by idle, so queued broadcasts and messages run before
 * anything is read.
 */
package com.jallarix.edgeboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start, not a test: Robolectric is the phone, this class does the device's and the edge
 * host's part, and the app's own classes do the rest. It prints what each panel shows and writes
 * PNGs of the panels and the configurator under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EdgeBoardStart.HostList.class, EdgeBoardStart.HostListView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EdgeBoardStart
{
	// Size in pixels at which show measures and lays out every panel, and so the size of each
	// saved panel PNG.
	static final int PANEL_WIDTH = 200;
	static final int PANEL_HEIGHT = 560;

	/**
	 * The host's side of a panel list: it binds the list's service through the app's own class and
	 * shows the factory's rows.
	 */
	@Implements(AbsListView.class)
	public static class HostList extends ShadowAbsListView
	{
		/**
		 * The list this shadow belongs to, injected by Robolectric so the adapter can be set on
		 * the real view.
		 */
		@RealObject
		private AbsListView mList;

		/**
		 * Instead of binding to a remote service, builds the service named by the intent's
		 * component in process and asks its factory directly, so the list fills at once.
		 */
		@Implementation
		protected void setRemoteViewsAdapter(final Intent intent, final boolean isAsync) throws Exception
		{
			// Throws if the component's class is not on the test classpath or is not a
			// RemoteViewsService.
			final Class<? extends RemoteViewsService> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(RemoteViewsService.class);
			final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(type, intent).create().get()
					.onGetViewFactory(intent);
			// onCreate runs before onDataSetChanged, so the factory has loaded its rows before the
			// adapter first asks for a count.
			factory.onCreate();
			factory.onDataSetChanged();
			// Every adapter call is forwarded to the factory, so counts and rows reflect its data
			// as of the onDataSetChanged call above.
			mList.setAdapter(new BaseAdapter()
			{
				@Override
				public int getCount()
				{
					return factory.getCount();
				}

				@Override
				public Object getItem(final int position)
				{
					// The item is the row's RemoteViews, not a data object.
					return factory.getViewAt(position);
				}

				@Override
				public long getItemId(final int position)
				{
					return factory.getItemId(position);
				}

				@Override
				public View getView(final int position, final View view, final ViewGroup parent)
				{
					final RemoteViews row = factory.getViewAt(position);
					// Rows are applied as collection children, so click fill-in intents set on row
					// views behave as they do inside a list.
					row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
					return row.apply(parent.getContext(), parent);
				}
			});
		}
	}

	/**
	 * A ListView's shadow must be a HostList for the method above to reach it.
	 */
	@Implements(ListView.class)
	public static class HostListView extends HostList
	{
	}

	/**
	 * Installs a launchable app whose icon is one of the framework's drawables.
	 */
	static void install(final String packageName, final String label, final int icon)
	{
		final Application app = RuntimeEnvironment.getApplication();
		final ShadowPackageManager pm = shadowOf(app.getPackageManager());
		final PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.icon = icon;
		pm.installPackage(info);
		// Robolectric looks up another package's resources in this map; pointing it at the app's
		// own resources lets the framework drawable ids given as icons resolve.
		ShadowPackageManager.resources.put(packageName, app.getResources());

		// A .Main activity with a MAIN and LAUNCHER filter gives the package a start screen to
		// launch.
		final ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/**
	 * Running tasks, most recent first, with ids 1, 2, ... in that order.
	 */
	static void runTasks(final String... packageNames)
	{
		// tasks.size() + 1 is read before the add, so the third package gets id 3.
		final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();

		for (String packageName : packageNames) {
			final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.id = tasks.size() + 1;
			// Each task's base activity is the same .Main component that install registers as the
			// launcher.
			task.baseActivity = new ComponentName(packageName, packageName + ".Main");
			tasks.add(task);
		}

		final Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	// Sends a sticky ACTION_BATTERY_CHANGED with the five extras; a later call replaces the sticky
	// intent, so BatteryState.obtain sees the latest one.
	static void battery(final int level, final int scale, final int plugged, final int status, final int health)
	{
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_HEALTH, health));
	}

	/**
	 * Places a panel for the provider and sends the host's update broadcast.
	 */
	static int place(final Class<? extends Provider> provider)
	{
		final Context context = RuntimeEnvironment.getApplication();
		final SlookCocktailManager host = SlookCocktailManager.getInstance(context);
		final ComponentName name = new ComponentName(context, provider);
		// placeCocktail assigns the panel's id and sendUpdate delivers the host's update to the
		// provider; idle lets that broadcast run, so the panel has views before the id is
		// returned.
		final int id = host.placeCocktail(name);
		host.sendUpdate(name);
		idle();
		return id;
	}

	/**
	 * The host draws what the panel shows now.
	 */
	static View show(final int cocktailId)
	{
		final Context context = RuntimeEnvironment.getApplication();
		final AppWidgetHostView host = new AppWidgetHostView(context);
		// Each call applies the panel's current RemoteViews afresh, so a show after a tap reflects
		// whatever layout the panel was given.
		final View panel = SlookCocktailManager.getInstance(context).getCocktailViews(cocktailId).apply(context, host);
		host.addView(panel);
		// EXACTLY specs force 200 by 560 whatever the content, so layouts and saved PNGs always
		// have that size.
		panel.measure(View.MeasureSpec.makeMeasureSpec(PANEL_WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(PANEL_HEIGHT, View.MeasureSpec.EXACTLY));
		panel.layout(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		return panel;
	}

	static void idle()
	{
		// Runs everything queued on the main looper, including broadcasts sent by places and taps.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// Installed as a system app, so that running tasks can be read.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		install("com.android.calendar", "Calendar", android.R.drawable.ic_menu_my_calendar);
		install("com.android.contacts", "Contacts", android.R.drawable.ic_menu_call);
		install("org.example.camera", "Camera", android.R.drawable.ic_menu_camera);
		install("org.example.mail", "Mail", android.R.drawable.ic_dialog_email);
		install("org.example.maps", "Maps", android.R.drawable.ic_dialog_map);
		install("org.example.music", "Music", android.R.drawable.ic_media_play);
		// Maps is the most recent task with id 1 and Music the oldest with id 4; Mail is made a
		// favourite below, so the dashboard's task list and the tasks panel's differ.
		runTasks("org.example.maps", "org.example.mail", "com.android.contacts", "org.example.music");
		// 55 of 100, charging over USB, in good health.
		battery(55, 100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_HEALTH_GOOD);

		// Favourites chosen in the configurator: Mail, then Music, then Done.
		final ConfiguratorActivity configurator = Robolectric.buildActivity(ConfiguratorActivity.class).setup().get();
		idle();
		final GridView apps = configurator.findViewById(R.id.configurator_apps);
		// Mail then Music are tapped, adding both as favourites; the configurator is saved before
		// Done so its PNG shows the picked state.
		cell(apps, "org.example.mail").performClick();
		cell(apps, "org.example.music").performClick();
		idle();
		save(configurator.getWindow().getDecorView(), "configurator");
		// Done saves the favourites before any panel is placed, so the panels below read them.
		configurator.findViewById(R.id.configurator_done).performClick();

		for (Class<? extends Provider> provider : Arrays.asList(Provider.class, FavsProvider.class, TasksProvider.class)) {
			final int id = place(provider);
			final View panel = show(id);
			// print and save come after show, since both need the laid-out panel.
			System.out.println("== " + provider.getSimpleName() + " panel " + id);
			print(panel, "  ");
			save(panel, provider.getSimpleName());
		}
	}

	/**
	 * The configurator's grid cell of that app.
	 */
	static View cell(final GridView apps, final String packageName)
	{
		// Items are matched by package, then the position is turned into a child index, because a
		// grid has child views only for its visible positions; an app that is not found or is off
		// screen gives null.
		for (int i = 0; i < apps.getCount(); i++) {
			if (((ApplicationInfo) apps.getItemAtPosition(i)).packageName.equals(packageName)) {
				return apps.getChildAt(i - apps.getFirstVisiblePosition());
			}
		}

		return null;
	}

	static void print(final View view, final String indent)
	{
		// A view without an id has a negative id and no name; such a view is not printed when
		// hidden.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;

		if (view.getVisibility() != View.VISIBLE) {
			if (name != null) {
				System.out.println(indent + name + ": hidden");
			}
		} else if (view instanceof AbsListView) {
			final AbsListView list = (AbsListView) view;
			System.out.println(indent + name + ": " + list.getAdapter().getCount() + " rows");

			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), indent + "  - ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (view instanceof TextView) {
			System.out.println(indent + name + ": \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ImageView) {
			System.out.println(indent + name + ": " + (((ImageView) view).getDrawable() == null ? "no image" : "image"));
		}
	}

	static void save(final View view, final String name) throws Exception
	{
		// createBitmap throws on a zero width or height, so the view must already be laid out.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		final File file = new File("target/start/" + name + ".png");
		// Creates target/start when it is missing; the result of mkdirs is not checked.
		file.getParentFile().mkdirs();

		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("wrote " + file);
	}
}
