package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 20: text sizes, fonts and colours with the contrast fallback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DispTest {
    final Context c = AppHost.app();

    @Test public void loadsTheChosenFonts() {
        assertNotSame(Typeface.DEFAULT_BOLD, Disp.kufiBold(c));
        assertSame(Typeface.DEFAULT_BOLD, Disp.face(c, null, null));
        for (int font = 1; font <= 3; font++) {
            Prefs.put(c, "dfont", font);
            Typeface face = Disp.face(c, null, null);
            assertNotSame(Typeface.DEFAULT_BOLD, face);
            assertNotSame(null, face);
        }
        Prefs.put(c, "dsz", 99);
        assertEquals(Disp.SIZES.length - 1, Disp.size(c));
    }

    @Test public void anUnreadableForegroundFallsBackToTheBestContrast() {
        assertEquals(Disp.FG[0], Disp.fg(c));
        Prefs.put(c, "dbg", 1);
        assertEquals(0xFF111111, Disp.fg(c));
        Prefs.put(c, "dbg", 5);
        Prefs.put(c, "dfg", 2);
        assertEquals(0xFFFFFFFF, Disp.fg(c));
        assertEquals(21.0, Disp.contrast(0xFF000000, 0xFFFFFFFF), 1e-9);
    }
}
