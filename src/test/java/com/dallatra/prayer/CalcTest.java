package com.dallatra.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Job 2: the day's times by method, madhab, high-latitude rule, offsets, Dhuhr margin and zone. */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {
    final Context c = AppHost.app();
    final LocalDate day = LocalDate.of(2026, 6, 21);
    final int[] none = new int[6];

    long minutes(Date later, Date earlier) { return Math.round((later.getTime() - earlier.getTime()) / 60_000.0); }

    @Test public void computesCairosDayFromItsSettings() {
        City cairo = City.current(c);
        Calc.Day auto = Calc.compute(c, cairo, day);
        Date[] egyptian = CalcCore.times(cairo.lat, cairo.lon, day, ZoneId.of("Africa/Cairo"),
                "EGYPTIAN", "SHAFI", "AUTO", none, "DEFAULT");
        assertEquals(egyptian[0].getTime() / 60_000, auto.fajr.getTime() / 60_000);
        assertEquals("EGYPTIAN", Calc.effectiveMethod(c, cairo));

        Prefs.put(c, "adj2", 5);
        Prefs.put(c, "madhab", "HANAFI");
        Prefs.put(c, "dhuhrMargin", "NONE");
        Calc.Day set = Calc.compute(c, cairo, day);
        assertEquals(4, minutes(set.dhuhr, auto.dhuhr));
        assertTrue(minutes(set.asr, auto.asr) > 30);
        assertEquals(0, minutes(set.fajr, auto.fajr));
        Prefs.put(c, "method", "UMM_AL_QURA");
        assertEquals(90, minutes(Calc.compute(c, cairo, day).isha, Calc.compute(c, cairo, day).maghrib));
    }

    @Test public void methodsFollowTheCountry() {
        String[][] pairs = {{"SA", "UMM_AL_QURA"}, {"PK", "KARACHI"}, {"EG", "EGYPTIAN"}, {"US", "NORTH_AMERICA"},
            {"AE", "DUBAI"}, {"KW", "KUWAIT"}, {"BH", "QATAR"}, {"ID", "SINGAPORE"}, {"GB", "MOON_SIGHTING_COMMITTEE"},
            {"FR", "MUSLIM_WORLD_LEAGUE"}, {"", "MUSLIM_WORLD_LEAGUE"}};
        for (String[] p : pairs) assertEquals(p[0], p[1], Calc.autoMethod(p[0]));
        assertEquals("Umm al-Qura University, Makkah", Calc.methodName("UMM_AL_QURA", false));
    }

    @Test public void theDhuhrMarginDropsOnlyALibraryMinute() {
        assertEquals(1, CalcCore.effectiveDhuhrMargin("EGYPTIAN", "DEFAULT"));
        assertEquals(0, CalcCore.effectiveDhuhrMargin("EGYPTIAN", "NONE"));
        assertEquals(5, CalcCore.effectiveDhuhrMargin("MOON_SIGHTING_COMMITTEE", "NONE"));
        assertEquals(0, CalcCore.effectiveDhuhrMargin("UMM_AL_QURA", "NONE"));
    }

    @Test public void highLatitudesTakeTheSeventhOfTheNight() {
        assertEquals("SEVENTH_OF_THE_NIGHT", CalcCore.resolveHlat("AUTO", 51.5));
        assertEquals("MIDDLE_OF_THE_NIGHT", CalcCore.resolveHlat("AUTO", -48));
        assertEquals("TWILIGHT_ANGLE", CalcCore.resolveHlat("TWILIGHT_ANGLE", 60));
        // London at midsummer: the rule gives Isha where the twilight never ends.
        Date[] london = CalcCore.times(51.5, -0.13, day, ZoneId.of("Europe/London"), "MUSLIM_WORLD_LEAGUE", "SHAFI", "AUTO", none, "DEFAULT");
        Date[] middle = CalcCore.times(51.5, -0.13, day, ZoneId.of("Europe/London"), "MUSLIM_WORLD_LEAGUE", "SHAFI", "MIDDLE_OF_THE_NIGHT", none, "DEFAULT");
        assertTrue(london[5].before(middle[5]));
    }

    @Test public void aDhuhrOnAnotherDayInTheZoneIsComputedForTheShiftedDate() {
        ZoneId zone = ZoneId.of("Etc/GMT+12");
        Date[] plain = CalcCore.times(0, 179, day, "MUSLIM_WORLD_LEAGUE", "SHAFI", "AUTO", none, "DEFAULT");
        assertEquals(day.minusDays(1), plain[2].toInstant().atZone(zone).toLocalDate());
        Date[] shifted = CalcCore.times(0, 179, day, zone, "MUSLIM_WORLD_LEAGUE", "SHAFI", "AUTO", none, "DEFAULT");
        assertEquals(day, shifted[2].toInstant().atZone(zone).toLocalDate());
    }
}
