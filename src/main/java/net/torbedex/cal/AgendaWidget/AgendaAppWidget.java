/*
 * Agenda widget provider: it binds the list to CalWidgetService, wires the title-bar buttons and
 * colours them from shared preferences, then handles the broadcasts those views send back. The
 * static views object is rebuilt by buildViews on every refresh and pushed to all instances at
 * once. List-row clicks arrive as DETAIL_ACTION broadcasts carrying fill-in extras and either open
 * an event or task or complete a task. The refresh button's broadcast also requests a sync and
 * shows a toast. After a change, notifyAppWidgetViewDataChanged makes each list reload from the
 * factory.
 */
package net.torbedex.cal.AgendaWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import net.torbedex.cal.AgendaDayListAdapter;
import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.R;

public class AgendaAppWidget extends AppWidgetProvider {
    /**
     * Static, so it is shared by every call in the process and is still non-null in onReceive
     * after any earlier refresh.
     */
    static RemoteViews views = null;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("AgendaAppWidget", "onUpdate");
        // Update each of the widgets with the remote adapter
        refreshWidgets(context, appWidgetManager);
        // Rebuilding the views does not reload list rows, so each id is told its data changed.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.listViewWidget);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager) {
        buildViews(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), AgendaAppWidget.class.getName());
        // Update the widget
        try {
            appWidgetManager.updateAppWidget(thisWidget, views);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void buildViews(Context context) {
        // Built afresh on every update, so actions do not pile up on one shared RemoteViews.
        // Set up the intent that starts the CalWidgetService, which will  provide the views for this collection.
        views = new RemoteViews(context.getPackageName(), R.layout.agenda_app_widget);
        Intent intent = new Intent(context, CalWidgetService.class);
        // Putting the intent's own URI in its data keeps this service intent distinct when intents
        // are compared.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.listViewWidget, intent);
        views.setEmptyView(R.id.listViewWidget, R.id.empty_view);
        // Clicks on list items are broadcast back to this provider
        Intent clickIntent = new Intent(context, AgendaAppWidget.class);
        clickIntent.setAction("net.torbedex.cal.DETAIL_ACTION");
        // A template only: each row's fill-in intent adds the event id, begin and task extras that
        // onReceive reads.
        PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.listViewWidget, clickPI);

        // The new event button
        Intent newEventIntent = new Intent(context, EventEditActivity.class);
        newEventIntent.putExtra("id", -1L);
        newEventIntent.putExtra("dfrom", -2L);
        newEventIntent.putExtra("mode", 1);
        views.setOnClickPendingIntent(R.id.new_event,
                PendingIntent.getActivity(context, 0, newEventIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The new task button
        Intent newTaskIntent = new Intent("net.torbedex.tasks.TasksEditActivity");
        // Only the id is set, so the task editor opens for a new task; it is found by action name
        // alone.
        newTaskIntent.putExtra("id",-1L);
        views.setOnClickPendingIntent(R.id.new_task,
                PendingIntent.getActivity(context,0,newTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The refresh button
        // Named to this provider, as Android 8 delivers no implicit broadcast to a manifest receiver.
        Intent refreshIntent = new Intent("net.torbedex.cal.REFRESH_DATA_INTERNAL").setClass(context, AgendaAppWidget.class);
        views.setOnClickPendingIntent(R.id.refresh_widget,
                PendingIntent.getBroadcast(context,0,refreshIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        PackageManager manager = context.getPackageManager();
        try {
            Intent intentOpenTorbeDex = manager.getLaunchIntentForPackage("net.torbedex.cal");
            // A missing launch intent jumps to the empty catch, which leaves the open button with
            // no click action.
            if (intentOpenTorbeDex == null) {
                throw new PackageManager.NameNotFoundException();
            } else {
                views.setOnClickPendingIntent(R.id.open_torbedex,
                        PendingIntent.getActivity(context, 0, intentOpenTorbeDex,
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Keys "24" and "25" hold ARGB colours. The defaults are a translucent white background
        // and a dark grey foreground.
        int widgetBg = prefs.getInt("24", 0xd0ffffff);
        int widgetFg = prefs.getInt("25", 0xff202020);
        views.setInt(R.id.new_event, "setColorFilter", widgetFg);
        views.setInt(R.id.new_task, "setColorFilter", widgetFg);
        views.setInt(R.id.title_bar, "setBackgroundColor", widgetBg);
        views.setInt(R.id.refresh_widget, "setColorFilter", widgetFg);
        views.setInt(R.id.empty_view, "setBackgroundColor", widgetBg);
        views.setTextColor(R.id.empty_view, widgetFg);
        // Key "17" shows or hides the new-task button; it defaults to shown.
        views.setViewVisibility(R.id.new_task, prefs.getBoolean("17", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Log.e("AgendaAppWidget", "onReceive-Action:" + intent.getAction());
        if (intent.getAction().equals("net.torbedex.cal.DETAIL_ACTION")) {
            // A detail click with no extras is dropped.
            if(extras==null)
                return;
            long id = extras.getLong("net.torbedex.cal.EVENT_ID");
            long begin = extras.getLong("net.torbedex.cal.EVENT_BEGIN");
            // A missing STATUS (read as -1) marks an event row. Any other value marks a task row,
            // and the completeTask flag is true only when STATUS is 0.
            if(extras.getInt("net.torbedex.tasks.STATUS",-1)==-1) {
                openEvent(context,id,begin);
            } else { // must be tasks click
                AgendaDayListAdapter.completeTask(context,id,
                        extras.getInt("net.torbedex.tasks.STATUS")==0,
                        extras.getBoolean("net.torbedex.tasks.RECURRING"),
                        extras.getLong("net.torbedex.cal.EVENT_BEGIN"));
                // Completing a task changes list contents, so every instance's list is reloaded.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName cname = new ComponentName(context,AgendaAppWidget.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cname);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewWidget);
            }
        } else if (intent.getAction().equals("net.torbedex.cal.REFRESH_DATA") || intent.getAction().equals("net.torbedex.cal.REFRESH_DATA_INTERNAL")) {
            // Only the refresh button's internal action starts a sync and shows the toast; the
            // plain REFRESH_DATA action just redraws.
            if(intent.getAction().equals("net.torbedex.cal.REFRESH_DATA_INTERNAL")) {
                CalActivity.requestSyncNow(context);
                Toast.makeText(context, context.getString(R.string.action_sync) + "...", Toast.LENGTH_SHORT).show();
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // refresh all your widgets
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, AgendaAppWidget.class));
            if (appWidgetIds != null) {
                refreshWidgets(context,mgr);
                for (int i = 0; i < appWidgetIds.length; ++i) {
                    mgr.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.listViewWidget);
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Re-applies key "17" to the shared views; this changes only the local object and does
            // not push it to the widgets.
            if(views!=null) {
                if (prefs.getBoolean("17", true)) {
                    views.setViewVisibility(R.id.new_task, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.new_task, View.GONE);
                }
            }
        }
        // The base class routes the standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
    }

    private void openEvent(Context context, long id, long begin) {
        // A begin of -1 marks a task, which opens in the task editor by action; if no activity
        // handles it, the click does nothing.
        if(begin==-1L) {
            try {
                Intent tasksIntent = new Intent("net.torbedex.tasks.TasksEditActivity");
                tasksIntent.putExtra("id", id);
                // NEW_TASK is needed because a broadcast receiver's context is not an activity.
                tasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(tasksIntent);
            } catch (ActivityNotFoundException ex) {

            }
        } else {
            Intent newEventIntent = new Intent(context, EventEditActivity.class);
            newEventIntent.putExtra("id", id);
            newEventIntent.putExtra("dfrom", begin);
            // Mode 0 with the row's id and begin opens an existing event, unlike the new-event
            // button's mode 1.
            newEventIntent.putExtra("mode", 0);
            newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newEventIntent);
        }
    }
}
