/*
 * Shows the week view as a three-page vertical pager of WeekBaseFragment pages, with the same
 * rotation scheme as the month pager but moving one week at a time. When a page is chosen,
 * CalActivity.currentDate moves a week, PageChangedEvent is posted, the references rotate, and
 * shiftWeeks sets the affected pages to their new dates. Bus events, received only between onStart
 * and onStop, set the pages from the current date, refresh the central week, or page the pager.
 */
package net.torbedex.cal;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.squareup.otto.Subscribe;

import org.joda.time.MutableDateTime;

public class WeekPagerFragment extends Fragment {

    private VerticalPager pager;
    private WeekBaseFragment topWeek;
    private WeekBaseFragment centralWeek;
    private WeekBaseFragment bottomWeek;
    public WeekPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;

        // CalActivity.showTasks picks the agenda layout; otherwise the analog layout is used. Both
        // must have a pager and three week fragments with the ids looked up below.
        if (CalActivity.showTasks) {
            //Agenda
            root = inflater.inflate(R.layout.fragment_week_pager_agenda,
                    container, false);
        } else { //Analog
            root = inflater.inflate(R.layout.fragment_week_pager_analog,
                    container, false);
        }
        setupPager(root);
        return root;
    }

    private void setupPager(View root) {
        pager = (VerticalPager) root.findViewById(R.id.fragment_week_pager);
        // Tag 4 is set on the pager itself, while the month view tags its root view with 2.
        pager.setTag(4);
        setupWeekFragments();
    }

    private void setupWeekFragments() {
        FragmentManager supportFragmentManager = getChildFragmentManager();

        // Unlike the month pages, the week pages get no completion callback; they are only given
        // dates and refresh calls.
        this.topWeek = (WeekBaseFragment) supportFragmentManager
                .findFragmentById(R.id.week_top_fragment);

        this.centralWeek = (WeekBaseFragment) supportFragmentManager
                .findFragmentById(R.id.week_central_fragment);

        this.bottomWeek = (WeekBaseFragment) supportFragmentManager
                .findFragmentById(R.id.week_bottom_fragment);

        // Centres the pager on page 1 once layout is done; the page-change math below counts from
        // there.
        observeLayout(pager);

        this.pager.setOnPageChangeListener(new VerticalPager.OnPageChangeListener() {

            @Override
            public void onScrollPositionChanged(int percent) {
            }

            @Override
            public void onPageSelected(int didSlide) {
                // Page 1 is the middle, so the step is +1, 0 or anything else for back. Moving
                // forward, the old top page becomes the bottom, and the central and bottom pages
                // are reset (flags 6). Moving back, the old bottom becomes the top, and the
                // central and top pages are reset (flags 3).
                didSlide -= 1;
                if (didSlide == 0)
                    return;
                CalActivity.currentDate.addWeeks(didSlide);
                EventBus.getBus().post(new PageChangedEvent());
                if (didSlide == 1) {
                    WeekBaseFragment tmp = topWeek;
                    topWeek = centralWeek;
                    centralWeek = bottomWeek;
                    bottomWeek = tmp;
                    // A copy is passed because shiftWeeks moves its argument with addWeeks.
                    shiftWeeks(new MutableDateTime(CalActivity.currentDate),
                            6);
                } else {
                    WeekBaseFragment tmp = bottomWeek;
                    bottomWeek = centralWeek;
                    centralWeek = topWeek;
                    topWeek = tmp;
                    shiftWeeks(new MutableDateTime(CalActivity.currentDate),
                            3);
                }
            }
        });

    }

    // which: 1 = top, 2 = central, 4 = bottom week
    private void shiftWeeks(MutableDateTime dayx, int which) {
        // With flags 7 and a date of Wednesday the 10th, the central page gets the 10th, the top
        // gets the 3rd and the bottom gets the 17th. The one-week step back always runs, so the
        // bottom adds two weeks from there.
        if ((which & 2) != 0)
            centralWeek.setDate(dayx.getMillis());
        dayx.addWeeks(-1);
        if ((which & 1) != 0)
            topWeek.setDate(dayx.getMillis());
        if ((which & 4) != 0) {
            dayx.addWeeks(2);
            bottomWeek.setDate(dayx.getMillis());
        }
    }

    private void observeLayout(final View anchor) {
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Runs once: after the first layout it centres the pager and removes
                        // itself, using the older removal call below SDK 16.
                        pager.scrollToPage(1, 1);
                        if (Build.VERSION.SDK_INT < 16) {
                            anchor.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            removeLayoutListener(anchor);
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    private void removeLayoutListener(View anchor) {
                        anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Subscribe
    public void onDateChanged(ViewChangeEvent e) {
        // The event's page flags choose which weeks are reset, using the same bits as shiftWeeks.
        if (e.isWeekView()) {
            shiftWeeks(new MutableDateTime(CalActivity.currentDate),
                    e.getPageFlags());
        }
    }

    @Subscribe
    public void onRefreshCurrentView(RefreshEvent e) {
        if (e.isWeekView()) {
            // Only the central week is refreshed, and only after permissions have been requested.
            if (CalActivity.permissionsRequested) {
                centralWeek.refresh();
            }
        }
    }

    @Subscribe
    public void onVolumeKeyEvent(NavigationEvent e) {
        if (e.isWeekView()) {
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
        // Registered while started and unregistered in onStop, so bus events reach the pager only
        // while the fragment is started.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getBus().unregister(this);
        super.onStop();
    }
}
