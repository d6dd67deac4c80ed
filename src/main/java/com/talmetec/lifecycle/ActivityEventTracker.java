/*
 * Reports lifecycle and input events for activities an app has given a screen name. init hooks a
 * lifecycle callback object into the application. Two static, package-visible maps hold which
 * activity classes are reported under which name and one ActivityRecord per live tracked activity.
 * Helpers count an event per calendar day in shared preferences and round counts and durations
 * down onto fixed ladders. reportEvent then hands the finished map to EventReporter.
 * WindowCallbackWrapper passes every Window.Callback call through unchanged to the callback it
 * holds.
 */
package com.talmetec.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.events.EventReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityEventTracker {
    // The screens to track: an app puts each activity class with its screen name
    public static final Map<Class<?>, String> activityNames = new HashMap();
    /**
     * Keyed by the activity instance rather than its class, so two live instances of one screen
     * keep separate times and counts; a HashMap entry keeps its activity reachable until the entry
     * is removed.
     */
    static final Map<Activity, ActivityRecord> activityRecords = new HashMap();

    /**
     * Both ladders must stay in ascending order, because largestNotAbove keeps the last step not
     * above the value, which is the largest such step only when the steps ascend.
     */
    private static final long[] COUNT_LEVELS = {1, 2, 3, 5, 10, 20, 50, 100, 200, 500, 1000};
    /**
     * Steps are seconds, from zero up to one hour; bucketTime divides milliseconds by 1000 before
     * looking them up.
     */
    private static final long[] TIME_BUCKETS = {0, 1, 2, 5, 10, 30, 60, 120, 300, 600, 1800, 3600};

    /**
     * Each call registers one more callback object; the application invokes it for the lifecycle
     * steps of activities from then on.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(application));
    }

    /**
     * Uses the application context so the label is the app's own, not the activity's; loadLabel
     * returns the application's nonLocalizedLabel when that is set, which is how the tests check
     * the label.
     */
    static void applyTaskDescription(Activity activity) {
        Context context = activity.getApplicationContext();
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        activity.setTaskDescription(new ActivityManager.TaskDescription(label));
    }

    // Counts an event per calendar day: the count starts again on a new day
    static long incrementDailyCount(Context context, String eventName) {
        // Each event name owns two keys in this file: the name itself holds the count, and the
        // name plus "_day" holds the day that count belongs to.
        SharedPreferences prefs = context.getSharedPreferences("activity_event_counts", Context.MODE_PRIVATE);
        // The day is formatted in the device's default time zone, so a new day starts at local
        // midnight; Locale.ENGLISH keeps the digits plain ASCII whatever the user's locale.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        // If the stored day is today and the count is 2, the result is 3; if no day is stored, or
        // it is an earlier day, the count starts over at 1 and the old total is dropped.
        long count = today.equals(prefs.getString(eventName + "_day", null)) ? prefs.getLong(eventName, 0) + 1 : 1;
        // Both keys go through one editor so day and count change together; apply writes to disk
        // later but updates the in-memory values at once, so the next call in the process already
        // sees them.
        prefs.edit().putString(eventName + "_day", today).putLong(eventName, count).apply();
        return count;
    }

    /**
     * Rounds a count down to the nearest level: 4 gives 3, 999 gives 500, anything from 1000 up
     * gives 1000, and 0 or a negative count gives 0.
     */
    static long bucketCount(long count) {
        return largestNotAbove(COUNT_LEVELS, count);
    }

    // A duration in milliseconds, bucketed in seconds
    static long bucketTime(long millis) {
        // Integer division drops the remainder first, so 999 ms is 0 s and falls in bucket 0,
        // while 29999 ms is 29 s and falls in bucket 10.
        return largestNotAbove(TIME_BUCKETS, millis / 1000);
    }

    /**
     * Scans the whole ladder without stopping early; a value below the first step keeps the
     * starting result of 0, and a value above the top step returns the top step.
     */
    private static long largestNotAbove(long[] ladder, long value) {
        long result = 0;
        for (long step : ladder) {
            if (step <= value) {
                result = step;
            }
        }
        return result;
    }

    /**
     * Always uses the count ladder, whatever the value means: key daily_count with value 4 puts
     * daily_count=4 and daily_count_level=3.
     */
    static void putWithLevel(Map<String, Object> data, String key, long value) {
        data.put(key, value);
        data.put(key + "_level", bucketCount(value));
    }

    /**
     * The one place in this class where events leave it; the tests read reported events back from
     * what EventReporter logs.
     */
    static void reportEvent(Context context, String eventName, Map<String, Object> data) {
        EventReporter.trackEvent(context, eventName, data);
    }

    /**
     * Mutable per-activity state kept as the values of activityRecords; only activityName is fixed
     * at construction, while the times and counts start at zero and callback starts at null.
     */
    static class ActivityRecord {
        final String activityName;
        long createdTime;
        long startedTime;
        long resumedTime;
        long downCount;
        long upCount;
        Window.Callback callback;

        ActivityRecord(String activityName) {
            this.activityName = activityName;
        }
    }

    // Hands every call on to the wrapped callback
    static class WindowCallbackWrapper implements Window.Callback {
        /**
         * Every method dereferences this field without a check, so a null here would throw
         * NullPointerException on the first window event.
         */
        final Window.Callback wrapped;

        WindowCallbackWrapper(Window.Callback wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return wrapped.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return wrapped.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return wrapped.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return wrapped.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return wrapped.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return wrapped.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return wrapped.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return wrapped.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return wrapped.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return wrapped.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return wrapped.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            wrapped.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            wrapped.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            wrapped.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            wrapped.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            wrapped.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            wrapped.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return wrapped.onSearchRequested();
        }

        /**
         * Each search overload is forwarded to its own counterpart, so the wrapped callback's
         * handling of each one is reached rather than one overload standing in for the other.
         */
        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return wrapped.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return wrapped.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return wrapped.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            wrapped.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            wrapped.onActionModeFinished(mode);
        }

        /**
         * Window.Callback gives this method an empty default body, so without this override the
         * wrapped callback's version would never run.
         */
        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            wrapped.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        /**
         * Also a default method on Window.Callback, forwarded for the same reason.
         */
        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            wrapped.onPointerCaptureChanged(hasCapture);
        }
    }
}
