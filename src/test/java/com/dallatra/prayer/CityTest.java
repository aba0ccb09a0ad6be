package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 22: the city list, the chosen city, labels and country names. */
@RunWith(RobolectricTestRunner.class)
public class CityTest {
    final Context c = AppHost.app();

    @Test public void listsTheCitiesAndKeepsTheChosenOne() {
        List<City> all = City.all(c);
        assertEquals(13, all.size());
        assertEquals("Cairo", City.current(c).name);
        City mecca = all.get(1);
        City.save(c, mecca);
        City now = City.current(c);
        assertEquals("مكة المكرمة", now.label(true));
        assertEquals("Makkah", now.label(false));
        assertEquals(mecca.lat, now.lat, 0);
        assertEquals("Asia/Riyadh", now.tz);
        assertEquals("Saudi Arabia", now.countryName(false));
    }

    @Test public void aNearbyLocationLabelDropsItsCountry() {
        City here = new City();
        here.name = "My location (near Giza (Egypt))";
        here.ar = "موقعي (قرب الجيزة (مصر))";
        assertEquals("My location (near Giza)", here.label(false));
        assertEquals("موقعي (قرب الجيزة)", here.label(true));
        here.ar = "";
        here.name = "Giza (Egypt)";
        assertEquals("Giza (Egypt)", here.label(true));
    }
}
