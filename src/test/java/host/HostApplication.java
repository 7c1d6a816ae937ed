package host;

import android.app.Application;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/** The device as the tests see it: the calendar provider stand-in under its real authority. */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }
}
