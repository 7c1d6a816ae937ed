package com.crashlytics.android.answers;

/** Stand-in for the Answers custom event. */
public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String name) {
        put("name", name);
    }
}
