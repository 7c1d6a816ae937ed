/*
 * Robolectric tests that drive each home-screen widget provider through the shadow widget manager.
 * place() creates a widget instance and returns the view the host drew for it, and tap() clicks
 * inside that view and returns the next activity started. For the list widgets, rows() pulls every
 * row from the widget's RemoteViewsService, and fillIn() with intentIn() digs a row's click
 * intents out of its RemoteViews by reflection. Every click or broadcast is followed by settle()
 * before anything is read back. monthId links place() to the later checks, which fetch the same
 * widget's view again after a click.
 */
package net.torbedex.cal;

import android.accounts.Account;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import net.torbedex.cal.AddWidget.AddAppWidget;
import net.torbedex.cal.AgendaWidget.AgendaAppWidget;
import net.torbedex.cal.AgendaWidget.CalWidgetService;
import net.torbedex.cal.AgendaWidgetNew.AgendaAppWidgetNew;
import net.torbedex.cal.AgendaWidgetNew.CalWidgetNewService;
import net.torbedex.cal.IconWidget.IconAppWidget;
import net.torbedex.cal.MonthWidget.MonthAppWidget;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;

import host.Seed;
import host.Start;

import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The home-screen widgets as the widget host places, draws and taps them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private ShadowAppWidgetManager host;

    @Before
    public void device() throws Exception {
        // Seed.device runs before any widget is placed, so widgets draw from seeded data;
        // Seed.eventIds and Seed.taskIds are read later to check what a tap reached.
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
        host = Shadows.shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Id of the widget most recently placed, whatever its provider; the month test and the agenda
     * refresh check fetch its view again through the host after a click to see it redrawn.
     */
    private int monthId;

    private View place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = host.createWidget(provider, layout);
        monthId = id;
        settle();
        return host.getViewFor(id);
    }

    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        settle();
        // Robolectric gives null here when the tap started no activity, so callers then fail with
        // a NullPointerException on getComponent().
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void addAndIconWidgetsShowTodayAndOpenTheirScreens() {
        // Day of month as plain text, for example "7" on the 7th, compared with the widget's day
        // label.
        String today = String.valueOf(new LocalDate().getDayOfMonth());
        View add = place(AddAppWidget.class, R.layout.add_app_widget);
        assertEquals(today, ((TextView) add.findViewById(R.id.day)).getText().toString());
        Intent editor = tap(add, R.id.new_event);
        assertEquals(EventEditActivity.class.getName(), editor.getComponent().getClassName());
        // The default 0 differs from the expected -1, so an intent with no "id" extra fails this
        // check.
        assertEquals(-1L, editor.getLongExtra("id", 0));

        View icon = place(IconAppWidget.class, R.layout.icon_app_widget);
        assertEquals(today, ((TextView) icon.findViewById(R.id.day)).getText().toString());
        assertEquals(CalActivity.class.getName(), tap(icon, R.id.icon).getComponent().getClassName());
    }

    /** The rows the host's list gets from the widget's RemoteViewsService. */
    private RemoteViews[] rows(Class<? extends RemoteViewsService> service, Intent intent) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, the order the host uses, so the factory has loaded
        // its data before getCount is asked.
        factory.onCreate();
        factory.onDataSetChanged();
        RemoteViews[] rows = new RemoteViews[factory.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = factory.getViewAt(i);
        return rows;
    }

    /** The fill-in intent a row's RemoteViews carries for a click, with or without an extra. */
    private static Intent fillIn(RemoteViews row, String extra, boolean with) throws Exception {
        // RemoteViews keeps its queued actions in the private list mActions; a click's fill-in
        // intent sits inside one of these actions.
        java.lang.reflect.Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (java.util.List<?>) actions.get(row)) {
            // Depth 2 reaches an Intent held by the action itself or by an object one field below
            // it.
            Intent found = intentIn(action, 2);
            // The first match in action order wins: with=false finds the first intent lacking the
            // extra, with=true the first intent carrying it.
            if (found != null && found.hasExtra(extra) == with) return found;
        }
        return null;
    }

    private static Intent intentIn(Object o, int depth) throws Exception {
        if (o instanceof Intent) return (Intent) o;
        // The search stops at null, at depth 0 and at java.* objects such as strings and
        // collections, so an intent kept inside a list is never found.
        if (o == null || depth == 0 || o.getClass().getName().startsWith("java.")) return null;
        // Fields declared in superclasses are walked as well, up to but not including Object.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Primitive fields cannot hold an Intent, and static fields belong to the class
                // rather than to this action.
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                // Each step down lowers depth by one, which bounds the search and keeps reference
                // cycles from looping.
                Intent found = intentIn(f.get(o), depth - 1);
                if (found != null) return found;
            }
        return null;
    }

    private void agendaWidget(Class<? extends AppWidgetProvider> provider, Class<? extends RemoteViewsService> service,
                              String detailAction) throws Exception {
        // place() also sets monthId to this widget's id, which the refresh check at the end clicks
        // again.
        View widget = place(provider, R.layout.agenda_app_widget);
        RemoteViews[] rows = rows(service, new Intent(app, service));
        StringBuilder shown = new StringBuilder();
        // Each row is applied into a throwaway FrameLayout and its texts are appended in row
        // order.
        for (RemoteViews row : rows) shown.append(Start.texts(row.apply(app, new FrameLayout(app))));
        String text = shown.toString();
        int at = 0;
        // Events that have ended today are left out.
        for (String title : new String[]{"Call the plumber", "Conference", "Yoga", "Conference", "Bank holiday", "Yoga"}) {
            // Each search starts where the previous title was found, not after it. Repeated titles
            // here are never adjacent, so the second "Conference" must still come after the first
            // "Yoga".
            at = text.indexOf(title, at);
            assertTrue(title + " in order in " + text, at >= 0);
        }

        // A tap on a row: the host sends the list's template with the row's fill-in.
        boolean opened = false;
        for (RemoteViews row : rows) {
            String t = Start.texts(row.apply(app, new FrameLayout(app)));
            // opened limits the open check to the first Yoga row; later Yoga rows are skipped.
            if (t.contains("Yoga") && !opened) {
                opened = true;
                // The fill-in without the status extra is taken as the row's open intent, and its
                // extras ride on a broadcast sent to the provider itself.
                Intent detail = new Intent(app, provider).setAction(detailAction).putExtras(fillIn(row, "net.torbedex.tasks.STATUS", false));
                app.sendBroadcast(detail);
                settle();
                Intent editor = Shadows.shadowOf(app).getNextStartedActivity();
                assertEquals(EventEditActivity.class.getName(), editor.getComponent().getClassName());
                // The first Yoga row must open the editor on the fourth seeded event.
                assertEquals((long) Seed.eventIds.get(3), editor.getLongExtra("id", 0));
            } else if (t.contains("Call the plumber")) {
                // The fill-in carrying the status extra is taken as the task tick; afterwards the
                // first seeded task's status column must read 1.
                app.sendBroadcast(new Intent(app, provider).setAction(detailAction).putExtras(fillIn(row, "net.torbedex.tasks.STATUS", true)));
                settle();
                android.database.Cursor task = app.getContentResolver().query(
                        Uri.parse("content://net.torbedex.tasks.tasks.provider/tasks/" + Seed.taskIds.get(0)), new String[]{"status"}, null, null, null);
                task.moveToFirst();
                assertEquals(1, task.getInt(0));
            }
        }
        widget.findViewById(R.id.refresh_widget).performClick();
        settle();
        // The refresh must have requested at least one sync of the calendar authority for the
        // account built here.
        assertTrue(ShadowContentResolver.getStatus(new Account("me@example.com", "com.google"), CalendarContract.AUTHORITY).syncRequests > 0);
        // The refresh is sent to the provider by name, and refreshes do not pile up on the widget's views.
        java.util.List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(provider.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        // Counts the actions on the provider's shared RemoteViews, clicks refresh a second time
        // and counts again; the two counts must match.
        int actions = actions(provider);
        host.getViewFor(monthId).findViewById(R.id.refresh_widget).performClick();
        settle();
        assertEquals(actions, actions(provider));
    }

    /** How many actions the provider's shared RemoteViews holds. */
    private static int actions(Class<?> provider) throws Exception {
        // AgendaAppWidget keeps its shared views in "views" and the other provider in
        // "remoteViews". get(null) below works only because the field is static; on an instance
        // field it throws.
        java.lang.reflect.Field shared = provider.getDeclaredField(provider == AgendaAppWidget.class ? "views" : "remoteViews");
        shared.setAccessible(true);
        java.lang.reflect.Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return ((java.util.List<?>) actions.get(shared.get(null))).size();
    }

    @Test
    public void agendaWidgetListsTapsTicksAndRefreshes() throws Exception {
        // Each agenda test passes its provider, its list service and the detail action that
        // provider handles.
        agendaWidget(AgendaAppWidget.class, CalWidgetService.class, "net.torbedex.cal.DETAIL_ACTION");
    }

    @Test
    public void newAgendaWidgetListsTapsTicksAndRefreshes() throws Exception {
        agendaWidget(AgendaAppWidgetNew.class, CalWidgetNewService.class, "net.torbedex.cal.DETAIL_ACTION_NEW");
    }

    @Test
    public void monthWidgetDrawsDaysChangesMonthAndOpensADay() {
        View month = place(MonthAppWidget.class, R.layout.month_app_widget);
        String title = ((TextView) month.findViewById(R.id.title)).getText().toString();
        int cells = 0;
        for (int r = 1; r <= 6; r++)
            for (int c = 1; c <= 7; c++) {
                // Grid cells are looked up by name, "cell11" to "cell67", row first and column
                // second.
                int id = app.getResources().getIdentifier("cell" + r + c, "id", app.getPackageName());
                android.graphics.drawable.Drawable circle = ((ImageView) month.findViewById(id)).getDrawable();
                // Only a cell whose image has a drawable with positive width counts as a drawn
                // day.
                if (circle != null && circle.getIntrinsicWidth() > 0) cells++;
            }
        // For example, in a 30-day month exactly 30 cells must be drawn.
        assertEquals(new LocalDate().dayOfMonth().getMaximumValue(), cells);

        month.findViewById(R.id.next_month).performClick();
        settle();
        View next = host.getViewFor(monthId);
        // The title is read from the view fetched again after the click.
        assertTrue(!title.equals(((TextView) next.findViewById(R.id.title)).getText().toString()));
        next.findViewById(R.id.prev_month).performClick();
        settle();
        View back = host.getViewFor(monthId);
        assertEquals(title, ((TextView) back.findViewById(R.id.title)).getText().toString());

        LocalDate first = new LocalDate().withDayOfMonth(1);
        // Adding 7 before % 7 keeps the result in 0..6. For example, with values 1 and 2 it gives
        // (1 - 2 + 7) % 7 = 6, so day 1 is sought in cell17.
        int lead = (net.torbedex.cal.Utils.ColorUtils.toCalendarDayOfWeek(first.getDayOfWeek()) - CalActivity.firstDayOfWeek + 7) % 7;
        int id = app.getResources().getIdentifier("cell1" + (lead + 1), "id", app.getPackageName());
        Intent day = tap(back, id);
        assertEquals(CalActivity.class.getName(), day.getComponent().getClassName());
        assertNotNull(day.getExtras());
        // A missing extra gives -1 and fails this check.
        assertTrue(day.getLongExtra("dayjulian", -1) > 0);
    }

    @Test
    public void savingAnEventRefreshesTheListWidgets() {
        CalActivity.sendRefreshBroadcasts(app);
        // Each refresh action must have a registered receiver.
        for (String action : new String[]{"net.torbedex.cal.REFRESH_DATA", "net.torbedex.cal.REFRESH_DATA_NEW", "net.torbedex.cal.REFRESH_DATA_MONTH"})
            assertTrue(action, Shadows.shadowOf(app).hasReceiverForIntent(new Intent(action)));
        java.util.List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // This counts every broadcast sent since the test began, so setup must have sent none and
        // each action exactly one.
        assertEquals(3, sent.size());
    }
}
