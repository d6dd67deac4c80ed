/*
 * Wraps an activity's window callback to count and report touches and the back, home and menu keys
 * for one tracked activity. ActivityLifecycleTracker installs it in onActivityStarted with the
 * record from onActivityCreated and removes it in onActivityStopped, so it only sees events
 * between start and stop. Each down and up event bumps a daily counter and reports elapsed-time
 * buckets from the record's timestamps; touch presses also update the record's running down and up
 * counts. Every event is then passed on to the superclass unchanged.
 */
package com.talmetec.lifecycle;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

class WindowCallbackTracker extends ActivityEventTracker.WindowCallbackWrapper {
    /**
     * Used only for its context when counting and reporting.
     */
    final ActivityLifecycleTracker lifecycleTracker;
    /**
     * Shared with the lifecycle tracker, so running counts persist across wrappers for the same
     * activity instance, and timestamps reflect its latest start and resume.
     */
    final ActivityEventTracker.ActivityRecord activityState;
    /**
     * Time of the latest touch or tracked key press; it is set at construction, so a release with
     * no earlier press in this wrapper measures from installation.
     */
    private long downTimestamp;

    WindowCallbackTracker(ActivityLifecycleTracker tracker, Window.Callback callback, ActivityEventTracker.ActivityRecord activityState) {
        super(callback);
        this.downTimestamp = SystemClock.elapsedRealtime();
        this.lifecycleTracker = tracker;
        this.activityState = activityState;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        String eventName;
        // Only the first finger's press equals ACTION_DOWN; extra fingers arrive as
        // ACTION_POINTER_DOWN and are not counted.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // downCount counts presses on this activity instance since its creation, unlike the
            // per-day count below.
            activityState.downCount++;
            this.downTimestamp = SystemClock.elapsedRealtime();
            eventName = "" + activityState.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            eventData.put("current_down_count", activityState.downCount);
            // The key is daily_down_count here, whereas lifecycle events use daily_count.
            ActivityEventTracker.putWithLevel(eventData, "daily_down_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        // ACTION_CANCEL is not counted, so upCount can trail downCount when a gesture is
        // cancelled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activityState.upCount++;
            eventName = "" + activityState.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            eventData.put("current_up_count", activityState.upCount);
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            // Press-to-release time; a down at 10000 and an up at 10350 gives bucketTime(350).
            eventData.put("down_interval", ActivityEventTracker.bucketTime(currentTime - this.downTimestamp));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        // Tracking never consumes the event, so the return value comes from the wrapped handling
        // alone.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String eventName;
        long currentTime;
        Map<String, Object> eventData;
        // Holding a key repeats ACTION_DOWN, so each repeat reports again and moves downTimestamp.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.downTimestamp = SystemClock.elapsedRealtime();
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_down_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        // Unlike touch releases, key releases report no down interval and change no running count.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        // Home and menu follow the same down and up reporting as back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.downTimestamp = SystemClock.elapsedRealtime();
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_down_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_UP) {
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.downTimestamp = SystemClock.elapsedRealtime();
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_down_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        // Every key event is passed on, whether it was tracked or not.
        return super.dispatchKeyEvent(event);
    }
}
