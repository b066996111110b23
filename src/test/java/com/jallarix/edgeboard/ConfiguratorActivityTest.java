/*
 * Drives ConfiguratorActivity under Robolectric: picking favourites from the app grid, reordering
 * them by drag and drop, saving or cancelling, switching between the grid and the settings page,
 * and the settings and about section. open installs three apps and builds the activity, and click
 * and drop idle the main looper after each action so posted work and broadcasts have run before
 * the asserts read views and preferences.
 */
package com.jallarix.edgeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfiguratorActivityTest extends PanelHost
{
	/**
	 * Tags of the settings checkboxes, found with findViewWithTag and also used as the preference
	 * keys they save to.
	 */
	private static final String[] TAGS = {
		"hidetasks", "hidefavs", "hidephone", "ampm", "favsinrunning", "evennonrunnable", "norefresh"
	};

	private ConfiguratorActivity mActivity;

	/**
	 * The apps are installed before the activity is built, since its grid is filled when it is set
	 * up; "maps" is lower case, which the label order check relies on.
	 */
	private void open()
	{
		EdgeBoardStart.install("org.example.mail", "Mail", android.R.drawable.ic_dialog_email);
		EdgeBoardStart.install("org.example.maps", "maps", android.R.drawable.ic_dialog_map);
		EdgeBoardStart.install("org.example.music", "Music", android.R.drawable.ic_media_play);
		mActivity = Robolectric.buildActivity(ConfiguratorActivity.class).setup().get();
		EdgeBoardStart.idle();
	}

	private View app(final String packageName)
	{
		return EdgeBoardStart.cell(mActivity.findViewById(R.id.configurator_apps), packageName);
	}

	/**
	 * Reads each item of the favourites list as ApplicationInfo and returns the package names in
	 * list order.
	 */
	private List<String> favourites()
	{
		final ListView favs = mActivity.findViewById(R.id.configurator_favs);
		final List<String> res = new ArrayList<>();

		for (int i = 0; i < favs.getCount(); i++) {
			res.add(((ApplicationInfo) favs.getItemAtPosition(i)).packageName);
		}

		return res;
	}

	private void click(final View view)
	{
		view.performClick();
		EdgeBoardStart.idle();
	}

	@Test
	public void appsTapsPickFavouritesAndDoneSavesAndReloadsPanels()
	{
		// Saved favourites are package names each ended by "|", so maps starts as the only
		// favourite.
		prefs.edit().putString("favs", "org.example.maps|").apply();
		// Both panels are placed before the activity opens, so that Done has panels whose lists it
		// can reload.
		final int dashboard = EdgeBoardStart.place(Provider.class);
		final int favsPanel = EdgeBoardStart.place(FavsProvider.class);
		open();

		final GridView apps = mActivity.findViewById(R.id.configurator_apps);
		final List<String> labels = new ArrayList<>();

		for (int i = 0; i < apps.getCount(); i++) {
			labels.add(text(apps.getChildAt(i), R.id.configurator_apps_item_title));
		}

		// The app itself is listed too, and "maps" sorts between "Mail" and "Music", so the order
		// ignores case.
		assertEquals(Arrays.asList("EdgeBoard", "Mail", "maps", "Music"), labels);
		// A favourite is marked in the grid by an icon alpha of 127 instead of the opaque 255 and
		// a green title, while other apps keep a white one.
		assertEquals(127, ((ImageView) app("org.example.maps").findViewById(R.id.configurator_apps_item_icon)).getImageAlpha());
		assertEquals(Color.GREEN, ((TextView) app("org.example.maps").findViewById(R.id.configurator_apps_item_title))
				.getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) app("org.example.mail").findViewById(R.id.configurator_apps_item_title))
				.getCurrentTextColor());

		// Tapping an app adds it as a favourite and shows the hint to drag; tapping Music twice
		// adds it and removes it again, leaving maps then Mail.
		click(app("org.example.mail"));
		assertEquals(mActivity.getString(R.string.configurator_drag), ShadowToast.getTextOfLatestToast());
		click(app("org.example.music"));
		click(app("org.example.music"));
		assertEquals(Arrays.asList("org.example.maps", "org.example.mail"), favourites());
		// Tapping a row of the favourites list removes that favourite, here maps at row 0.
		click(((ListView) mActivity.findViewById(R.id.configurator_favs)).getChildAt(0));
		assertEquals(Arrays.asList("org.example.mail"), favourites());

		click(mActivity.findViewById(R.id.configurator_done));
		// Done writes the list back in the same "|"-ended form, finishes the activity and marks
		// the favourites list of both the dashboard and the favourites panel as changed.
		assertEquals("org.example.mail|", prefs.getString("favs", null));
		assertTrue(mActivity.isFinishing());
		assertTrue(host.getChangedViewIds(dashboard).contains(R.id.dashboard_panel_favs));
		assertTrue(host.getChangedViewIds(favsPanel).contains(R.id.favs_panel_list));
	}

	@Test
	public void cancelClosesWithoutSaving()
	{
		open();
		// The tap changes the list only inside the activity, so cancelling leaves the preference
		// unwritten.
		click(app("org.example.mail"));
		click(mActivity.findViewById(R.id.configurator_cancel));
		assertTrue(mActivity.isFinishing());
		assertFalse(prefs.contains("favs"));
	}

	@Test
	public void droppingOnAFavouriteMovesOrInsertsThere()
	{
		prefs.edit().putString("favs", "org.example.maps|org.example.mail|org.example.music|").apply();
		open();
		final ListView favs = mActivity.findViewById(R.id.configurator_favs);
		// The long click on row 2, Music, must be handled for a drag to start.
		assertTrue(favs.getChildAt(2).performLongClick());

		// A dropped package already in the list moves to the drop row, Music going from index 2 to
		// 0.
		drop(favs.getChildAt(0), "org.example.music");
		assertEquals(Arrays.asList("org.example.music", "org.example.maps", "org.example.mail"), favourites());
		// A package not yet a favourite is inserted at the drop row, pushing the rows below it
		// down.
		drop(favs.getChildAt(1), "com.jallarix.edgeboard");
		assertEquals(Arrays.asList("org.example.music", "com.jallarix.edgeboard", "org.example.maps", "org.example.mail"),
				favourites());
	}

	/**
	 * Sends only the drop event straight to the row, with the package name as both the label and
	 * the text of the clip data.
	 */
	private void drop(final View row, final String packageName)
	{
		row.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
				.setClipData(ClipData.newPlainText(packageName, packageName)).build());
		EdgeBoardStart.idle();
	}

	@Test
	public void menuSwitchesBetweenAppsAndSettings()
	{
		open();
		final PopupMenu menu = new PopupMenu(mActivity, mActivity.findViewById(R.id.configurator_done));
		mActivity.onCreateOptionsMenu(menu.getMenu());

		// The activity fills the PopupMenu's menu, so each item can be triggered by its id.
		menu.getMenu().performIdentifierAction(R.id.menu_settings, 0);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.configurator_settings).getVisibility());
		assertEquals(View.GONE, mActivity.findViewById(R.id.configurator_apps).getVisibility());
		assertEquals("Settings", mActivity.getActionBar().getTitle());
		menu.getMenu().performIdentifierAction(R.id.menu_favs, 0);
		assertEquals(View.GONE, mActivity.findViewById(R.id.configurator_settings).getVisibility());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.configurator_apps).getVisibility());
	}

	@Test
	public void settingsSaveOnEachClickAndAboutShowsVersionAndWebPage()
	{
		// Task settings are enabled only when running tasks can be read, so the app is made a
		// system app before opening.
		installAsSystemApp();
		prefs.edit().putBoolean("ampm", true).apply();
		open();

		// Each tap toggles its box and saves at once: ampm goes from true to false, every other
		// tag from unset to true.
		for (String tag : TAGS) {
			click(mActivity.findViewById(R.id.configurator_settings).findViewWithTag(tag));
			assertEquals(!tag.equals("ampm"), prefs.getBoolean(tag, false));
		}

		// The about block shows the app name with its version and, for a system app, the is-system
		// text.
		assertEquals("EdgeBoard 1.0", text(mActivity.findViewById(R.id.configurator_settings), R.id.about_title));
		assertEquals(mActivity.getString(R.string.about_is_system),
				text(mActivity.findViewById(R.id.configurator_settings), R.id.about_system));
		click(mActivity.findViewById(R.id.about_www));
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		// With activity checking on, the web page's VIEW intent resolves to nothing, so the second
		// tap shows the cannot_www toast instead of starting it.
		shadowOf(app).checkActivities(true);
		click(mActivity.findViewById(R.id.about_www));
		assertEquals(mActivity.getString(R.string.cannot_www), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void taskSettingsAreDisabledWithoutTaskAccess()
	{
		// As a user app here, tasks cannot be read, so hidetasks shows checked, disabled and with
		// the no-root text, yet nothing is saved for it.
		open();
		final CheckBox hidetasks = mActivity.findViewById(R.id.settings_hidetasks);
		assertTrue(hidetasks.isChecked());
		assertFalse(hidetasks.isEnabled());
		assertEquals(mActivity.getString(R.string.settings_hidetasks_no_root), hidetasks.getText().toString());
		// The other task settings are disabled as well, while hidephone, which governs the
		// dashboard's phone button, stays enabled.
		assertFalse(mActivity.findViewById(R.id.settings_favsinrunning).isEnabled());
		assertFalse(mActivity.findViewById(R.id.settings_evennonrunnable).isEnabled());
		assertFalse(mActivity.findViewById(R.id.settings_norefresh).isEnabled());
		assertTrue(mActivity.findViewById(R.id.settings_hidephone).isEnabled());
		assertFalse(prefs.contains("hidetasks"));
	}
}
