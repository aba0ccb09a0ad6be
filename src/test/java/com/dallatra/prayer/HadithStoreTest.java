/*
 * Runs HadithStore against a local HTTP server from AppHost.stub, whose base URL goes into the
 * "hadithUrl" preference before each test; the server is stopped after each test. One test
 * downloads the "nawawi" collection and checks that search ignores case, Arabic marks and a
 * Turkish default locale, and that byNumber returns either a hadith or null. The other test
 * overwrites the cached Arabic edition with broken JSON and expects search to still work. It also
 * expects ensure for "bukhari" to throw and leave no English edition file behind.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** Job 15: a collection's two editions downloaded from the stand-in, searched and looked up. */
@RunWith(RobolectricTestRunner.class)
public class HadithStoreTest {
    final Context c = AppHost.app();
    HttpServer server;

    @Before public void serve() throws Exception {
        server = AppHost.stub();
        // Each test starts a new server, so the base URL must be written again every time for
        // HadithStore to download from that server.
        Prefs.put(c, "hadithUrl", AppHost.base(server));
    }

    /**
     * Stopping with no delay frees the port before the next test binds its own server.
     */
    @After public void stop() { server.stop(0); }

    @Test public void downloadsSearchesAndLooksUpBothEditions() throws Exception {
        HadithStore.ensure(c, "nawawi");
        assertTrue(HadithStore.cached(c, "nawawi"));

        // The upper-case "BROTHER" shows that matching ignores case. Exactly one hadith in the
        // collection holds both words.
        List<HadithStore.H> found = HadithStore.search(c, "nawawi", "BROTHER loves", 10);
        assertEquals(1, found.size());
        assertEquals("13", found.get(0).num);
        assertTrue(found.get(0).ar.startsWith("لَا يُؤْمِنُ"));
        assertEquals("Sahih (An-Nawawi)", found.get(0).grade);

        // Another spelling: shadda and hamza on the alef, none of the text's other marks.
        found = HadithStore.search(c, "nawawi", "إنّما الاعمال", 10);
        assertEquals("1", found.get(0).num);
        assertTrue(found.get(0).en.startsWith("Actions are but by intentions"));
        assertEquals("Sahih (An-Nawawi)", found.get(0).grade);

        // Upper-case I folds to i on a phone set to Turkish too.
        Locale phone = Locale.getDefault();
        // Under Turkish rules, String.toLowerCase() with the default locale turns "I" into a
        // dotless ı, so a search lowercased that way would never match "intentions".
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("1", HadithStore.search(c, "nawawi", "INTENTIONS", 10).get(0).num);
        } finally { Locale.setDefault(phone); }

        HadithStore.H seventh = HadithStore.byNumber(c, "nawawi", "7");
        assertEquals("الدِّينُ النَّصِيحَةُ", seventh.ar);
        assertEquals("The religion is sincerity.", seventh.en);
        // A number past the end of the collection yields null rather than an exception.
        assertNull(HadithStore.byNumber(c, "nawawi", "99"));
    }

    @Test public void aDamagedCopyIsDownloadedAgainAndAMissingOneFails() throws Exception {
        HadithStore.ensure(c, "nawawi");
        // fileFor takes an edition name such as "ara-nawawi", not a collection name. Writing an
        // unterminated JSON prefix leaves that edition unreadable.
        try (FileOutputStream out = new FileOutputStream(HadithStore.fileFor(c, "ara-nawawi"))) {
            out.write("{\"hadiths\": [{".getBytes());
        }
        // For hadith 7 to be found through its Arabic text, HadithStore must notice the unreadable
        // file and get a usable copy again.
        assertEquals("7", HadithStore.search(c, "nawawi", "النصيحة", 10).get(0).num);
        // The failed download must come back as an IOException rather than an empty result.
        assertThrows(IOException.class, () -> HadithStore.ensure(c, "bukhari"));
        // After the failure, no English edition file may remain on disk.
        assertFalse(HadithStore.fileFor(c, "eng-bukhari").exists());
    }
}
