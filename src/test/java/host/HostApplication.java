package host;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import net.torbedex.cal.CalApplication;
import net.torbedex.cal.billing.BillingHelper;

import org.robolectric.Robolectric;

import java.net.URL;

/**
 * The device as the tests see it: Android's URL connections, the app's own providers started with the process, and the
 * calendar, contacts and tasks app's provider stand-ins under their real authorities.
 */
public class HostApplication extends CalApplication {
    static {
        // Android's URL connections are OkHttp's (a GET stays a GET whatever its streaming mode); the
        // JVM's URLs open the same way, once for the whole test run.
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
        }
    }

    @Override
    public void onCreate() {
        // Android starts the app's own providers before the application, as its manifest lists them.
        try {
            for (ProviderInfo p : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        BillingHelper.resetForTest();
        super.onCreate();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(TasksProvider.class, TasksProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }
}
