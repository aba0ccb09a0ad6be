/*
 * Checks Lang's phrase lookup for the six languages picked through the "lang" preference, with
 * English as the fallback. It also checks the Arabic plural forms for minutes, Arabic-Indic
 * digits, plainNum's normalising of typed numbers, and the right-to-left test.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: English, Arabic and the tables for fr, tr, ur and id. */
@RunWith(RobolectricTestRunner.class)
public class LangTest {
    final Context c = AppHost.app();

    @Test public void eachLanguageShowsItsOwnText() {
        String[][] expected = {
            {"en", "Open the app and tap Update."}, {"ar", "افتح التطبيق واضغط تحديث."},
            {"fr", "Ouvrez l'application et appuyez sur Mettre à jour."}, {"tr", "Uygulamayı açın ve Güncelle'ye dokunun."},
            {"ur", "ایپ کھولیں اور اپ ڈیٹ دبائیں۔"}, {"id", "Buka aplikasi dan ketuk Perbarui."}};
        for (String[] e : expected) {
            // Lang.t must read the preference on each call, because every pass changes it.
            Prefs.put(c, "lang", e[0]);
            assertEquals(e[1], Lang.t(c, "Open the app and tap Update.", "افتح التطبيق واضغط تحديث."));
        }
        // The loop ends on "id", so this checks that Scheduler.name uses the same tables: prayer 2
        // in that language is "Zuhur".
        assertEquals("Zuhur", Scheduler.name(c, 2));
        // A phrase with no table entry falls back to the English argument, not the Arabic one.
        assertEquals("untranslated", Lang.t(c, "untranslated", "-"));
    }

    @Test public void arabicCountsAndDigits() {
        // Arabic uses separate forms for 1, for 2, for 3 to 10 and for 11 and up. Zero takes the
        // 11-and-up form, written with Arabic-Indic digits.
        assertEquals("دقيقة واحدة", Lang.minutes(c, 1));
        assertEquals("دقيقتين", Lang.minutes(c, 2));
        assertEquals("١٠ دقائق", Lang.minutes(c, 10));
        assertEquals("١١ دقيقة", Lang.minutes(c, 11));
        assertEquals("٠ دقيقة", Lang.minutes(c, 0));
        // plainNum trims spaces, maps Arabic-Indic and Persian digits to ASCII, and turns the
        // Arabic decimal separator and comma into '.'.
        assertEquals("3.5", Lang.plainNum(" ٣٫٥ "));
        assertEquals("12.4", Lang.plainNum("۱۲،۴"));
        Prefs.put(c, "lang", "tr");
        assertEquals("12", Lang.digits(c, "12"));
        // Turkish keeps ASCII digits and gets the English wording for one minute.
        assertEquals("1 minute", Lang.minutes(c, 1));
        assertEquals(false, Lang.rtl("tr"));
        assertEquals(true, Lang.rtl("ur"));
    }
}
