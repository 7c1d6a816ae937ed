/*
 * Home-screen widget that shows today's day of month and a button that opens the event editor with
 * new-event extras. Each update builds a fresh RemoteViews, attaches the click intent, sets the
 * day text and pushes the result to every instance of this provider through its component name;
 * any failure from the manager is ignored.
 */
package net.torbedex.cal.AddWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.R;

import org.joda.time.DateTime;

public class AddAppWidget extends AppWidgetProvider {
    private RemoteViews views = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The views go to the whole component, so one rebuild covers every id in the array; an
        // empty array skips the rebuild.
        if(appWidgetIds.length > 0) {
            updateViews(context);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateViews(Context context) {
        views = new RemoteViews(context.getPackageName(), R.layout.add_app_widget);
        Intent newEventIntent = new Intent(context, EventEditActivity.class);
        // These extras (id -1, dfrom -2, mode 1) match the agenda widget's new-event button.
        newEventIntent.putExtra("id",-1L);
        newEventIntent.putExtra("dfrom",-2L);
        newEventIntent.putExtra("mode",1);
        views.setOnClickPendingIntent(R.id.new_event,
                PendingIntent.getActivity(context,0,newEventIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        DateTime dateTime = new DateTime(); // current date
        // Set only when an update runs, so the number shown stays at the day of the last update.
        String day = String.valueOf(dateTime.getDayOfMonth());
        views.setTextViewText(R.id.day, day);
        ComponentName thisWidget = new ComponentName(context.getPackageName(),
                AddAppWidget.class.getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Update the widget
        try {
            manager.updateAppWidget(thisWidget, views);
        } catch (Exception e) {
            // do nothing
        }
    }
}
