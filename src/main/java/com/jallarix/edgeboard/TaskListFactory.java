/*
 * Supplies rows for the running-task lists. onDataSetChanged fetches up to 30 running tasks and
 * drops apps without a launcher, and when hideFavs is set it also drops favourites and the apps
 * already on the dashboard. getViewAt turns each kept task into a row of icon and label. Its
 * fill-in intent carries the task id, which Provider's "edgeboard.task" handler uses to bring that
 * task forward. The task list is rebuilt on each data-change notification and read by the count,
 * view and id methods.
 */
package com.jallarix.edgeboard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskListFactory implements RemoteViewsService.RemoteViewsFactory {
  protected List<ActivityManager.RunningTaskInfo> mTasks;
  protected Context mContext;
  protected PackageManager mPackageManager;
  protected ActivityManager mActivityManager;
  protected SharedPreferences mPrefs;
  protected boolean mHideFavs;

  public TaskListFactory(Context context, boolean hideFavs) {
    mContext = context;
    mHideFavs = hideFavs;
    mPrefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
  }

  /**
   * Service handles are fetched here, so they exist before the first onDataSetChanged.
   */
  public void onCreate() {
    mActivityManager = (ActivityManager) mContext
      .getSystemService(Context.ACTIVITY_SERVICE);
    mPackageManager = mContext.getPackageManager();
  }

  public void onDestroy() {

  }

  public void onDataSetChanged() {
    List<ActivityManager.RunningTaskInfo> tasks;
    Utils.log(getClass().getCanonicalName() + ".onDataSetChanged()");

    // Without task access the list is empty, so getCount returns 0 and no rows are drawn.
    if (Utils.canReadTasks(mContext)) {
      tasks = mActivityManager.getRunningTasks(30);
    } else {
      tasks = new ArrayList<>();
    }

    List<ActivityManager.RunningTaskInfo> filtered = new ArrayList<>();
    boolean evenNonRunnable = mPrefs.getBoolean("evennonrunnable", false);
    List<String> remove;
    if (mHideFavs) {
      // "favs" holds package names separated by "|"; the list is copied into an ArrayList so the
      // automatic hides below can be appended.
      remove = new ArrayList<>(Arrays.asList(Provider.getPrefs(mContext).getString("favs", "").split("\\|")));
    } else {
      remove = new ArrayList<>();
    }

    // automatic hides 
    if (mHideFavs) {
      remove.add("com.sec.android.app.clockpackage");
      remove.add("com.android.calendar");
      // Contacts is dropped only while the dashboard phone button is shown, because the dialer
      // would then appear twice.
      if (!mPrefs.getBoolean("hidephone", false)) {
        remove.add("com.android.contacts");
      }
    }

    for (ActivityManager.RunningTaskInfo task: tasks) {
      String pname = task.baseActivity.getPackageName();
      boolean use = true;
      // Unless "evennonrunnable" is set, tasks whose package has no launch intent are skipped,
      // since tapping them could not restart the app.
      if (!evenNonRunnable && mPackageManager.getLaunchIntentForPackage(pname) == null) {
        use = false;        
      }
      if (remove.contains(pname)) {
        use = false;
      }
      Utils.log("..." + pname + ((use) ? "" : "*"));
      if (use) {
        filtered.add(task);
      }
    }

    mTasks = filtered;
    Utils.log("running tasks: " + tasks.size() + ", filtered: " + mTasks.size());
  }

  public int getCount() {
    Utils.log(getClass().getCanonicalName() + ".getCount(" + mTasks.size() + ")");
    return mTasks.size();
  }

  /**
   * Any failure, such as a package removed since the list was built, yields the empty-task layout
   * instead of a broken row.
   */
  public RemoteViews getViewAt(int index) {
    try {
      ActivityManager.RunningTaskInfo task = mTasks.get(index);
      String packageName = task.baseActivity.getPackageName();
      ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
      Resources res = mPackageManager.getResourcesForApplication(info);

      RemoteViews view = new RemoteViews(
          mContext.getPackageName(), R.layout.dashboard_task);
      view.setTextViewText(R.id.dashboard_task_title, 
        mPackageManager.getApplicationLabel(info));

      Bitmap icon = BitmapFactory.decodeResource(res, info.icon);
      if (icon == null) {
        Utils.log("no bitmap for " + packageName);
      } else {
        view.setImageViewBitmap(R.id.dashboard_task_icon, icon);
      }

      // Only the extra is set; the action and target come from the "edgeboard.task" template in
      // Provider.updateRemoteList. The fill-in is attached to the icon view.
      Intent i = new Intent();
      i.putExtra("edgeboard.taskid", task.id);
      view.setOnClickFillInIntent(R.id.dashboard_task_icon, i);

      return view;
    } catch (Exception e) {
      Utils.log(e.getClass() + ": " + e.getMessage());
      return new RemoteViews(mContext.getPackageName(), 
        R.layout.dashboard_empty_task);
    }
  }

  public RemoteViews getLoadingView() {
    return null;
  }

  /**
   * Two layouts are returned by getViewAt: dashboard_task and dashboard_empty_task.
   */
  public int getViewTypeCount() {
    return 2;
  }

  /**
   * Task ids serve as item ids, which matches the stable-ids claim below.
   */
  public long getItemId(int index) {
    return mTasks.get(index).id;
  }

  public boolean hasStableIds() {
    return true;
  }

}
