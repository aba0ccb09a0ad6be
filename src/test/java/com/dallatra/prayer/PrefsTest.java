/*
 * Checks Prefs' copy from the old "p" file into the device-protected "pd" file. While the user is
 * locked, reads do not see the old values. After unlock, the first read copies them, without
 * replacing keys already written to the new file, and it happens only once per process. Each test
 * resets the static "migrated" flag to act like a new process. The second test checks which dated
 * keys Prefs.prune removes through DayKeys.stale.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** Job 24: settings readable before the first unlock, copied once from the old file; stale day keys pruned. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    final Context c = AppHost.app();
    /**
     * The old settings file is written directly here, as the app once wrote it.
     */
    final SharedPreferences old = c.getSharedPreferences("p", Context.MODE_PRIVATE);

    /** A new process: the copy has not been checked yet. */
    @Before public void newProcess() throws Exception {
        // Clearing the private static flag by reflection makes each test behave like a fresh
        // process; otherwise an earlier test's copy would stop this one.
        java.lang.reflect.Field migrated = Prefs.class.getDeclaredField("migrated");
        migrated.setAccessible(true);
        migrated.set(null, false);
    }

    @Test public void theOldFileIsCopiedOnceAfterUnlockWithoutOverwriting() {
        old.edit().putString("lang", "fr").putInt("adj0", 2).putFloat("fs", 1.5f).commit();
        shadowOf((UserManager) c.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        // While locked, the old value is out of reach, so the default 0 comes back.
        assertEquals(0, Prefs.i(c, "adj0", 0));
        // Written before the copy, so the copy must keep "en" rather than the old "fr".
        Prefs.put(c, "lang", "en");

        shadowOf((UserManager) c.getSystemService(Context.USER_SERVICE)).setUserUnlocked(true);
        // The first read after unlock copies ints and floats alike into "pd".
        assertEquals(2, Prefs.i(c, "adj0", 0));
        assertEquals(1.5f, Prefs.sp(c).getFloat("fs", 1f), 0);
        assertEquals("en", Lang.code(c));
        SharedPreferences deviceProtected = c.createDeviceProtectedStorageContext().getSharedPreferences("pd", Context.MODE_PRIVATE);
        assertEquals(2, deviceProtected.getInt("adj0", 0));

        old.edit().putInt("adj1", 3).commit();
        // The copy runs once, so later writes to the old file are never seen.
        assertEquals(0, Prefs.i(c, "adj1", 0));
    }

    @Test public void staleDayKeysArePruned() {
        LocalDate today = LocalDate.now();
        // A "zc" key from three days ago counts as stale, while one from two days ago is kept.
        String stale = DayKeys.zc(today.minusDays(3), 1, 2), kept = DayKeys.zc(today.minusDays(2), 1, 2);
        Prefs.put(c, stale, 1);
        Prefs.put(c, kept, 1);
        // A "td" key survives even at 30 days old, so the age rule depends on the key's kind.
        Prefs.put(c, DayKeys.td(today.minusDays(30)), 1);
        Prefs.prune(c);
        assertFalse(Prefs.sp(c).contains(stale));
        assertTrue(Prefs.sp(c).contains(kept));
        assertTrue(Prefs.sp(c).contains(DayKeys.td(today.minusDays(30))));
        // Keys with an invalid date or no date are not treated as stale, so prune leaves them
        // alone.
        assertFalse(DayKeys.stale("zc_2020-13-01_1_2", today));
        assertFalse(DayKeys.stale("zc_2020", today));
    }
}
