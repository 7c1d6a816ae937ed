/*
 * Click listener that tells a single tap from a double tap: the first click waits one double-tap
 * timeout, and a second click within it cancels the wait and reports a double tap.
 */
package net.torbedex.cal.Utils;

import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class DoubleTapClickListener implements View.OnClickListener {
    /**
     * Bound to the looper of the thread that creates the listener, so the delayed single tap runs
     * there.
     */
    Handler handler = new Handler();
    private boolean awaitingSecondTap = false;
    @Override
    public void onClick(final View view) {

        if(awaitingSecondTap) {
            awaitingSecondTap = false;
            // The first tap's runnable is dropped, so a third tap starts a fresh wait.
            handler.removeCallbacksAndMessages(null);
            onDoubleTap(view);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(awaitingSecondTap) {
                        awaitingSecondTap = false;
                        onSingleTap(view);
                    }
                }
            }, ViewConfiguration.getDoubleTapTimeout());
            awaitingSecondTap = true;
        }
    }

    public abstract void onSingleTap(View view);
    public abstract void onDoubleTap(View view);
}
