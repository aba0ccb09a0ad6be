package com.dallatra.prayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class QiblaView extends View {
    /**
     * Degrees, as passed to Canvas.rotate, which turns clockwise on screen.
     */
    public float heading = 0, qibla = 0;
    public Bitmap logo;                       // app logo drawn faintly across the dial
    private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QiblaView(Context c) { super(c); }

    @Override protected void onDraw(Canvas g) {
        float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
        // The 12dp margin leaves room for the device pointer, which reaches 12dp above the rim.
        float r = Math.min(w, h) / 2f - Ui.dp(getContext(), 12);
        // The +540 keeps the dividend positive for inputs in [0, 360), since Java's % keeps a
        // negative sign. The result lies in [-180, 180). For example, qibla 10 and heading 350
        // give 200 % 360 - 180 = 20, and qibla 350 and heading 10 give -20.
        float rel = (qibla - heading + 540f) % 360f - 180f;   // shortest signed angle to the Qibla
        // Aligned means within 3 degrees on either side.
        boolean aligned = Math.abs(rel) < 3f;                 // the device points straight at the Qibla

        // card background
        p.setStyle(Paint.Style.FILL);
        p.setColor(Ui.CARD);
        g.drawCircle(cx, cy, r, p);

        // rim: gold by default, green when aligned with the Qibla
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Ui.dp(getContext(), 3));
        p.setColor(aligned ? 0xFF2BB673 : 0xFFD4AF37);     // green when aligned, else gold
        g.drawCircle(cx, cy, r, p);

        if (logo != null) {                   // faint watermark clipped to the dial circle
            android.graphics.Path wm = new android.graphics.Path();
            // The clip sits 2dp inside the rim so the watermark does not cover the inner half of
            // the 3dp rim stroke.
            wm.addCircle(cx, cy, r - Ui.dp(getContext(), 2), android.graphics.Path.Direction.CW);
            g.save();
            g.clipPath(wm);
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Alpha 60 out of 255.
            lp.setAlpha(60);
            g.drawBitmap(logo, null, new RectF(cx - r, cy - r, cx + r, cy + r), lp);
            g.restore();
        }

        // rotating compass card (degree ticks + cardinals)
        g.save();
        // Turning the card by -heading keeps its north on true north as the device turns.
        // Everything up to the matching restore is drawn on the card.
        g.rotate(-heading, cx, cy);
        p.setStrokeWidth(Ui.dp(getContext(), 1.5f));
        for (int d = 0; d < 360; d += 10) {
            p.setColor(d % 90 == 0 ? 0xFFEAF3EF : 0xFF8FB0A6);    // cardinal ticks light, minor ticks muted
            float len = (d % 90 == 0) ? Ui.dp(getContext(), 16) : Ui.dp(getContext(), 8);
            g.save(); g.rotate(d, cx, cy);
            // The 4 is in pixels, not dp.
            g.drawLine(cx, cy - r + 4, cx, cy - r + 4 + len, p);  // a step off the rim
            g.restore();
        }
        // cardinal labels, counter-rotated so they stay upright at every heading
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        // The Arabic labels are whole words, so they get a smaller size than the single Latin
        // letters.
        p.setTextSize(Ui.dp(getContext(), Prefs.ar(getContext()) ? 12 : 18));
        p.setFakeBoldText(true);
        String[] dirs = Prefs.ar(getContext())
                ? new String[]{"شمال", "شرق", "جنوب", "غرب"}
                : new String[]{"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            g.save();
            g.rotate(i * 90, cx, cy);
            p.setColor(i == 0 ? 0xFFE5534B : 0xFFEAF3EF);   // North picked out in red
            float ty = cy - r + Ui.dp(getContext(), 42);
            // This undoes the card rotation (-heading) and the i*90 turn, leaving the text
            // unrotated. The pivot sits 6dp above the baseline, close to the middle of the text.
            g.rotate(heading - i * 90, cx, ty - Ui.dp(getContext(), 6)); // upright at any dial heading
            g.drawText(dirs[i], cx, ty, p);
            g.restore();
        }

        // Qibla needle on the compass card (gold, or green when aligned):
        // a solid triangular head pointing to the Qibla plus a shaft to the centre.
        g.save();
        // Drawn inside the card rotation, so on screen the needle sits at qibla - heading from the
        // device's top.
        g.rotate(qibla, cx, cy);
        p.setColor(aligned ? 0xFF2BB673 : 0xFFD4AF37);
        android.graphics.Path head = new android.graphics.Path();
        head.moveTo(cx, cy - r + Ui.dp(getContext(), 56));               // apex (Qibla direction)
        head.lineTo(cx - Ui.dp(getContext(), 14), cy - r + Ui.dp(getContext(), 90)); // base-left
        head.lineTo(cx + Ui.dp(getContext(), 14), cy - r + Ui.dp(getContext(), 90)); // base-right
        head.close();
        g.drawPath(head, p);                                  // filled head just inside the rim
        p.setStrokeWidth(Ui.dp(getContext(), 4));
        p.setStyle(Paint.Style.STROKE);
        // shaft from the head's base straight to the centre
        g.drawLine(cx, cy - r + Ui.dp(getContext(), 90), cx, cy, p);
        // The first restore ends the needle rotation and the second ends the card rotation. The
        // pointer and hub below are drawn unrotated.
        g.restore();
        g.restore();

        // fixed device-direction pointer at the top
        p.setStyle(Paint.Style.FILL);
        // The pointer is outside the dial, between 2dp and 12dp above the rim.
        p.setColor(0xFFEAF3EF);
        android.graphics.Path arrow = new android.graphics.Path();
        arrow.moveTo(cx, cy - r - Ui.dp(getContext(), 2));
        arrow.lineTo(cx - Ui.dp(getContext(), 8), cy - r - Ui.dp(getContext(), 12));
        arrow.lineTo(cx + Ui.dp(getContext(), 8), cy - r - Ui.dp(getContext(), 12)); arrow.close();
        g.drawPath(arrow, p);

        // centre hub
        p.setColor(0xFFD4AF37);
        g.drawCircle(cx, cy, Ui.dp(getContext(), 7), p);
    }
}
