/*
 * Checks an online JSON manifest for a newer build and can install it over the running app.
 * backgroundCheck rate-limits itself through prefs, calls fetch, and posts at most one
 * notification per new versionCode. downloadAndInstall streams the APK into the cache while
 * hashing it, rejects it unless the hex digest equals the manifest's sha256, then writes it into a
 * PackageInstaller session. Commit results arrive asynchronously in UpdateReceiver, which either
 * launches Android's confirmation screen or records and shows the failure.
 */
package com.dallatra.prayer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * In-app updater: reads the update manifest, downloads the APK, verifies it against the SHA-256 from the
 * manifest and installs it through a PackageInstaller session.
 */
public class Updater {

    public static final String UPDATE_URL = "https://raw.githubusercontent.com/example-user/app-updates/main/update.json";

    /**
     * Filled only by fetch; sha256 is lowercased there so it can be compared directly with the
     * lowercase hex built in downloadAndInstall.
     */
    public static class Info {
        public int    code;       // versionCode available online
        public String name;       // versionName shown to the user
        public String apkUrl;
        public String sha256;
    }

    /**
     * Returns 0 when the package lookup fails, so any positive online versionCode then counts as
     * newer.
     */
    public static int currentCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /** Version shown to the user: the version name plus the build number in brackets.
     *  Arabic shows only the build number, in Eastern digits. */
    public static String shown(Context ctx, String versionName, int code) {
        if (!Prefs.ar(ctx)) return versionName + " (" + code + ")";
        StringBuilder ar = new StringBuilder();
        // Each decimal digit is shifted onto the Arabic-Indic digit range by its offset from '0',
        // so code 42 becomes ٤٢.
        for (char c : Integer.toString(code).toCharArray()) ar.append((char) ('٠' + (c - '0')));
        return ar.toString();
    }
    public static String currentName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /** Manifest source, overridable via the prefs key "updateUrl". */
    static String manifestUrl(Context ctx) {
        return Prefs.s(ctx, "updateUrl", UPDATE_URL);
    }

    /** Silent background check: notifies once per new version. Never throws.
     *  Skips entirely when the manifest URL contains "example.invalid". */
    public static void backgroundCheck(Context ctx) {
        try {
            if (manifestUrl(ctx).contains("example.invalid")) return;
            // A malformed stored timestamp makes parseLong throw, which the outer catch swallows,
            // so the check is skipped.
            long last = Long.parseLong(Prefs.s(ctx, "updChkAt", "0"));
            if (System.currentTimeMillis() - last < 6 * 3600_000L) return;   // rate-limit: every 6 h
            // The timestamp is stored before the network call, so a failed fetch still waits the
            // full 6 hours (21,600,000 ms) before the next try.
            Prefs.put(ctx, "updChkAt", String.valueOf(System.currentTimeMillis()));
            Info i = fetch(ctx);
            if (i.code > currentCode(ctx)) {
                Prefs.put(ctx, "updAvail", i.code);
                Prefs.put(ctx, "updAvailName", i.name);
                // updNotified remembers the last announced code: if the manifest still offers 12
                // and 12 was already notified, no second notification is posted, though updAvail
                // stays set.
                if (Prefs.i(ctx, "updNotified", 0) != i.code) {
                    Prefs.put(ctx, "updNotified", i.code);
                    Notifs.post(ctx, "app_updates", 78,
                            Lang.t(ctx, "Update available", "يوجد تحديث جديد"),
                            Lang.t(ctx, "A new version is available: ", "نسخة جديدة متاحة: ")
                                    + shown(ctx, i.name, i.code) + ". "
                                    + Lang.t(ctx, "Open the app and tap Update.", "افتح التطبيق واضغط تحديث."));
                }
            } else {
                // Clears the flag once the installed build is current or newer than the manifest.
                Prefs.put(ctx, "updAvail", 0);
            }
        } catch (Throwable t) { /* silent by design */ }
    }

    public static Info fetch(Context ctx) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(manifestUrl(ctx)).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        try {
            // Any status other than 200, including redirects not followed by the connection,
            // becomes an IOException.
            if (conn.getResponseCode() != 200)
                throw new IOException(Lang.t(ctx, "HTTP ", "رمز الخطأ ") + conn.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            InputStream in = conn.getInputStream();
            // The size check runs before each write, so reading stops once the buffer holds 65536
            // bytes; at most 65536 + 4095 bytes are kept, and a larger manifest is cut off.
            for (int n; (n = in.read(b)) > 0 && out.size() < 65536; ) out.write(b, 0, n);
            JSONObject j = new JSONObject(out.toString("UTF-8"));
            Info i = new Info();
            // versionCode, apkUrl and sha256 are required and getInt/getString throw JSONException
            // when absent; versionName falls back to "".
            i.code   = j.getInt("versionCode");
            i.name   = j.optString("versionName", "");
            i.apkUrl = j.getString("apkUrl");
            i.sha256 = j.getString("sha256").toLowerCase();
            return i;
        } finally { conn.disconnect(); }
    }

    // ---- Self-update permission ----
    public static boolean canInstall(Context ctx) {
        return ctx.getPackageManager().canRequestPackageInstalls();
    }
    public static void openInstallPermission(Context ctx) {
        // Opens the per-app "install unknown apps" settings page for this package; NEW_TASK lets
        // this start from a non-activity context.
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /** Download the APK, verify SHA-256, then install via a PackageInstaller session.
     *  Throws on any failure. */
    public static void downloadAndInstall(Context ctx, Info info) throws Exception {
        // One fixed cache file, overwritten on every call.
        File f = new File(ctx.getCacheDir(), "update.apk");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        HttpURLConnection conn = (HttpURLConnection) new URL(info.apkUrl).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        try {
            if (conn.getResponseCode() != 200)
                throw new IOException(Lang.t(ctx, "HTTP ", "رمز الخطأ ") + conn.getResponseCode());
            // Stream straight to disk while hashing
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[16384];
                // Hashing and writing use the same chunk, so the digest covers exactly the bytes
                // on disk without a second read.
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
        } finally { conn.disconnect(); }

        StringBuilder hex = new StringBuilder();
        // "%02x" gives two lowercase hex digits per byte, 64 characters for SHA-256, matching the
        // lowercased manifest value.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equals(info.sha256)) {
            // The unverified file is removed before throwing, so it never reaches the installer.
            f.delete();
            throw new IOException(Lang.t(ctx, "SHA-256 mismatch", "بصمة الملف لا تطابق المتوقع"));
        }

        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package name.
        sp.setAppPackageName(ctx.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) {
            // Ask Android not to require user action where it allows that
            sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sid = pi.createSession(sp);
        try (PackageInstaller.Session s = pi.openSession(sid)) {
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = s.openWrite("update", 0, f.length())) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // fsync flushes the session data before commit.
                s.fsync(out);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On API 31+ a PendingIntent must state its mutability; it is mutable so the installer
            // can add its status extras to the broadcast.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            Intent ri = new Intent(ctx, UpdateReceiver.class);
            // Using the session id as request code keeps each session's PendingIntent distinct
            // under FLAG_UPDATE_CURRENT.
            PendingIntent pending = PendingIntent.getBroadcast(ctx, sid, ri, flags);
            s.commit(pending.getIntentSender());
        }
        // Flow continues in UpdateReceiver.
    }

    public static class UpdateReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            // -1 stands for a broadcast without a status and falls into the failure branch.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i("DallatraUpdate", "status=" + status + " msg=" + msg);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Android wants explicit user confirmation.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                try {
                    // The installer normally supplies its confirmation activity as EXTRA_INTENT;
                    // without it the user only gets a toast.
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(confirm);
                    } else {
                        Toast.makeText(ctx, Lang.t(ctx, "Update: no confirmation screen from Android", "التحديث: لم تظهر شاشة التأكيد من أندرويد"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, Lang.t(ctx, "Update: could not open the install screen: ", "التحديث: تعذر فتح شاشة التثبيت: ") + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                // Failures are kept as "status:message" in prefs; success needs no handling here.
                Prefs.put(ctx, "updateResult", status + ":" + msg);
                Toast.makeText(ctx, Lang.t(ctx, "Update not installed (", "لم يثبت التحديث (") + status + "): " + msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
