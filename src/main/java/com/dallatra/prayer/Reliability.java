/*
 * Audits the phone's notification channels, exact-alarm permission, battery and standby limits,
 * alarm volume, Do Not Disturb, stored failure records and maker, and returns a list of findings,
 * each with an Intent for the matching settings screen. run builds the list in a fixed check order
 * and marks the severe items only after every check has run. worst, blockers and severeCount then
 * summarize any such list. The static ar flag selects the locale fmt uses for dates. noteMissed
 * and isMissed compare stored timestamps and write the missedAt record that run later reports.
 */
package com.dallatra.prayer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Audits the conditions that can stop the adhan on a phone and turns each finding
 *  into a fix that opens the matching system screen. */
public class Reliability {
    /**
     * Read only by fmt: when true, dates are formatted in an Arabic locale, otherwise in English;
     * being static, one setting applies to every call.
     */
    public static boolean ar;
    /**
     * Levels are compared by number: worst takes the maximum and blockers counts from WARN up, so
     * any new level must keep this ordering.
     */
    public static final int OK = 0, INFO = 1, WARN = 2, BAD = 3;

    /**
     * One finding with English and Arabic text for the problem and for its fix; level holds one of
     * the constants above, and severe stays false until the end of run sets it.
     */
    public static class Item {
        public int level;
        public String en, ar, fixEn, fixAr;
        public Intent fix;           // opens the right system screen
        public boolean deviceOnly;   // not auto-detectable: plain manual instruction
        /** True for findings that are counted as severe by {@link #severeCount}. */
        public boolean severe;
        Item(int level, String en, String ar, String fixEn, String fixAr, Intent fix, boolean deviceOnly) {
            this.level = level; this.en = en; this.ar = ar;
            this.fixEn = fixEn; this.fixAr = fixAr; this.fix = fix; this.deviceOnly = deviceOnly;
        }
    }

    /**
     * Checks run in the order below and the list keeps that order, not a severity order. Most
     * checks add at most one item; the channel loops can add one per listed channel. An empty list
     * means nothing was found.
     */
    public static List<Item> run(Context ctx) {
        List<Item> out = new ArrayList<>();
        // Called before any channel lookup; getNotificationChannel returns null for a channel that
        // does not exist, and every channel check below skips null.
        Notifs.channels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        AudioManager amgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        String pkg = ctx.getPackageName();

        // Alert channels muted at the OS level break the sound fallback.
        for (String id : new String[]{"adhan_alert", "adhan_fallback"}) {
            NotificationChannel c = nm.getNotificationChannel(id);
            // Only channels at high importance or above are tested here; a channel below high is
            // reported by the later importance loop instead, so these two conditions never both
            // fire for one channel.
            if (c != null && c.getImportance() >= NotificationManager.IMPORTANCE_HIGH && c.getSound() == null)
                out.add(new Item(WARN,
                    "The sound of a prayer notification channel is muted (" + c.getName()
                        + "). It is used when the adhan player cannot start",
                    "\u0635\u0648\u062a \u0642\u0646\u0627\u0629 \u0625\u0634\u0639\u0627\u0631 \u0627\u0644\u0635\u0644\u0627\u0629 \u0645\u0643\u062a\u0648\u0645. \u062a\u0633\u062a\u062e\u062f\u0645 \u0639\u0646\u062f \u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0623\u0630\u0627\u0646",
                    "Turn the channel sound on", "\u0641\u0639\u0644 \u0635\u0648\u062a \u0627\u0644\u0642\u0646\u0627\u0629",
                    new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, id), false));
        }
        // Pre-prayer reminders the phone would silently ignore.
        boolean pre = false;
        // Keys pre0 to pre5 default to -1, so only a stored value above zero counts; any one of
        // them, or a positive preMin, enables the check.
        for (int i = 0; i < 6; i++) if (Prefs.i(ctx, "pre" + i, -1) > 0) pre = true;
        if (Prefs.i(ctx, "preMin", 0) > 0) pre = true;
        NotificationChannel prc = nm.getNotificationChannel("pre_prayer");
        // Only importance none counts as off; a low but nonzero importance, or a missing channel,
        // adds nothing here.
        if (pre && prc != null && prc.getImportance() == NotificationManager.IMPORTANCE_NONE)
            out.add(new Item(WARN,
                "Pre-prayer reminders are on in the app but their notification channel is switched off in Android",
                "\u062a\u0630\u0643\u064a\u0631 \u0645\u0627 \u0642\u0628\u0644 \u0627\u0644\u0635\u0644\u0627\u0629 \u0645\u0641\u0639\u0644 \u0641\u064a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0643\u0646 \u0642\u0646\u0627\u062a\u0647 \u0645\u062a\u0648\u0642\u0641\u0629 \u0641\u064a \u0623\u0646\u062f\u0631\u0648\u064a\u062f",
                "Turn the channel on", "\u0641\u0639\u0644 \u0627\u0644\u0642\u0646\u0627\u0629",
                new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "pre_prayer"), false));

        // Do-Not-Disturb bypass enabled in the app without the OS grant.
        if (Prefs.b(ctx, "dndBypass", false) && !nm.isNotificationPolicyAccessGranted()) {
            // Compares only the app preference with the OS grant; the current Do Not Disturb mode
            // is checked separately further down.
            out.add(new Item(WARN,
                "Do Not Disturb bypass is turned on in the app, but Android has not given the app "
                + "Do Not Disturb access",
                "\u062a\u062c\u0627\u0648\u0632 \u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c \u0645\u0641\u0639\u0644 \u0641\u064a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0643\u0646 \u0623\u0646\u062f\u0631\u0648\u064a\u062f \u0644\u0645 \u064a\u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c",
                "Open the Do Not Disturb access screen",
                "\u0627\u0641\u062a\u062d \u0634\u0627\u0634\u0629 \u0635\u0644\u0627\u062d\u064a\u0629 \u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c",
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), false));
        }
        // Notifications entirely off.
        if (!nm.areNotificationsEnabled())
            out.add(new Item(BAD, "Notifications are turned off for this app",
                "\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0645\u062a\u0648\u0642\u0641\u0629 \u0644\u0647\u0630\u0627 \u0627\u0644\u062a\u0637\u0628\u064a\u0642",
                "Turn notifications on", "\u0641\u0639\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a",
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg), false));
        // Prayer channels below high importance do not pop on screen; importance none is off.
        for (String id : new String[]{"adhan_silent", "adhan_alert", "adhan_fallback"}) {
            NotificationChannel c = nm.getNotificationChannel(id);
            // Missing channels and channels already at high importance or above produce no item.
            if (c == null || c.getImportance() >= NotificationManager.IMPORTANCE_HIGH) continue;
            // Example: importance none gives a BAD item; importance default or low gives a WARN
            // item for the same channel.
            boolean off = c.getImportance() == NotificationManager.IMPORTANCE_NONE;
            out.add(new Item(off ? BAD : WARN,
                "Prayer notification channel is set low or off (" + c.getName() + ")",
                "\u0642\u0646\u0627\u0629 \u0625\u0634\u0639\u0627\u0631 \u0627\u0644\u0635\u0644\u0627\u0629 \u0645\u0646\u062e\u0641\u0636\u0629 \u0623\u0648 \u0645\u062a\u0648\u0642\u0641\u0629",
                "Set it to Urgent / Make sound and pop on screen",
                "\u0627\u062c\u0639\u0644\u0647\u0627 \u0639\u0627\u062c\u0644\u0629 \u0645\u0639 \u0638\u0647\u0648\u0631 \u0639\u0644\u0649 \u0627\u0644\u0634\u0627\u0634\u0629",
                new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, id), false));
        }
        // Exact alarms denied: the adhan becomes an inexact alarm in Doze.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            out.add(new Item(BAD,
                "Exact alarms are not allowed: the adhan uses an inexact alarm and can be late, especially in Doze",
                "\u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0627\u0644\u062f\u0642\u064a\u0642\u0629 \u063a\u064a\u0631 \u0645\u0633\u0645\u0648\u062d\u0629: \u0642\u062f \u064a\u062a\u0623\u062e\u0631 \u0627\u0644\u0623\u0630\u0627\u0646",
                "Allow \"Alarms & reminders\"",
                "\u0627\u0633\u0645\u062d \u0628\u0640 \u00ab\u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0648\u0627\u0644\u062a\u0630\u0643\u064a\u0631\u0627\u062a\u00bb",
                new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + pkg)), false));
        // Battery optimization still applied to the app.
        if (!pm.isIgnoringBatteryOptimizations(pkg))
            out.add(new Item(WARN, "Battery optimization is on for this app",
                "\u062a\u062d\u0633\u064a\u0646 \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u0645\u0641\u0639\u0644 \u0644\u0647\u0630\u0627 \u0627\u0644\u062a\u0637\u0628\u064a\u0642",
                "Set the app to Unrestricted / Don't optimize",
                "\u0627\u062e\u062a\u0631 \u00ab\u063a\u064a\u0631 \u0645\u0642\u064a\u062f\u00bb \u0623\u0648 \u00ab\u0639\u062f\u0645 \u0627\u0644\u062a\u062d\u0633\u064a\u0646\u00bb",
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), false));
        // isBackgroundRestricted exists from API 28; the version test comes first so older
        // releases never make the call.
        if (Build.VERSION.SDK_INT >= 28
                && ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted())
            out.add(new Item(BAD, "Background activity is restricted for this app",
                "\u0646\u0634\u0627\u0637 \u0627\u0644\u062e\u0644\u0641\u064a\u0629 \u0645\u0642\u064a\u062f \u0644\u0647\u0630\u0627 \u0627\u0644\u062a\u0637\u0628\u064a\u0642",
                "Open App info > Battery and allow background use",
                "\u0627\u0641\u062a\u062d \u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 > \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u0648\u0627\u0633\u0645\u062d \u0628\u0627\u0644\u062e\u0644\u0641\u064a\u0629",
                appSettings(ctx), false));
        // Android parks an unused app in the "restricted" standby bucket, which limits
        // background work and alarms.
        if (Build.VERSION.SDK_INT >= 28) try {
            // getAppStandbyBucket also needs API 28; any exception from this lookup is caught
            // below and drops only this finding, while the audit carries on.
            int bucket = ((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE))
                .getAppStandbyBucket();
            // Larger bucket constants mean stricter limits, so this matches the restricted bucket
            // and any stricter one.
            if (bucket >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
                out.add(new Item(BAD,
                    "App is in the Restricted standby bucket (alarms and background work are limited)",
                    "\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0641\u064a \u0641\u0626\u0629 \u00ab\u0645\u0642\u064a\u062f\u00bb",
                    "Open App info > Battery and set Unrestricted; open the app once a day",
                    "\u0627\u0636\u0628\u0637 \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u0639\u0644\u0649 \u063a\u064a\u0631 \u0645\u0642\u064a\u062f \u0648\u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u064a\u0648\u0645\u064a\u0627",
                    appSettings(ctx), false));
        } catch (Exception ignored) {}
        // The adhan plays on STREAM_ALARM: a zero alarm volume silences it.
        if (amgr.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
            out.add(new Item(BAD,
                "Alarm volume is zero: the adhan plays on the alarm volume and would be silent",
                "\u0645\u0633\u062a\u0648\u0649 \u0635\u0648\u062a \u0627\u0644\u0645\u0646\u0628\u0647 \u0635\u0641\u0631: \u0627\u0644\u0623\u0630\u0627\u0646 \u0633\u064a\u0643\u0648\u0646 \u0635\u0627\u0645\u062a\u0627",
                "Raise the alarm volume",
                "\u0627\u0631\u0641\u0639 \u0635\u0648\u062a \u0627\u0644\u0645\u0646\u0628\u0647",
                new Intent(Settings.ACTION_SOUND_SETTINGS), false));
        // Do Not Disturb that blocks alarms: warn if it is on with total silence.
        int filter = nm.getCurrentInterruptionFilter();
        // Three outcomes: total silence gives BAD; any other active filter, such as priority-only
        // or alarms-only, gives a device-only INFO item; all or unknown gives nothing.
        if (filter == NotificationManager.INTERRUPTION_FILTER_NONE)
            out.add(new Item(BAD, "Do Not Disturb is on with Total silence: alarms are blocked",
                "\u0648\u0636\u0639 \u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c \u0639\u0644\u0649 \u00ab\u0635\u0645\u062a \u062a\u0627\u0645\u00bb: \u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0645\u062d\u062c\u0648\u0628\u0629",
                "Change Do Not Disturb to allow alarms",
                "\u0627\u0633\u0645\u062d \u0628\u0627\u0644\u0645\u0646\u0628\u0647\u0627\u062a \u0641\u064a \u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c",
                new Intent(Settings.ACTION_SOUND_SETTINGS), false));
        else if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
                && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
            out.add(new Item(INFO,
                "Do Not Disturb is on. The adhan uses the alarm sound category; "
                + "check that your Do Not Disturb allows alarms",
                "\u0639\u062f\u0645 \u0627\u0644\u0625\u0632\u0639\u0627\u062c \u0645\u0641\u0639\u0644. \u062a\u0623\u0643\u062f \u0623\u0646\u0647 \u064a\u0633\u0645\u062d \u0628\u0627\u0644\u0645\u0646\u0628\u0647\u0627\u062a",
                "Open sound settings",
                "\u0627\u0641\u062a\u062d \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0635\u0648\u062a",
                new Intent(Settings.ACTION_SOUND_SETTINGS), true));
        // A recorded missed prayer alarm.
        long missed = parse(Prefs.s(ctx, "missedAt", ""));
        // parse turns an empty or corrupt missedAt into 0, which adds no item. This class writes
        // missedAt only in noteMissed and never clears it, so a stored miss is reported on every
        // run while it stays stored.
        if (missed > 0)
            out.add(new Item(BAD,
                "A prayer alarm due at " + fmt(missed)
                    + " was not delivered to the app. Common causes: force stop, phone off, "
                    + "battery manager",
                "\u0644\u0645 \u064a\u0635\u0644 \u062a\u0646\u0628\u064a\u0647 \u0635\u0644\u0627\u0629 \u0643\u0627\u0646 \u0645\u0648\u0639\u062f\u0647 " + fmt(missed)
                    + ". \u0627\u0644\u0623\u0633\u0628\u0627\u0628: \u0625\u064a\u0642\u0627\u0641 \u0625\u062c\u0628\u0627\u0631\u064a \u0623\u0648 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648 \u0645\u062f\u064a\u0631 \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629",
                "Do not force-stop the app; allow autostart and unrestricted battery",
                "\u0644\u0627 \u062a\u0648\u0642\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0625\u062c\u0628\u0627\u0631\u064a\u0627 \u0648\u0627\u0633\u0645\u062d \u0628\u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a",
                appSettings(ctx), false));
        // Last adhan that had to fall back to the notification sound ("time|reason").
        String lastFail = Prefs.s(ctx, "lastFail", "");
        // An empty lastFail means no fallback has been recorded.
        if (!lastFail.isEmpty()) {
            // Limit 2 splits only at the first pipe: "T|no focus|retry" gives f[0] = "T" and f[1]
            // = "no focus|retry".
            String[] f = lastFail.split("\\|", 2);
            // With no pipe, the English text shows "?" for the reason, while the Arabic text never
            // shows one. A time part that is not a number parses to 0 and prints as "-".
            out.add(new Item(BAD,
                "The adhan audio could not start at " + fmt(parse(f[0]))
                    + " (" + (f.length > 1 ? f[1] : "?") + "). A notification sound was used instead",
                "\u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u0635\u0648\u062a \u0627\u0644\u0623\u0630\u0627\u0646 \u0641\u064a " + fmt(parse(f[0]))
                    + ". \u0627\u0633\u062a\u062e\u062f\u0645 \u0635\u0648\u062a \u0627\u0644\u0625\u0634\u0639\u0627\u0631",
                "Allow unrestricted battery use and open the app",
                "\u0627\u0633\u0645\u062d \u0628\u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u063a\u064a\u0631 \u0627\u0644\u0645\u0642\u064a\u062f\u0629",
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), false));
        }
        // Manufacturer battery managers the app cannot detect: point to the brand's guide.
        String man = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Entries are matched as substrings of the lowercased maker name, in list order.
        for (String brand : OEM)
            if (man.contains(brand)) {
                // Marked device-only because no API here can detect such a manager; the link path
                // uses the matched list entry, not the raw maker string.
                out.add(new Item(INFO,
                    "Phone brand \"" + Build.MANUFACTURER + "\": its own autostart / battery "
                        + "manager can kill alarms and apps cannot detect it. Allow this app there",
                    "\u0647\u0627\u062a\u0641\u0643 (" + Build.MANUFACTURER + ") \u0641\u064a\u0647 \u0645\u062f\u064a\u0631 "
                        + "\u0628\u0637\u0627\u0631\u064a\u0629/\u062a\u0634\u063a\u064a\u0644 \u062a\u0644\u0642\u0627\u0626\u064a \u062e\u0627\u0635 \u0642\u062f "
                        + "\u064a\u0645\u0646\u0639 \u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a\u060c \u0648\u0644\u0627 \u064a\u0645\u0643\u0646 "
                        + "\u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0643\u062a\u0634\u0627\u0641\u0647. \u0627\u0633\u0645\u062d \u0644\u0644\u062a\u0637\u0628\u064a\u0642 \u0647\u0646\u0627\u0643",
                    "Open the guide for your brand (dontkillmyapp.com, third party)",
                    "\u0627\u0641\u062a\u062d \u062f\u0644\u064a\u0644 \u0647\u0627\u062a\u0641\u0643 (\u0645\u0648\u0642\u0639 \u062e\u0627\u0631\u062c\u064a)",
                    new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://dontkillmyapp.com/" + brand)), true));
                // Stops at the first match, so at most one maker item is added even if several
                // entries are contained in the name.
                break;
            }
        // Severity is keyed on the start of the English message, so rewording any of these four
        // messages changes which findings count. All four are BAD items; other BAD items, such as
        // zero volume or total silence, stay non-severe.
        for (Item it : out)
            it.severe = it.en.startsWith("Notifications are turned off")
                || it.en.startsWith("Exact alarms are not allowed")
                || it.en.startsWith("Background activity is restricted")
                || it.en.startsWith("App is in the Restricted standby bucket");
        return out;
    }

    /** Number of findings marked severe. */
    public static int severeCount(List<Item> items) {
        // The result depends on run having set severe; an empty list gives 0.
        int n = 0;
        for (Item it : items) if (it.severe) n++;
        return n;
    }

    /**
     * Lowercase entries, matched as substrings of the lowercased maker name. Each entry also
     * becomes the path of the guide link, so it must be usable as a URL path segment. Earlier
     * entries win when several match.
     */
    static final String[] OEM = {"xiaomi", "huawei", "oppo", "vivo", "oneplus", "samsung",
        "realme", "honor", "tecno", "infinix", "asus", "meizu", "nokia", "motorola",
        "sony", "lenovo"};

    /** App-info screen for this package. */
    static Intent appSettings(Context ctx) {
        // The package URI makes the details screen open for this app rather than for no particular
        // package.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + ctx.getPackageName()));
    }

    /**
     * Returns the highest level present; an empty list gives OK. Example: items at INFO and WARN
     * give WARN.
     */
    public static int worst(List<Item> items) {
        int w = OK;
        for (Item it : items) if (it.level > w) w = it.level;
        return w;
    }

    /** Number of findings at WARN level or above. */
    public static int blockers(List<Item> items) {
        // INFO items are not counted. Example: one INFO, one WARN and one BAD give 2.
        int n = 0;
        for (Item it : items) if (it.level >= WARN) n++;
        return n;
    }

    // Prefs store timestamps as String; a corrupt or missing value reads as 0.
    static long parse(String s) {
        // Negative numbers parse as they are; callers treat any value at or below zero as absent:
        // fmt prints "-", run skips missedAt and isMissed returns false.
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    public static String fmt(long ms) {
        // Zero or negative means no timestamp, shown as "-" rather than as a date near the epoch.
        if (ms <= 0) return "-";
        // A new formatter is built on each call in the device's default time zone, with the locale
        // taken from ar at call time.
        return new SimpleDateFormat("EEE d MMM HH:mm:ss",
            ar ? new Locale("ar") : Locale.ENGLISH).format(new Date(ms));
    }

    /** Records the scheduled prayer alarm as missed when it never fired. */
    public static void noteMissed(Context ctx) {
        // Both timestamps read as 0 when missing; a nextAt of 0 makes isMissed false, so nothing
        // is recorded before a next alarm time has been stored.
        long nextAt = parse(Prefs.s(ctx, "nextAt", ""));
        long lastFireAt = parse(Prefs.s(ctx, "lastFireAt", ""));
        // A detected miss overwrites any earlier missedAt; when no miss is detected, the stored
        // value is left unchanged.
        if (isMissed(nextAt, lastFireAt, System.currentTimeMillis()))
            Prefs.put(ctx, "missedAt", String.valueOf(nextAt));
    }

    /** Missed: the alarm was due more than two minutes ago and nothing fired from a
     *  minute before it onwards. */
    public static boolean isMissed(long nextAt, long lastFireAt, long now) {
        // Comparisons are strict. Example: nextAt 1,000,000 and now 1,200,000 pass the first test,
        // since 1,080,000 is later than nextAt. lastFireAt 900,000 is below 940,000, so the alarm
        // is missed. lastFireAt 950,000 counts as a fire and is not missed. A now exactly 120,000
        // after nextAt is not missed either.
        return nextAt > 0 && nextAt < now - 120_000 && lastFireAt < nextAt - 60_000;
    }
}
