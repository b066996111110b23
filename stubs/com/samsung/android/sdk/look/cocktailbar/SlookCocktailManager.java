/*
 * Stand-in for the edge-panel host's manager (Samsung's Look SDK, which no registry serves). One
 * instance per application keeps the panels placed for each provider, the views that each panel
 * shows and the lists marked for reload; the host's side places panels and sends its broadcasts.
 */
package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SlookCocktailManager
{
	private static SlookCocktailManager sInstance;

	private final Context mContext;
	private final Map<Integer, ComponentName> mPlaced = new LinkedHashMap<>();
	private final Map<Integer, RemoteViews> mShown = new HashMap<>();
	private final Map<Integer, Set<Integer>> mChanged = new HashMap<>();

	private SlookCocktailManager(Context context)
	{
		mContext = context;
	}

	public static SlookCocktailManager getInstance(Context context)
	{
		final Context app = context.getApplicationContext();

		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new SlookCocktailManager(app);
		}

		return sInstance;
	}

	public int[] getCocktailIds(ComponentName provider)
	{
		return mPlaced.entrySet().stream()
				.filter(e -> e.getValue().equals(provider))
				.mapToInt(Map.Entry::getKey).toArray();
	}

	public void updateCocktail(int cocktailId, RemoteViews views)
	{
		mShown.put(cocktailId, views);
	}

	public void notifyCocktailViewDataChanged(int cocktailId, int viewId)
	{
		getChangedViewIds(cocktailId).add(viewId);
	}

	// The host's side.

	public int placeCocktail(ComponentName provider)
	{
		final int id = mPlaced.size() + 1;
		mPlaced.put(id, provider);
		return id;
	}

	public RemoteViews getCocktailViews(int cocktailId)
	{
		return mShown.get(cocktailId);
	}

	/**
	 * The ids of the lists marked for reload since the set was last cleared.
	 */
	public Set<Integer> getChangedViewIds(int cocktailId)
	{
		return mChanged.computeIfAbsent(cocktailId, id -> new HashSet<>());
	}

	public void sendUpdate(ComponentName provider)
	{
		mContext.sendBroadcast(new Intent(SlookCocktailProvider.ACTION_UPDATE).setComponent(provider)
				.putExtra(SlookCocktailProvider.EXTRA_IDS, getCocktailIds(provider)));
	}

	public void sendVisibility(int cocktailId, int visibility)
	{
		mContext.sendBroadcast(new Intent(SlookCocktailProvider.ACTION_VISIBILITY)
				.setComponent(mPlaced.get(cocktailId))
				.putExtra(SlookCocktailProvider.EXTRA_ID, cocktailId)
				.putExtra(SlookCocktailProvider.EXTRA_VISIBILITY, visibility));
	}
}
