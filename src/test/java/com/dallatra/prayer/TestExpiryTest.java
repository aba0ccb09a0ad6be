/*
 * Tests TestExpiry.expired against the package's firstInstallTime, read through Robolectric's
 * mutable package info. It also tests that an expired build makes AlarmReceiver, the boot
 * broadcast, AudioService and MainActivity do nothing beyond showing one expiry message.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: once the test build has expired, the receivers, the service and the app do nothing. */
@RunWith(RobolectricTestRunner.class)
public class TestExpiryTest {
    @Test public void aThirtyDayOldInstallIsRefused() {
        PackageInfo info = shadowOf(AppHost.app().getPackageManager())
                .getInternalMutablePackageInfo(AppHost.app().getPackageName());
        // 29 days after install is still valid and 31 days is expired, so the cutoff lies between
        // them.
        info.firstInstallTime = System.currentTimeMillis() - 29L * 86_400_000;
        assertFalse(TestExpiry.expired(AppHost.app()));
        info.firstInstallTime = System.currentTimeMillis() - 31L * 86_400_000;
        assertTrue(TestExpiry.expired(AppHost.app()));
    }

    /**
     * This test expects the build to be expired as Robolectric installs it, without changing
     * firstInstallTime.
     */
    @Test public void anExpiredBuildDoesNothing() {
        AppHost.app().sendBroadcast(new Intent(AppHost.app(), AlarmReceiver.class).setAction("PRAYER"));
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The PRAYER broadcast must not record lastFireAt, and the boot broadcast must arm no
        // alarms.
        assertEquals("", Prefs.s(AppHost.app(), "lastFireAt", ""));
        assertTrue(AppHost.alarms().isEmpty());

        // The service, started with ADHAN, creates no player and stops itself.
        AudioService svc = Robolectric.buildService(AudioService.class, new Intent("ADHAN")).create().startCommand(0, 1).get();
        assertNull(svc.mp);
        assertTrue(shadowOf(svc).isStoppedBySelf());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view's first child is the root and its first child is the column, which must
        // hold only the expiry text.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        assertEquals(1, column.getChildCount());
        assertEquals("انتهت صلاحية هذه النسخة التجريبية.", ((TextView) column.getChildAt(0)).getText().toString());
    }
}
