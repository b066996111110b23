/*
 * Builds the rows of a panel's favourites list as RemoteViews. onDataSetChanged reloads the
 * favourites from preferences through ConfiguratorActivity.getFavList. getViewAt turns each entry
 * into an icon plus a fill-in intent that carries its package name under "edgeboard.package". Any
 * failure for a row yields the empty-task layout instead.
 */
package com.jallarix.edgeboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

public class FavListFactory implements RemoteViewsService.RemoteViewsFactory
{
	private Context mContext;
	private PackageManager mPackageManager;
	/**
	 * Stays null until onDataSetChanged first runs; getCount and getViewAt depend on it.
	 */
	private List<ApplicationInfo> mFavs;

	public FavListFactory(Context context)
	{
		mContext = context;
	}

	@Override
	public void onCreate()
	{
		mPackageManager = mContext.getPackageManager();
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onDataSetChanged()
	{
		mFavs = new ArrayList<>(ConfiguratorActivity.getFavList(mContext).values());
		Utils.log("favorited tasks: " + mFavs.size());
	}

	@Override
	public int getCount()
	{
		return mFavs.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		try {
			final ApplicationInfo app = mFavs.get(position);
			final RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.dashboard_fav);
			final Resources res = mPackageManager.getResourcesForApplication(app);
			// The icon is loaded from the app's own resources by its icon id, then turned into a
			// bitmap for setImageViewBitmap.
			final Drawable icon = res.getDrawable(app.icon);

			if (icon == null) {
				Utils.log("no drawable icon for fav " + app.packageName);
			} else {
				views.setImageViewBitmap(R.id.dashboard_fav_icon, Utils.drawableToBitmap(icon));
			}

			Intent i = new Intent();
			i.putExtra("edgeboard.package", app.packageName);
			views.setOnClickFillInIntent(R.id.dashboard_fav_icon, i);
			return views;
		} catch (Exception e) {
			Utils.log(e.getClass() + ": " + e.getMessage());
			return new RemoteViews(mContext.getPackageName(), R.layout.dashboard_empty_task);
		}
	}

	@Override
	public RemoteViews getLoadingView()
	{
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two layouts can be returned: dashboard_fav and the dashboard_empty_task fallback.
		return 2;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}
}
