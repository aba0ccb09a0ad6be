/*
 * Builds a NextWidget through Robolectric's widget manager and checks the rendered views against
 * NextWidget.next for the current city. It checks the English prayer name, a 24-hour time, the
 * city name, and a countdown Chronometer aimed at the prayer time. It also checks that a tap on
 * the root opens MainActivity.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 12: the home-screen widget with the next prayer, its countdown and a tap into the app. */
@RunWith(RobolectricTestRunner.class)
public class NextWidgetTest {
    final Context c = AppHost.app();

    @Test public void showsTheNextPrayerCountsDownAndOpensTheApp() {
        Prefs.put(c, "lang", "en");
        // With "h24" on, the time must match two-digit hours and minutes.
        Prefs.put(c, "h24", true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        int id = widgets.createWidget(NextWidget.class, R.layout.widget_next);
        View v = widgets.getViewFor(id);
        long[] next = NextWidget.next(c, City.current(c));
        assertEquals(Scheduler.EN[(int) next[0]], ((TextView) v.findViewById(R.id.w_name)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.w_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("Cairo", ((TextView) v.findViewById(R.id.w_city)).getText().toString());
        Chronometer count = v.findViewById(R.id.w_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertTrue(count.isCountDown());
        // The Chronometer's base is on the elapsedRealtime clock, so the wall-clock time left is
        // moved onto that clock. For example, with 90 minutes left the base is elapsedRealtime
        // plus 5,400,000. The 2000 ms tolerance covers the time taken between building the widget
        // and this check.
        long left = next[1] - System.currentTimeMillis();
        assertEquals(SystemClock.elapsedRealtime() + left, count.getBase(), 2000);

        // w_root holds the click intent that starts MainActivity.
        v.findViewById(R.id.w_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
