/*
 * Drives AudioService with intents against a local HTTP server whose recitation is the file
 * stubs/data/audio/9/1.ogg. Every MediaPlayer here reports a 7000 ms duration. The tests cover
 * streaming a surah at a verse and caching it into QuranAudio's meta, size and done files, and the
 * TOGGLE, SEEK_VERSE, NEXT, PREV, PLAY_URL and STOP controls. They also cover resuming at the same
 * verse after the network drops and moving to the next surah on completion. The last tests cover
 * QuranAudio.Src's reads while its download continues, and how the cache is measured, purged and
 * cleared.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 14: recitation with verse timings, streamed from the stand-in, cached, and its controls. */
@RunWith(RobolectricTestRunner.class)
public class QuranAudioTest {
    final Context c = AppHost.app();
    HttpServer server;
    final byte[] audio;

    /**
     * The expected bytes are read through a relative path, so the tests must run from the project
     * directory.
     */
    public QuranAudioTest() throws Exception { audio = Files.readAllBytes(new File("stubs/data/audio/9/1.ogg").toPath()); }

    @Before public void serve() throws Exception {
        // A fresh install before each test clears any cached recitation left by an earlier test.
        AppHost.freshInstall();
        server = AppHost.stub();
        Prefs.put(c, "quranUrl", AppHost.base(server));
        Prefs.put(c, "lang", "en");
        // A fixed duration lets prepare finish, and seek positions are compared in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(7000, 0));
    }

    @After public void stop() { server.stop(0); }

    @Test public void streamsCachesAndIsControlled() throws Exception {
        ServiceController<AudioService> sc = Robolectric.buildService(AudioService.class,
                new Intent("PLAY_REC").putExtra("sid", 1).putExtra("verse", 3)).create().startCommand(0, 1);
        AudioService s = sc.get();
        // Streaming prepares asynchronously, so the test polls until playback starts.
        AppHost.await(() -> s.mp != null && s.mp.isPlaying());
        assertTrue(QuranAudio.metaFile(c, 9, 1).exists());
        assertEquals(audio.length, s.meta.size);
        // The ".s" file stores the full byte length as decimal text.
        assertEquals(String.valueOf(audio.length), new String(Files.readAllBytes(new File(QuranAudio.dir(c), "9_1.s").toPath())));
        // The stub timings start verse n at (n − 1) × 1000 ms, so verse 3 begins at 2000.
        assertEquals(2000, s.mp.getCurrentPosition());
        assertEquals("1. Al-Fatihah  الفاتحة", s.title);
        assertEquals("2. Al-Baqarah  البقرة", s.surahName(2));
        // The background download ends by writing the complete file to the done path.
        AppHost.await(() -> QuranAudio.done(c, 9, 1).exists());
        assertArrayEquals(audio, Files.readAllBytes(QuranAudio.done(c, 9, 1).toPath()));

        sc.withIntent(new Intent("PLAY_REC").putExtra("sid", 1)).startCommand(0, 2);
        AppHost.await(() -> s.mp != null && s.mp.isPlaying());
        // Once the done file exists, a replay plays from it instead of the URL.
        assertEquals(DataSource.toDataSource(QuranAudio.done(c, 9, 1).getAbsolutePath()), shadowOf(s.mp).getDataSource());
        sc.withIntent(new Intent("SEEK_VERSE").putExtra("verse", 5)).startCommand(0, 3);
        // Verse 5 starts at (5 − 1) × 1000 = 4000 ms.
        assertEquals(4000, s.mp.getCurrentPosition());
        assertEquals(5, s.currentVerse(1));
        sc.withIntent(new Intent("TOGGLE")).startCommand(0, 4);
        assertFalse(s.mp.isPlaying());
        sc.withIntent(new Intent("NEXT")).startCommand(0, 5);
        // sid already reads 2 when the failure toast appears, because the server cannot supply
        // surah 2 and nothing is cached for it.
        assertEquals(2, s.sid);
        AppHost.await(() -> "This recitation needs an internet connection the first time.".equals(ShadowToast.getTextOfLatestToast()));
        sc.withIntent(new Intent("PREV")).startCommand(0, 6);
        // PREV returns to surah 1, which plays from the cache.
        AppHost.await(() -> s.sid == 1 && s.mp != null && s.mp.isPlaying());
        String url = AppHost.base(server) + "audio/9/1.ogg";
        sc.withIntent(new Intent("PLAY_URL").putExtra("url", url).putExtra("title", "stream")).startCommand(0, 7);
        AppHost.await(() -> s.mp != null && s.mp.isPlaying());
        // PLAY_URL uses the URL itself as the source, not the cache.
        assertEquals(DataSource.toDataSource(url), shadowOf(s.mp).getDataSource());
        sc.withIntent(new Intent("STOP")).startCommand(0, 8);
        // STOP releases and clears the player and stops the service itself.
        assertNull(s.mp);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void aDroppedConnectionResumesAtTheVerseAndTheNextSurahFollows() throws Exception {
        // "cont" asks the service to go on to the next surah when this one completes.
        AudioService s = Robolectric.buildService(AudioService.class, new Intent("PLAY_REC").putExtra("sid", 1)
                .putExtra("verse", 4).putExtra("cont", true)).create().startCommand(0, 1).get();
        AppHost.await(() -> s.mp != null && s.mp.isPlaying());
        // An IO error drops the player and leaves a network callback registered to wait for a
        // connection.
        shadowOf(s.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertNull(s.mp);
        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = cm.getActiveNetwork();
        cb.onAvailable(net);   // the network still up at the failure, reported as the watch starts
        shadowOf(Looper.getMainLooper()).idle();
        // A network that is already up when the watch starts must not end the watch.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(cb));
        cb.onLost(net);
        cb.onAvailable(net);
        AppHost.await(() -> s.mp != null && s.mp.isPlaying());
        // Coming back after a loss resumes at verse 4, which is (4 − 1) × 1000 = 3000 ms.
        assertEquals(3000, s.mp.getCurrentPosition());
        shadowOf(s.mp).invokeCompletionListener();
        // With "cont", completion moves on to surah 2.
        assertEquals(2, s.sid);
    }

    @Test public void theSourceResumesAPartAndServesReadsAsTheDownloadGrows() throws Exception {
        File part = QuranAudio.part(c, 9, 1), done = QuranAudio.done(c, 9, 1);
        // A part file holding the first 1000 bytes stands for an interrupted download.
        try (FileOutputStream out = new FileOutputStream(part)) { out.write(audio, 0, 1000); }
        QuranAudio.Src src = new QuranAudio.Src(part, done, AppHost.base(server) + "audio/9/1.ogg", audio.length);
        byte[] tail = new byte[10];
        // A read near the end, beyond the 1000 bytes on disk, must still return the exact bytes,
        // taken from the server.
        assertEquals(10, src.readAt(audio.length - 10, tail, 0, 10));
        assertArrayEquals(Arrays.copyOfRange(audio, audio.length - 10, audio.length), tail);
        // A read at or past the total length returns -1, as for end of stream.
        assertEquals(-1, src.readAt(audio.length, tail, 0, 10));
        // The download resumes in the background and ends with the done file holding the whole
        // recording.
        AppHost.await(() -> done.exists());
        assertArrayEquals(audio, Files.readAllBytes(done.toPath()));
    }

    @Test public void theCacheIsMeasuredPurgedAndCleared() throws Exception {
        File old = QuranAudio.done(c, 9, 2), fresh = QuranAudio.done(c, 9, 3);
        Files.write(old.toPath(), new byte[300]);
        Files.write(fresh.toPath(), new byte[200]);
        // used sums the done files: 300 + 200 = 500 bytes.
        assertEquals(500, QuranAudio.used(c));
        // Eight days back puts the file past purge's age limit.
        old.setLastModified(System.currentTimeMillis() - 8 * 86_400_000L);
        Prefs.put(c, "keeprec", true);
        // With "keeprec" on, purge keeps old recordings.
        QuranAudio.purge(c);
        assertTrue(old.exists());
        Prefs.put(c, "keeprec", false);
        QuranAudio.purge(c);
        assertFalse(old.exists());
        assertEquals(200, QuranAudio.used(c));
        // clear removes every cached recording whatever its age.
        QuranAudio.clear(c);
        assertEquals(0, QuranAudio.used(c));
    }
}
