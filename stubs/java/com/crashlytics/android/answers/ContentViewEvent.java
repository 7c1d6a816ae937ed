package com.crashlytics.android.answers;

/** Stand-in for the Answers content-view event. */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    public ContentViewEvent putContentId(String id) {
        return put("contentId", id);
    }
}
