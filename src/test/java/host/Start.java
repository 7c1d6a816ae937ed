package host;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, on a device seeded from stubs/seed, and prints what the
 * screen shows; writes target/screen.png. -Dstart.component and -Dstart.data start another
 * activity with a VIEW intent for that data instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Seed.device(app, Boolean.getBoolean("start.firstRun"));
        String component = System.getProperty("start.component", "net.torbedex.cal.CalActivity");
        String data = System.getProperty("start.data");
        Intent intent = data == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(data).getAbsoluteFile()));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component);
        Activity activity = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();

        System.out.println("== " + component + ": " + activity.getTitle());
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        if (title != null) System.out.println("Title: " + title.getText());
        ListView drawer = (ListView) activity.findViewById(R.id.cal_list);
        if (drawer != null) {
            ListAdapter rows = drawer.getAdapter();
            for (int i = 0; i < rows.getCount(); i++)
                System.out.println("Drawer: " + texts(rows.getView(i, null, drawer)));
        }
        System.out.println("Screen: " + texts(activity.findViewById(drawer != null ? R.id.pager : android.R.id.content)));
        if (drawer != null) {
            // The month grid draws its events as dials: these are the instances it draws.
            LocalDate month = new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC).withDayOfMonth(1);
            Uri.Builder days = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(days, DateTimeUtils.toJulianDayNumber(month.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()));
            ContentUris.appendId(days, DateTimeUtils.toJulianDayNumber(month.plusMonths(1).minusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()));
            Cursor c = app.getContentResolver().query(days.build(), new String[]{"startDay", "title"}, "visible=1", null, "startDay, begin");
            while (c.moveToNext())
                System.out.println("Event: " + new LocalDate(DateTimeUtils.fromJulianDay(c.getLong(0) - 0.5), DateTimeZone.UTC) + " " + c.getString(1));
            c.close();
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("Started next: " + next.getComponent());
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "[" + text + "] ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
