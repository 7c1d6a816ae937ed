/*
 * Shows a day view as a vertical pager of three day fragments. The center one shows
 * CalActivity.currentDate, and the top and bottom show the days before and after it. A swipe
 * shifts the shared date, posts PageChangedEvent, rotates the three fragment references and
 * reloads only the fragments whose day changed. Between onStart and onStop it listens on the
 * shared bus for date, refresh, navigation and orientation events.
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

public class MonthFragment extends Fragment{
	private VerticalPager pager;
	private FragmentDay topFragment, centerFragment, bottomFragment;
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_day_pager, container, false);
		initPager(view);
		return view;
	}

    private void initPager(View view) {
        pager = (VerticalPager) view.findViewById(R.id.fragment_day_pager);
        pager.setTag(Integer.valueOf(1));
        initFragments();
    }

    private void initFragments() {
		FragmentManager fragmentManager = getChildFragmentManager();
		
		topFragment =(FragmentDay) fragmentManager.findFragmentById(R.id.day_top_fragment);
		centerFragment = (FragmentDay)fragmentManager.findFragmentById(R.id.day_central_fragment);
		bottomFragment = (FragmentDay)fragmentManager.findFragmentById(R.id.day_bottom_fragment);
        // Centering waits for the first layout pass, then page 1, the middle one, is shown.
        centerOnFirstLayout(pager);

		pager.setOnPageChangeListener(new VerticalPager.OnPageChangeListener() {
			@Override
			public void onScrollPositionChanged(int scrollPositionOffset) {
			}

			@Override
			public void onPageSelected(int newPagePosition) {
				// Page 1 is the middle, so landing on page 2 gives +1 day and page 0 gives -1.
				// Settling back on page 1 changes nothing.
				int dayChange = newPagePosition-1;
				if(dayChange == 0) return;
				CalActivity.currentDate.addDays(dayChange);
				EventBus.getBus().post(new PageChangedEvent());
                if(dayChange == 1){ //the old top fragment is reused as the new bottom one
                    FragmentDay oldTop = topFragment;
                    topFragment = centerFragment;
                    centerFragment = bottomFragment;
                    bottomFragment  = oldTop;
                    // Flags 6 reload the center and bottom. The new top is the old center, which
                    // already shows the day before the new date.
                    refreshFragments(new MutableDateTime(CalActivity.currentDate), 6);
                } else{
                    FragmentDay oldBottom = bottomFragment;
                    bottomFragment = centerFragment;
                    centerFragment = topFragment;
                    topFragment = oldBottom;
                    // Flags 3 reload the top and center. The new bottom is the old center, which
                    // already shows the day after the new date.
                    refreshFragments(new MutableDateTime(CalActivity.currentDate), 3);
                }
			}
		});


	}

	// flags: 1 = top, 2 = center, 4 = bottom
	private void refreshFragments(MutableDateTime currentDay, int flags) {
		if((flags&2)!=0)
			centerFragment.showDate(currentDay.getMillis());
		// The date is moved in place, back one day for the top and then forward two for the
		// bottom, so callers pass a copy. For example, flags 4 on the 10th show the 11th.
		currentDay.addDays(-1);
		if((flags&1)!=0)
			topFragment.showDate(currentDay.getMillis());
		if((flags&4)!=0){
			currentDay.addDays(2);
			bottomFragment.showDate(currentDay.getMillis());
		}
	}
    
    private void centerOnFirstLayout(final View target) {
        ViewTreeObserver vto = target.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pager.scrollToPage(1, 1);
                // Below API 16 only removeGlobalOnLayoutListener exists. The newer call sits in a
                // @TargetApi helper, and either way the listener fires just once.
                if (Build.VERSION.SDK_INT < 16) {
                    target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    removeLayoutListener(target);
                }
            }

            @TargetApi(16)
            private void removeLayoutListener(View target) {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

	@Subscribe
	public void onDateChanged(ViewChangeEvent dcEvent){
		// The event's page flags pick which fragments reload, using the bit layout of
		// refreshFragments.
		if(dcEvent.isDayView()){
			refreshFragments(new MutableDateTime(CalActivity.currentDate), dcEvent.getPageFlags());
		}
	}

	@Subscribe
    public void onRefreshCurrentView(RefreshEvent vrEvent){
        // Loaders start only once permissions have been requested.
        if(vrEvent.isDayView() && CalActivity.permissionsRequested){
            centerFragment.startLoaders();
        }
    }

    @Subscribe
	public void onVolumeKeyEvent(NavigationEvent event){
        if(event.isDayView()){
            final int keyCode = event.getDirection();
            // Direction -1 pages back, and any other value pages forward.
            if(keyCode == -1){
                pager.goToPreviousPage();
            }else{
                pager.goToNextPage();
            }
        }
    }

    @Subscribe
    public void onOrientationChangedEvent(OrientationChangedEvent dummyEvent){
        pager.resetPages();
    }

    @Override
	public void onStart() {
		super.onStart();
        // Registration is paired with unregistration in onStop, so bus events never reach a
        // stopped fragment.
        EventBus.getBus().register(this);
	}

	@Override
	public void onStop() {
        EventBus.getBus().unregister(this);
		super.onStop();
	}

}
