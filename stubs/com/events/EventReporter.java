// Stand-in for the outside analytics SDK: records each reported event as one log line.
package com.events;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventReporter {
    public static void trackEvent(Context context, String eventName, Map<String, Object> params) {
        Log.i("EventReporter", eventName + " " + params);
    }
}
