package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Locale;

/** Jobs 4 and 5: the adhan at prayer time, announced first, and its phone-call rules. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    final Context c = AppHost.app();

    @Before public void install() {
        AppHost.freshInstall();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    void prayer(int i) {
        c.sendBroadcast(new Intent(c, AlarmReceiver.class).setAction("PRAYER").putExtra("i", i)
                .putExtra("at", System.currentTimeMillis() - 5000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void thePrayerAlarmPlaysTheChosenVoiceAtItsVolumeAndReArms() throws Exception {
        Prefs.put(c, "muezzin2", "cc0");
        Prefs.put(c, "vol2", 60);
        prayer(2);
        assertTrue(Prefs.i(c, "lastFireLateS", -1) >= 5);
        assertTrue(AppHost.alarms().containsKey("PRAYER"));
        Intent adhan = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("الآن موعد أذان الظهر", adhan.getStringExtra("title"));

        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        AudioService s = Robolectric.buildService(AudioService.class, adhan).create().startCommand(0, 1).get();
        assertNull(s.mp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(s.mp.isPlaying());
        assertEquals(0.6f, shadowOf(s.mp).getLeftVolume(), 1e-6);
        assertEquals(DataSource.toDataSource(String.valueOf(c.getAssets().openFd("adhan/cc0.ogg").getStartOffset())),
                shadowOf(s.mp).getDataSource());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("adhan_silent", n.getChannelId());
        assertEquals("الآن موعد أذان الظهر", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void sunriseAndAMutedPrayerPostTheQuietNotice() {
        Prefs.put(c, "sound3", false);
        prayer(1);
        prayer(3);
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        assertEquals("الشروق", AppHost.posted(101).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("adhan_silent", AppHost.posted(103).getChannelId());
        assertEquals("القاهرة", AppHost.posted(103).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void aRefusedStartIsRecordedAndTheFallbackSounds() {
        AlarmReceiver r = new AlarmReceiver();
        r.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0));
        r.onReceive(AppHost.refusingForegroundStart(), new Intent("PRAYER").putExtra("i", 4));
        assertTrue(Prefs.s(c, "lastFail", "").endsWith("|IllegalStateException"));
        assertEquals("adhan_fallback", AppHost.posted(104).getChannelId());
    }

    @Test public void theAnnouncementIsSpokenBeforeTheAdhan() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        AudioService s = Robolectric.buildService(AudioService.class, new Intent("ADHAN").putExtra("prayer", 4))
                .create().startCommand(0, 1).get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("الآن موعد أذان المغرب", shadowOf(tts).getLastSpokenText());
        assertNull(s.mp);
        // The engine reports the utterance done on the main looper, and the adhan follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.mp.isPlaying());
    }

    @Test public void aCallLowersOrStopsTheAdhanWithoutTheAnnouncement() {
        ServiceController<AudioService> sc = Robolectric.buildService(AudioService.class,
                new Intent("ADHAN").putExtra("prayer", 4)).create();
        AudioService s = sc.get();
        AudioManager am = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_CALL);
        sc.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(0.2f, shadowOf(s.mp).getLeftVolume(), 1e-6);
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, shadowOf(s.mp).getLeftVolume(), 1e-6);

        Prefs.put(c, "callMode", "stop");
        sc.withIntent(new Intent("ADHAN")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, shadowOf(s.mp).getLeftVolume(), 1e-6);
        am.setMode(AudioManager.MODE_RINGTONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(s.mp);
        assertTrue(shadowOf(s).isStoppedBySelf());
        sc.withIntent(new Intent("ADHAN").putExtra("prayer", 4)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(s.mp);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
