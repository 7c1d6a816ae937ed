package net.torbedex.cal;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import host.PhotoServer;
import host.Seed;

import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A background picture from a web category, shown behind the calendar, and its credit link. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Application app;
    private PhotoServer photos;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
        photos = new PhotoServer();
        photos.add("Landscapes", "/photo/42/harbour-at-dawn", "Ann Smith");
        photos.add("Animals", "/photo/7/fox", "Bob Jones");
        photos.add("Animals", "/photo/8/owl", "Bob Jones");
    }

    @After
    public void close() {
        new MainScreenTest().close();
        photos.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pictureFromACategoryShowsBehindTheCalendarAndItsLinkOpens() throws Exception {
        CalActivity a = launch(app);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_image));
        Intent choose = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        final PictureChooseActivity chooser = Robolectric.buildActivity(PictureChooseActivity.class, choose).setup().get();
        final GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        // Each category lists its own photos: Animals two, Landscapes one.
        ((Spinner) chooser.findViewById(R.id.spinner_toolbar)).setSelection(4);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(2, grid.getAdapter().getCount());
        ((Spinner) chooser.findViewById(R.id.spinner_toolbar)).setSelection(3);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        Shadows.shadowOf(a).receiveResult(choose, android.app.Activity.RESULT_OK, null);
        final ImageView background = (ImageView) a.findViewById(R.id.background_img);
        waitFor(() -> background.getDrawable() instanceof BitmapDrawable);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_goto_image));
        Intent link = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://500px.com/photo/42/harbour-at-dawn", link.getDataString());
    }
}
