package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/** Job 8: the azkar reminder posts a zikr from the built-in set and can speak it. */
@RunWith(RobolectricTestRunner.class)
public class AzkarAlarmTest {
    final Context c = AppHost.app();

    @Test public void postsABuiltInZikrAndSpeaksIt() {
        AppHost.freshInstall();
        Prefs.put(c, "azkarVoice", true);
        Prefs.put(c, "azkarEvery", 60);
        c.sendBroadcast(new Intent(c, AlarmReceiver.class).setAction("AZKAR"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = AppHost.posted(200);
        String title = n.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(Arrays.asList("أذكار الصباح", "أذكار بعد الصلاة", "أذكار النوم").contains(title));
        assertTrue(AppHost.alarms().containsKey("AZKAR"));

        Intent speak = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("SPEAK", speak.getAction());
        assertEquals(title, speak.getStringExtra("title"));
        ServiceController<AudioService> sc = Robolectric.buildService(AudioService.class, speak).create().startCommand(0, 1);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(speak.getStringExtra("text"), shadowOf(tts).getLastSpokenText());
        assertEquals(n.extras.getString(Notification.EXTRA_TEXT), speak.getStringExtra("text"));

        // A second narration while the first still speaks shuts the first engine down.
        sc.startCommand(0, 2);
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test public void ownTextsAreUsedWhenChosen() {
        AppHost.freshInstall();
        Prefs.put(c, "myAzkar", "one\u0001two");
        Prefs.put(c, "azkarSrc", 1);
        Prefs.put(c, "lang", "en");
        c.sendBroadcast(new Intent(c, AlarmReceiver.class).setAction("AZKAR"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = AppHost.posted(200);
        assertEquals("My azkar", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Arrays.asList("one", "two").contains(n.extras.getString(Notification.EXTRA_TEXT)));
    }
}
