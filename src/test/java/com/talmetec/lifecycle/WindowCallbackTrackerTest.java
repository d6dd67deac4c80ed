/*
 * Checks input tracking for a named, started activity: its window callback becomes a
 * WindowCallbackTracker, touches and keys still reach the activity, and each down and up is
 * reported with counts and bucketed intervals. Once the activity stops, it is again its window's
 * callback and further touches are not reported.
 */
package com.talmetec.lifecycle;

import static com.talmetec.lifecycle.ReportedEvents.all;
import static com.talmetec.lifecycle.ReportedEvents.assertEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WindowCallbackTrackerTest {
    public static class TouchedActivity extends Activity {
        /**
         * Records each touch action that reaches the activity, showing that events pass through
         * the tracker.
         */
        final List<Integer> touches = new ArrayList();

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            touches.add(event.getAction());
            return super.dispatchTouchEvent(event);
        }
    }

    @Test
    public void reportsTouchesAndKeysWhileStarted() {
        // activityNames is static and may still hold entries from another test run in the same
        // process.
        ActivityEventTracker.activityNames.clear();
        ActivityEventTracker.activityNames.put(TouchedActivity.class, "Main");
        ActivityEventTracker.init(RuntimeEnvironment.getApplication());
        ActivityController<TouchedActivity> controller = Robolectric.buildActivity(TouchedActivity.class).setup();
        TouchedActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackTracker);
        // Lifecycle events come first; only the ones after this point are input events.
        int lifecycleEvents = all().size();

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), activity.touches);
        List<String> events = all().subList(lifecycleEvents, all().size());
        assertEquals(events.toString(), 4, events.size());
        // The daily numbers 4 to 7 continue the screen's count after its lifecycle events, so
        // input and lifecycle share one per-day counter; 4 rounds to level 3, and three seconds
        // after resume all three intervals bucket to 2.
        assertEvent(events.get(0), "Main", "current_down_count=1", "daily_down_count=4", "daily_down_count_level=3",
                "create_interval=2", "start_interval=2", "resume_interval=2");
        // Four seconds after create still buckets to 2, the one second since the down gives
        // down_interval=1, and count 5 sits on level 5.
        assertEvent(events.get(1), "Main", "current_up_count=1", "daily_up_count=5", "daily_up_count_level=5",
                "create_interval=2", "down_interval=1");
        // Key presses are reported the same way as touches, counting on with 6 and 7.
        assertEvent(events.get(2), "Main", "daily_down_count=6", "create_interval=2");
        assertEvent(events.get(3), "Main", "daily_up_count=7", "create_interval=2");

        controller.pause().stop();
        // Stopping puts the activity back as the window callback.
        assertSame(activity, activity.getWindow().getCallback());
        int stoppedEvents = all().size();
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(stoppedEvents, all().size());
    }
}
