/*
 * Computes a city's six daily prayer times by reading the per-prayer minute offsets and the
 * method, madhab, high-latitude and Dhuhr-margin settings from Prefs and passing them to
 * CalcCore.times together with the city's zone. The results are packed into a Day. Method keys map
 * to display names and to country defaults, so a stored "AUTO" becomes a concrete method before
 * any calculation. The same city record also feeds the Qibla bearing and a great-circle distance
 * to the Kaaba. zone() is shared by compute and today, so a bad zone id falls back to the device
 * zone in both.
 */
package com.dallatra.prayer;

import android.content.Context;

import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Qibla;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Offline prayer-time math via adhan-java.
 * Method/madhab are stored as the adhan enum names.
 */
public class Calc {
    /** Selectable calculation method keys. */
    public static final String[] METHODS = {"AUTO", "EGYPTIAN", "MUSLIM_WORLD_LEAGUE", "UMM_AL_QURA", "KARACHI",
            "NORTH_AMERICA", "DUBAI", "KUWAIT", "QATAR", "SINGAPORE", "MOON_SIGHTING_COMMITTEE"};

    /** Display name of a method key, in Arabic or English. */
    public static String methodName(String k, boolean ar) {
        // Any key not listed, such as a method that is stored but later dropped from METHODS, is
        // shown as its raw key rather than failing.
        switch (k) {
            case "AUTO": return ar?"تلقائي حسب الدولة":"Automatic (by country)";
            case "MUSLIM_WORLD_LEAGUE": return ar?"رابطة العالم الإسلامي":"Muslim World League";
            case "UMM_AL_QURA": return ar?"جامعة أم القرى، مكة":"Umm al-Qura University, Makkah";
            case "KARACHI": return ar?"جامعة العلوم الإسلامية، كراتشي":"University of Islamic Sciences, Karachi";
            case "EGYPTIAN": return ar?"الهيئة المصرية العامة للمساحة":"Egyptian General Authority of Survey";
            case "NORTH_AMERICA": return ar?"الجمعية الإسلامية لأمريكا الشمالية":"ISNA (North America)";
            case "KUWAIT": return ar?"الكويت":"Kuwait";
            case "QATAR": return ar?"قطر":"Qatar";
            case "DUBAI": return ar?"دبي":"Dubai";
            case "SINGAPORE": return ar?"سنغافورة":"Singapore";
            case "MOON_SIGHTING_COMMITTEE": return ar?"لجنة رؤية الهلال":"Moonsighting Committee";
            default: return k;
        }
    }

    /** Default method for a country code */
    public static String autoMethod(String cc) {
        // Any code not listed, including an empty one, falls through to MUSLIM_WORLD_LEAGUE. For
        // example "OM" gives QATAR and "FR" gives MUSLIM_WORLD_LEAGUE.
        switch (cc) {
            case "SA": return "UMM_AL_QURA";
            case "PK": case "IN": case "BD": case "AF": return "KARACHI";
            case "EG": case "LY": case "SY": case "IQ": case "LB": case "YE": case "PS": case "SD": return "EGYPTIAN";
            case "US": case "CA": return "NORTH_AMERICA";
            case "AE": return "DUBAI";
            case "KW": return "KUWAIT";
            case "QA": case "BH": case "OM": return "QATAR";
            case "SG": case "MY": case "ID": case "BN": return "SINGAPORE";
            case "GB": return "MOON_SIGHTING_COMMITTEE";
            default: return "MUSLIM_WORLD_LEAGUE";
        }
    }

    /** Effective method: explicit setting, else country default when AUTO */
    public static String effectiveMethod(Context c, City city) {
        // Only the exact value "AUTO" is resolved through the country code, and every other stored
        // key passes through unchanged. For example AUTO with cc "MY" yields SINGAPORE.
        String m = Prefs.s(c, "method", "AUTO");
        if (m.equals("AUTO")) m = autoMethod(city.cc);
        return m;
    }

    /** Full day's prayer Dates, in city tz. */
    public static Day compute(Context c, City city, LocalDate date) {
        // Keys adj0..adj5 hold minute offsets in the order fajr, sunrise, dhuhr, asr, maghrib,
        // isha. This order must match the array that CalcCore builds PrayerAdjustments from.
        int[] adj = new int[6];
        for (int i = 0; i < 6; i++) adj[i] = Prefs.i(c, "adj" + i, 0);
        Date[] times = CalcCore.times(city.lat, city.lon, date, zone(city),
            effectiveMethod(c, city), Prefs.s(c, "madhab", "SHAFI"),
            Prefs.s(c, "hlat", "AUTO"), adj, Prefs.s(c, "dhuhrMargin", "DEFAULT"));
        Day d = new Day();
        d.date = date;
        // The indices follow CalcCore's return order [fajr, sunrise, dhuhr, asr, maghrib, isha].
        d.fajr = times[0]; d.sunrise = times[1]; d.dhuhr = times[2];
        d.asr = times[3]; d.maghrib = times[4]; d.isha = times[5];
        return d;
    }

    public static ZoneId zone(City city) {
        // ZoneId.of throws on an unknown or malformed id, and also on a null one. Any such failure
        // uses the device's zone instead of aborting the calculation.
        try { return ZoneId.of(city.tz); } catch (Exception e) { return ZoneId.systemDefault(); }
    }

    /** The city's current date. */
    public static LocalDate today(City city) { return LocalDate.now(zone(city)); }

    /** Qibla bearing (degrees from true north). Library-computed,
        offline. */
    public static double qibla(City city) {
        return new Qibla(new Coordinates(city.lat, city.lon)).direction;
    }

    /** Kaaba coordinates. */
    public static final double KAABA_LAT = 21.422487, KAABA_LON = 39.826206;

    /** Great-circle distance to the Kaaba in km (spherical earth). */
    public static double distanceKm(City city) {
        double lat1 = Math.toRadians(city.lat), lat2 = Math.toRadians(KAABA_LAT);
        double dlon = Math.toRadians(KAABA_LON - city.lon);
        // Haversine term built from half the latitude and longitude differences. A city at the
        // Kaaba's own coordinates gives h = 0 and a distance of 0 km.
        double h = Math.sin((lat2 - lat1) / 2) * Math.sin((lat2 - lat1) / 2)
                 + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 12742.0176 * Math.asin(Math.sqrt(h)); // 2R, R = 6371.0088
    }

    /** Structured day result */
    public static class Day {
        public LocalDate date; public Date fajr, sunrise, dhuhr, asr, maghrib, isha;
        /**
         * Returns a new array on each call, in the same prayer order that compute filled the
         * fields.
         */
        public Date[] arr() { return new Date[]{fajr, sunrise, dhuhr, asr, maghrib, isha}; }
    }
}
