package com.crashlytics.android.answers;

import android.util.Log;

/** Stand-in for the Answers analytics service, which no registry serves: events are only logged. */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    private void log(AnswersEvent<?> event) {
        // Only logs; real Answers sends the event to its analytics service.
        Log.i("Answers", event.getClass().getSimpleName() + " " + event.attributes);
    }
}
