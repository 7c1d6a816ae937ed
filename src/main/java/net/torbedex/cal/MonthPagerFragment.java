/*
 * Shows the month view as a three-page vertical pager (top, central and bottom FragmentMonth).
 * When a page is chosen, the three references rotate, CalActivity.currentDate moves one month, and
 * the pages that need it reload. On the tablet layout, a day agenda list below the pager shows the
 * calendar instances and tasks for currentDate. They come from two loaders whose results collect
 * in searchResults and are merged, sorted and copied into agendaItems. Dragging past either end of
 * that list steps currentDate by one day. Bus events change the date, refresh the view or page it
 * while the fragment is between onStart and onStop.
 */
package net.torbedex.cal;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;

import net.torbedex.cal.tasks.TaskQueries;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class MonthPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnCompleteListener {

    /**
     * Twenty density-scaled pixels, worked out once when the class loads: with a density of 2 it
     * is 40 px of over-scroll before a drag counts.
     */
    private static final int swipeThreshold = (int) (CalActivity.density * 20);
    private ListView eventList;
    private VerticalPager pager;
    private TextView dateLabel;
    private LinearLayout titleRow;
    private FragmentMonth topMonth;
    private FragmentMonth centralMonth;
    private FragmentMonth bottomMonth;
    /**
     * The day that loader 16 asks for. loadEvents sets it just before restarting the loaders.
     */
    long julianDay;
    private AgendaDayListAdapter agendaAdapter;
    /**
     * Backing list of the agenda adapter. It is only replaced in place under its own lock, so the
     * adapter keeps the same list object.
     */
    public final ArrayList<EventBase> agendaItems = new ArrayList<>();

    /**
     * Staging list that both loaders append to. Its contents reach agendaItems only when a loading
     * round is complete.
     */
    public final ArrayList<EventBase> searchResults =
            new ArrayList<>();
    /**
     * Time of the last loader restart. Zero means the next loadEvents runs at once, and
     * onLoadFinished sets it back to 0 once a round is merged.
     */
    long lastLoadTime;
    private boolean scrolling = false;
    /**
     * Bit 0x10 marks that instances have arrived and bit 0x20 marks that tasks have arrived. Zero
     * means no round is in progress, so the first result clears the staging list.
     */
    private int loadedFlags = 0;

    public MonthPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any orientation other than portrait, including an undefined one, gets the landscape
        // layout.
        boolean landscape = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        View root;
        if (!landscape) {
            root = inflater.inflate(R.layout.fragment_month_pager, container,
                    false);
        } else {
            root = inflater.inflate(R.layout.fragment_month_pager_land,
                    container, false);
        }
        root.setTag(2);
        setupViews(root, landscape);
        return root;
    }

    private void setupViews(final View anchor, boolean landscape) {
        pager = (VerticalPager) anchor.findViewById(R.id.fragment_month_pager);
        titleRow = (LinearLayout) anchor.findViewById(R.id.title);
        dateLabel = (TextView) anchor.findViewById(R.id.date);
        eventList = (ListView) anchor.findViewById(R.id.list);

        // Asks the list's parents not to intercept its touch stream, so the pager does not take
        // drags meant for the list.
        eventList.requestDisallowInterceptTouchEvent(true);
        // Wraps the list so that dragging past either end yields over-scroll offsets and states.
        // The two listeners below turn these into single-day steps.
        IOverScrollDecor overScroll = new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(eventList));
        // A drag only counts once the offset listener below has latched scrolling. The idle state
        // clears the latch, so each day step needs a fresh drag.
        overScroll.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                switch (newState) {
                    case IOverScrollState.STATE_IDLE:
                        scrolling = false;
                        break;
                    case IOverScrollState.STATE_BOUNCE_BACK:
                        // bouncing back after a drag: move one day back or forward
                        if (scrolling) {
                            // The month is read before stepping. For example, stepping back from 1
                            // March lands on 28 February, the months differ, so all three pages
                            // reload and PageChangedEvent is posted.
                            final int month = CalActivity.currentDate
                                    .getMonthOfYear();
                            // A drag from the start side steps back a day and reloads central and
                            // top (flags 3). Any other old state steps forward and reloads central
                            // and bottom (flags 6). A step into another month reloads all three (flags 7).
                            // PageChangedEvent fires only if the step crossed into another month.
                            if (oldState == IOverScrollState.STATE_DRAG_START_SIDE) {
                                CalActivity.currentDate.addDays(-1);
                                // A copy is passed because refreshMonths moves the date it is
                                // given with addMonths, which would otherwise shift the shared
                                // currentDate.
                                refreshMonths(new MutableDateTime(CalActivity.currentDate), month != CalActivity.currentDate.getMonthOfYear() ? 7 : 3);
                                if (month != CalActivity.currentDate.getMonthOfYear()) {
                                    EventBus.getBus().post(new PageChangedEvent());
                                }
                            } else {
                                CalActivity.currentDate.addDays(1);
                                refreshMonths(new MutableDateTime(CalActivity.currentDate), month != CalActivity.currentDate.getMonthOfYear() ? 7 : 6);
                                if (month != CalActivity.currentDate.getMonthOfYear()) {
                                    EventBus.getBus().post(new PageChangedEvent());
                                }
                            }
                        }
                        break;
                }
            }
        });

        overScroll.setOverScrollUpdateListener(new IOverScrollUpdateListener() {

            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                // The threshold applies in both directions. Once latched, the flag stays set until
                // the idle state clears it.
                if (!scrolling && Math.abs(offset) > swipeThreshold) {
                    scrolling = true;
                }
            }
        });


        initMonthFragments();
    }

    private void initMonthFragments() {
        FragmentManager supportFragmentManager = getChildFragmentManager();

        // The three months are fixed child fragments found by layout id. Each one gets this
        // fragment as its completion callback, onDone.
        this.topMonth = (FragmentMonth) supportFragmentManager
                .findFragmentById(R.id.month_top_fragment);
        this.topMonth.setCallback(this);

        this.centralMonth = (FragmentMonth) supportFragmentManager
                .findFragmentById(R.id.month_central_fragment);
        this.centralMonth.setCallback(this);

        this.bottomMonth = (FragmentMonth) supportFragmentManager
                .findFragmentById(R.id.month_bottom_fragment);
        this.bottomMonth.setCallback(this);

        if (CalActivity.useTabletLayout) {
            if (CalActivity.prefs == null)
                CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The date label is 14 sp times the "FM01" preference, which defaults to 1.0. A value
            // of 1.2 gives 16.8 sp. The preferences are loaded here if CalActivity has not loaded
            // them yet.
            dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, CalActivity.prefs.getFloat("FM01", 1.0f)*14);

            setupAgendaList();
            if (CalActivity.permissionsRequested) {
                loadEvents();
            }
        } else {
            eventList.setVisibility(View.GONE);
            dateLabel.setVisibility(View.GONE);
        }

        // After the first layout, the pager is moved to its middle page, so paging works from
        // index 1.
        observeLayout(pager);
        updateWeekdayHeaders();

        this.pager.setOnPageChangeListener(new VerticalPager.OnPageChangeListener() {

            @Override
            public void onScrollPositionChanged(int percent) {
            }

            @Override
            public void onPageSelected(int didSlide) {
                didSlide -= 1;
                if (didSlide == 0)
                    return;
                CalActivity.currentDate.addMonths(didSlide);
                EventBus.getBus().post(new PageChangedEvent());
                if (didSlide == 1) {
                    FragmentMonth tmp = topMonth;
                    topMonth = centralMonth;
                    centralMonth = bottomMonth;
                    bottomMonth = tmp;
                    refreshMonths(new MutableDateTime(CalActivity.currentDate),
                            6);
                } else {
                    FragmentMonth tmp = bottomMonth;
                    bottomMonth = centralMonth;
                    centralMonth = topMonth;
                    topMonth = tmp;
                    refreshMonths(new MutableDateTime(CalActivity.currentDate),
                            3);
                }
            }
        });

    }

    /**
     * The agenda reloads whenever the adapter reports a change, but only after permissions were
     * requested.
     */
    private void setupAgendaList() {
        agendaAdapter = new AgendaDayListAdapter(getActivity(),
                agendaItems);
        eventList.setAdapter(agendaAdapter);
        agendaAdapter.setListener(new AgendaDayListAdapter.OnChangeListener() {

            @Override
            public void onChanged() {
                if (CalActivity.permissionsRequested)
                    loadEvents();
            }
        });
        // Rows sent to the scrap heap lose their status checkbox listener, so a recycled row
        // brings no listener from its previous item.
        eventList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ((CheckBox) view.findViewById(R.id.status)).setOnCheckedChangeListener(null);
            }
        });
    }

    // which: 1 = top, 2 = central, 4 = bottom month
    private void refreshMonths(MutableDateTime dayx, int which) {
        // The central page gets dayx itself. dayx is then always moved back a month for the top
        // page, and the bottom page adds two months from there. For 31 March with flags 7 the
        // central page is 31 March, the top is 28 or 29 February because Joda clamps, and the
        // bottom is 28 or 29 April. Reloading the central page on tablets also refreshes the
        // agenda through onDone.
        if ((which & 2) != 0) {
            centralMonth.loadMonth(dayx.getMillis());
            if (CalActivity.useTabletLayout)
                onDone();
        }
        dayx.addMonths(-1);
        if ((which & 1) != 0) {
            topMonth.loadMonth(dayx.getMillis());
        }
        if ((which & 4) != 0) {
            dayx.addMonths(2);
            bottomMonth.loadMonth(dayx.getMillis());
        }
    }

    /**
     * A one-shot global layout listener that centres the pager and then removes itself. Below SDK
     * 16 it uses the older removal call. On tablets it also fills the agenda once the layout is
     * ready.
     */
    private void observeLayout(final View anchor) {
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        pager.scrollToPage(1, 1);
                        if (Build.VERSION.SDK_INT < 16) {
                            anchor.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            removeLayoutListener(anchor);
                        }
                        if (CalActivity.useTabletLayout)
                            MonthPagerFragment.this.onDone();
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    private void removeLayoutListener(View anchor) {
                        anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Subscribe
    public void onDateChanged(ViewChangeEvent e) {
        // The event's page flags choose which months reload, using the same bits as refreshMonths.
        if (e.isMonthView()) {
            refreshMonths(new MutableDateTime(CalActivity.currentDate),
                    e.getPageFlags());
            if (CalActivity.useTabletLayout && CalActivity.permissionsRequested)
                loadEvents();
        }
    }

    @Subscribe
    public void onRefreshCurrentView(RefreshEvent e) {
        // Only the visible central month is refreshed, and nothing happens before permissions have
        // been requested.
        if (e.isMonthView()) {
            if (CalActivity.permissionsRequested) {
                centralMonth.refresh();
                if (CalActivity.useTabletLayout)
                    loadEvents();
            }
        }
    }

    @Subscribe
    public void onVolumeKeyEvent(NavigationEvent e) {
        if (e.isMonthView()) {
            // A direction of -1 pages back; any other value pages forward.
            if (e.getDirection() == -1) {
                pager.goToPreviousPage();
            } else {
                pager.goToNextPage();
            }
        }
    }

    @Subscribe
    public void onOrientationChangedEvent(OrientationChangedEvent event) {
        pager.resetPages();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus delivery is limited to the started state; onStop unregisters before the fragment
        // stops.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }

    private void updateWeekdayHeaders() {
        // Fills seven header cells, starting from the first day of the week, as 1-based weekdays.
        // Each cell takes the character of daysOfWeek at day − 1 and wraps from 7 to 1. With a
        // first day of 2, the cells read the characters at indexes 1 to 6 and then 0. dayEnabled
        // is indexed by that same 1-based day.
        int day = CalActivity.firstDayOfWeek;
        for (int i = 0; i < 7; i++) {
            TextView cell = (TextView) titleRow.getChildAt(i);
            cell.setText(String.valueOf(CalActivity.daysOfWeek
                    .charAt(day - 1)));
            if (CalActivity.dayEnabled[day]) {
                cell.setTextColor(CalActivity.highlightColor);
            } else {
                cell.setTextColor(CalActivity.secondaryTextColor);
            }
            day++;
            if (day > 7)
                day = 1;
        }
    }

    @Override
    public void onDone() {
        if (agendaAdapter != null) {
            // This request may be skipped by the ten-second throttle in loadEvents if a loading
            // round is still open.
            if (CalActivity.permissionsRequested)
                loadEvents();
            agendaAdapter.notifyDataSetChanged();
            eventList.setSelection(0);

            long jd = DateTimeUtils.toJulianDayNumber(CalActivity.currentDate.getMillis());
            long today = DateTimeUtils.toJulianDayNumber((new DateTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis());
            String dayTitle = DateUtils.formatDateTime(getContext(), CalActivity.currentDate.getMillis(),
                    DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_UTC
            );
            if (today - jd == 0)
                dayTitle = getString(R.string.notifications_today) + " " + (char) 8226 + " " + dayTitle;
            else if (today - jd == -1)
                dayTitle = getString(R.string.notifications_tomorrow) + " " + (char) 8226 + " " + dayTitle;
            else if (today - jd == 1)
                dayTitle = getString(R.string.notifications_yesterday) + " " + (char) 8226 + " " + dayTitle;
            dateLabel.setText(dayTitle.toUpperCase());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 3 and 9 with RESULT_OK are handled. They reload the agenda, or go to
        // super when permissions were never requested. Every other result is ignored.
        switch (requestCode) {
            case 3:
            case 9:
                if (resultCode == Activity.RESULT_OK) {
                    if (CalActivity.permissionsRequested) {
                        loadEvents();
                    } else {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> answer = null;
        Uri uri;
        String[] projection;
        String selection;
        String sortOrder;

        switch (id) {
            case 16:
                Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
                ContentUris.appendId(builder, julianDay);
                ContentUris.appendId(builder, julianDay);
                uri = builder.build();
                projection = CalActivity.eventProjection;
                selection = "(visible=1 AND sync_events=1)";
                sortOrder = null;
                answer = new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
                break;

            case 32:
                uri = TaskQueries.InstancesContract.instancesUri;
                projection = CalActivity.taskProjection;
                long start = CalActivity.currentDate.getMillis();
                // tasks of the selected day
                selection = TaskQueries.buildWhereClause(getContext(), CalActivity.showCompletedTasks, start, DateUtils.DAY_IN_MILLIS - 1 + start, null);
                sortOrder = TaskQueries.buildOrderClause(CalActivity.showCompletedTasks);
                answer = new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
                break;
        }

        return answer;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (c != null) {

            if (loadedFlags == 0) {
                searchResults.clear();
            }

            switch (loader.getId()) {
                case 16:
                    if ((loadedFlags & 0x10) == 0) {
                        loadedFlags |= 0x10;

                        while (c.moveToNext()) {
                            searchResults.add(new CalendarEvent().fillFromCursor(getActivity(), c));
                        }
                    }
                    break;
                case 32:
                    if ((loadedFlags & 0x20) == 0) {
                        loadedFlags |= 0x20;

                        while (c.moveToNext()) {
                            searchResults.add(new TaskEvent().fillFromCursor(getActivity(), c));
                        }
                    }
                    break;
            }

            if ((loadedFlags == 48 && CalActivity.tasksAppInstalled) ||
                    (loadedFlags == 16 && !CalActivity.tasksAppInstalled)) {

                if (searchResults.isEmpty()) {
                    CalendarEvent nullEvent = new CalendarEvent(
                            getString(R.string.search_unsuccesfull).toUpperCase());

                    searchResults.add(nullEvent);
                } else {
                    // Unflagged items come before flagged ones, and only tasks can count as
                    // flagged. After that, items sort by start: tasks by their raw millis, and
                    // calendar events by their local fields read as UTC. At equal starts a task
                    // comes before an event.
                    Collections.sort(searchResults, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareEvents((EventBase) lhs, (EventBase) rhs);
                        }

                        public int compareEvents(EventBase lhs, EventBase rhs) {

                            Long lhsMills, rhsMillis;
                            boolean lhsFlagged = false, rhsFlagged = false;

                            if (lhs.getClass() == TaskEvent.class) {
                                lhsMills = lhs.start.getMillis();
                                lhsFlagged = lhs.flagged;
                            } else
                                lhsMills = lhs.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();

                            if (rhs.getClass() == TaskEvent.class) {
                                rhsMillis = rhs.start.getMillis();
                                rhsFlagged = rhs.flagged;
                            } else
                                rhsMillis = rhs.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();

                            if (!lhsFlagged && rhsFlagged) return -1;
                            if (lhsFlagged && !rhsFlagged) return 1;

                            int compareValue = lhsMills.compareTo(rhsMillis);
                            if (compareValue == 0) {
                                if (lhs.getClass() == TaskEvent.class && rhs.getClass() != TaskEvent.class)
                                    return -1;
                                if (lhs.getClass() != TaskEvent.class && rhs.getClass() == TaskEvent.class)
                                    return 1;
                            }
                            return compareValue;
                        }
                    });
                }

                // Resetting the flags starts the next round from scratch. Clearing lastLoadTime
                // lets the next loadEvents run without waiting for the throttle.
                loadedFlags = 0;
                lastLoadTime = 0;

                if (agendaAdapter != null) {
                    // agendaItems is swapped and the adapter notified while holding the list's
                    // lock, so other code that takes that lock never sees it half-filled.
                    synchronized (agendaItems) {
                        agendaItems.clear();
                        agendaItems.addAll(searchResults);
                        agendaAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (agendaAdapter == null) {
            setupAgendaList();
        }
    }

    void loadEvents() {
        // A day past CalActivity.maxJulianDay, or no WRITE_CALENDAR permission, empties both lists
        // and skips loading.
        julianDay = DateTimeUtils.toJulianDayNumber(CalActivity.currentDate.getMillis());
        if (julianDay > CalActivity.maxJulianDay ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            agendaItems.clear();
            searchResults.clear();
            agendaAdapter.notifyDataSetChanged();
            return;
        }

        // reload at most every 10 seconds
        if (lastLoadTime == 0 || System.currentTimeMillis() - lastLoadTime > 10000) {
            try {
                lastLoadTime = System.currentTimeMillis();
                getLoaderManager().restartLoader(16, null, this);
                if (CalActivity.tasksAppInstalled) {
                    getLoaderManager().restartLoader(32, null, this);
                }
            } catch (IllegalStateException ignored) { }
        }
    }
}
