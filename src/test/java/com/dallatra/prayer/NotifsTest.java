/*
 * Posts through Notifs.post and reads the result back from the shadow NotificationManager. It
 * checks the channel, category, icons and Close action of an adhan post, and that the fallback
 * channel carries the packaged raw sound. It then changes the preferences step by step and checks
 * which adhan channel each post lands on. Last, it checks the azkar popup channel and its timeout.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the channels, the routing of prayer posts and the Close action. */
@RunWith(RobolectricTestRunner.class)
public class NotifsTest {
    final Context c = AppHost.app();
    final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reusing an id replaces the earlier post, so getNotification returns the latest one.
     */
    Notification post(String channel, int id) {
        Notifs.post(c, channel, id, "title", "text");
        return shadowOf(nm).getNotification(id);
    }

    @Test public void postsOnItsChannelAndCloseCancelsIt() throws Exception {
        Notification n = post(Notifs.CH_ADHAN, 102);
        // With default preferences, an adhan post lands on the silent channel.
        assertEquals("adhan_silent", n.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        assertEquals(R.drawable.ic_stat_logo, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // The fallback channel's sound is the raw resource URI. openRawResource proves that the
        // resource is packaged.
        assertEquals("android.resource://com.dallatra.prayer/raw/adhan_fallback",
                nm.getNotificationChannel("adhan_fallback").getSound().toString());
        assertNotNull(c.getResources().openRawResource(R.raw.adhan_fallback));

        assertEquals("إغلاق", n.actions[0].title.toString());
        // Sending the action's PendingIntent and running the main looper lets its receiver cancel
        // post 102 before the check.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(102));
    }

    @Test public void prayerPostsFollowDndTopBarAndHeadsUp() {
        Prefs.put(c, "dndBypass", true);
        // "dndBypass" alone still gives the silent channel while the app lacks notification policy
        // access.
        assertEquals("adhan_silent", post(Notifs.CH_ADHAN, 100).getChannelId());
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        Prefs.put(c, "fsi", true);
        // Policy access together with "dndBypass" moves posts to "adhan_dnd". With "fsi" set, the
        // post also gets a full-screen intent.
        Notification dnd = post(Notifs.CH_ADHAN, 100);
        assertEquals("adhan_dnd", dnd.getChannelId());
        assertNotNull(dnd.fullScreenIntent);
        Prefs.put(c, "headsUp", false);
        // Preferences carry over between steps, so each check adds to the ones before. Here
        // heads-up off gives "adhan_quiet", and then top bar off gives "adhan_min".
        assertEquals("adhan_quiet", post(Notifs.CH_ADHAN, 100).getChannelId());
        Prefs.put(c, "topBar", false);
        assertEquals("adhan_min", post(Notifs.CH_ADHAN, 100).getChannelId());
        // The alarm category stays whatever the channel.
        assertEquals(Notification.CATEGORY_ALARM, post(Notifs.CH_ADHAN, 100).category);
        Notification azkar = post(Notifs.CH_ZPOP, 200);
        assertEquals("azkar_popup", azkar.getChannelId());
        assertNull(azkar.fullScreenIntent);
        // An azkar popup never gets a full-screen intent and times out after 30,000 ms.
        assertEquals(30000, azkar.getTimeoutAfter());
    }
}
