/*
 * Runs once per process before any activity: loads Joda-Time's time-zone data for later DateTime
 * work and builds the production Evernote session, registering it as the singleton that
 * EvernoteSession.getInstance returns.
 */
package net.torbedex.cal;

import android.app.Application;

import com.evernote.client.android.EvernoteSession;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The app's process start: Joda's time-zone data and the one Evernote session that Settings and
 * the Evernote sync share.
 */
public class CalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        new EvernoteSession.Builder(this)
                .setEvernoteService(EvernoteSession.EvernoteService.PRODUCTION)
                .build("REPLACE_WITH_EVERNOTE_CONSUMER_KEY", "REPLACE_WITH_EVERNOTE_CONSUMER_SECRET")
                .asSingleton();
    }
}
