package com.dallatra.prayer;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HadithStore {

    /**
     * The default of the "hadithUrl" pref. The tag and ".json" are appended, so "eng-bukhari"
     * fetches BASE + "eng-bukhari.json".
     */
    static final String BASE =
            "https://cdn.jsdelivr.net/gh/fawazahmed0/hadith-api@1/editions/";

    /** One entry: number, Arabic and English text, grade */
    public static class H {
        public String num = "";
        public String ar = "";
        public String en = "";
        public String grade = "";
    }

    // Collections: id, English name, Arabic name
    public static final String[][] COLLECTIONS = {
        {"bukhari",  "Sahih al-Bukhari",        "صحيح البخاري"},
        {"muslim",   "Sahih Muslim",            "صحيح مسلم"},
        {"nawawi",   "Forty Hadith of an-Nawawi","الأربعون النووية"},
        {"qudsi",    "Forty Hadith Qudsi",      "الأحاديث القدسية"},
        {"abudawud", "Sunan Abu Dawud",         "سنن أبي داود"},
        {"tirmidhi", "Jami at-Tirmidhi",        "جامع الترمذي"},
        {"nasai",    "Sunan an-Nasa'i",         "سنن النسائي"},
        {"ibnmajah", "Sunan Ibn Majah",         "سنن ابن ماجه"},
        {"malik",    "Muwatta Malik",           "موطأ مالك"},
    };

    /* On-device files */
    
    static java.io.File fileFor(Context c, String tag) {
        // For example, tag "ara-muslim" maps to hadith_ara-muslim.json in the app's files dir.
        return new java.io.File(c.getFilesDir(), "hadith_" + tag + ".json");
    }

    public static boolean cached(Context c, String id) {
        // True only when both editions are present.
        return fileFor(c, "eng-" + id).exists() && fileFor(c, "ara-" + id).exists();
    }

    /**
     * Download a single edition, storing via a .part temp file + rename so an interrupted
     * download can never masquerade as a complete one.
     */
    static void download(Context c, String tag) throws Exception {
        java.io.File f = fileFor(c, tag);
        // An existing file is treated as complete and not fetched again.
        if (f.exists()) return;
        java.io.File part = new java.io.File(f.getPath() + ".part");
        HttpURLConnection cx = (HttpURLConnection) new URL(Prefs.s(c, "hadithUrl", BASE) + tag + ".json").openConnection();
        cx.setConnectTimeout(15000);
        cx.setReadTimeout(60000);
        // A non-200 response closes the connection and throws before any .part file is created.
        int code = cx.getResponseCode();
        if (code != 200) { cx.disconnect(); throw new java.io.IOException("HTTP " + code); }
        try (InputStream in = cx.getInputStream();
             FileOutputStream fo = new FileOutputStream(part)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
        } catch (Exception e) { part.delete(); throw e; }
        long len = cx.getContentLength();
        // Content length is -1 when the server does not send it. Then the size is not checked.
        if (len != -1 && part.length() != len) { part.delete(); throw new java.io.IOException("truncated"); }
        if (!part.renameTo(f)) throw new java.io.IOException("rename");
    }

    /** Ensure both editions (English + Arabic) for a chosen collection are downloaded */
    public static void ensure(Context c, String id) throws Exception {
        // English is fetched first. If the Arabic download fails, cached stays false.
        download(c, "eng-" + id);
        download(c, "ara-" + id);
    }

    static HadithCore.Open open(final Context c, final String tag) {
        // Opens a new stream on every call. A missing file throws, which sends search and byNumber
        // into their retry path.
        return () -> new FileInputStream(fileFor(c, tag));
    }

    /**
     * Copies the fields into the store's own H type.
     */
    static H conv(HadithCore.H h) {
        H s = new H();
        s.num = h.num;
        s.ar = h.ar;
        s.en = h.en;
        s.grade = h.grade;
        return s;
    }

    static void dropCache(Context c, String id) {
        fileFor(c, "ara-" + id).delete();
        fileFor(c, "eng-" + id).delete();
    }

    /**
     * Search — if reading fails, delete the cached files, download them again and retry once.
     */
    public static List<H> search(Context c, String id, String query, int limit) throws Exception {
        try {
            return searchOnce(c, id, query, limit);
        } catch (Exception e) {
            // Any exception, including a parse error from a damaged file, causes a full
            // re-download. A second failure propagates.
            dropCache(c, id);
            ensure(c, id);
            return searchOnce(c, id, query, limit);
        }
    }

    static List<H> searchOnce(Context c, String id, String query, int limit) throws Exception {
        List<H> out = new ArrayList<>();
        for (HadithCore.H h : HadithCore.search(open(c, "ara-" + id), open(c, "eng-" + id), query, limit))
            out.add(conv(h));
        return out;
    }

    /** Look up one entry — in both the languages — by its number in the collection */
    public static H byNumber(Context c, String id, String num) throws Exception {
        try {
            return byNumberOnce(c, id, num);
        } catch (Exception e) {
            dropCache(c, id);
            ensure(c, id);
            return byNumberOnce(c, id, num);
        }
    }

    static H byNumberOnce(Context c, String id, String num) throws Exception {
        HadithCore.H h = HadithCore.byNumber(open(c, "ara-" + id), open(c, "eng-" + id), num);
        return h == null ? null : conv(h);
    }
}
