/*
 * Tests that Zikr loads the azkar collection with titles in both languages, repeat counts and
 * per-item fields. It also tests that Tashkeel.stripExplicit removes Arabic diacritics only when
 * the tashkeel preference is false.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the azkar collection with its Arabic titles. */
@RunWith(RobolectricTestRunner.class)
public class ZikrTest {
    final Context c = AppHost.app();

    @Test public void loadsTheCollectionWithArabicTitles() {
        // items[0] holds the Arabic text and items[3] the source. counts.get(0) is the first
        // item's repeat count: 100 for id 1 and 1 for id 28.
        assertEquals(4, Zikr.all(c).size());
        Zikr morning = Zikr.byId(c, 1);
        assertEquals("أذكار الصباح", morning.title(true));
        assertEquals("Morning remembrance", morning.title(false));
        assertEquals(100, (int) morning.counts.get(0));
        assertEquals(1, (int) Zikr.byId(c, 28).counts.get(0));
        assertTrue(morning.items.get(0)[0].contains("سُبْحَانَ"));
        assertEquals("Muslim", morning.items.get(0)[3]);
        assertEquals("دعاء الخروج من المنزل", Zikr.byId(c, 96).title(true));
    }

    @Test public void tashkeelIsStrippedOnlyWhenTurnedOff() {
        // With tashkeel left on, the text keeps its diacritics; once it is off, the harakat and
        // the shadda are stripped.
        assertEquals("سُبْحَانَ", Tashkeel.stripExplicit(c, "سُبْحَانَ"));
        Prefs.put(c, "tashkeel", false);
        assertEquals("سبحان الله", Tashkeel.stripExplicit(c, "سُبْحَانَ اللّٰهِ"));
    }
}
