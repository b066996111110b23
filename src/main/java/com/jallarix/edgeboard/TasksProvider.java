/*
 * Serves a separate edge panel that always shows the tasks layout rather than the dashboard. It
 * reuses Provider's tasks view and click handling, and the back button is hidden because there is
 * no dashboard on this panel to return to. Its list is refreshed through notifyRefreshTasks when
 * main is false.
 */
package com.jallarix.edgeboard;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

public class TasksProvider extends Provider {

  @Override
  public void onUpdate(Context context, 
                       SlookCocktailManager cocktailManager, 
                       int[] cocktailPanelIds) {
    Utils.log("onUpdate(tasks), ids.length = " + cocktailPanelIds.length +
      ", ids[0] = " + cocktailPanelIds[0]);
    RemoteViews view = new RemoteViews(context.getPackageName(), 
      R.layout.tasks_panel);
    updateTasksView(context, view);
    view.setViewVisibility(R.id.tasks_panel_back, View.GONE);
    updateIDs(view, cocktailPanelIds, cocktailManager);
  }
}
