package com.dallatra.prayer;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Pure adhan-java invocations, without Android dependencies.
 * Prayers: [fajr, sunrise, dhuhr, asr, maghrib, isha]
 */
public class CalcCore {
    /** Effective high-latitude rule: AUTO picks by latitude */
    public static String resolveHlat(String key, double lat) {
        // A non-AUTO key passes through unchanged and must be a HighLatitudeRule name, or valueOf
        // throws.
        if (!"AUTO".equals(key)) return key;
        // Example: latitude 51.5 gives SEVENTH_OF_THE_NIGHT; 30 or exactly 48 gives
        // MIDDLE_OF_THE_NIGHT.
        return Math.abs(lat) > 48 ? "SEVENTH_OF_THE_NIGHT" : "MIDDLE_OF_THE_NIGHT";
    }

    /** Dhuhr margin in minutes that the library applies for the given method. */
    public static int libraryDhuhrMargin(String method) {
        // The method must be a CalculationMethod constant name; "AUTO" throws here, so it has to
        // be resolved first.
        return CalculationMethod.valueOf(method)
            .getParameters().methodAdjustments.dhuhr;
    }

    /** Effective Dhuhr margin in minutes. DEFAULT = the library's own
        margin; NONE drops a 1-minute library margin to 0 and keeps
        any other margin as it is. */
    public static int effectiveDhuhrMargin(String method, String pref) {
        int lib = libraryDhuhrMargin(method);
        // Library margin 1 with NONE gives 0; margin 2 with NONE stays 2; any other pref keeps the
        // library value.
        return "NONE".equals(pref) && lib == 1 ? 0 : lib;
    }

    /**
     * Zone-safe wrapper: when the computed Dhuhr falls on a different
     * calendar day in the given zone than the requested date, recompute
     * with the date shifted by that difference.
     */
    public static Date[] times(double lat, double lon, LocalDate d, ZoneId zone,
                               String method, String madhab, String hlatKey, int[] adj,
                               String dhuhrMargin) {
        Date[] t = times(lat, lon, d, method, madhab, hlatKey, adj, dhuhrMargin);
        // Without a zone or a Dhuhr time, results come back unshifted.
        if (zone == null || t[2] == null) return t;
        LocalDate noonDay = t[2].toInstant().atZone(zone).toLocalDate();
        if (noonDay.toEpochDay() == d.toEpochDay()) return t;
        // Example: a 10th request whose Dhuhr lands on the 11th in the zone is recomputed for the
        // 9th. Only one retry; its result is not rechecked.
        return times(lat, lon, d.plusDays(d.toEpochDay() - noonDay.toEpochDay()),
            method, madhab, hlatKey, adj, dhuhrMargin);
    }

    public static Date[] times(double lat, double lon, LocalDate d,
                               String method, String madhab, String hlatKey, int[] adj,
                               String dhuhrMargin) {
        DateComponents dc =
            new DateComponents(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        CalculationParameters params =
            CalculationMethod.valueOf(method).getParameters();
        // Any madhab other than "HANAFI" is treated as SHAFI.
        params.madhab = "HANAFI".equals(madhab) ? Madhab.HANAFI : Madhab.SHAFI;
        params.highLatitudeRule =
            HighLatitudeRule.valueOf(resolveHlat(hlatKey, lat));
        int zm = effectiveDhuhrMargin(method, dhuhrMargin);
        // Rebuilt only when the margin changes; the other method adjustments are carried over
        // unchanged.
        if (zm != params.methodAdjustments.dhuhr) {
            PrayerAdjustments ma = params.methodAdjustments;
            params.methodAdjustments = new PrayerAdjustments(ma.fajr, ma.sunrise, zm, ma.asr, ma.maghrib, ma.isha);
        }
        // User offsets are kept apart from the method adjustments; adj needs at least six entries.
        params.adjustments = new PrayerAdjustments(adj[0], adj[1], adj[2], adj[3], adj[4], adj[5]);
        PrayerTimes pt = new PrayerTimes(
            new Coordinates(lat, lon), dc, params);
        return new Date[]{pt.fajr, pt.sunrise, pt.dhuhr, pt.asr, pt.maghrib, pt.isha};
    }
}
