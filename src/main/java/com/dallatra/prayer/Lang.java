package com.dallatra.prayer;

import android.content.Context;

/**
 * UI language helpers: the chosen language code, per-language string
 * tables, and digit conversion for Arabic text.
 */
public class Lang {
    /** The chosen language code: en, ar, fr, tr, ur, id. */
    public static String code(Context c) {
        // With no stored choice the UI starts in Arabic.
        return Prefs.sp(c).getString("lang", "ar");
    }

    public static boolean rtl(String code) {
        return code.equals("ar") || code.equals("ur");
    }

    /** Locale for date/number/calendar formatting in the chosen language. */
    public static java.util.Locale locale(String code) {
        return new java.util.Locale(code);
    }

    /** The six offered languages, in picker order, in their own scripts. */
    public static final String[] CODES = {"en", "ar", "fr", "tr", "ur", "id"};
    public static final String[] NAMES = {"English", "العربية", "Français", "Türkçe", "اردو", "Bahasa Indonesia"};
    public static final String[] NAMES_AR = {"الإنجليزية", "العربية", "الفرنسية", "التركية", "الأردية", "الإندونيسية"};

    /* ── runtime translation for languages other than English / Arabic ──
     * The English sentence is the dictionary KEY; each language reads
     * assets/i18n/<code>.tsv (`English<TAB>Translation`, one per line,
     * lines starting with # are skipped). Anything not translated falls
     * back to its English text. */
    private static final java.util.Map<String, java.util.Map<String, String>> CACHE
            = new java.util.HashMap<>();

    /**
     * Synchronized because CACHE is a plain HashMap; two threads loading the same code at once
     * would otherwise race on it.
     */
    public static synchronized java.util.Map<String, String> dict(Context c, String code) {
        java.util.Map<String, String> m = CACHE.get(code);
        if (m != null) return m;
        m = new java.util.HashMap<>();
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                c.getAssets().open("i18n/" + code + ".tsv"), "UTF-8"))) {
            String line; int t;
            while ((line = r.readLine()) != null) {
                t = line.indexOf('\t');
                // t <= 0 skips both lines with no tab (-1) and lines with an empty key (tab at 0);
                // a later line with the same key overwrites an earlier one.
                if (t <= 0 || line.startsWith("#")) continue;
                // A literal backslash-n in the file becomes a real newline on both sides, so keys
                // still match English strings that contain line breaks.
                m.put(line.substring(0, t).replace("\\n", "\n"),
                      line.substring(t + 1).replace("\\n", "\n"));
            }
        } catch (Exception ignored) { /* no table → English fallback */ }
        // The map is cached even when the asset is missing or unreadable, so a failed table is
        // tried once per process and every lookup then falls back to English.
        CACHE.put(code, m);
        return m;
    }

    /** Western ASCII 0-9 → Arabic-Indic ٠-٩ when the UI language is
     * Arabic; identity otherwise. */
    public static String digits(Context c, String s) {
        if (!code(c).equals("ar")) return s;
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray())
            b.append(ch >= '0' && ch <= '9' ? (char) ('٠' + ch - '0') : ch);
        return b.toString();
    }

    /** Grammatically-choosing count noun: 1 → one, 2 → two,
     * 3–10 → few with digits, 11+ → many with digits. */
    public static String count(Context c, int n, String one, String two, String few, String many) {
        if (n == 1) return one;
        if (n == 2) return two;
        String d = digits(c, String.valueOf(n));
        // Anything outside 3–10 takes the "many" form, including 0 and negatives, e.g. 11 → "11
        // many" and 0 → "0 many".
        return n >= 3 && n <= 10 ? d + " " + few : d + " " + many;
    }

    /** Arabic and Persian digits/marks → plain ASCII so the text can be
     * parsed as a number. */
    public static String plainNum(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Persian digits are mapped too, and the Arabic decimal separator and comma both
            // become '.', so "٣٫٥" → "3.5".
            if (c >= '٠' && c <= '٩') c = (char) ('0' + c - '٠');
            else if (c >= '۰' && c <= '۹') c = (char) ('0' + c - '۰');
            else if (c == '٫' || c == '،') c = '.';
            b.append(c);
        }
        return b.toString().trim();
    }

    /** "دقيقة واحدة" / "3 minutes" style readout with the full
     * agreement rule. */
    public static String minutes(Context c, int n) {
        if (code(c).equals("ar")) return count(c, n, "دقيقة واحدة", "دقيقتين", "دقائق", "دقيقة");
        return n + (n == 1 ? " minute" : " minutes");
    }

    /** One translatable UI string. `en` is the stable key AND the English
     * text; `ar` is the Arabic text. Other languages look `en` up in
     * their table. */
    public static String t(Context c, String en, String ar) {
        // English and Arabic never read a table; the other languages fall back to the English text
        // when a key is missing.
        String code = code(c);
        if (code.equals("en")) return en;
        if (code.equals("ar")) return ar;
        String v = dict(c, code).get(en);
        return v != null ? v : en;
    }
}
