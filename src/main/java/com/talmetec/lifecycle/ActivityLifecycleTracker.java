/*
 * Turns the Android activity lifecycle into analytics events for activities that have a configured
 * screen name. onActivityCreated is the only place a record is made: it looks up the class in
 * ActivityEventTracker.activityNames and, if a name is found, stores an ActivityRecord keyed by
 * the activity in the shared activityRecords map. Every later callback looks that record up and
 * does nothing when it is absent. Each callback refreshes its timestamps, bumps a per-day counter
 * and reports an event with elapsed-time buckets measured from the stored timestamps. Between
 * start and stop, the window callback is replaced by a WindowCallbackTracker that shares the same
 * record.
 */
package com.talmetec.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as application-wide lifecycle callbacks, so one instance sees every activity of the
 * process.
 */
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Used by every callback to count and report, and read by WindowCallbackTracker through its
     * tracker reference.
     */
    final Context context;

    ActivityLifecycleTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Runs for every created activity, before the name check, so untracked activities get it
        // too.
        ActivityEventTracker.applyTaskDescription(activity);
        String screenName = ActivityEventTracker.activityNames.get(activity.getClass());
        // Classes without a non-empty name get no record, so all later callbacks for that activity
        // skip their reporting.
        if (!TextUtils.isEmpty(screenName)) {
            ActivityEventTracker.ActivityRecord state = new ActivityEventTracker.ActivityRecord(screenName);
            // All three timestamps start at creation, so until onActivityStarted resets them, the
            // start and resume intervals equal the create interval.
            state.createdTime = state.startedTime = state.resumedTime = SystemClock.elapsedRealtime();
            ActivityEventTracker.activityRecords.put(activity, state);
            String eventName = "" + screenName;
            // One increment serves both events below, so they carry the same daily count.
            long dailyCount = ActivityEventTracker.incrementDailyCount(context, eventName);
            Map<String, Object> eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_count", dailyCount);
            ActivityEventTracker.reportEvent(context, eventName, eventData);
            // A second event reuses the same eventData map, with a name extended by the bucketed
            // daily count.
            ActivityEventTracker.reportEvent(context, eventName + "" + String.format(Locale.ENGLISH, "", ActivityEventTracker.bucketCount(dailyCount)), eventData);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityEventTracker.ActivityRecord state = ActivityEventTracker.activityRecords.get(activity);
        if (state != null) {
            // A restart after a stop resets both start and resume times, so later intervals
            // measure from this start, while createdTime keeps the first creation.
            state.startedTime = state.resumedTime = SystemClock.elapsedRealtime();
            String eventName = "" + state.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_count", ActivityEventTracker.incrementDailyCount(context, eventName));
            // Example: a start 2500 ms after creation reports bucketTime(2500) as create_interval.
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - state.createdTime));
            ActivityEventTracker.reportEvent(context, eventName, eventData);
            // Wrap the window callback to track touch and key events until the activity stops
            state.callback = activity.getWindow().getCallback();
            // Saving the original callback first is what lets onActivityStopped put it back; the
            // wrapper gets this same record, so its touch counts land on it.
            activity.getWindow().setCallback(new WindowCallbackTracker(this, state.callback, state));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityEventTracker.ActivityRecord state = ActivityEventTracker.activityRecords.get(activity);
        if (state != null) {
            // Updated before the intervals below are computed, so no resume interval is reported
            // here, since it would be about zero.
            state.resumedTime = SystemClock.elapsedRealtime();
        }
        String screenName = ActivityEventTracker.activityNames.get(activity.getClass());
        // Both a record and a non-empty name are required before anything is reported.
        if (state != null && !TextUtils.isEmpty(screenName)) {
            String eventName = "" + screenName;
            long dailyCount = ActivityEventTracker.incrementDailyCount(context, eventName);
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_count", dailyCount);
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - state.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - state.startedTime));
            ActivityEventTracker.reportEvent(context, eventName, eventData);
            ActivityEventTracker.reportEvent(context, eventName + "" + String.format(Locale.ENGLISH, "", ActivityEventTracker.bucketCount(dailyCount)), eventData);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityEventTracker.ActivityRecord state = ActivityEventTracker.activityRecords.get(activity);
        if (state != null) {
            // Paused, stopped and destroyed report all three intervals without changing
            // timestamps; a pause 4000 ms after resuming sends bucketTime(4000) as
            // resume_interval.
            String eventName = "" + state.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_count", ActivityEventTracker.incrementDailyCount(context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - state.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - state.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - state.resumedTime));
            ActivityEventTracker.reportEvent(context, eventName, eventData);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityEventTracker.ActivityRecord state = ActivityEventTracker.activityRecords.get(activity);
        if (state != null) {
            // Restoring the saved callback first ends touch and key tracking for this period; the
            // next onActivityStarted installs a fresh wrapper.
            activity.getWindow().setCallback(state.callback);
            String eventName = "" + state.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_count", ActivityEventTracker.incrementDailyCount(context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - state.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - state.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - state.resumedTime));
            ActivityEventTracker.reportEvent(context, eventName, eventData);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityEventTracker.ActivityRecord state = ActivityEventTracker.activityRecords.get(activity);
        // The record is removed before reporting, which drops the map's reference to the destroyed
        // activity; the local copy still supplies the timestamps.
        ActivityEventTracker.activityRecords.remove(activity);
        if (state != null) {
            String eventName = "" + state.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_count", ActivityEventTracker.incrementDailyCount(context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - state.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - state.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - state.resumedTime));
            ActivityEventTracker.reportEvent(context, eventName, eventData);
        }
    }
}
