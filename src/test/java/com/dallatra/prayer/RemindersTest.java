/*
 * Tests the three alarm-driven reminders by broadcasting PRE, IQ and TESTALARM intents to
 * AlarmReceiver and reading the notification posted under a known id. PRE and IQ titles are
 * checked in Arabic with Arabic-Indic digits, and again in English or French once the lang
 * preference changes. TESTALARM is checked for what it records in Prefs and for the ADHAN service
 * start. Each test begins from AppHost.freshInstall().
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6, 7 and 9: the pre-prayer and iqama reminders and the test alarm. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    final Context c = AppHost.app();

    @Before public void install() { AppHost.freshInstall(); }

    /**
     * Targets the intent at AlarmReceiver and idles the main looper so the receiver has run before
     * AppHost.posted(id) reads the notification; a null result means nothing was posted under that
     * id.
     */
    Notification alarm(Intent intent, int id) {
        c.sendBroadcast(intent.setClass(c, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.posted(id);
    }

    String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    @Test public void thePrePrayerReminderTellsTheMinutesLeft() {
        // A per-prayer lead of 10 minutes for prayer 2 (Dhuhr), so the title reads "in ١٠
        // minutes"; the PRE handling is also expected to arm the next PRAYER alarm.
        Prefs.put(c, "pre2", 10);
        Notification n = alarm(new Intent("PRE").putExtra("i", 2), 302);
        assertEquals("الظهر بعد ١٠ دقائق", title(n));
        assertEquals("azkar_popup", n.getChannelId());
        assertTrue(AppHost.alarms().containsKey("PRAYER"));
        // With the global lead set to 1 and the banner preference off, Asr gets the singular "one
        // minute" wording and goes to the pre_prayer channel instead of azkar_popup.
        Prefs.put(c, "preMin", 1);
        Prefs.put(c, "remBanner", false);
        n = alarm(new Intent("PRE").putExtra("i", 3), 303);
        assertEquals("العصر بعد دقيقة واحدة", title(n));
        assertEquals("pre_prayer", n.getChannelId());
        Prefs.put(c, "lang", "en");
        assertEquals("Dhuhr in 10 minutes", title(alarm(new Intent("PRE").putExtra("i", 2), 302)));
    }

    @Test public void iqamaRemindersComeBeforeAndAtTheIqama() {
        // Maghrib's iqama is 15 minutes after the adhan; the k=0 reminder says 5 minutes remain
        // and k=1 says it is now. The ids read here follow 400 + 2·i + k, so i=4, k=0 gives 408.
        Prefs.put(c, "iqD4", 15);
        assertEquals("الإقامة لصلاة المغرب بعد ٥ دقائق", title(alarm(new Intent("IQ").putExtra("i", 4).putExtra("k", 0), 408)));
        assertEquals("الإقامة لصلاة المغرب الآن", title(alarm(new Intent("IQ").putExtra("i", 4).putExtra("k", 1), 409)));
        // Prayer 0 has no iqD0 set in this test, so no iqama notification is expected under 401.
        assertNull(alarm(new Intent("IQ").putExtra("i", 0).putExtra("k", 1), 401));
        Prefs.put(c, "lang", "fr");
        assertEquals("Iqama de Maghrib dans 5 minutes", title(alarm(new Intent("IQ").putExtra("i", 4).putExtra("k", 0), 408)));
    }

    @Test public void theTestAlarmRecordsItsLatenessAndPlaysOrWhyNot() {
        // The "at" extra is 3 s in the past, so the stored lateness in seconds must be at least 3;
        // the receiver starts the ADHAN service with no prayer extra and leaves testFail empty.
        alarm(new Intent("TESTALARM").putExtra("at", System.currentTimeMillis() - 3000), 399);
        assertTrue(Prefs.i(c, "testLateS", -1) >= 3);
        Intent adhan = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("ADHAN", adhan.getAction());
        assertFalse(adhan.hasExtra("prayer"));
        assertEquals("", Prefs.s(c, "testFail", "?"));

        // Called directly with a context that refuses the foreground start and with no "at" extra.
        // Lateness is stored as -1, testFail holds the exception's simple class name, and an
        // adhan_alert notification is posted under 399 instead.
        new AlarmReceiver().onReceive(AppHost.refusingForegroundStart(), new Intent("TESTALARM"));
        assertEquals(-1, Prefs.i(c, "testLateS", 0));
        assertEquals("IllegalStateException", Prefs.s(c, "testFail", ""));
        assertEquals("adhan_alert", AppHost.posted(399).getChannelId());
    }
}
