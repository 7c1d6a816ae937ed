/*
 * Bound by the agenda widget's list; each bind returns a new AgendaWidgetFactory built from the
 * intent.
 */
package net.torbedex.cal.AgendaWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CalWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaWidgetFactory(this,intent);
    }

}
