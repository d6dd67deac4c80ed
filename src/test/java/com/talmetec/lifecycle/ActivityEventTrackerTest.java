/*
 * Drives real activity lifecycles under Robolectric's simulated clock and checks the events read
 * back through ReportedEvents. Each event carries the screen name, a per-day count with its level,
 * and bucketed seconds since earlier lifecycle steps. A second test calls the daily counter and
 * bucket helpers directly at their edges. setUp empties activityNames because that static map
 * outlives a single test.
 */
package com.talmetec.lifecycle;

import static com.talmetec.lifecycle.ReportedEvents.all;
import static com.talmetec.lifecycle.ReportedEvents.assertEvent;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;



import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventTrackerTest {
    /**
     * Never put into activityNames, so it stands for an activity class with no screen name.
     */
    public static class UnnamedActivity extends Activity {
    }

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        ActivityEventTracker.activityNames.clear();
    }

    @Test
    public void reportsEachLifecycleStepOfANamedScreen() {
        application.getApplicationInfo().nonLocalizedLabel = "Tracked App";
        ActivityEventTracker.activityNames.put(Activity.class, "Main");
        // Created before init registers the callback object, so the test can later check that such
        // an activity is never reported.
        ActivityController<Activity> createdBeforeInit = Robolectric.buildActivity(Activity.class).create();
        ActivityEventTracker.init(application);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // Moves the simulated clock between steps so each interval below has a known size.
        advance(2);
        controller.start();
        advance(5);
        controller.resume();
        advance(10);
        controller.pause();
        advance(30);
        controller.stop();
        advance(60);
        controller.destroy();

        List<String> events = all();
        // Six lifecycle steps give eight events; events 0 and 1, and events 3 and 4, carry the
        // same daily_count.
        assertEquals(events.toString(), 8, events.size());
        assertEvent(events.get(0), "Main", "daily_count=1", "daily_count_level=1");
        assertEvent(events.get(1), "Main", "daily_count=1", "daily_count_level=1");
        assertEvent(events.get(2), "Main", "daily_count=2", "daily_count_level=2", "create_interval=2");
        // Seven seconds after create, 7000 ms buckets down to 5; start was five seconds ago,
        // exactly on step 5.
        assertEvent(events.get(3), "Main", "daily_count=3", "create_interval=5", "start_interval=5");
        assertEvent(events.get(4), "Main", "daily_count=3", "create_interval=5", "start_interval=5");
        // At 17 s after create, 15 s after start and 10 s after resume, all three bucket to 10.
        assertEvent(events.get(5), "Main", "daily_count=4", "create_interval=10", "start_interval=10", "resume_interval=10");
        // 47, 45 and 40 seconds all fall in bucket 30, and count 5 sits exactly on level 5.
        assertEvent(events.get(6), "Main", "daily_count=5", "daily_count_level=5", "create_interval=30", "start_interval=30", "resume_interval=30");
        // 107, 105 and 100 seconds give bucket 60, and count 6 rounds down to level 5.
        assertEvent(events.get(7), "Main", "daily_count=6", "daily_count_level=5", "create_interval=60", "start_interval=60", "resume_interval=60");
        // Still no new events, although the activity goes on to start and resume after init.
        createdBeforeInit.start().resume();
        assertEquals(8, all().size());

        // setup runs create, start and resume, yet with no screen name nothing is reported; the
        // task label is still set from the label given above.
        Activity unnamed = Robolectric.buildActivity(UnnamedActivity.class).setup().get();
        assertEquals(8, all().size());
        ActivityManager.TaskDescription description = ReflectionHelpers.getField(unnamed, "mTaskDescription");
        assertEquals("Tracked App", description.getLabel());
    }

    @Test
    public void dailyCountStartsAgainOnANewDayAndBucketsKeepTheirEdges() {
        assertEquals(1, ActivityEventTracker.incrementDailyCount(application, "Main"));
        assertEquals(2, ActivityEventTracker.incrementDailyCount(application, "Main"));
        assertEquals(1, ActivityEventTracker.incrementDailyCount(application, "Other"));
        // commit writes at once; setting Main's day to a past day makes the next call start over
        // at 1, while Other keeps its own keys.
        application.getSharedPreferences("activity_event_counts", 0).edit().putString("Main_day", "19700101").commit();
        assertEquals(1, ActivityEventTracker.incrementDailyCount(application, "Main"));

        // Each pair checks one edge: zero stays 0, an exact step maps to itself, a value just
        // under a step drops to the one below, and values past the top stay at the top.
        assertEquals(0, ActivityEventTracker.bucketCount(0));
        assertEquals(1, ActivityEventTracker.bucketCount(1));
        assertEquals(3, ActivityEventTracker.bucketCount(4));
        assertEquals(500, ActivityEventTracker.bucketCount(999));
        assertEquals(1000, ActivityEventTracker.bucketCount(1000));
        assertEquals(1000, ActivityEventTracker.bucketCount(5000));
        assertEquals(0, ActivityEventTracker.bucketTime(999));
        assertEquals(1, ActivityEventTracker.bucketTime(1000));
        assertEquals(10, ActivityEventTracker.bucketTime(29999));
        assertEquals(3600, ActivityEventTracker.bucketTime(3600000));
        assertEquals(3600, ActivityEventTracker.bucketTime(36000000));
    }

    /**
     * Only moves Robolectric's simulated clock; the test never sleeps.
     */
    private static void advance(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }
}
