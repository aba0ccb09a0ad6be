/*
 * Tests the updater against a local HTTP server from AppHost.stub(). The update URL preference
 * points at update.json there, and the server is stopped after each test. One test drives the
 * background check through the PRE alarm and the notification under id 78. The other calls
 * Updater.fetch and downloadAndInstall directly and feeds an installer status back through
 * UpdateReceiver.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Job 18: the background check from the alarms, and fetch, verify and install from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    final Context c = AppHost.app();
    HttpServer server;

    @Before public void serve() throws Exception {
        server = AppHost.stub();
        Prefs.put(c, "updateUrl", AppHost.base(server) + "update.json");
    }

    @After public void stop() { server.stop(0); }

    @Test public void thePrePrayerAlarmChecksAndNotifiesOncePerVersion() throws Exception {
        AppHost.freshInstall();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        c.sendBroadcast(new Intent(c, AlarmReceiver.class).setAction("PRE"));
        // The check finishes off the main thread, so the test polls until notification 78 appears;
        // its text carries version code 2 as "٢".
        AppHost.await(() -> AppHost.posted(78) != null);
        assertEquals("نسخة جديدة متاحة: ٢. افتح التطبيق واضغط تحديث.", AppHost.posted(78).extras.getString("android.text"));
        nm.cancelAll();

        // Six hours later the same version is found again, and not announced again.
        Prefs.put(c, "updChkAt", "0");
        Prefs.put(c, "updAvail", 0);
        c.sendBroadcast(new Intent(c, AlarmReceiver.class).setAction("PRE"));
        AppHost.await(() -> Prefs.i(c, "updAvail", 0) == 2);
        Thread.sleep(200);
        assertNull(AppHost.posted(78));
    }

    @Test public void installsAVerifiedDownloadAndRecordsAFailedInstall() throws Exception {
        // update.json describes version code 2 named 1.1; downloadAndInstall opens an installer
        // session for it.
        Updater.Info info = Updater.fetch(c);
        assertEquals(2, info.code);
        assertEquals("1.1", info.name);
        Updater.downloadAndInstall(c, info);
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        int session = pi.getAllSessions().get(0).getSessionId();
        // The installer reports through the PendingIntent committed with the session.
        PendingIntent status = PendingIntent.getBroadcast(c, session, new Intent(c, Updater.UpdateReceiver.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        status.send(c, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        shadowOf(Looper.getMainLooper()).idle();
        // STATUS_FAILURE is 1. The receiver stores "status:message" in updateResult and shows the
        // same pair in a toast.
        assertEquals("1:INSTALL_FAILED_INVALID_APK", Prefs.s(c, "updateResult", ""));
        assertEquals("لم يثبت التحديث (1): INSTALL_FAILED_INVALID_APK", ShadowToast.getTextOfLatestToast());

        info.sha256 = "0".repeat(64);
        // With the expected sha256 changed, downloadAndInstall throws IOException, deletes
        // update.apk from the cache and opens no second session.
        assertThrows(IOException.class, () -> Updater.downloadAndInstall(c, info));
        assertFalse(new File(c.getCacheDir(), "update.apk").exists());
        assertEquals(1, pi.getAllSessions().size());
    }
}
