/*
 * Gives the framework a new FavListFactory on the application context for each view factory
 * request.
 */
package com.jallarix.edgeboard;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FavListService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		Utils.log("FavListService.onGetViewFactory()");
		return new FavListFactory(getApplicationContext());
	}
}
