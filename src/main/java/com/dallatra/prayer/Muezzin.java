/*
 * Holds a fixed table of adhan voices, each with an id, English and Arabic labels and a url
 * string, plus static helpers that find a voice's audio. A voice is available when a downloaded
 * file named from its id exists in the app's files directory, or when an asset under adhan/ opens
 * with one of the listed extensions. A static check rejects duplicate ids when the class loads.
 * byId maps any unknown id to the first entry.
 */
package com.dallatra.prayer;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

/**
 * Adhan voice choice. Voices are a downloaded file in the app's files
 * directory or a bundled asset under assets/adhan/ (.ogg or .mp3) —
 * see available().
 */
public class Muezzin {
    public String id;
    /** English label. */
    public String en;
    /** Arabic label. */
    public String ar;
    /**
     * Every entry in ALL passes an empty string here.
     */
    public String url;

    /** Length tag for the picker ("  •  short 0:42"), for the voices
     * whose clip length is known; empty otherwise. */
    public static String lengthTag(String id, boolean ar) {
        int sec;
        switch (id) {
            case "makkah": sec = 197; break;
            case "nabawi": sec = 187; break;
            case "quseir": sec = 127; break;
            case "cc0": sec = 154; break;
            case "cc0b": sec = 42; break;
            case "tunis": sec = 30; break;
            case "malmo_fajr": sec = 248; break;
            default: return "";
        }
        // 197 seconds gives "3:17". %02d pads the seconds, so 42 gives "0:42", and Locale.ENGLISH
        // keeps the digits ASCII for the conversion below.
        String clock = sec / 60 + ":" + String.format(Locale.ENGLISH, "%02d", sec % 60);
        if (ar) {
            StringBuilder sb = new StringBuilder();
            // Shifts each ASCII digit by its offset into the Arabic-Indic range and leaves the
            // colon as is, so "3:17" becomes "٣:١٧".
            for (char ch : clock.toCharArray()) sb.append(ch >= '0' && ch <= '9' ? (char) ('٠' + ch - '0') : ch);
            clock = sb.toString();
        }
        String kind;
        // Sixty seconds or less counts as short. In the table above, only cc0b (42) and tunis (30)
        // qualify.
        if (sec <= 60) kind = ar ? "قصير " : "short ";
        else kind = ar ? "طويل " : "long ";
        return "  •  " + kind + clock;
    }

    public Muezzin(String id, String en, String ar, String url) {
        this.id = id; this.en = en; this.ar = ar; this.url = url;
    }

    /** Bundled voices, in picker order. */
    public static final Muezzin[] ALL = {
            new Muezzin("makkah", "Makkah adhan, Masjid al-Haram (CC BY 3.0, Rowan Hale)",
                    "أذان الحرم المكي", ""),
            new Muezzin("cc0", "Classic Adhan (public domain, CC0)",
                    "أذان كلاسيكي", ""),
            new Muezzin("cc0b", "Adhan, short (CC0, Lark2041)",
                    "أذان قصير", ""),
            new Muezzin("tunis", "Adhan, Al-Azzan (public domain)",
                    "أذان العزان", ""),
            new Muezzin("quseir", "Adhan, Quseir (CC0, PineVale)",
                    "أذان القصير", ""),
            new Muezzin("nabawi", "Madinah adhan (CC BY 3.0, Ember318)",
                    "أذان المدينة", ""),
            new Muezzin("malmo_fajr", "Fajr adhan, Malmo (CC BY 3.0)",
                    "أذان الفجر، مالمو", ""),
            new Muezzin("alafasy", "Mishary Alafasy",
                    "مشاري العفاسي", ""),
            new Muezzin("madinah", "Madinah Adhan",
                    "أذان المدينة المنورة", ""),
            new Muezzin("alqatami", "Nasser Al-Qatami",
                    "ناصر القطامي", ""),
            new Muezzin("alzahrani", "Mansour Al-Zahrani",
                    "منصور الزهراني", ""),
            new Muezzin("alnafis", "Ahmad Al-Nafees",
                    "أحمد النفيس", ""),
            new Muezzin("alaqsa", "Al-Aqsa Adhan",
                    "أذان المسجد الأقصى", ""),
            new Muezzin("alazhar", "Al-Azhar Adhan (Egypt)",
                    "أذان الأزهر", ""),
            new Muezzin("alhosary", "Mahmoud Khalil Al-Hosary",
                    "محمود خليل الحصري", ""),
            new Muezzin("nasr", "Nasr El-Din Tobar",
                    "نصر الدين طوبار", ""),
    };

    // Ids name files and preferences, so each must be unique.
    static {
        HashSet<String> seen = new HashSet<>();
        for (Muezzin m : ALL) {
            // HashSet.add returns false for an id already seen, so the class fails to load on the
            // first repeat.
            if (!seen.add(m.id)) throw new IllegalStateException("duplicate muezzin id: " + m.id);
        }
    }

    public static File file(Context c, Muezzin m) {
        // The downloaded copy is always named .mp3, whatever extension the bundled asset uses.
        return new File(c.getFilesDir(), "adhan_" + m.id + ".mp3");
    }

    /**
     * .ogg is tried first, so when both assets exist the .ogg path is returned.
     */
    private static final String[] EXTS = {".ogg", ".mp3"};

    public static boolean available(Context c, Muezzin m) {
        // The file check comes first, so the asset streams are only opened when no downloaded file
        // exists.
        return file(c, m).exists() || assetName(c, m) != null;
    }

    /** Bundled asset path with the extension it is packaged under, or
     * null when no such asset exists. */
    public static String assetName(Context c, Muezzin m) {
        for (String ext : EXTS) {
            // Opening the stream is the existence test. try-with-resources closes it at once, and
            // any exception moves on to the next extension.
            try (java.io.InputStream in = c.getAssets().open("adhan/" + m.id + ext)) {
                return "adhan/" + m.id + ext;
            } catch (Exception e) { /* try next */ }
        }
        return null;
    }

    public static Muezzin byId(String id) {
        // A null id never equals a non-null id, so it also reaches the fallback.
        for (Muezzin m : ALL) if (m.id.equals(id)) return m;
        return ALL[0];
    }
}
