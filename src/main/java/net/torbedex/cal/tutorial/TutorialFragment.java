/*
 * Inflates one tutorial page from the layout id that newInstance puts in its arguments, then
 * starts that page's animation. Page one crossfades six images, and pages three and four start
 * frame animations already set on their views. If inflation throws InflateException or memory runs
 * out, it sets CalActivity.firstRun to false, stores that under "w" as the activity does, finishes
 * the hosting activity and returns no view.
 */
package net.torbedex.cal.tutorial;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.SpecialViews.CrossfadeDrawable;

public class TutorialFragment extends Fragment {
    /**
     * The layout id goes into the arguments Bundle, which the system restores when it recreates
     * the fragment.
     */
    public static TutorialFragment newInstance(int layoutid) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("layoutid", layoutid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView;

        try {
            rootView = (ViewGroup) inflater.inflate(
                    getArguments().getInt("layoutid", -1), container, false);


            // The inflated layout id selects the animation to start; layouts not listed here, such
            // as two and the transparent page, get none.
            switch(getArguments().getInt("layoutid")){
                case R.layout.tutorial_fragment_one:
                    CrossfadeDrawable animation;
                    ImageView magicCirclesView = (ImageView) rootView.findViewById(R.id.animation);
                    // Six frames are loaded into one CrossfadeDrawable, which is set on the view
                    // before it is started.
                    animation = new CrossfadeDrawable(new Drawable[]{
                            ContextCompat.getDrawable(getContext(), R.drawable.tutorial_magic_circles_01),
                            ContextCompat.getDrawable(getContext(), R.drawable.tutorial_magic_circles_02),
                            ContextCompat.getDrawable(getContext(), R.drawable.tutorial_magic_circles_03),
                            ContextCompat.getDrawable(getContext(),R.drawable.tutorial_magic_circles_04),
                            ContextCompat.getDrawable(getContext(), R.drawable.tutorial_magic_circles_05),
                            ContextCompat.getDrawable(getContext(), R.drawable.tutorial_magic_circles_06),
                    });

                    magicCirclesView.setImageDrawable(animation);
                    animation.start(500, 1000);
                    break;
                case R.layout.tutorial_fragment_three:
                    // Only the view is null-checked; its drawable must be an AnimationDrawable for
                    // the cast to succeed.
                    ImageView rethinking = (ImageView) rootView.findViewById(R.id.swiping2);
                    if(rethinking != null)
                        ((AnimationDrawable) rethinking.getDrawable()).start();
                    break;
                case R.layout.tutorial_fragment_four:
                    ImageView tapTip = (ImageView) rootView.findViewById(R.id.tapping);
                    if(tapTip != null)
                        ((AnimationDrawable) tapTip.getDrawable()).start();
                    break;
            }
        } catch (InflateException e) {
            // the tutorial cannot be shown: mark it as seen and close it
            CalActivity.firstRun = false;
            // CalActivity.prefs may not exist yet, so it is created from the hosting activity's
            // default preferences.
            if (CalActivity.prefs == null)
                CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = CalActivity.prefs.edit();
            editor.putBoolean("w", CalActivity.firstRun);
            editor.apply();
            getActivity().finish();
            // Returning null leaves the fragment without a view while the activity finishes.
            return null;
        } catch (OutOfMemoryError e) {
            CalActivity.firstRun = false;
            if (CalActivity.prefs == null)
                CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = CalActivity.prefs.edit();
            editor.putBoolean("w", CalActivity.firstRun);
            editor.apply();
            getActivity().finish();
            return null;
        }
        return rootView;
    }
}
