/*
 * Draws a square compass glyph whose side comes from a text size in sp times the "fs" scale
 * preference. The side is fixed once in the constructor, reported as both width and height, and
 * every shape in onDraw is scaled from it.
 */
package com.dallatra.prayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.widget.TextView;

public class CompassIcon extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int px;

    public CompassIcon(Context c, float textSp) {
        super(c);
        
        // Example: textSp 20 and fs 1 give 23sp; with a scaled density of 2 that rounds to 46
        // pixels.
        px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSp * 1.15f * Prefs.sp(c).getFloat("fs", 1f), c.getResources().getDisplayMetrics()));
    }
    
    @Override 
    protected void onMeasure(int wms, int hms) {
        // Parent constraints are ignored, so the view always takes px by px.
        setMeasuredDimension(px, px);
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        float cx = px / 2f, cy = px / 2f;
        // A radius of 0.46 plus half the 0.07 stroke reaches 0.495 of the side, so the ring stays
        // inside the view.
        float radius = px * 0.46f;

        // Outer ring
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(px * 0.07f);
        paint.setColor(0xFFE8E4D8);
        canvas.drawCircle(cx, cy, radius, paint);

        // Needle (two triangles)
        paint.setStyle(Paint.Style.FILL);
        Path north = new Path();
        north.moveTo(cx, cy - radius * 0.78f);
        north.lineTo(cx + px * 0.11f, cy);
        north.lineTo(cx - px * 0.11f, cy);
        north.close();
        paint.setColor(0xFFE05555);
        canvas.drawPath(north, paint);

        Path south = new Path();
        south.moveTo(cx, cy + radius * 0.78f);
        south.lineTo(cx + px * 0.11f, cy);
        south.lineTo(cx - px * 0.11f, cy);
        south.close();
        paint.setColor(0xFFE8E4D8);
        canvas.drawPath(south, paint);

        // Center pivot
        paint.setColor(0xFF0B1F1A);
        canvas.drawCircle(cx, cy, px * 0.03f, paint);
    }
}
