/*
 * Lets the user choose and order favourite apps and toggle boolean settings, then saves the
 * favourites and tells the panels to reload. onCreate loads all launchable apps and the saved
 * favourites into mFavList, a LinkedHashMap keyed by package name whose insertion order is the
 * display order. Both adapters read that map, and every edit ends in refreshLists. Apps become
 * favourites by a tap or by dragging from the grid onto a favourites row, and favourite rows are
 * reordered by dragging. Settings are written to the "default" preferences on each checkbox click,
 * while favourites are written only by onClickDone as a pipe-joined package string that getFavList
 * reads back.
 */
package com.jallarix.edgeboard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class ConfiguratorActivity
		extends Activity
		implements View.OnClickListener
{
	private SharedPreferences mPrefs;
	private PackageManager mPackageMan;
	/**
	 * Launchable apps sorted by label; AppsAdapter uses this list directly, and the drop handler
	 * looks up ApplicationInfo here, so a package absent from it cannot be kept by a drag.
	 */
	private ArrayList<ApplicationInfo> mAllApps;
	private GridView mApps;
	private ListView mFavs;
	private FavsAdapter mFavsAdapter;
	private AppsAdapter mAppsAdapter;
	/**
	 * Working copy of the favourites: edits change only this map until onClickDone writes it, and
	 * Cancel discards it.
	 */
	private LinkedHashMap<String, ApplicationInfo> mFavList;

	/**
	 * Parses the stored "favs" string into package name to ApplicationInfo, in stored order.
	 * Packages the PackageManager no longer finds are dropped, and a repeated name keeps its first
	 * position. Example: "a|b|a|" splits to [a, b, a], because String.split drops the trailing
	 * empty piece, and yields {a, b}.
	 */
	static LinkedHashMap<String, ApplicationInfo> getFavList(final Context context)
	{
		final PackageManager pm = context.getPackageManager();
		final LinkedHashMap<String, ApplicationInfo> res = new LinkedHashMap<>();
		final SharedPreferences prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		final String favs = prefs.getString("favs", "");

		for (final String favPackage : favs.split("\\|")) {
			try {
				res.put(favPackage, pm.getApplicationInfo(favPackage, 0));
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}

		return res;
	}

	/**
	 * Keeps only installed apps that have a launch intent and sorts them by label, ignoring case;
	 * labels are loaded again on every comparison, so the cost grows with the number of
	 * comparisons.
	 */
	static ArrayList<ApplicationInfo> getFavorableApps(final PackageManager man)
	{
		final ArrayList<ApplicationInfo> res = new ArrayList<>();

		for (ApplicationInfo app : man.getInstalledApplications(0)) {
			if (man.getLaunchIntentForPackage(app.packageName) != null) {
				res.add(app);
			}
		}

		Collections.sort(res, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo lhs, ApplicationInfo rhs)
			{
				return lhs.loadLabel(man).toString().compareToIgnoreCase(
						rhs.loadLabel(man).toString());
			}
		});

		return res;
	}

	/**
	 * Tells every placed panel of both providers to reload its favourites list: the dashboard's
	 * and favs_panel_list.
	 */
	static void notifyUpdate(final Context context)
	{
		final SlookCocktailManager mgr = SlookCocktailManager.getInstance(context);
		final int[] mainPanelIDs = mgr.getCocktailIds(new ComponentName(context, Provider.class));

		for (int cocktailId : mainPanelIDs) {
			mgr.notifyCocktailViewDataChanged(cocktailId, R.id.dashboard_panel_favs);
			mgr.notifyCocktailViewDataChanged(cocktailId, R.id.favs_panel_list);
		}

		final int[] cocktailIds = mgr.getCocktailIds(new ComponentName(context, FavsProvider.class));

		for (int cocktailId : cocktailIds) {
			mgr.notifyCocktailViewDataChanged(cocktailId, R.id.favs_panel_list);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// These fields are filled before the adapters are built below, because both adapter
		// constructors read mAllApps and mFavList.
		mPackageMan = getPackageManager();
		mPrefs = getSharedPreferences("default", Context.MODE_PRIVATE);
		mAllApps = getFavorableApps(mPackageMan);
		mFavList = getFavList(this);

		super.onCreate(savedInstanceState);
		final ActionBar bar = getActionBar();

		if (bar != null) {
			bar.setTitle(getString(R.string.configure_title));
			bar.setIcon(android.R.color.transparent);
		}

		setContentView(makeContentView());

		mApps = findViewById(R.id.configurator_apps);
		mApps.setAdapter(mAppsAdapter = new AppsAdapter(this));

		mFavs = findViewById(R.id.configurator_favs);
		mFavs.setAdapter(mFavsAdapter = new FavsAdapter(this));

		((CheckBox) findViewById(R.id.settings_norefresh))
				.setText(getString(R.string.settings_norefresh, 15));

		// Without task access, the task-related settings are disabled and hide-tasks is shown
		// checked. setChecked does not fire the click listener, so the stored preference is not
		// changed. This runs after makeContentView, so it overrides the value loaded from
		// preferences.
		if (!Utils.canReadTasks(getApplicationContext())) {
			findViewById(R.id.settings_favsinrunning).setEnabled(false);
			findViewById(R.id.settings_evennonrunnable).setEnabled(false);
			findViewById(R.id.settings_norefresh).setEnabled(false);
			final CheckBox hidetasks = findViewById(R.id.settings_hidetasks);
			hidetasks.setEnabled(false);
			hidetasks.setChecked(true);
			hidetasks.setText(getString(R.string.settings_hidetasks_no_root));
		}

		// Opens the about web page; if no activity can be started for the view intent, a toast is
		// shown instead of failing.
		findViewById(R.id.about_www).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://forum.xda-developers.com/android/apps-games/app-galaxy-edgeboard-panel-device-t3040105")));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.cannot_www), Toast.LENGTH_LONG).show();
				}
			}
		});

		// An intent with action "edgeboard.no_root" opens straight onto the settings view; passing
		// null is fine because the handler ignores its item.
		if ("edgeboard.no_root".equals(getIntent().getAction())) {
			onMenuSettingsClick(null);
		}
	}

	private View makeContentView()
	{
		final ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.configure, null);
		// With a non-null root, inflate attaches the settings layout to the configurator_settings
		// container and returns that container, so the walk below covers the whole settings tree.
		final ViewGroup settingsView = (ViewGroup) getLayoutInflater().inflate(R.layout.configurator_settings,
				view.findViewById(R.id.configurator_settings));

		// If the package info cannot be read, the title and system label keep their layout
		// defaults, but the checkboxes are still hooked below.
		try {
			final String title = getString(R.string.about_title,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			((TextView) settingsView.findViewById(R.id.about_title)).setText(title);

			if (Utils.isSystem(this)) {
				final TextView isSystemText = settingsView.findViewById(R.id.about_system);
				isSystemText.setText(R.string.about_is_system);
				isSystemText.setTextColor(Color.parseColor("#00ff00"));
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		hookSettingViews(settingsView);
		return view;
	}

	/**
	 * Walks the view tree depth-first. Each CheckBox with a tag uses that tag as a preference key,
	 * shows its stored value (false when unset) and reports clicks to onClick. Untagged checkboxes
	 * are left alone.
	 */
	private void hookSettingViews(final ViewGroup parent)
	{
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);

			if (child instanceof ViewGroup) {
				hookSettingViews((ViewGroup) child);
			} else if (child instanceof CheckBox && child.getTag() != null) {
				Utils.log("found setting checkbox " + child.getId() + " for " + child.getTag());
				final CheckBox checkbox = (CheckBox) child;
				checkbox.setChecked(mPrefs.getBoolean((String) child.getTag(), false));
				checkbox.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(final View v)
	{
		// Each click is saved at once with apply(), so settings stay changed even if the user then
		// presses Cancel.
		if (v instanceof CheckBox && v.getTag() != null) {
			mPrefs.edit().putBoolean((String) v.getTag(), ((CheckBox) v).isChecked()).apply();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.configurator, menu);
		return true;
	}

	/**
	 * Switches the content between the apps grid and the settings view by visibility only; the
	 * favourites list stays as it is.
	 */
	public void onMenuFavsClick(@SuppressWarnings("unused") final MenuItem item)
	{
		if (getActionBar() != null) {
			getActionBar().setTitle(getString(R.string.configure_title));
		}

		findViewById(R.id.configurator_settings).setVisibility(View.GONE);
		findViewById(R.id.configurator_apps).setVisibility(View.VISIBLE);
	}

	public void onMenuSettingsClick(@SuppressWarnings("unused") final MenuItem item)
	{
		if (getActionBar() != null) {
			getActionBar().setTitle(getString(R.string.configure_settings_title));
		}

		findViewById(R.id.configurator_apps).setVisibility(View.GONE);
		findViewById(R.id.configurator_settings).setVisibility(View.VISIBLE);
	}

	/**
	 * Serialises mFavList in order as "pkg|" pieces, so [a, b] becomes "a|b|"; getFavList's split
	 * drops the trailing empty piece. apply() updates the in-memory preferences at once, so the
	 * panels notified next reload the new list.
	 */
	public void onClickDone(@SuppressWarnings("unused") final View view)
	{
		final StringBuilder favs = new StringBuilder();

		for (ApplicationInfo app : mFavList.values()) {
			favs.append(app.packageName + "|");
		}

		mPrefs.edit().putString("favs", favs.toString()).apply();
		notifyUpdate(getApplicationContext());
		finish();
	}

	/**
	 * Leaves without writing, so changes to mFavList are lost; checkbox settings were already
	 * saved on click.
	 */
	public void onClickCancel(@SuppressWarnings("unused") final View view)
	{
		finish();
	}

	/**
	 * Rebuilds the favourites adapter from mFavList and redraws both views. Notifications are
	 * paused so that clear and addAll do not each trigger a redraw, and notifyDataSetChanged turns
	 * notify-on-change back on. The apps adapter's data is unchanged, but its rows are redrawn
	 * because their highlighting depends on mFavList.
	 */
	protected void refreshLists()
	{
		mFavsAdapter.setNotifyOnChange(false);
		mFavsAdapter.clear();
		mFavsAdapter.addAll(mFavList.values());

		mAppsAdapter.notifyDataSetChanged();
		mFavsAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the favourites as icons: a tap removes an app, a long press starts a drag carrying its
	 * package name, and every row accepts drops to reorder or insert.
	 */
	protected class FavsAdapter
			extends ArrayAdapter<ApplicationInfo>
			implements View.OnClickListener, View.OnLongClickListener, View.OnDragListener
	{
		protected Context mContext;

		public FavsAdapter(Context context)
		{
			// Starts from a copy of mFavList's values; later changes reach it only through
			// refreshLists.
			super(context, android.R.layout.simple_list_item_1, new ArrayList<>(mFavList.values()));
			mContext = context;
		}

		@Override
		@NonNull
		public View getView(final int position, View view, @NonNull final ViewGroup parent)
		{
			// Recycled views are reused, and listeners are set on every bind; handlers find the
			// row's current position through getPositionForView.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.configurator_favs_item, null);
			}

			final ApplicationInfo app = getItem(position);

			if (app != null) {
				((ImageView) view.findViewById(R.id.configurator_favs_item_icon))
						.setImageDrawable(app.loadIcon(mPackageMan));

				view.setOnClickListener(this);
				view.setOnLongClickListener(this);
				view.setOnDragListener(this);
			}

			return view;
		}

		@Override
		public void onClick(final View v)
		{
			// getPositionForView returns a negative value when the view is no longer in the list,
			// and such clicks are ignored.
			final int pos = mFavs.getPositionForView(v);

			if (pos >= 0) {
				final ApplicationInfo app = getItem(pos);

				if (app != null) {
					mFavList.remove(app.packageName);
					refreshLists();
				}
			}
		}

		@Override
		public boolean onLongClick(final View v)
		{
			final int pos = mFavs.getPositionForView(v);

			if (pos >= 0) {
				final ApplicationInfo app = getItem(pos);

				if (app != null) {
					// The clip text is the package name, which the drop handler reads back; the
					// label serves only as the clip's description.
					final ClipData data = ClipData.newPlainText(mPackageMan.getApplicationLabel(app), app.packageName);
					final View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
					v.startDrag(data, shadow, null, 0);
					return true;
				}
			}

			return false;
		}

		protected void toggleAllAlpha(final double a)
		{
			for (int i = 0; i < mFavs.getChildCount(); i++) {
				mFavs.getChildAt(i).setAlpha((float) a);
			}
		}

		@Override
		public boolean onDrag(final View v, final DragEvent event)
		{
			Utils.log("OnDragListener action = " + event.getAction());

			// Every row receives the drag events. STARTED dims all rows, ENTERED brightens the row
			// under the finger, EXITED dims it again and ENDED restores them all.
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				v.setAlpha(0.5f);
				break;

			case DragEvent.ACTION_DRAG_LOCATION:
				break;

			// Moves or inserts the dragged package at the drop row's position. Example: with keys
			// [a, b, c], dropping c on row 0 removes it to give [a, b] and then inserts it to give
			// [c, a, b]; dropping a new package d from the grid on row 1 gives [a, d, b, c].
			case DragEvent.ACTION_DROP: {
				final ClipData.Item item = event.getClipData().getItemAt(0);
				final String candidatePackage = item.getText().toString();
				int newIndex = mFavs.getPositionForView(v);

				// A row that does not map to a position puts the package first.
				if (newIndex < 0) {
					newIndex = 0;
				}

				final ArrayList<String> keep = new ArrayList<>(mFavList.keySet());
				keep.remove(candidatePackage);
				keep.add(newIndex, candidatePackage);

				// The map is rebuilt because a LinkedHashMap cannot insert at an index. Each
				// ApplicationInfo is taken from mAllApps, so a package missing there is dropped
				// from the favourites.
				mFavList.clear();

				for (String keepKey : keep) {
					for (ApplicationInfo app : mAllApps) {
						if (app.packageName.equals(keepKey)) {
							mFavList.put(keepKey, app);
							break;
						}
					}
				}

				refreshLists();
			}
			break;

			case DragEvent.ACTION_DRAG_ENDED:
			case DragEvent.ACTION_DRAG_ENTERED:
				v.setAlpha(1f);
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				v.setAlpha(0.5f);
				break;

			default:
				return false;
			}

			return true;
		}
	}

	/**
	 * Shows every launchable app in the grid, backed directly by mAllApps; apps already in the
	 * favourites get a dimmed icon and a green title.
	 */
	protected class AppsAdapter
			extends ArrayAdapter<ApplicationInfo>
			implements View.OnClickListener, View.OnLongClickListener
	{
		protected Context mContext;

		public AppsAdapter(Context context)
		{
			super(context, android.R.layout.simple_list_item_1, mAllApps);
			mContext = context;
		}

		@Override
		@NonNull
		public View getView(final int position, View view, @NonNull final ViewGroup parent)
		{
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.configurator_apps_item, null);
			}

			final ApplicationInfo app = getItem(position);

			if (app != null) {
				final boolean isSelected = mFavList.containsKey(app.packageName);

				final ImageView icon = view.findViewById(R.id.configurator_apps_item_icon);
				// 127 is about half of the 255 full opacity, marking apps already in mFavList.
				icon.setImageAlpha(isSelected ? 127 : 255);
				icon.setImageDrawable(app.loadIcon(mPackageMan));

				final TextView title = view.findViewById(R.id.configurator_apps_item_title);
				title.setTextColor(Color.parseColor(isSelected ? "#00ff00" : "#ffffff"));
				title.setText(mPackageMan.getApplicationLabel(app));

				view.setOnClickListener(this);
				view.setOnLongClickListener(this);
			}

			return view;
		}

		@Override
		public void onClick(final View v)
		{
			final int pos = mApps.getPositionForView(v);

			if (pos >= 0) {
				final ApplicationInfo app = getItem(pos);

				if (app != null) {
					// A tap toggles membership. An added app goes to the end of the order, and a
					// toast with the configurator_drag text is shown.
					if (mFavList.containsKey(app.packageName)) {
						mFavList.remove(app.packageName);
					} else {
						Toast.makeText(mContext,
								getString(R.string.configurator_drag), Toast.LENGTH_LONG).show();
						mFavList.put(app.packageName, app);
					}

					refreshLists();
				}
			}
		}

		@Override
		public boolean onLongClick(final View v)
		{
			final int pos = mApps.getPositionForView(v);

			if (pos >= 0) {
				final ApplicationInfo app = getItem(pos);

				if (app != null) {
					// Uses the same drag payload as a favourites row, so FavsAdapter.onDrag
					// inserts the app at the row it is dropped on.
					final ClipData data = ClipData.newPlainText(mPackageMan.getApplicationLabel(app), app.packageName);
					final View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
					v.startDrag(data, shadow, null, 0);
					return true;
				}
			}

			return false;
		}
	}
}
