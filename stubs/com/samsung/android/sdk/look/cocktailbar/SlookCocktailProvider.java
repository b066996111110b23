/*
 * Stand-in for the edge-panel host's provider base class (Samsung's Look SDK, which no registry
 * serves). It turns the host's two broadcasts, built by SlookCocktailManager, into the callbacks.
 */
package com.samsung.android.sdk.look.cocktailbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SlookCocktailProvider extends BroadcastReceiver
{
	public static final String ACTION_UPDATE = "com.samsung.android.sdk.look.cocktailbar.UPDATE";
	public static final String ACTION_VISIBILITY = "com.samsung.android.sdk.look.cocktailbar.VISIBILITY";
	static final String EXTRA_IDS = "ids";
	static final String EXTRA_ID = "id";
	static final String EXTRA_VISIBILITY = "visibility";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The host names the provider; Robolectric also hands its broadcast to every matching filter.
		if (intent.getComponent() != null && !intent.getComponent().getClassName().equals(getClass().getName())) {
			return;
		}

		if (ACTION_UPDATE.equals(intent.getAction())) {
			onUpdate(context, SlookCocktailManager.getInstance(context), intent.getIntArrayExtra(EXTRA_IDS));
		} else if (ACTION_VISIBILITY.equals(intent.getAction())) {
			onVisibilityChanged(context, intent.getIntExtra(EXTRA_ID, 0), intent.getIntExtra(EXTRA_VISIBILITY, 0));
		}
	}

	public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds)
	{
	}

	public void onVisibilityChanged(Context context, int cocktailId, int visibility)
	{
	}
}
