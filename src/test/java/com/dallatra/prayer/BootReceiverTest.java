package com.dallatra.prayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the alarms are armed again after a boot, and after a locked boot only while bootEarly is on. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test public void bootArmsAndALockedBootWaitsWhileBootEarlyIsOff() throws Exception {
        AppHost.freshInstall();
        Prefs.put(AppHost.app(), "bootEarly", false);
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertTrue(AppHost.alarms().isEmpty());
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(AppHost.alarms().containsKey("PRAYER"));
        assertTrue(AppHost.app().getPackageManager().getReceiverInfo(new ComponentName(AppHost.app(), BootReceiver.class),
                PackageManager.MATCH_DIRECT_BOOT_AWARE).directBootAware);
    }

    @Test public void aLockedBootArmsWhileBootEarlyIsOn() {
        AppHost.freshInstall();
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertFalse(AppHost.alarms().isEmpty());
    }

    static void boot(String action) {
        AppHost.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
