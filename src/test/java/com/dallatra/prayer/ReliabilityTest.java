/*
 * Checks Reliability.run and its helpers. Preferences and shadows set up a missed alarm, a
 * recorded audio failure, the DND bypass and denied exact alarms. The test then checks each item's
 * level, whether it is severe, and its settings intent, along with worst, severeCount and blockers
 * over the list. A second run with exact alarms allowed and notifications off shows how the severe
 * item changes. The other test pins down the boundaries of isMissed and the empty-list and
 * zero-time cases.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Job 17: the reliability audit, its levels, severe findings and fixes. */
@RunWith(RobolectricTestRunner.class)
public class ReliabilityTest {
    final Context c = AppHost.app();

    /**
     * Returns the first item whose English text starts with the prefix, or null.
     */
    static Reliability.Item find(List<Reliability.Item> items, String start) {
        for (Reliability.Item it : items) if (it.en.startsWith(start)) return it;
        return null;
    }

    @Test public void findsWhatCanStopTheAdhanWithItsFix() {
        // An alarm recorded as missed one hour ago.
        Prefs.put(c, "missedAt", String.valueOf(System.currentTimeMillis() - 3_600_000));
        // The recorded failure is "time|exception name", and the item quotes the name in
        // parentheses.
        Prefs.put(c, "lastFail", "1700000000000|IllegalStateException");
        Prefs.put(c, "dndBypass", true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        List<Reliability.Item> items = Reliability.run(c);

        Reliability.Item exact = find(items, "Exact alarms are not allowed");
        assertEquals(Reliability.BAD, exact.level);
        assertTrue(exact.severe);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.fix.getAction());
        // The item's intent opens the exact-alarm settings for this package.
        assertEquals("package:com.dallatra.prayer", exact.fix.getDataString());
        Reliability.Item missed = find(items, "A prayer alarm due at");
        assertEquals(Reliability.BAD, missed.level);
        // A missed alarm rates BAD without being severe, so severity is separate from level.
        assertFalse(missed.severe);
        assertTrue(find(items, "The adhan audio could not start").en.contains("(IllegalStateException)"));
        assertEquals(Reliability.WARN, find(items, "Do Not Disturb bypass").level);
        assertEquals(Reliability.BAD, Reliability.worst(items));
        assertEquals(1, Reliability.severeCount(items));
        int warned = 0;
        for (Reliability.Item it : items) if (it.level >= Reliability.WARN) warned++;
        // blockers counts every item at WARN or above.
        assertEquals(warned, Reliability.blockers(items));

        shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        items = Reliability.run(c);
        assertNull(find(items, "Exact alarms are not allowed"));
        assertTrue(find(items, "Notifications are turned off").severe);
        // The exact-alarm item is gone and notifications being off is now the one severe item.
        assertEquals(1, Reliability.severeCount(items));
    }

    @Test public void anAlarmIsMissedWhenDueOverTwoMinutesAgoWithNoFireSinceAMinuteBefore() {
        // Taking the arguments as due time, last fire and now: 1,120,001 − 1,000,000 = 120,001 ms
        // is over two minutes. The last fire at 939,999 is before 1,000,000 − 60,000 = 940,000, so
        // the alarm counts as missed.
        assertTrue(Reliability.isMissed(1_000_000, 939_999, 1_120_001));
        assertFalse(Reliability.isMissed(1_000_000, 940_000, 1_120_001));
        // Exactly 120,000 ms late is not yet missed, and a due time of 0 never is.
        assertFalse(Reliability.isMissed(1_000_000, 0, 1_120_000));
        assertFalse(Reliability.isMissed(0, 0, 1_120_001));
        // An empty list rates OK.
        assertEquals(Reliability.OK, Reliability.worst(new ArrayList<>()));
        // A time of 0 prints as "-".
        assertEquals("-", Reliability.fmt(0));
    }
}
