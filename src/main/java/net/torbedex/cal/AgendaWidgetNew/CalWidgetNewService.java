/*
 * Gives each widget list that binds to this service a new AgendaRemoteViewsFactory built on the
 * service's context.
 */
package net.torbedex.cal.AgendaWidgetNew;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CalWidgetNewService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AgendaRemoteViewsFactory(this, intent);
	}
}
