package com.dallatra.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashMap;
import java.util.Map;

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

    static Intent intent(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }
}
