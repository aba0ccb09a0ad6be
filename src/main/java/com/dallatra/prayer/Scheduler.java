package com.dallatra.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.LocalDate;
import java.util.Date;

/**
 * Arms the app's alarms, all delivered to AlarmReceiver: the next prayer (PRAYER), its
 * pre-prayer reminder (PRE), the next iqama reminder (IQ) and the azkar reminder (AZKAR).
 */
public class Scheduler {
    /** Names of the six times, in Calc.Day order. */
    public static final String[] EN = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
    public static final String[] AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    public static String name(Context c, int i) {
        return Lang.t(c, EN[i], AR[i]);
    }

    public static void scheduleAll(Context c) {
        // Checked before nextAt is overwritten below.
        Reliability.noteMissed(c);
        City city = City.current(c);
        long now = System.currentTimeMillis();
        long[] nx = NextWidget.next(c, city);
        if (nx[0] >= 0) {
            int i = (int) nx[0];
            set(c, nx[1], alarm(c, "PRAYER", 1, new Intent().putExtra("i", i).putExtra("at", nx[1])));
            Prefs.put(c, "nextAt", String.valueOf(nx[1]));
            Prefs.put(c, "nextSetAt", String.valueOf(now));
            int min = Prefs.i(c, "pre" + i, -1);
            if (min < 0) min = Prefs.i(c, "preMin", 0);
            long preAt = nx[1] - min * 60_000L;
            if (min > 0 && preAt > now) set(c, preAt, alarm(c, "PRE", 2, new Intent().putExtra("i", i)));
            else cancel(c, "PRE", 2);
        }
        // The earliest iqama reminder still ahead, the prayers but sunrise from yesterday's table
        // (an Isha after midnight belongs to it) to tomorrow's.
        long iqAt = Long.MAX_VALUE;
        int iqI = 0, iqK = 0;
        LocalDate d = Calc.today(city).minusDays(1);
        for (int day = 0; day < 3; day++, d = d.plusDays(1)) {
            Date[] z = Calc.compute(c, city, d).arr();
            for (int i = 0; i < 6; i++) {
                int iqD = Prefs.i(c, "iqD" + i, 0), iqL = Prefs.i(c, "iqL" + i, 5);
                if (i == 1 || z[i] == null || iqD <= 0) continue;
                for (int k = 0; k < 2; k++) {
                    if (k == 0 && iqL >= iqD) continue;
                    long at = z[i].getTime() + (k == 0 ? iqD - iqL : iqD) * 60_000L;
                    if (at > now && at < iqAt) { iqAt = at; iqI = i; iqK = k; }
                }
            }
        }
        if (iqAt < Long.MAX_VALUE) set(c, iqAt, alarm(c, "IQ", 3, new Intent().putExtra("i", iqI).putExtra("k", iqK)));
        else cancel(c, "IQ", 3);
        scheduleAzkar(c);
        NextWidget.updateAll(c);
    }

    /** The azkar reminder every "azkarEvery" minutes, cancelled while that is 0. */
    public static void scheduleAzkar(Context c) {
        int every = Prefs.i(c, "azkarEvery", 0);
        if (every > 0) set(c, System.currentTimeMillis() + every * 60_000L, alarm(c, "AZKAR", 4, new Intent()));
        else cancel(c, "AZKAR", 4);
    }

    static PendingIntent alarm(Context c, String action, int req, Intent extras) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction(action).putExtras(extras);
        return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void cancel(Context c, String action, int req) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c, action, req, new Intent()));
    }

    /** Exact where Android allows exact alarms, else inexact (Reliability reports that). */
    static void set(Context c, long at, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
}
