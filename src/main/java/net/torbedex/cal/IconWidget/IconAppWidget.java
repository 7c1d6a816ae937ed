/*
 * Keeps a home screen widget showing today's day of the month, with the short month name and year
 * below it, and makes a tap on the icon open CalActivity. Each onUpdate call with at least one
 * widget ID builds one RemoteViews and pushes it to every instance of this provider through its
 * ComponentName, not ID by ID. The remoteViews field is replaced on every refresh, so no state
 * carries over between updates.
 */
package net.torbedex.cal.IconWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ColorUtils;

import org.joda.time.DateTime;

public class IconAppWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(
    final Context context,
    final AppWidgetManager appWidgetManager,
    final int[] appWidgetIds
  ) {
    // An empty ID array skips the rebuild but still reaches super.onUpdate.
    if (appWidgetIds.length > 0) {
      updateWidget(context);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  private void updateWidget(final Context context) {
    remoteViews = new RemoteViews(
      context.getPackageName(),
      R.layout.icon_app_widget
    );

    Intent intent = new Intent(context, CalActivity.class);
    // With request code 0 and FLAG_UPDATE_CURRENT, each refresh reuses the same PendingIntent for
    // CalActivity instead of adding another.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT
    );
    remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntent);

    DateTime now = new DateTime();
    // The day is written without padding, so the fifth shows as 5 rather than 05.
    String day = String.valueOf(now.getDayOfMonth());
    remoteViews.setTextViewText(R.id.day, day);
    // The month's short text comes from the default locale, and ColorUtils.capitalize is applied
    // before the year is appended after a single space.
    String monthName = ColorUtils.capitalize(
      now.monthOfYear().getAsShortText()
    );
    String year = String.valueOf(now.getYear());
    String text = monthName + " " + year;
    remoteViews.setTextViewText(R.id.extra, text);

    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Any exception from updateAppWidget is caught and ignored, so this refresh is lost but
    // onUpdate still calls super.
    try {
      manager.updateAppWidget(
        new ComponentName(context.getPackageName(), IconAppWidget.class.getName()),
        remoteViews
      );
    } catch (Exception e) {
    }
  }

  private RemoteViews remoteViews = null;
}
