package com.dallatra.prayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;

/** Notification channels and posting.
 *  The prayer-time channels are silent because the app plays the adhan itself;
 *  adhan_alert (system sound) and adhan_fallback (adhan audio as the channel sound)
 *  cover the case where the app's adhan cannot start. */
public class Notifs {
    public static final String CH_ADHAN = "adhan_silent";   // no sound; the adhan plays from the app
    public static final String CH_ADHAN_DND = "adhan_dnd";   // silent channel that bypasses Do Not Disturb (needs policy access)
    public static final String CH_ALERT = "adhan_alert"; // system alert sound, for when the app's adhan can't start
    public static final String CH_ADHANFB = "adhan_fallback"; // the adhan audio as the channel sound, for when the player can't start
    public static final String CH_ZPOP = "azkar_popup"; // silent, non-vibrating pop-up banners
    public static final String CH_ADHAN_QUIET = "adhan_quiet"; // default importance → no heads-up banner
    public static final String CH_ADHAN_MIN = "adhan_min"; // MIN importance → no status-bar notification
    public static final String CH_PLAY = "play"; // audio playback
    public static final String CH_AZKAR = "azkar";
    public static final String CH_PRE = "pre_prayer"; // quiet pre-prayer reminder channel
    public static final String CH_UPD = "app_updates"; // app update notices

    /**
     * Runs on every post. Creating a channel that already exists only refreshes its name and
     * description. The system keeps the sound, vibration and importance the channel was first
     * created with, so changing them here does not affect installs that already have the channel.
     */
    public static void channels(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel a = new NotificationChannel(CH_ADHAN,
                Lang.t(c, "Prayer time (adhan plays from the app)", "وقت الصلاة (الأذان يشغل من التطبيق)"), NotificationManager.IMPORTANCE_HIGH);
        a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        a.setSound(null, null);                   // suppressed — the app plays the Adhan
        nm.createNotificationChannel(a);
        // The DND channel is created only once policy access is granted. post() checks that the
        // channel exists before routing to it.
        if (nm.isNotificationPolicyAccessGranted()) {
            NotificationChannel priority = new NotificationChannel(CH_ADHAN_DND,
                    Lang.t(c, "Prayer time (may pass Do Not Disturb priority mode)", "وقت الصلاة (قد يتجاوز وضع عدم الإزعاج)"),
                    NotificationManager.IMPORTANCE_HIGH);
            priority.setSound(null, null);        // suppressed — the app plays the Adhan
            priority.setBypassDnd(true);
            priority.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(priority);
        }
        // alert channel with the default system sound, used if the adhan can't start
        NotificationChannel alert = new NotificationChannel(CH_ALERT,
                Lang.t(c, "Prayer time alert sound (used if adhan audio cannot start)", "صوت تنبيه وقت الصلاة (عند تعذر تشغيل الأذان)"), NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(alert);
        // Fallback adhan channel: the adhan audio as the channel sound, used if the adhan player can't start.
        NotificationChannel afb = new NotificationChannel(CH_ADHANFB,
                Lang.t(c, "Prayer time: adhan sound by notification (used if the adhan player cannot start)", "وقت الصلاة: صوت الأذان من الإشعار (عند تعذر مشغل الأذان)"), NotificationManager.IMPORTANCE_HIGH);
        // This raw resource is fixed into the channel sound when the channel is first created.
        // Renaming the file leaves existing channels pointing at a missing sound.
        Uri adhanUri = Uri.parse("android.resource://" + c.getPackageName() + "/raw/adhan_fallback");
        // USAGE_ALARM puts the channel sound on the alarm stream rather than the notification
        // stream.
        afb.setSound(adhanUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        nm.createNotificationChannel(afb);
        NotificationChannel z = new NotificationChannel(CH_AZKAR, Lang.t(c, "Azkar reminders", "تذكير الأذكار"), NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(z);
        NotificationChannel upd = new NotificationChannel(CH_UPD, Lang.t(c, "App updates", "تحديثات التطبيق"), NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(upd);
        NotificationChannel pre = new NotificationChannel(CH_PRE, Lang.t(c, "Pre-prayer reminder (quiet)", "تذكير قبل الصلاة (هادئ)"), NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(pre);
        // azkar pop-up: high importance for the banner, but no sound and no vibration
        NotificationChannel zp = new NotificationChannel(CH_ZPOP, Lang.t(c, "Azkar pop-up banner (silent)", "شريط الأذكار المنبثق (صامت)"), NotificationManager.IMPORTANCE_HIGH);
        zp.setSound(null, null);
        zp.enableVibration(false);
        nm.createNotificationChannel(zp);
        // prayer channel without a heads-up banner (default importance)
        NotificationChannel aq = new NotificationChannel(CH_ADHAN_QUIET, Lang.t(c, "Prayer time, no pop-up banner (adhan plays from the app)", "وقت الصلاة بلا شريط منبثق (الأذان يشغل من التطبيق)"), NotificationManager.IMPORTANCE_DEFAULT);
        aq.setSound(null, null);
        aq.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(aq);
        // prayer channel without a status-bar notification (MIN importance)
        NotificationChannel am = new NotificationChannel(CH_ADHAN_MIN, Lang.t(c, "Prayer time, no top-bar notification (adhan plays from the app)", "وقت الصلاة بلا إشعار في الشريط العلوي (الأذان يشغل من التطبيق)"), NotificationManager.IMPORTANCE_MIN);
        am.setSound(null, null);
        nm.createNotificationChannel(am);
        // audio playback channel
        NotificationChannel play = new NotificationChannel(CH_PLAY, Lang.t(c, "Audio playback", "تشغيل الصوت"), NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(play);
    }

    /** Resolve the channel for an adhan post, honoring the user's prayer-notification sub-toggles
     *  (top-bar notification / heads-up banner). Non-adhan channels pass through untouched. */
    public static String adhanCh(Context c, String ch) {
        // A disabled top bar wins over a disabled banner, giving MIN importance. Either remap
        // drops the DND channel's bypass.
        if (ch.equals(CH_ADHAN) || ch.equals(CH_ADHAN_DND)) {
            if (!Prefs.b(c, "topBar", true)) return CH_ADHAN_MIN;
            if (!Prefs.b(c, "headsUp", true)) return CH_ADHAN_QUIET;
        }
        return ch;
    }

    /** Broadcast intent that dismisses this notification id (handled by CloseReceiver). */
    public static PendingIntent closeIntent(Context c, int id) {
        // Intent equality ignores extras, so the request code keeps each id's close intent
        // separate. For example, id 200 uses 5200. Otherwise FLAG_UPDATE_CURRENT would overwrite
        // another notification's "id" extra.
        return PendingIntent.getBroadcast(c, id + 5000,
                new Intent(c, CloseReceiver.class).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent open(Context c) {
        // Every notification shares request code 0 and opens the same activity.
        return PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cached for the life of the process. A null result from Ui.logo is retried on the next call.
     */
    private static Bitmap bigIcon, bigPicBitmap;

    public static Bitmap largeIcon(Context c) {
        if (bigIcon == null) bigIcon = Ui.logo(c, 96);     // small in the shade corner
        return bigIcon;
    }
    /** Large logo for the BigPictureStyle "picture" area. */
    public static Bitmap bigPic(Context c) {
        if (bigPicBitmap == null) bigPicBitmap = Ui.logo(c, 512);
        return bigPicBitmap;
    }

    public static void look(Context c, Notification.Builder b, boolean colorized) {
        // monochrome logo status-bar icon, tinted with the accent colour
        b.setSmallIcon(R.drawable.ic_stat_logo)
                .setColor(colorized ? 0xFF12302A : 0xFF2BB673)
                .setShowWhen(true);
        Bitmap li = largeIcon(c);
        if (li != null) b.setLargeIcon(li);
        if (colorized) b.setColorized(true);
    }

    public static void post(Context c, String ch, int id, String title, String text) {
        // Makes sure the channels exist, including the DND one once access is granted, before the
        // builder names one of them.
        channels(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only CH_ADHAN is moved to DND. This needs the pref, the policy access and the channel
        // itself, which exists only if access was granted when channels() last ran.
        if (ch.equals(CH_ADHAN) && Prefs.b(c, "dndBypass", false)
                && nm.isNotificationPolicyAccessGranted() && nm.getNotificationChannel(CH_ADHAN_DND) != null)
            ch = CH_ADHAN_DND;
        // Computed from the channel before the adhanCh remap, so posts moved to the quiet or MIN
        // channels still count as alarms.
        boolean alarmish = ch.equals(CH_ADHAN) || ch.equals(CH_ADHAN_DND) || ch.equals(CH_ALERT) || ch.equals(CH_ADHANFB);
        // full-screen takeover only for the adhan/adhanfb prayer-time posts (never alerts) — gated by fsi
        boolean prayerTime = ch.equals(CH_ADHAN) || ch.equals(CH_ADHAN_DND) || ch.equals(CH_ADHANFB);
        String postCh = adhanCh(c, ch);                  // only the silent/DND adhan channels are remapped
        // ids 200 and 77 get the plain text style instead of the big picture
        Notification.Builder b = new Notification.Builder(c, postCh)
                .setContentTitle(title).setContentText(text)
                .setStyle(bigPic(c) != null && id != 200 && id != 77
                        ? new Notification.BigPictureStyle().bigPicture(bigPic(c)).bigLargeIcon((Bitmap) null).setSummaryText(text)
                        : new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open(c)).setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, Lang.t(c, "Close", "إغلاق"), closeIntent(c, id)).build());
        look(c, b, false);
        // Checked on the remapped channel. The timeout is in milliseconds.
        if (postCh.equals(CH_ZPOP)) b.setTimeoutAfter(30000); // azkar pop-ups vanish after 30s
        if (alarmish) b.setCategory(Notification.CATEGORY_ALARM);
        // full-screen intent for prayer-time posts (gated by prefs "fsi", off by default)
        if (Prefs.b(c, "fsi", false) && prayerTime)
            b.setFullScreenIntent(open(c), true);
        nm.notify(id, b.build());
    }
}
