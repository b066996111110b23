/*
 * Builds the standalone favourites panel. It fills the favs_panel layout through the inherited
 * updateFavsView, hides the back view, and hands the views and ids to updateIDs.
 */
package com.jallarix.edgeboard;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

public class FavsProvider extends Provider
{
	@Override
	public void onUpdate(final Context context, final SlookCocktailManager cocktailManager, final int[] cocktailIds)
	{
		Utils.log("onUpdate(favs), ids.length = " + cocktailIds.length + ", ids[0] = " + cocktailIds[0]);
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.favs_panel);
		updateFavsView(context, views);
		views.setViewVisibility(R.id.favs_panel_back, View.GONE);
		updateIDs(views, cocktailIds, cocktailManager);
	}
}
