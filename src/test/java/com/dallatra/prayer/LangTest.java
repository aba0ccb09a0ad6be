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
            Prefs.put(c, "lang", e[0]);
            assertEquals(e[1], Lang.t(c, "Open the app and tap Update.", "افتح التطبيق واضغط تحديث."));
        }
        assertEquals("Zuhur", Scheduler.name(c, 2));
        assertEquals("untranslated", Lang.t(c, "untranslated", "-"));
    }
}
