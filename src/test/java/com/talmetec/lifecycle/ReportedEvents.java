/*
 * Lists every message logged under the EventReporter tag, in order, and checks one line's event
 * name and expected pairs without relying on pair order.
 */
package com.talmetec.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLog;

// Reads back what the reporter stand-in logged: one line an event, "name {key=value, ...}"
final class ReportedEvents {
    static List<String> all() {
        List<String> lines = new ArrayList();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventReporter")) {
            lines.add(item.msg);
        }
        return lines;
    }

    static void assertEvent(String line, String eventName, String... pairs) {
        // The name is the text before " {", where the map's printed form begins.
        assertEquals(line, eventName, line.substring(0, line.indexOf(" {")));
        for (String pair : pairs) {
            // Each pair must sit between "{" or a space and "," or "}", so daily_count=1 matches
            // neither daily_count=10 nor current_daily_count=1.
            assertTrue(line + " lacks " + pair, Pattern.compile("[{ ]" + Pattern.quote(pair) + "[,}]").matcher(line).find());
        }
    }
}
