package com.dallatra.prayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;

import java.time.LocalDate;
import java.util.Map;

public class Prefs {
    /** App preferences, read from a DEVICE-PROTECTED copy so they are readable before the
     *  user's first unlock after a reboot. The credential-protected file "p" is copied
     *  into it once, after the user is unlocked. */
    public static SharedPreferences sp(Context c) {
        // Uses the application context so the cached storage context never holds on to an
        // activity.
        Context app = c.getApplicationContext();
        Context dp = app.createDeviceProtectedStorageContext();
        SharedPreferences dps = dp.getSharedPreferences("pd", Context.MODE_PRIVATE);
        // Double-checked on the volatile flag, so the lock is taken only until one migration has
        // committed.
        if (!migrated) synchronized (Prefs.class) {
            if (!migrated) {
                UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
                // the credential-protected file can only be read once the user is unlocked
                if (um == null || um.isUserUnlocked()) {
                    // The marker lives in the DE file, so the copy happens once across process
                    // restarts. The static flag only spares repeat reads within this process.
                    boolean done = dps.getBoolean("_ceCopied", false);
                    if (!done) try {
                        Map<String, ?> all = app.getSharedPreferences("p", Context.MODE_PRIVATE).getAll();
                        SharedPreferences.Editor ed = dps.edit();
                        for (Map.Entry<String, ?> e : all.entrySet()) {
                            Object v = e.getValue(); String k = e.getKey();
                            // never clobber a value already written to the DE copy
                            if (dps.contains(k)) continue;
                            // Only these five types are copied. String sets and other types are
                            // left behind.
                            if (v instanceof String) ed.putString(k, (String) v);
                            else if (v instanceof Integer) ed.putInt(k, (Integer) v);
                            else if (v instanceof Boolean) ed.putBoolean(k, (Boolean) v);
                            else if (v instanceof Float) ed.putFloat(k, (Float) v);
                            else if (v instanceof Long) ed.putLong(k, (Long) v);
                        }
                        ed.putBoolean("_ceCopied", true);
                        done = ed.commit(); // synchronous, so the migration only counts once it is persisted
                    } catch (Exception e) { /* retried on a later access */ }
                    // A failed commit or an exception leaves migrated false, so a later call
                    // retries.
                    if (done) migrated = true;
                }
            }
        }
        return dps;
    }
    private static volatile boolean migrated;
    public static boolean ar(Context c) {
        // Arabic unless "lang" holds some other value.
        return sp(c).getString("lang", "ar").equals("ar");
    }
    public static String s(Context c, String k, String d) {
        return sp(c).getString(k, d);
    }
    public static int i(Context c, String k, int d) {
        return sp(c).getInt(k, d);
    }
    public static boolean b(Context c, String k, boolean d) {
        return sp(c).getBoolean(k, d);
    }
    /**
     * apply() writes asynchronously. The value is visible in memory right away.
     */
    public static void put(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }
    public static void put(Context c, String k, int v)    { sp(c).edit().putInt(k, v).apply(); }
    public static void put(Context c, String k, boolean v){ sp(c).edit().putBoolean(k, v).apply(); }
    public static void put(Context c, String k, float v)  { sp(c).edit().putFloat(k, v).apply(); }

    /** Removes day-keyed entries that DayKeys reports as stale. */
    public static void prune(Context c) {
        java.time.LocalDate today = java.time.LocalDate.now();
        android.content.SharedPreferences.Editor ed = sp(c).edit();
        boolean any = false;
        for (String k : sp(c).getAll().keySet()) {
            if (DayKeys.stale(k, today)) { ed.remove(k); any = true; }
        }
        // Nothing is written when no key is stale.
        if (any) ed.apply();
    }
}
