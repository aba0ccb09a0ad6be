package com.dallatra.prayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The app as Robolectric hosts it, for the tests. */
class AppHost {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Records a fresh install as the host would, so a test begins behind TestExpiry. */
    static void freshInstall() {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .firstInstallTime = System.currentTimeMillis();
    }

    /** The alarms armed now, by the action of the intent each one delivers. */
    static Map<String, ScheduledAlarm> alarms() {
        Map<String, ScheduledAlarm> out = new HashMap<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            out.put(intent(a).getAction(), a);
        return out;
    }

    /** The stand-in server on a free port, serving a copy of stubs/data whose addresses name that port. */
    static HttpServer stub() throws Exception {
        Path root = Files.createTempDirectory("stub");
        HttpServer server = stubs.StubServer.start(root.toFile(), 0);
        Path data = Path.of("stubs/data");
        try (var files = Files.walk(data)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path to = root.resolve(data.relativize(f).toString());
                Files.createDirectories(to.getParent());
                Files.write(to, new String(Files.readAllBytes(f), "ISO-8859-1")
                        .replace("127.0.0.1:8090", "127.0.0.1:" + server.getAddress().getPort()).getBytes("ISO-8859-1"));
            }
        }
        return server;
    }

    /** Runs the main looper until done holds, for up to ten seconds of background work. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static String base(HttpServer server) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** The notification the app posted under this id, or null. */
    static Notification posted(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The app's context as Android gives it to a receiver in the background: foreground services refused. */
    static Context refusingForegroundStart() {
        return new ContextWrapper(app()) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed from the background");
            }
        };
    }

    static Intent intent(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }
}
