/*
 * Builds and drives an edge-panel dashboard for the Samsung cocktail bar. Each panel shows the
 * time, date, battery and phone shortcuts over two remote lists: running tasks and favourites.
 * onUpdate and onVisibilityChanged rebuild the dashboard RemoteViews through createLayout and
 * updateDashboardView, and updateIDs pushes them to every panel id. Taps come back as broadcasts
 * with "edgeboard.*" actions, which onReceive handles. Those handlers swap in a tasks or
 * favourites layout, refresh the lists, or launch apps. Static caches for the activity manager,
 * preferences, task-manager lookup and last refresh time are shared by every instance and by
 * subclasses such as TasksProvider.
 */
package com.jallarix.edgeboard;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Provider extends SlookCocktailProvider {

  /**
   * SINGLE_TOP with REORDER_TO_FRONT brings an already running activity forward instead of
   * stacking a new copy on top of it.
   */
  static final int INTENT_RUN_FLAGS = 
    Intent.FLAG_ACTIVITY_SINGLE_TOP |
    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

  /**
   * In milliseconds; onVisibilityChanged rebuilds and refreshes only after more than this much
   * time has passed since the last notifyRefreshTasks.
   */
  static final int sTaskRefreshInterval = 15000; // 15 sec
  /**
   * Ascending percentage thresholds read by getBatteryIcon; the trailing null marks a level above
   * 90, which gets the full icon.
   */
  static final Integer[] sBatteryIconLevels = {
    20, 30, 50, 60, 80, 90, null
  };
  
  /**
   * 0 means the lookup in makeTaskManIntent has not run yet, 1 means the system recents activity
   * exists, and 2 means the vendor task manager is used instead; being static, the probe runs once
   * per process.
   */
  protected static int mTaskManType = 0;
  protected static ActivityManager sActivityManager;
  protected static SharedPreferences sPrefs;
  /**
   * Set only by notifyRefreshTasks; a null value means no refresh has happened yet in this
   * process.
   */
  protected static Date sLastTaskRefresh;

  static void setPendingIntent(Context context, RemoteViews view, 
                               int resID, Intent intent) {
    setPendingIntent(context, view, resID, intent, false);
  }

  /**
   * Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. Intents that match by
   * action, data and component therefore share one PendingIntent, and the newest extras win; for
   * example, the one calendar intent serves all three time views.
   */
  static void setPendingIntent(Context context, RemoteViews view, 
                               int resID, Intent intent,
                               boolean isBroadcast) {
    view.setOnClickPendingIntent(
      resID, (isBroadcast) ?
      PendingIntent.getBroadcast(context, 0, 
        intent, 
        PendingIntent.FLAG_UPDATE_CURRENT) :
      PendingIntent.getActivity(context, 0, 
        intent, 
        PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * Lazily caches the service from whichever context arrives first; later calls ignore their
   * context.
   */
  static ActivityManager getActivityManager(Context context) {
    if (sActivityManager == null) {
      sActivityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    }
    return sActivityManager;
  }

  /**
   * All reads go to the private "default" file, the same one TaskListFactory opens directly.
   */
  static SharedPreferences getPrefs(Context context) {
    if (sPrefs == null) {
      sPrefs = context.getSharedPreferences(
        "default", Context.MODE_PRIVATE);
    }
    return sPrefs;
  }
  
  /**
   * hidetasks wins over hidefavs, so only one of the two reduced layouts is chosen;
   * updateDashboardView still hides the favourites view when both are set.
   */
  static RemoteViews createLayout(Context context) {
    int id = R.layout.dashboard_panel;
    if (hidetasksPref(context)) {
      id = R.layout.dashboard_panel_no_tasks;
    } else if (getPrefs(context).getBoolean("hidefavs", false)) {
      id = R.layout.dashboard_panel_no_favs;
    } 
    Utils.log(String.format(
      "createLayout(%d/%d/%d) %d, isSystem = %s, has hidetasks = %s", 
      R.layout.dashboard_panel, 
      R.layout.dashboard_panel_no_tasks,
      R.layout.dashboard_panel_no_favs,
      id, 
      String.valueOf(Utils.isSystem(context)),
      String.valueOf(getPrefs(context).contains("hidetasks"))
    ));
    return new RemoteViews(context.getPackageName(), id); 
  }

  @Override
  public void onUpdate(Context context, 
                       SlookCocktailManager cocktailManager, 
                       int[] cocktailPanelIds) {
    Utils.log("onUpdate(), ids.length = " + cocktailPanelIds.length +
      ", ids[0] = " + cocktailPanelIds[0]);
    RemoteViews view = createLayout(context);
    updateDashboardView(context, view);
    updateIDs(view, cocktailPanelIds, cocktailManager);
  }

  /**
   * The same RemoteViews object is pushed to each id, so every panel in the list shows an
   * identical layout.
   */
  protected void updateIDs(RemoteViews view, int[] ids, 
                           SlookCocktailManager cocktailManager) {
    for (int id : ids) {
      Utils.log("updating cocktail " + id);
      cocktailManager.updateCocktail(id, view);
    }
  }

  protected void updateDashboardView(Context context, RemoteViews view) {
    Date now = new Date();
    // within 5 sec before the minute boundary, 
    // roll the time forward
    int secColumn = Integer.parseInt(
      new SimpleDateFormat("ss").format(now));
    if (secColumn >= 55) {
      now.setTime(now.getTime() + 10000);
    } 
    // The "ampm" preference switches the hour pattern from H (0–23) to h (1–12), with no AM/PM
    // marker.
    boolean use24 = !getPrefs(context).getBoolean("ampm", false);
    String hours = new SimpleDateFormat(
        (use24) ? "H" : "h").format(now);
    String minutes = new SimpleDateFormat("mm").format(now);

    // update time & launcher 
    view.setTextViewText(R.id.dashboard_panel_time,
      hours + ":" + minutes);
    view.setTextViewText(R.id.dashboard_panel_hours, hours);
    view.setTextViewText(R.id.dashboard_panel_minutes, minutes);
    Intent i = new Intent(Intent.ACTION_VIEW)
      .setData(Uri.parse("content://com.android.calendar/time"))
      .addFlags(INTENT_RUN_FLAGS);
    setPendingIntent(context, view, R.id.dashboard_panel_time, i);
    setPendingIntent(context, view, R.id.dashboard_panel_hours, i);
    setPendingIntent(context, view, R.id.dashboard_panel_minutes, i);

    // update date & launcher
    String date = new SimpleDateFormat("d MMM").format(now);
    view.setTextViewText(R.id.dashboard_panel_date, date);
    // Prefers the clock app's launcher and falls back to the system date settings when that
    // package has no launch intent.
    i = context.getPackageManager()
        .getLaunchIntentForPackage("com.sec.android.app.clockpackage");
    if (i == null) {
      i = new Intent(Settings.ACTION_DATE_SETTINGS);
    }
    i.addFlags(INTENT_RUN_FLAGS);
    setPendingIntent(context, view, R.id.dashboard_panel_date, i);

    // update battery icon & launcher
    BatteryState battery = BatteryState.obtain(context);
    if (battery != null) {
      view.setImageViewResource(
        R.id.dashboard_panel_battery_icon,
        getBatteryIcon(context, battery));
      // A percentage of 99.5 or more hides the number; otherwise the value is truncated, so 87.6
      // shows "87".
      if (battery.mPercentage >= 99.5) {
        view.setViewVisibility(R.id.dashboard_panel_battery_level, View.GONE);
      } else {
        view.setViewVisibility(R.id.dashboard_panel_battery_level, View.VISIBLE);
        view.setTextViewText(R.id.dashboard_panel_battery_level, 
          Integer.toString((int)battery.mPercentage));
      }
    }
    // The click target is set even when BatteryState.obtain returned null and the icon was left
    // unchanged.
    i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
    setPendingIntent(context, view, R.id.dashboard_panel_battery_icon, i);
    
    // phone button
    i = new Intent(Intent.ACTION_DIAL);
    setPendingIntent(context, view, R.id.dashboard_panel_phone_button, i);
    if (getPrefs(context).getBoolean("hidephone", false)) {
      view.setViewVisibility(R.id.dashboard_panel_phone_button, View.GONE);
    }

    // hide tasks?
    if (hidetasksPref(context)) {
      view.setViewVisibility(R.id.dashboard_panel_tasks, View.GONE); 
    }
    if (getPrefs(context).getBoolean("hidefavs", false)) {
      view.setViewVisibility(R.id.dashboard_panel_favs, View.GONE); 
    }
     
    // setup lists
    setupViewTasks(context, view);
    setupViewFavs(context, view);
  }

  /**
   * Tasks are treated as hidden whenever they cannot be read, whatever the user's preference says.
   */
  static boolean hidetasksPref(Context context) {
    return !Utils.canReadTasks(context) ||
      getPrefs(context).getBoolean("hidetasks", false);
  }

  /**
   * Item taps in the list use the template built here: a broadcast back to this provider class
   * with onClickAction, into which each row's fill-in intent merges its extras.
   */
  protected void updateRemoteList(Context context, RemoteViews view, 
                               Class<? extends RemoteViewsService> listSvc,
                               int listID, String onClickAction) {
    if (listSvc != null) { // null keeps the existing adapter
      Intent svc = new Intent(context, listSvc);
      view.setRemoteAdapter(listID, svc);
    }

    // getClass() sends the broadcast to whichever provider subclass built the view, so
    // TasksProvider receives its own clicks.
    Intent startActivityIntent = new Intent(context, getClass());
    startActivityIntent.setAction(onClickAction);
    PendingIntent startActivityPendingIntent = PendingIntent.getBroadcast(
      context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    view.setPendingIntentTemplate(listID, startActivityPendingIntent);
  }

  protected void setupViewTasks(Context context, RemoteViews view) {
    Intent i = new Intent(context, getClass());
    i.setAction("edgeboard.moretasks");
    setPendingIntent(context, view, R.id.dashboard_panel_tasks_button, i, true);

    // With "favsinrunning" set, favourites also appear in the running list; otherwise
    // NoFavTaskListService is bound.
    updateRemoteList(
      context, 
      view, 
      getPrefs(context).getBoolean("favsinrunning", false) ?
        TaskListService.class : 
        NoFavTaskListService.class,
      R.id.dashboard_panel_tasks,
      "edgeboard.task");
  }

  protected void setupViewFavs(Context context, RemoteViews view) {
    // favs
    Intent i = new Intent(context, getClass());
    i.setAction("edgeboard.morefavs");
    setPendingIntent(context, view, R.id.dashboard_panel_favs_button, i, true);

    updateRemoteList(
      context, 
      view, 
      FavListService.class,
      R.id.dashboard_panel_favs,
      "edgeboard.fav");
  }

  /**
   * Checks once whether the system recents activity exists; getActivityInfo throws when it is
   * absent, which selects the vendor task manager.
   */
  static Intent makeTaskManIntent(Context context) {
    Intent i = new Intent(Intent.ACTION_MAIN);
    ComponentName taskMan = new ComponentName(
      "com.android.systemui",
      "com.android.systemui.recents.SubRecentsActivity");
    if (mTaskManType == 0) {
      PackageManager pm = context.getPackageManager();
      try {
        pm.getActivityInfo(taskMan, 0);
        mTaskManType  = 1;
      } catch (Exception e) {
        mTaskManType  = 2;
      }
    }
    switch(mTaskManType) {
      case 1: i.setComponent(taskMan); break;
      case 2: i.setComponent(new ComponentName(
              "com.sec.android.app.taskmanager", 
              "com.sec.android.app.taskmanager.activity.TaskManagerActivity"));
              break;
    }
    return i;
  }

  /**
   * Builds the full tasks layout with three controls: a back button that broadcasts
   * "edgeboard.update", the task-manager launcher, and a refresh button that broadcasts
   * "edgeboard.retasks".
   */
  protected void updateTasksView(Context context, RemoteViews view) {
    Intent i = new Intent(context, getClass());
    i.setAction("edgeboard.update");
    setPendingIntent(context, view, R.id.tasks_panel_back, i, true);

    i = makeTaskManIntent(context);
    setPendingIntent(context, view, R.id.tasks_panel_button, i);

    i = new Intent(context, getClass());
    i.setAction("edgeboard.retasks");
    setPendingIntent(context, view, R.id.tasks_panel_refresh, i, true);
    
    // Without task access, a help view is revealed that opens the configurator with the
    // "edgeboard.no_root" action.
    if (!Utils.canReadTasks(context)) {
      view.setViewVisibility(R.id.tasks_panel_no_root, View.VISIBLE);
      view.setViewVisibility(R.id.tasks_panel_no_root_help, View.VISIBLE);
      i = new Intent(context, ConfiguratorActivity.class);
      i.setAction("edgeboard.no_root");
      setPendingIntent(context, view, R.id.tasks_panel_no_root_help, i);
    }

    updateRemoteList(
      context, 
      view, 
      TaskListService.class,
      R.id.tasks_panel_list,
      "edgeboard.task");
  }

  /**
   * The favourites layout gets a back button to the dashboard and a header button that opens the
   * configurator.
   */
  protected void updateFavsView(Context context, RemoteViews view) {
    Intent i = new Intent(context, getClass());
    i.setAction("edgeboard.update");
    setPendingIntent(context, view, R.id.favs_panel_back, i, true);

    i = new Intent(context, ConfiguratorActivity.class);
    setPendingIntent(context, view, R.id.favs_panel_button, i);

    updateRemoteList(
      context, 
      view, 
      FavListService.class,
      R.id.favs_panel_list,
      "edgeboard.fav");
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action != null) {
      Utils.log("provider received " + action);
      SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);

      // Each "edgeboard.*" action is handled here; unknown actions fall through untouched to the
      // base class below.
      switch (action) {
        case "edgeboard.update":
          // Rebuilds the dashboard on every panel of this class. It then passes main=true, so
          // TasksProvider panels are not notified.
          onUpdate(context, cocktailManager, 
            cocktailManager.getCocktailIds(
              new ComponentName(context, getClass())));
          notifyRefreshTasks(cocktailManager, context, true);
          break;
        case "edgeboard.moretasks":
          // With task access, the panel is replaced in place by the tasks layout. Without it, the
          // external task manager is started; this needs FLAG_ACTIVITY_NEW_TASK because the
          // context here is not an activity.
          if (Utils.canReadTasks(context)) {
            RemoteViews view = new RemoteViews(context.getPackageName(),
              R.layout.tasks_panel);
            updateTasksView(context, view);
            updateIDs(view, cocktailManager.getCocktailIds(
              new ComponentName(context, getClass())), cocktailManager);
          } else {
            // open task manager
            Intent i = makeTaskManIntent(context);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
              context.startActivity(i);
            } catch (Exception e) {
              Toast.makeText(context, "Cannot locate a Task Manager to be started", 
                Toast.LENGTH_LONG).show();
            }
          }
          break;
        case "edgeboard.morefavs":
          RemoteViews view = new RemoteViews(context.getPackageName(),
            R.layout.favs_panel);
          updateFavsView(context, view);
          updateIDs(view, cocktailManager.getCocktailIds(
            new ComponentName(context, getClass())), cocktailManager);
          break;
        case "edgeboard.retasks":
          notifyRefreshTasks(cocktailManager, context, false);
          break;
        case "edgeboard.task":
          // pull activity to front
          if (intent.getExtras() != null) {
            // The id arrives in the fill-in extras set by TaskListFactory.getViewAt; a missing key
            // reads as 0.
            int taskID = intent.getExtras().getInt("edgeboard.taskid");
            getActivityManager(context).moveTaskToFront(taskID, 0);
          }
          break;
        case "edgeboard.fav":
          // pull task by package name
          if (intent.getExtras() != null) {
            String packageName = intent.getExtras().getString("edgeboard.package");
            Intent i;
            // A missing package name and a package without a launcher both lead to the same toast.
            if (packageName == null) {
              i = null;
            } else {
              i = context.getPackageManager()
                  .getLaunchIntentForPackage(packageName);
            }
            if (i == null) {
              Toast.makeText(context, 
                "This app does not have a start screen", 
                Toast.LENGTH_LONG).show();
            } else {
              i.addFlags(INTENT_RUN_FLAGS);
              try {
                context.startActivity(i);
              } catch (Exception e) {
                Toast.makeText(context, "Problem starting that activity", 
                  Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
      }
    }
    // Called after the custom handling so that the base provider still dispatches its own
    // broadcasts to onUpdate and the other callbacks.
    super.onReceive(context, intent);
  }

  protected void notifyRefreshTasks(
    SlookCocktailManager cocktailManager, 
    Context context, 
    boolean main) {
    // refreshSec is -1 on the first call and is used only in the log line.
    long refreshSec;
    if (sLastTaskRefresh == null) {
      refreshSec = -1;
    } else {
      refreshSec = ((new Date()).getTime() - sLastTaskRefresh.getTime()) / 1000;
    }
    Utils.log("** notifyRefreshTasks(), prev refresh " + refreshSec + " sec ago");
    sLastTaskRefresh = new Date();

    // refresh main provider
    for (int id : cocktailManager.getCocktailIds(
        new ComponentName(context, Provider.class))) {
      cocktailManager.notifyCocktailViewDataChanged(
        id, R.id.dashboard_panel_tasks);
      cocktailManager.notifyCocktailViewDataChanged(
        id, R.id.tasks_panel_list);
    }

    // refresh tasks provider
    if (!main) {
      for (int id : cocktailManager.getCocktailIds(
          new ComponentName(context, TasksProvider.class))) {
        cocktailManager.notifyCocktailViewDataChanged(
          id, R.id.tasks_panel_list);
      }
    }
  }
  
  /**
   * Returns the alert icon when health is not Good or no battery is present. When the battery is
   * full, it returns the charging-full icon if plugged in, or keeps the default full icon.
   * Otherwise it builds a drawable name from the plug state and a level bucket.
   */
  protected int getBatteryIcon(Context context, BatteryState battery) {
    int ico = R.drawable.ic_battery_full_white_18dp;
    if (battery.mHealth != BatteryHealth.Good || !battery.mIsPresent) {
      ico = R.drawable.ic_battery_alert_white_18dp;
    } else if (battery.mStatus == BatteryStatus.Full) {
      if (battery.mSource != PowerSource.None) {
        ico = R.drawable.ic_battery_charging_full_white_18dp;
      }
    } else {
      String prefix = (battery.mSource == PowerSource.None) ? "ic_battery_" : 
        "ic_battery_charging_";
      String mid = null;
      int level = Math.round(battery.mPercentage);
      // mid ends as the largest threshold below the rounded level. Example: 45 passes 20 and 30,
      // then stops at 50, giving "ic_battery_30_white_18dp". A level of 91 reaches null and
      // returns the full icon early.
      for (Integer l : sBatteryIconLevels) {
        if (l == null) {
          if (battery.mSource != PowerSource.None) {
            ico = R.drawable.ic_battery_charging_full_white_18dp;
          }
          return ico;
        } else if (l >= level) {
          break;
        }
        mid = l.toString();
      }
      Utils.log("battery icon '" + prefix + mid + "_white_18dp'");
      ico = context.getResources().getIdentifier(
        prefix + mid + "_white_18dp", 
        "drawable", 
        context.getPackageName());
      // getIdentifier returns 0 when no drawable has the built name, so the alert icon is used.
      if (ico <= 0) {
        ico = R.drawable.ic_battery_alert_white_18dp;
      }
    }
    return ico;
  }

  @Override
  public void onVisibilityChanged(Context context, int id, int visibility) {
    Utils.log("onVisibilityChanged(" + id + "), show = " + (visibility == 1));
    SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);
    boolean autoRefreshRecentsBar = !getPrefs(context).getBoolean("norefresh", false);
    boolean tasksRefresh = false;

    // The refresh is due on the first visibility event, or after more than 15 s since the last
    // one.
    if (sLastTaskRefresh == null || 
        (new Date()).getTime() - sLastTaskRefresh.getTime() > sTaskRefreshInterval) {
      tasksRefresh = true;
    }
    // Only a visibility value of 1 is treated as shown. With auto refresh off, the dashboard is
    // rebuilt on each show. With it on, both the rebuild and the list notification happen only
    // when the refresh is due.
    if (visibility == 1) {
      if (!autoRefreshRecentsBar || tasksRefresh) { 
        RemoteViews view = createLayout(context);
        updateDashboardView(context, view);
        Utils.log("updateCocktail(" + id + ")");
        cocktailManager.updateCocktail(id, view);
      }
      if (autoRefreshRecentsBar && tasksRefresh) {
        notifyRefreshTasks(cocktailManager, context, true);
      }
    }
  }
}
