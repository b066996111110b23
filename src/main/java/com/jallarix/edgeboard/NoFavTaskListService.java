/*
 * Gives each view factory request a TaskListFactory on the application context, built with its
 * flag set to true.
 */
package com.jallarix.edgeboard;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NoFavTaskListService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		Utils.log("NoFavTaskListService.onGetViewFactory()");
		return new TaskListFactory(getApplicationContext(), true);
	}
}
