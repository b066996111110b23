/*
 * Binds the running-task list to a TaskListFactory that keeps favourites in the list.
 */
package com.jallarix.edgeboard;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TaskListService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    Utils.log("TaskListService.onGetViewFactory()");
    return new TaskListFactory(this.getApplicationContext(), false);
  }
}
