package com.dallatra.prayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

/** Shared drawing helpers for the views built in code. */
public class Ui {
    /** The Qibla dial's card: a dark green just below the default background Disp.BG[0]. */
    public static final int CARD = 0xFF0D2621;

    public static float dp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    /** The app logo scaled to px square, or null when it can't be decoded. */
    public static Bitmap logo(Context c, int px) {
        try {
            Bitmap b = BitmapFactory.decodeResource(c.getResources(), R.drawable.logo);
            return b == null ? null : Bitmap.createScaledBitmap(b, px, px, true);
        } catch (Exception e) {
            return null;
        }
    }
}
