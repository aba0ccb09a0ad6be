package com.dallatra.prayer;

import android.content.Context;

import java.util.regex.Pattern;

/** Arabic diacritic marks (tashkeel) and the user's choice to show them. */
public class Tashkeel {
    /** Harakat U+064B–U+065F, superscript alef U+0670 and the Quranic marks U+06D6–U+06ED. */
    public static final Pattern DIA = Pattern.compile("[\u064B-\u065F\u0670\u06D6-\u06ED]");

    /** The text as it is while the "tashkeel" pref is on (the default), else without its marks. */
    public static String stripExplicit(Context c, String s) {
        return Prefs.b(c, "tashkeel", true) ? s : DIA.matcher(s).replaceAll("");
    }
}
