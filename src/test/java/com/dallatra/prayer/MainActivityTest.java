/*
 * Starts MainActivity through Robolectric's full lifecycle after AppHost.freshInstall and inspects
 * the resulting view tree. The first test checks that the prayer names, the city, the Qibla
 * distance and dial, and the "▶" row agree with NextWidget.next, and that the "PRAYER" alarm is
 * set for the same second. It then draws the screen into target/main.png, which the native
 * graphics mode makes possible. The second test drives the update button through the install
 * permission screen and then a failed download. The third checks how the "dbg" preference changes
 * the marked row.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** Job 1, and the app's start: opens MainActivity as Android does and writes its screen to target/main.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
public class MainActivityTest {
    @Test public void opensWithTodaysTimesQiblaAndArmsTheNextPrayer() throws Exception {
        AppHost.freshInstall();
        // setup() runs create, start, resume and makes the activity visible. This lays the views
        // out, so root has a real size for the bitmap below.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        StringBuilder shown = new StringBuilder();
        // A one-element array lets the recursive walk report the dial back to this method.
        boolean[] dial = {false};
        walk(root, shown, dial);
        for (String name : Scheduler.AR) assertTrue(shown.toString().contains(name));
        assertTrue(shown.toString().contains("القاهرة"));
        // next[0] is the index of the coming prayer and next[1] its time in epoch milliseconds.
        long[] next = NextWidget.next(a, City.current(a));
        assertTrue(shown.toString().contains("▶ " + Scheduler.AR[(int) next[0]]));
        // Without "dbg", the "▶" row is drawn in this fixed colour.
        assertEquals(0xFFD4AF37, marked(a).getCurrentTextColor());
        assertTrue(shown.toString().contains(" كم\n"));
        assertTrue(dial[0]);
        // adhan-java keeps the clock's milliseconds in its times: compared to the second.
        assertEquals(next[1] / 1000, AppHost.alarms().get("PRAYER").getTriggerAtMs() / 1000);

        // The size comes from the w400dp-h900dp qualifier. The relative path means the target
        // directory must exist under the working directory.
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test public void aNewerBuildOffersTheUpdate() throws Exception {
        AppHost.freshInstall();
        HttpServer server = AppHost.stub();
        // The expected toast below shows that the server answers 404 for this path, so the
        // download fails.
        Prefs.put(AppHost.app(), "updateUrl", AppHost.base(server) + "missing.json");
        // Setting "updAvail" makes the activity offer the update button that the search below
        // finds.
        Prefs.put(AppHost.app(), "updAvail", 2);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, "تحديث", View.FIND_VIEWS_WITH_TEXT);
        Button update = (Button) found.get(0);
        update.performClick();
        // Until the app may install packages, a click opens the system settings screen for unknown
        // sources instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        update.performClick();
        // The download runs off the main thread, so the test polls until the error toast appears.
        AppHost.await(() -> "رمز الخطأ 404".equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
    }

    @Test public void theMarkedRowReadsOnALightBackground() {
        AppHost.freshInstall();
        Prefs.put(AppHost.app(), "dbg", 1);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With "dbg" set, the marked row switches to Disp.fg and a bold face.
        assertEquals(Disp.fg(a), marked(a).getCurrentTextColor());
        assertTrue(marked(a).getTypeface().isBold());
    }

    /**
     * Returns the first view whose text contains "▶". It throws IndexOutOfBoundsException if no
     * row is marked.
     */
    static TextView marked(MainActivity a) {
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, "▶", View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    /**
     * Walks the tree depth-first and puts each TextView's text on its own line, which lets checks
     * such as " كم\n" rely on a line end.
     */
    static void walk(View v, StringBuilder text, boolean[] dial) {
        if (v instanceof QiblaView) dial[0] = true;
        if (v instanceof TextView) text.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), text, dial);
    }
}
