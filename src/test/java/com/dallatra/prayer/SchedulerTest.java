/*
 * Tests Scheduler.scheduleAll against the app's own prayer-time code. NextWidget.next gives the
 * expected PRAYER alarm and Calc.compute gives the Dhuhr and Isha times behind the IQ alarm. Each
 * test sets Prefs, runs scheduleAll and inspects the alarms in AppHost.alarms() by action. Trigger
 * times are compared in whole seconds so millisecond drift between the two computations is
 * tolerated.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;
import java.util.Map;

/** Job 3: scheduleAll arms PRAYER, PRE, IQ and AZKAR and records a missed alarm. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    final Context c = AppHost.app();

    @Test public void armsEveryAlarmAndNotesTheMissedOne() {
        long now = System.currentTimeMillis();
        // nextAt is 10 minutes ago and the last fire was a day ago, so the armed prayer alarm
        // never fired; scheduleAll is expected to copy nextAt into missedAt.
        Prefs.put(c, "nextAt", String.valueOf(now - 600_000));
        Prefs.put(c, "lastFireAt", String.valueOf(now - 86_400_000));
        Prefs.put(c, "preMin", 10);
        Prefs.put(c, "iqD2", 20);
        Prefs.put(c, "azkarEvery", 30);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Scheduler.scheduleAll(c);

        assertEquals(String.valueOf(now - 600_000), Prefs.s(c, "missedAt", ""));
        City city = City.current(c);
        long[] next = NextWidget.next(c, city);
        Map<String, ScheduledAlarm> armed = AppHost.alarms();
        ScheduledAlarm prayer = armed.get("PRAYER");
        // next[0] is the prayer index and next[1] its time in ms. The PRAYER intent carries both,
        // with "at" equal to the trigger, and the new trigger replaces nextAt.
        assertEquals(next[1] / 1000, prayer.getTriggerAtMs() / 1000);
        assertEquals(next[0], AppHost.intent(prayer).getIntExtra("i", -1));
        assertEquals(prayer.getTriggerAtMs(), AppHost.intent(prayer).getLongExtra("at", 0));
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, prayer.getWindowLengthMs());
        assertEquals(String.valueOf(prayer.getTriggerAtMs()), Prefs.s(c, "nextAt", ""));
        // PRE is armed 600,000 ms (preMin 10) before the prayer only while that moment is still
        // ahead; otherwise it must be absent.
        if (next[1] - 600_000 > System.currentTimeMillis())
            assertEquals(prayer.getTriggerAtMs() - 600_000, armed.get("PRE").getTriggerAtMs());
        else assertFalse(armed.containsKey("PRE"));

        // Dhuhr's iqama: the reminder 5 minutes before (k=0) or at it (k=1), today's or tomorrow's.
        long best = Long.MAX_VALUE; int k = -1;
        // Candidates for Dhuhr today and tomorrow: j=0 at +15 min (5 before the 20-minute iqama)
        // and j=1 at +20 min. With Dhuhr at 12:30 these are 12:45 and 12:50, and the earliest one
        // still after now is expected.
        for (int day = 0; day < 2; day++) {
            Date dhuhr = Calc.compute(c, city, Calc.today(city).plusDays(day)).dhuhr;
            for (int j = 0; j < 2; j++) {
                long at = dhuhr.getTime() + (j == 0 ? 15 : 20) * 60_000L;
                if (at > now && at < best) { best = at; k = j; }
            }
        }
        ScheduledAlarm iq = armed.get("IQ");
        assertEquals(best / 1000, iq.getTriggerAtMs() / 1000);
        assertEquals(2, AppHost.intent(iq).getIntExtra("i", -1));
        assertEquals(k, AppHost.intent(iq).getIntExtra("k", -1));
        // azkarEvery 30 means 1,800,000 ms from now, with 10 s allowed for the time scheduleAll
        // takes.
        long azkarIn = armed.get("AZKAR").getTriggerAtMs() - now;
        assertTrue(azkarIn >= 1_800_000 && azkarIn < 1_810_000);
    }

    @Test public void anIshaAfterMidnightFromYesterdaysTableGetsItsIqama() {
        // On the equator with the clock set so that it is 00:10 now, Isha falls near 01:10, after
        // midnight, in yesterday's table.
        long now = System.currentTimeMillis();
        // Minutes since UTC midnight. With utcMin 0 the longitude works out to (272.5 + 540) % 360
        // − 180 = −87.5. The offset is (10 + 2160) % 1440 − 720 = +10 minutes, so the local clock
        // reads 00:10.
        int utcMin = (int) (now / 60_000 % 1440);
        City city = City.current(c);
        city.lat = 0;
        city.lon = ((1090 - utcMin) / 4.0 + 540) % 360 - 180;
        // The offset (10 − utcMin) is wrapped into −720..719 minutes, so whatever the real time,
        // the local clock shows 00:10.
        city.tz = java.time.ZoneOffset.ofTotalSeconds(((10 - utcMin + 2160) % 1440 - 720) * 60).getId();
        City.save(c, city);
        Prefs.put(c, "iqD5", 20);
        // An Isha after midnight belongs to yesterday's table. It must be more than 20 minutes
        // away so that its reminder at isha + 15 min (k=0, iqD5 20) is still in the future.
        Date isha = Calc.compute(c, city, Calc.today(city).minusDays(1)).isha;
        assertTrue(isha.getTime() > now + 20 * 60_000L);

        Scheduler.scheduleAll(c);
        ScheduledAlarm iq = AppHost.alarms().get("IQ");
        assertEquals((isha.getTime() + 15 * 60_000L) / 1000, iq.getTriggerAtMs() / 1000);
        assertEquals(5, AppHost.intent(iq).getIntExtra("i", -1));
        assertEquals(0, AppHost.intent(iq).getIntExtra("k", -1));
    }

    /**
     * The first run arms AZKAR. The second run, with azkarEvery 0 and exact alarms disallowed,
     * must cancel it. With no preMin or iqD set, PRE and IQ are absent and PRAYER falls back to an
     * inexact window, with no missed alarm recorded.
     */
    @Test public void turnedOffRemindersAreCancelledAndAnInexactAlarmIsUsedWithoutThePermission() {
        Prefs.put(c, "azkarEvery", 30);
        Scheduler.scheduleAll(c);
        Prefs.put(c, "azkarEvery", 0);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Scheduler.scheduleAll(c);
        Map<String, ScheduledAlarm> armed = AppHost.alarms();
        assertFalse(armed.containsKey("AZKAR"));
        assertFalse(armed.containsKey("PRE"));
        assertFalse(armed.containsKey("IQ"));
        assertTrue(armed.get("PRAYER").getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
        assertEquals("", Prefs.s(c, "missedAt", ""));
    }
}
