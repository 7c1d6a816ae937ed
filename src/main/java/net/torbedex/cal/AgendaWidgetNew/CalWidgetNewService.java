package net.torbedex.cal.AgendaWidgetNew;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the rows of listViewWidget through AgendaRemoteViewsFactory.
 */
public class CalWidgetNewService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID
				, AppWidgetManager.INVALID_APPWIDGET_ID);

		return new AgendaRemoteViewsFactory(this, intent);
	}
}
