/*
 * Runs a five-page swipe tutorial in a ViewPager. Four content pages share a row of four circle
 * indicators, and a fifth transparent page ends the tutorial when it is selected. Skip and Done
 * finish the activity, while Next, and Back on any page but the first, move one page by animating
 * a fake drag. Finishing, or pressing Back on page 0, sets the static CalActivity.firstRun to
 * false and stores it under "w" in the default shared preferences, creating CalActivity.prefs
 * first if it is still null. DepthPageTransformer fades and shifts each page, and its text and
 * animation children, by scroll position.
 */
package net.torbedex.cal.tutorial;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;

public class TutorialActivity extends AppCompatActivity {
    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    /**
     * Holds one ImageView per content page, added by initCircles; updateCircles reads them back by
     * child index 0 to 3.
     */
    LinearLayout circleIndicators;
    Button skipButton;
    Button doneButton;
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.Light_AppCompat_NoActionBar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.tutorial_activity);

        skipButton = (Button) findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateScroll(true);
            }
        });

        doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Passing true reverses the drawing order, so pages are drawn from last to first.
        viewPager.setPageTransformer(true, new TutorialActivity.DepthPageTransformer());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int i) {
                // Also runs for the transparent page 4, where no circle matches and all four show
                // the plain point.
                updateCircles(i);
                // Page 3 is the last content page, so Done replaces Skip and Next there; pages 0
                // to 2 restore them, for example when swiping back from 3 to 2.
                if(i == 3){
                    skipButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                } else if(i < 3){
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                } else if(i == 4){
                    // the last, transparent page closes the tutorial
                    finishTutorial();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        initCircles();
    }

    private void initCircles(){
        circleIndicators = (LinearLayout) findViewById(R.id.circles);
        // Converts 5dp to pixels with rounding: at density 2.0, 5*2+0.5 = 10.5, which is cast to
        // 10.
        int padding = (int) (5*getResources().getDisplayMetrics().density+0.5f);
        // One circle for each of the four content pages; the transparent page gets none.
        for(int i=0; i<4; i++){
            ImageView next = new ImageView(this);
            next.setImageResource(R.drawable.point);
            next.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            next.setAdjustViewBounds(true);
            next.setPadding(padding, 0, padding, 0);
            circleIndicators.addView(next);
        }
        // Marks page 0, the pager's current page after the adapter is set.
        updateCircles(0);
    }

    private void updateCircles(int i){
        // The inner loop only touches children 0 to 3, so any index from 4 up leaves every circle
        // plain.
        if(i<5){
            for(int j=0; j<4; j++){
                ImageView next = (ImageView) circleIndicators.getChildAt(j);
                if(j == i){
                    next.setImageResource(R.drawable.point_selected);
                } else {
                    next.setImageResource(R.drawable.point);
                }
            }
        }
    }

    private void finishTutorial(){
        // overridePendingTransition follows finish so the fade replaces the default exit animation
        // of that finish.
        finish();
        markTutorialSeen();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // Stores that the tutorial no longer has to be shown
    private void markTutorialSeen(){
        // The flag is updated in memory for the running app, then persisted; apply writes the
        // preferences asynchronously.
        CalActivity.firstRun = false;
        if (CalActivity.prefs == null)
            CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = CalActivity.prefs.edit();
        editor.putBoolean("w", CalActivity.firstRun);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // Back on the first page leaves the tutorial; on any later page it animates one page back.
        if (viewPager.getCurrentItem() == 0) {
            markTutorialSeen();

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // An IllegalStateException from the default back handling is swallowed, so the press
            // then has no further effect.
            try {
                super.onBackPressed();
            } catch (IllegalStateException ignored) {
            }

        } else {
            animateScroll(false);
        }
    }

    // Moves the pager by one page width through a fake drag
    private void animateScroll(final boolean forward){
        // Animates from 0 to the pager width in pixels, and each update drags by the change since
        // the last one. With a width of 1080 and values 0, 300 and 1080, it drags 300 then 780,
        // 1080 in total. Forward negates the distance, and dragging left brings in the next page.
        ValueAnimator animator = ValueAnimator.ofInt(0, viewPager.getWidth());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending the fake drag lets the pager settle on a page; it is also done on cancel
                // so the pager is not left mid-drag.
                if(viewPager.isFakeDragging())
                    viewPager.endFakeDrag();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(viewPager.isFakeDragging())
                    viewPager.endFakeDrag();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // A fresh listener is made for each call, so every scroll starts counting from 0.
            private int previousValue = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates are ignored when no fake drag is active, for example when beginFakeDrag
                // refused to start.
                if(viewPager.isFakeDragging()){
                    int value = (int) animation.getAnimatedValue();
                    int dt = value-previousValue;
                    previousValue = value;
                    viewPager.fakeDragBy((forward?-1:1) * dt);
                }
            }
        });
        animator.setDuration(700);
        // The drag has to begin before the animator starts, or the first updates would be skipped
        // by the isFakeDragging check.
        viewPager.beginFakeDrag();
        animator.start();
    }

    /**
     * Maps positions 0 to 4 to tutorial layouts; the fragment manager keeps the created fragments.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to 4 yields null, but getCount keeps the pager within that
            // range.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_fragment_one);
                    break;
                case 1:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_fragment_two);
                    break;
                case 2:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_fragment_three);
                    break;
                case 3:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_fragment_four);
                    break;
                case 4:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_fragment_transparent);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            // Each lookup is null on pages whose layout lacks that id, so the text and animation
            // views are null-checked before use.
            View text = page.findViewById(R.id.text);
            View background = page.findViewById(R.id.background);
            View animation = page.findViewById(R.id.animation);
            View swiping = page.findViewById(R.id.swiping);
            View swiping2 = page.findViewById(R.id.swiping2);
            View tapping = page.findViewById(R.id.tapping);

            // The position is relative to the centred page: 0 is centred, -1 is one full page to
            // the left and 1 is one full page to the right.
            if (position < -1) {
                page.setAlpha(0);

            } else if (position <= 0) {
                // A page leaving to the left fades out, and its translation cancels the pager's
                // own scroll so it stays in place. With position -0.5 and width 1080, alpha is
                // 0.5, the page shifts +540, the text shifts -450 and the animation shifts -756.
                page.setAlpha(1 + position);
                page.setTranslationX(pageWidth * -position);
                if(text != null) {
                    text.setTranslationX((float) (pageWidth / 1.2 * position));
                    text.setAlpha(1 - Math.abs(position));
                }
                if(animation != null){
                    animation.setTranslationX((float) (pageWidth * 1.4 * position));
                }
            } else if (position <= 1) {
                // A page coming in from the right is also held in place while it fades in; its
                // animation fades instead of sliding.
                page.setAlpha(1 - position);
                page.setTranslationX(pageWidth * -position);
                if(text != null) {
                    text.setTranslationX((float) (pageWidth / 1.2 * position));
                    text.setAlpha(1 - Math.abs(position));
                }
                if(animation != null){
                    animation.setAlpha(1 - Math.abs(position));
                }
            } else {
                page.setAlpha(0);
            }
        }
    }
}
