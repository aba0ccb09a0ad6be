/*
 * Supplies chapter recitation audio for the reciter chosen in the saved preferences. meta loads
 * the chapter's audio URL, byte size and per-verse millisecond ranges from quran.com, keeping the
 * JSON on disk, and verseAt maps a playback position to a verse. Src downloads the MP3 on its own
 * thread into a .p file that readers can play while it grows, resumes with an HTTP Range request,
 * and renames the file to .a once a positive expected size is reached. All cache files share one
 * directory keyed by reciter and chapter, which purge, used and clear each scan as a whole.
 */
package com.dallatra.prayer;

import android.content.Context;
import android.media.MediaDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-reciter Quran audio via quran.com:
 *  the verse-timestamps description is cached on disk, the MP3 is fetched in
 *  the background while MediaPlayer plays through {@link Src}, a seekable
 *  MediaDataSource over the growing background download. */
public class QuranAudio {

    /**
     * IDS, EN and AR are parallel: index i in each refers to the same reciter, and IDS[0] is the
     * default.
     */
    public static final int[] IDS = {9, 7, 6, 3, 10, 2, 4, 5};
    public static final String[] EN = {
        "Muhammad Siddiq Al-Minshawi (Murattal)", "Mishari Alafasy",
        "Mahmoud Khalil Al-Husary (Murattal)", "Abdur-Rahman As-Sudais",
        "Saud Ash-Shuraim", "Abdul Basit Abdul Samad (Murattal)",
        "Abu Bakr Al-Shatri", "Hani Ar-Rifai"};
    public static final String[] AR = {
        "محمد صديق المنشاوي (مرتل)", "مشاري العفاسي",
        "محمود خليل الحصري (مرتل)", "عبد الرحمن السديس",
        "سعود الشريم", "عبد الباسط عبد الصمد (مرتل)",
        "أبو بكر الشاطري", "هاني الرفاعي"};

    /**
     * Returns the saved id only if it appears in IDS, so an unknown stored value falls back to
     * IDS[0].
     */
    public static int rec(Context c) {
        int r = Prefs.i(c, "qrec", IDS[0]);
        for (int id : IDS) if (id == r) return r;
        return IDS[0];
    }

    /**
     * Finds the index of rec's id in IDS and returns the name at that index, choosing the Arabic
     * list when ar is true.
     */
    public static String recName(Context c, boolean ar) {
        int id = rec(c);
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) return ar ? AR[i] : EN[i];
        }
        return "";
    }

    /**
     * When true, purge(Context) does nothing and cached recitations are kept.
     */
    public static boolean keep(Context c) { return Prefs.b(c, "keeprec", false); }

    // ---- cache (files/rec): {id}_{ch}.a finished mp3, .p in-flight,
    //      .j timestamps json, .s recorded size. Weekly purge. ----

    public static File dir(Context c) { File d = new File(c.getFilesDir(), "rec"); d.mkdirs(); return d; }

    /**
     * Reciter 7, chapter 1 gives "7_1", so its finished file is "7_1.a".
     */
    static String key(int id, int ch) { return id + "_" + ch; }

    public static File done(Context c, int id, int ch) { return new File(dir(c), key(id, ch) + ".a"); }

    public static File part(Context c, int id, int ch) { return new File(dir(c), key(id, ch) + ".p"); }

    public static File metaFile(Context c, int id, int ch) { return new File(dir(c), key(id, ch) + ".j"); }

    /**
     * One week in milliseconds, 604,800,000.
     */
    static final long WEEK = 7 * 24 * 3600 * 1000L;

    /** Removes anything not touched for a week (skipped entirely when the
     *  user opted to keep recitations). */
    public static void purge(Context c) {
        if (keep(c)) return;
        purge(dir(c), System.currentTimeMillis());
    }

    /**
     * Deletes every file in the directory whose last-modified time is more than WEEK before now,
     * whatever its extension. listFiles returns null when the directory cannot be listed, which
     * ends the call.
     */
    public static void purge(File dir, long now) {
        File[] all = dir.listFiles();
        if (all == null) return;
        for (File f : all) if (now - f.lastModified() > WEEK) f.delete();
    }

    /**
     * Includes in-flight parts and cached JSON and size files as well as finished audio.
     */
    public static long used(Context c) {
        long s = 0;
        File[] ls = dir(c).listFiles();
        if (ls != null) for (File f : ls) s += f.length();
        return s;
    }

    public static void clear(Context c) {
        File[] ls = dir(c).listFiles();
        if (ls != null) for (File f : ls) f.delete();
    }

    /**
     * Below 1,048,576 bytes the result is whole KB, truncated, so 1,500 gives "1 KB". From that
     * point up it is MB with one decimal, so 1,572,864 gives "1.5 MB". The English locale keeps
     * the decimal point a dot.
     */
    public static String size(long b) {
        return b >= 1024 * 1024
                ? String.format(Locale.ENGLISH, "%.1f MB", b / (1024.0 * 1024.0))
                : String.format(Locale.ENGLISH, "%d KB", b / 1024);
    }

    // ---- timestamps description (cached on disk) ----

    public static class Meta {
        public String url;
        public long size;
        /**
         * Both arrays have one slot per timestamp entry plus an unused slot 0.
         */
        public long[] from, to;  // index = verse number (1-based)

        /**
         * Equals the number of timestamp entries, not the number of slots that were filled.
         */
        public int verses() { return from.length - 1; }
    }

    /**
     * Reads the disk cache first. The network path writes the JSON to disk before parsing it, so
     * an unparseable response is cached too, fails the cache read on the next call and is fetched
     * again. The base URL can be overridden with the quranUrl preference.
     */
    public static Meta meta(Context c, int id, int ch) throws IOException {
        File f = metaFile(c, id, ch);
        if (f.exists()) {
            // An unreadable or damaged cache falls through to the network.
            try { return parse(read(new FileInputStream(f))); } catch (Exception ignored) {}
        }
        HttpURLConnection con = (HttpURLConnection) new URL(
                Prefs.s(c, "quranUrl", "https://api.quran.com/api/v4/") + "chapter_recitations/" + id + "/" + ch
                + "?segments=true").openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(20000);
        con.setRequestProperty("User-Agent", "DallatraPrayer/1.0");
        int code = con.getResponseCode();
        if (code != 200) { con.disconnect(); throw new IOException("HTTP " + code); }
        String json = read(con.getInputStream());
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(json.getBytes("UTF-8")); }
        catch (Exception ignored) {}
        return parse(json);
    }

    public static Meta parse(String json) throws IOException {
        try {
            JSONObject af = new JSONObject(json).getJSONObject("audio_file");
            Meta m = new Meta();
            m.url = af.getString("audio_url");
            // A missing file_size gives 0, which the rest of the code treats as an unknown size.
            m.size = (long) af.optDouble("file_size", 0);
            JSONArray ts = af.getJSONArray("timestamps");
            int count = ts.length();
            m.from = new long[count + 1];
            m.to = new long[count + 1];
            for (int i = 0; i < count; i++) {
                JSONObject o = ts.getJSONObject(i);
                String vk = o.getString("verse_key");
                // A verse_key of "2:255" yields 255. A verse outside 1..count is skipped, and its
                // slots stay 0.
                int verse = Integer.parseInt(vk.substring(vk.indexOf(':') + 1));
                if (verse < 1 || verse > count) continue;
                m.from[verse] = o.getLong("timestamp_from");
                m.to[verse] = o.getLong("timestamp_to");
            }
            return m;
        } catch (Exception e) {
            // Any JSON or number-format error is reported as this single IOException.
            throw new IOException("bad description");
        }
    }

    /** Verse playing at a given playback position, or 0 before the first. */
    public static int verseAt(Meta m, long posMs) {
        // Returns the last verse whose start is at or before posMs, stopping at the first that
        // starts later. With from = {0, 0, 5000, 9000} and posMs 6000, the result is 2.
        int v = 0;
        for (int i = 1; i < m.from.length && m.from[i] <= posMs; i++) v = i;
        return v;
    }

    /** Asks the server for the real Content-Length with a HEAD request and
     *  caches it; falls back to the cached value when the request fails. */
    public static long realSize(Context c, int id, int ch, String url) throws IOException {
        // Holds the length as decimal text.
        File cache = new File(dir(c), key(id, ch) + ".s");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("User-Agent", "DallatraPrayer/1.0");
            int code = con.getResponseCode();
            if (code != 200) { con.disconnect(); throw new IOException("HTTP " + code); }
            long len = con.getContentLengthLong();
            // A non-positive value means the response carried no Content-Length.
            if (len <= 0) throw new IOException("no size");
            try (FileOutputStream o = new FileOutputStream(cache)) { o.write(Long.toString(len).getBytes("UTF-8")); }
            catch (Exception ignored) {}
            return len;
        } catch (IOException e) {
            // On any failure the cached length is used if it can be read; otherwise the original
            // exception is rethrown.
            if (cache.exists()) {
                try { return Long.parseLong(read(new FileInputStream(cache)).trim()); }
                catch (Exception ignored) {}
            }
            throw e;
        }
    }

    // ---- streaming source over the growing background download ----

    public static class Src extends MediaDataSource {
        final File part, done;  // in-flight part + finished file
        final String url;
        long size;
        /**
         * Bytes already written to part. The download thread raises it under the lock, and readAt
         * reads it.
         */
        volatile long have;
        volatile boolean finished, failed, closed;
        Thread th;

        public Src(File part, File done, String url, long size) {
            this.part = part;
            this.done = done;
            this.url = url;
            this.size = size;
            // Resumes from the length of an existing part, and the download starts as soon as the
            // object is built.
            this.have = part.exists() ? part.length() : 0;
            start();
        }

        /** Begin/continue the background download (resumes if .p exists). */
        public synchronized void start() {
            // Keeps at most one download thread per Src; calling start again after a failure
            // retries from the current have.
            if (th != null && th.isAlive()) return;
            failed = false;
            th = new Thread(() -> {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(20000);
                    con.setRequestProperty("User-Agent", "DallatraPrayer/1.0");
                    if (have > 0) con.setRequestProperty("Range", "bytes=" + have + "-");
                    int code = con.getResponseCode();
                    // 416 means the requested range is beyond the server's file. The part is
                    // deleted and this attempt fails, so the next start begins at byte 0.
                    if (code == 416 && have > 0) { // stale part → start over
                        have = 0;
                        part.delete();
                        throw new IOException("stale part discarded");
                    }
                    if (code != 200 && code != 206) throw new IOException("HTTP " + code);
                    long len = con.getContentLengthLong();
                    // A 200 reply to a Range request carries the whole body, so writing restarts
                    // at byte 0.
                    if (code == 200 && have > 0) { // server ignored resume → restart
                        have = 0;
                        part.delete();
                    }
                    // A 206 length counts only the remaining bytes: have 1,000,000 plus len
                    // 3,000,000 gives a size of 4,000,000. A 200 length is the whole file.
                    if (len > 0) size = (code == 206 ? have : 0) + len;
                    try (InputStream in = con.getInputStream();
                         RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                        out.seek(have);
                        byte[] b = new byte[32768];
                        int n;
                        while (!closed && (n = in.read(b)) > 0) {
                            out.write(b, 0, n);
                            // The count is updated under the lock, and notifyAll wakes readers
                            // blocked in readAt.
                            synchronized (this) { have += n; notifyAll(); }
                        }
                    }
                    // The download counts as complete only if a positive size has been reached. A
                    // shortfall marks it failed unless the source was closed.
                    if (!closed && have >= size && size > 0) {
                        // Renamed and marked finished under readAt's lock, so a reader never
                        // picks the part after it is gone.
                        synchronized (this) { part.renameTo(done); finished = true; }
                        done.setLastModified(System.currentTimeMillis());
                    } else if (!closed) {
                        failed = true;
                    }
                } catch (Exception e) {
                    failed = true;
                }
                // Wakes any waiting reader so it sees failed or finished.
                synchronized (this) { notifyAll(); }
            });
            th.start();
        }

        @Override
        public int readAt(long pos, byte[] buf, int off, int n) throws IOException {
            // With a known size, a read starting at or past the end reports end of stream.
            if (pos >= size && size > 0) return -1;
            synchronized (this) {
                // Waits for bytes up to pos + n, capped at size. With an unknown size it waits for
                // the full n bytes.
                long needEnd = Math.min(pos + n, size > 0 ? size : pos + n);
                // wait releases the lock so the download thread can advance have; the 500 ms
                // timeout re-checks the loop condition anyway.
                while (have < needEnd && !failed && !closed) {
                    try { wait(500); } catch (InterruptedException e) { throw new IOException("interrupted"); }
                }
                // It throws only when not even the byte at pos exists, so data already downloaded
                // is still served after a failure.
                if (have < pos + 1) {
                    if (failed || closed) throw new IOException("stream ended");
                }
                // Once finished, the part has been renamed, so reads go to the finished file. The
                // file is picked and opened under the lock the rename takes.
                try (RandomAccessFile r = new RandomAccessFile(finished ? done : part, "r")) {
                    r.seek(pos);
                    // Never reads past have: with pos 100, have 150 and n 4096, it reads 50 bytes.
                    int got = r.read(buf, off, (int) Math.min(n, Math.max(0, have - pos)));
                    return got > 0 ? got : -1;
                }
            }
        }

        /**
         * A size of -1 tells MediaPlayer the length is unknown.
         */
        @Override public long getSize() { return size > 0 ? size : -1; }

        /**
         * Stops the download loop and wakes waiting readers. The part file stays on disk, so a
         * later Src can resume from it.
         */
        @Override public void close() { closed = true; synchronized (this) { notifyAll(); } }

        /**
         * A failure does not count once the file has finished.
         */
        public boolean isFailed() { return failed && !finished; }
    }

    /**
     * Reads the stream to its end, closes it, and decodes the bytes as UTF-8.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream s = in; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = s.read(b)) > 0) o.write(b, 0, n);
            return o.toString("UTF-8");
        }
    }
}
