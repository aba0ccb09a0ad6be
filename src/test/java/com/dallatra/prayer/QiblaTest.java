/*
 * Checks the Qibla bearing and distance from Calc and how QiblaView reacts to the device heading.
 * The first test registers a rotation-vector sensor before the activity starts and feeds it a pure
 * yaw turn. It then reads the dial's heading and the colour at the top of its rim, and checks that
 * pausing removes the listener. The second test checks distanceKm at the Kaaba and at its
 * antipode, and checks the bearing from London.
 */
package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 16: the Qibla bearing and distance, and the dial turned by the device heading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiblaTest {
    final Context c = AppHost.app();

    @Test public void theDialFollowsTheHeadingToCairosQibla() {
        AppHost.freshInstall();
        // Only create() runs here, so the sensor exists before start and resume register the
        // listener.
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).create();
        SensorManager sm = (SensorManager) ac.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        ac.start().resume();
        QiblaView dial = ac.get().dial;
        // Cairo, the fresh-install city, has a Qibla bearing of about 136.25 degrees and lies
        // about 1288 km away.
        assertEquals(136.25, dial.qibla, 0.01);
        assertEquals(1288, Calc.distanceKm(City.current(c)), 1);

        // A turn about the vertical axis that points the device 136 degrees east of north.
        double half = Math.toRadians(-136) / 2;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
        assertEquals(136, dial.heading, 0.01);
        // A heading of 136 lies within a fraction of a degree of the bearing and gives one rim
        // colour. At 120, 16 degrees off, the rim falls back to the other colour.
        assertEquals(0xFF2BB673, rim(dial));
        dial.heading = 120;
        assertEquals(0xFFD4AF37, rim(dial));
        ac.pause();
        // Pausing must unregister the activity as a sensor listener.
        assertFalse(shadowOf(sm).hasListener(ac.get()));
    }

    @Test public void theDistanceRunsFromTheKaabaToItsAntipode() {
        City kaaba = new City();
        kaaba.lat = Calc.KAABA_LAT;
        kaaba.lon = Calc.KAABA_LON;
        assertEquals(0, Calc.distanceKm(kaaba), 1e-9);
        kaaba.lat = -kaaba.lat;
        kaaba.lon -= 180;
        // Half of a great circle with the mean Earth radius of 6371 km is π × 6371 ≈ 20015 km.
        assertEquals(20015, Calc.distanceKm(kaaba), 1);
        kaaba.lat = 51.5;
        kaaba.lon = -0.13;
        assertTrue(Math.abs(Calc.qibla(kaaba) - 119) < 1);
    }

    /** The colour at the top of the dial's rim. */
    static int rim(QiblaView dial) {
        dial.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(b));
        return b.getPixel(150, Math.round(Ui.dp(dial.getContext(), 12)));
    }
}
