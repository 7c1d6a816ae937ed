package net.torbedex.cal.AgendaWidgetNew;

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

/**
 * Implementation of App Widget functionality.
 */
public class AgendaAppWidgetNew extends AppWidgetProvider {

	/**
	 * Shared by every instance of this provider; buildViews replaces it on every update.
	 */
	static RemoteViews remoteViews = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Log.e("AgendaAppWidgetNew", "onUpdate");

		// This pushes one RemoteViews to all widgets of this provider. The loop then asks each
		// list to reload through its factory's onDataSetChanged.
		updateWidget(context, appWidgetManager);

		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	private void updateWidget(Context context, AppWidgetManager appWidgetManager) {

		buildViews(context);

		try {
			// Targets every widget of this class by ComponentName. Exceptions are swallowed so
			// that a failed push does not stop the caller.
			appWidgetManager.updateAppWidget(new ComponentName(context.getPackageName(), AgendaAppWidgetNew.class.getName()), remoteViews);
		} catch (Exception e)
		{

		}
	}

	/**
	 * The views are built afresh on every call, so actions do not pile up on one shared
	 * RemoteViews, and changed color settings show on the next update.
	 */
	private void buildViews(Context context) {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.agenda_app_widget);

		// Set up the intent that starts the CalWidgetNewService, which will
		// provide the views for this collection.
		Intent intent = new Intent(context, CalWidgetNewService.class);
		// Using the intent's own URI form as its data makes intents that differ only in extras
		// compare as different.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Set up the RemoteViews object to use a RemoteViews adapter.
		// This adapter connects
		// to a RemoteViewsService  through the specified intent.
		// This is how you populate the data.
		remoteViews.setRemoteAdapter(R.id.listViewWidget, intent);

		remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);

		// The empty view is displayed when the collection has no items.

		// This section makes it possible for items to have individualized
		// behavior. It does this by setting up a pending intent template.
		// Individuals items  can differentiate their behavior in response to
		// click events by setting a fillInIntent.

		Intent clickIntent = new Intent(context, AgendaAppWidgetNew.class);
		// Must match the action tested in onReceive. Row fill-in intents add only extras to
		// this template.
		clickIntent.setAction("net.torbedex.cal.DETAIL_ACTION_NEW");
		PendingIntent clickPI  = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteViews.setPendingIntentTemplate(R.id.listViewWidget, clickPI);


		// New Event clicked
		{
			Intent newEventIntent = new Intent(context, EventEditActivity.class);
			// id -1, dfrom -2 and mode 1 ask for a new event. openItem passes mode 0 with a
			// real id and start time.
			newEventIntent.putExtra("id", -1L);
			newEventIntent.putExtra("dfrom", -2L);
			newEventIntent.putExtra("mode", 1);
			PendingIntent newEventPending = PendingIntent.getActivity(context, 0, newEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.new_event, newEventPending);
		}

		// New Task clicked
		{
			// An implicit action string, not a component of this package.
			Intent taskIntent = new Intent("net.torbedex.tasks.TasksEditActivity");
			taskIntent.putExtra("id", -1L);
			PendingIntent newTaskPending = PendingIntent.getActivity(context, 0, taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.new_task, newTaskPending);
		}

		// Refresh clicked
		{
			// Handled in onReceive as a sync request followed by a widget refresh. Named to this
			// provider, as Android 8 delivers no implicit broadcast to a manifest receiver.
			Intent refreshIntent = new Intent("net.torbedex.cal.REFRESH_DATA_INTERNAL_NEW").setClass(context, AgendaAppWidgetNew.class);
			PendingIntent refreshPending = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.refresh_widget, refreshPending);
		}

		// Open TorbeDex button
		{
			PackageManager manager = context.getPackageManager();
			try {
				Intent launchIntent = manager.getLaunchIntentForPackage("net.torbedex.cal");
				// A null launch intent is treated like a missing package, so the button gets
				// no click action.
				if (launchIntent == null) {
					throw new PackageManager.NameNotFoundException();
				}

				PendingIntent openPending = PendingIntent.getActivity(context, 0,
						launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.open_torbedex, openPending);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		// settings and refresh
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			// Keys "24" and "25" hold the background and foreground colors. getViewAt reads the
			// same keys and defaults.
			int backgroundColor = sp.getInt("24", 0xd0ffffff);
			int foregroundColor = sp.getInt("25", 0xff202020);

			remoteViews.setInt(R.id.new_event, "setColorFilter", foregroundColor);
			remoteViews.setInt(R.id.new_task, "setColorFilter", foregroundColor);
			remoteViews.setInt(R.id.title_bar, "setBackgroundColor", backgroundColor);
			remoteViews.setInt(R.id.refresh_widget, "setColorFilter", foregroundColor);
			remoteViews.setInt(R.id.empty_view, "setBackgroundColor", backgroundColor);
			remoteViews.setTextColor(R.id.empty_view, foregroundColor);
			remoteViews.setViewVisibility(R.id.new_task, sp.getBoolean("17", true) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		Log.e("AgendaAppWidgetNew", "onReceive-Action:" + intent.getAction());

		if (intent.getAction().equals("net.torbedex.cal.DETAIL_ACTION_NEW")) {
			if (extras == null)
				return;

			long eventId = extras.getLong("net.torbedex.cal.EVENT_ID");
			long eventBegin = extras.getLong("net.torbedex.cal.EVENT_BEGIN");
			// STATUS is present only on the checkbox fill-in intent. Its absence (-1) means the
			// row body was clicked. A value of 0 means the row showed the task unflagged, so
			// completeTask receives true.
			int completedState = extras.getInt("net.torbedex.tasks.STATUS", -1);

			if(completedState == -1) {
				openItem(context, eventId, eventBegin);
			} else {
				AgendaDayListAdapter.completeTask(context, eventId, completedState == 0
						, extras.getBoolean("net.torbedex.tasks.RECURRING")
						, extras.getLong("net.torbedex.cal.EVENT_BEGIN"));

				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, AgendaAppWidgetNew.class);
				// Reloads every list of this provider so the checkbox shows the new state.
				mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.listViewWidget);
			}

		} else {
			// Set by the internal refresh, which then also runs the REFRESH_DATA_NEW branch below.
			boolean internalRefresh = false;

			String action = intent.getAction();
			if (action.equals("net.torbedex.cal.REFRESH_DATA_INTERNAL_NEW")) {
				internalRefresh = true;
				CalActivity.requestSyncNow(context);
				Toast.makeText(context, context.getString(R.string.action_sync) + "...", Toast.LENGTH_SHORT).show();
			}

			if (action.equals("net.torbedex.cal.REFRESH_DATA_NEW") || internalRefresh) {

				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context, AgendaAppWidgetNew.class);
				int[] appWidgetIds = mgr.getAppWidgetIds(cn);
				if (appWidgetIds != null) {
					updateWidget(context, mgr);
					for (int appWidgetId : appWidgetIds) {
						mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
					}
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// This change to the shared views comes after updateWidget has pushed them; the
				// views built for the next push set it again.
				if (remoteViews != null) {
					if (sp.getBoolean("17", true)) {
						remoteViews.setViewVisibility(R.id.new_task, View.VISIBLE);
					} else {
						remoteViews.setViewVisibility(R.id.new_task, View.GONE);
					}
				}
			}
		}

		// The base class routes the standard widget broadcasts, such as APPWIDGET_UPDATE, to
		// onUpdate.
		super.onReceive(context, intent);
	}

	/**
	 * A date of -1 marks a task, since task rows send EVENT_BEGIN -1. Any other value is an event
	 * start passed as dfrom. FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an
	 * Activity.
	 */
	private void openItem(Context context, long id, long date) {
		if (date == -1) {
			try {
				Intent taskIntent = new Intent("net.torbedex.tasks.TasksEditActivity");
				taskIntent.putExtra("id", id);
				taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(taskIntent);
			}
			catch (ActivityNotFoundException ex)
			{
				//net.torbedex.tasks not found
			}
		} else {
			//open event
			Intent intent = new Intent(context, EventEditActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("dfrom", date);
			intent.putExtra("mode", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
