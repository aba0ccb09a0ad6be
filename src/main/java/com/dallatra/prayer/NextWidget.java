package com.dallatra.prayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.time.LocalDate;

/**
 * Home-screen widget: the next prayer and a live countdown to it. The
 * Chronometer counts down on its own without alarms.
 */
public class NextWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        render(c, mgr, ids);
    }

    public static void updateAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        ComponentName me = new ComponentName(c, NextWidget.class);
        int[] ids = mgr.getAppWidgetIds(me);
        // Nothing is rendered when no widget is placed.
        if (ids.length > 0) render(c, mgr, ids);
    }

    /** The next prayer as {idx, epochMillis}, scanning four days from
     * yesterday onward; idx is -1 and millis 0 when nothing ahead is
     * found. */
    public static long[] next(Context c, City city) {
        long now = System.currentTimeMillis();
        // Starting a day back means a time from the previous date's table that is still ahead of
        // now is not skipped. Four days allow for dates whose entries are all null.
        LocalDate d = Calc.today(city).minusDays(1);
        for (int k = 0; k < 4; k++, d = d.plusDays(1)) {
            java.util.Date z[] = Calc.compute(c, city, d).arr();
            for (int idx = 0; idx < 6; idx++) {
                // Days are scanned in order and indexes 0–5 within each day; the first non-null
                // time after now is returned.
                if (z[idx] != null && z[idx].getTime() > now)
                    return new long[]{idx, z[idx].getTime()};
            }
        }
        return new long[]{-1, 0};
    }

    /** How the app shows a prayer time: 12 or 24 hours ("h24"), in the city's zone. */
    static java.text.SimpleDateFormat timeFormat(Context c, City city) {
        java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat(
                Prefs.b(c, "h24", false) ? "HH:mm" : "h:mm a",
                Prefs.ar(c) ? new java.util.Locale("ar") : java.util.Locale.ENGLISH);
        // Times are shown in the city's zone, not the device's.
        tf.setTimeZone(java.util.TimeZone.getTimeZone(Calc.zone(city)));
        return tf;
    }

    static void render(Context c, AppWidgetManager mgr, int[] ids) {
        City city = City.current(c);
        boolean ar = Prefs.ar(c);
        long[] nx = next(c, city);
        java.text.SimpleDateFormat tf = timeFormat(c, city);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_next);
            if (nx[0] < 0) {
                v.setTextViewText(R.id.w_name, Lang.t(c, "No times for this place",
                        "لا تتوفر مواقيت لهذا الموقع"));
                v.setTextViewText(R.id.w_time, "—");
                v.setViewVisibility(R.id.w_count, android.view.View.GONE);
            } else {
                v.setTextViewText(R.id.w_name, Scheduler.name(c, (int) nx[0]));
                v.setTextViewText(R.id.w_time, tf.format(new java.util.Date(nx[1])));
                v.setViewVisibility(R.id.w_count, android.view.View.VISIBLE);
                v.setChronometerCountDown(R.id.w_count, true);
                // The Chronometer base is on the elapsedRealtime clock, so the wall-clock time
                // left is added to it, e.g. 90 s left gives elapsedRealtime + 90000.
                v.setChronometer(R.id.w_count, android.os.SystemClock.elapsedRealtime()
                        + (nx[1] - System.currentTimeMillis()), null, true);
            }
            v.setTextViewText(R.id.w_city, city.label(ar));
            // Request code 0 gives every widget the same PendingIntent; FLAG_IMMUTABLE is required
            // for PendingIntents on newer Android versions.
            v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 0,
                    new android.content.Intent(c, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(id, v);
        }
    }
}
