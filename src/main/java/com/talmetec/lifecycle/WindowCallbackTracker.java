package com.talmetec.lifecycle;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

class WindowCallbackTracker extends ActivityEventTracker.WindowCallbackWrapper {
    final ActivityLifecycleTracker lifecycleTracker;
    final ActivityEventTracker.ActivityRecord activityState;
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
        if (event.getAction() == 0) {
            activityState.downCount = activityState.downCount + 1;
            this.downTimestamp = SystemClock.elapsedRealtime();
            eventName = "" + activityState.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            eventData.put("current_down_count", Long.valueOf(activityState.downCount));
            ActivityEventTracker.putWithLevel(eventData, "daily_down_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        if (event.getAction() == 1) {
            activityState.upCount = activityState.upCount + 1;
            eventName = "" + activityState.activityName;
            long currentTime = SystemClock.elapsedRealtime();
            Map<String, Object> eventData = new HashMap();
            eventData.put("current_up_count", Long.valueOf(activityState.upCount));
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            eventData.put("down_interval", ActivityEventTracker.bucketTime(currentTime - this.downTimestamp));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        return super.dispatchTouchEvent(event);
    }

    // Key codes 4, 3 and 82 are BACK, HOME and MENU
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String eventName;
        long currentTime;
        Map<String, Object> eventData;
        if (event.getKeyCode() == 4 && event.getAction() == 0) {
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
        if (event.getKeyCode() == 4 && event.getAction() == 1) {
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        if (event.getKeyCode() == 3 && event.getAction() == 0) {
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
        if (event.getKeyCode() == 3 && event.getAction() == 1) {
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        if (event.getKeyCode() == 82 && event.getAction() == 0) {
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
        if (event.getKeyCode() == 82 && event.getAction() == 1) {
            eventName = "" + activityState.activityName;
            currentTime = SystemClock.elapsedRealtime();
            eventData = new HashMap();
            ActivityEventTracker.putWithLevel(eventData, "daily_up_count", ActivityEventTracker.incrementDailyCount(lifecycleTracker.context, eventName));
            eventData.put("create_interval", ActivityEventTracker.bucketTime(currentTime - activityState.createdTime));
            eventData.put("start_interval", ActivityEventTracker.bucketTime(currentTime - activityState.startedTime));
            eventData.put("resume_interval", ActivityEventTracker.bucketTime(currentTime - activityState.resumedTime));
            ActivityEventTracker.reportEvent(lifecycleTracker.context, eventName, eventData);
        }
        return super.dispatchKeyEvent(event);
    }
}
