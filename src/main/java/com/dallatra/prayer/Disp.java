package com.dallatra.prayer;

import android.content.Context;
import android.graphics.Typeface;

public class Disp {

    // Text display settings: size, font, and color palettes
    public static final float[] SIZES = {17f, 20f, 24f, 28f, 34f};
    
    // Background color palette
    public static final int[] BG = {0xFF12302A, 0xFFFFFFFF, 0xFFF5EBD3, 0xFFDDEFE0,
        0xFFE6E6E6, 0xFF000000};
    
    // Foreground color palette
    public static final int[] FG = {0xFFEAF3EF, 0xFF111111, 0xFF0B3D2E,
        0xFF5A3A00, 0xFFFFFFFF, 0xFFD4AF37};

    // Get display font size
    public static int size(Context c) {
        // The stored index is clamped into SIZES, so an out-of-range pref maps to the nearest end.
        return Math.max(0, Math.min(SIZES.length - 1, Prefs.i(c, "dsz", 1)));
    }
    
    // Get display font family
    public static int font(Context c) {
        // Ranges 0 to 3, matching the branches in face; 0 means the caller's bismillah face is
        // used.
        return Math.max(0, Math.min(3, Prefs.i(c, "dfont", 0)));
    }

    /** background palette index */
    public static int bgI(Context c) {
        return Math.max(0, Math.min(BG.length - 1, Prefs.i(c, "dbg", 0)));
    }
    /** background color */
    public static int bg(Context c) {
        return BG[bgI(c)];
    }

    // Relative luminance of a color
    static double luminance(int color) {
        double[] sc = new double[3];
        int[] rgb = {(color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF};
        for (int i = 0; i < 3; i++) {
            double v = rgb[i] / 255.0;
            // Linearises each sRGB channel before the luminance weighting.
            sc[i] = v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * sc[0] + 0.7152 * sc[1] + 0.0722 * sc[2];
    }
    public static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // The ratio ranges from 1 to 21. Black against white gives (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    // Whether the given foreground color has a minimum threshold of contrast against background
    public static boolean fgOk(int fg, int bg) {
        // 4.5:1 is the usual minimum contrast for normal-size text.
        return contrast(fg, bg) >= 4.5;
    }
    
    /**
     * The chosen foreground color, or the palette color with the highest contrast
     * against the background when the chosen one is not readable on it
     */
    public static int fg(Context c) {
        int bg = bg(c);
        int i = Math.max(0, Math.min(FG.length - 1, Prefs.i(c, "dfg", 0)));
        if (fgOk(FG[i], bg)) return FG[i];
        // Every contrast is at least 1, so the first palette entry always replaces the 0 start. On
        // a tie the earlier color wins.
        int best = FG[0]; double bc = 0;
        // best contrast color
        for (int fg : FG) {
            double ct = contrast(fg, bg);
            if (ct > bc) { bc = ct; best = fg; }
        }
        return best;
    }

    /**
     * Lazily loaded and shared across calls; the synchronized methods guard these fields.
     */
    private static Typeface kufi, ruqaa, thuluth;

    // Bold Kufi Arabic font, or the default bold font if it cannot be loaded
    public static synchronized Typeface kufiBold(Context c) {
        // A null build result leaves kufi unset, so the next call tries again. Any load error
        // falls back to default bold.
        try {
            if (kufi == null)
                kufi = new Typeface.Builder(c.getAssets(), "NotoKufiArabic.ttf")
                        .setFontVariationSettings("'wght' 700").build();
            if (kufi != null) return kufi;
        } catch (Throwable ignored) { }
        return Typeface.DEFAULT_BOLD;
    }
    
    public static synchronized Typeface face(Context c, Typeface body, Typeface bismillah) {
        int n = font(c);
        try {
            if (n == 1) {
                if (kufi == null)
                    kufi = new Typeface.Builder(c.getAssets(), "NotoKufiArabic.ttf")
                            .setFontVariationSettings("'wght' 700").build();
                if (kufi != null) return kufi;
            } else if (n == 2) {
                if (ruqaa == null)
                    ruqaa = Typeface.createFromAsset(c.getAssets(), "ArefRuqaa-Bold.ttf");
                return ruqaa;
            } else if (n == 3) {
                if (thuluth == null)
                    thuluth = Typeface.createFromAsset(c.getAssets(), "LaylaThuluth.ttf");
                return thuluth;
            }
        } catch (Throwable ignored) { }
        // Reached for font 0 and whenever loading fails in the other branches.
        return bismillah != null ? bismillah : Typeface.DEFAULT_BOLD;
    }
}
