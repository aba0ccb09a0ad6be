/*
 * Builds date-tagged string keys and flags "zc_" keys whose embedded date is more than two days
 * before a given day.
 */
package com.dallatra.prayer;

import java.time.LocalDate;

public class DayKeys {

    public static String zc(LocalDate d, int category, int dayLen) {
        return "zc_" + d + "_" + category + "_" + dayLen;
    }

    public static String td(LocalDate d) { return "td_" + d; }

    public static boolean stale(String key, LocalDate today) {
        // The ten characters after "zc_" must hold an ISO date. Other prefixes, short keys and
        // unparsable dates are never stale.
        if (!key.startsWith("zc_") || key.length() < 13) return false;
        try {
            LocalDate d = LocalDate.parse(key.substring(3, 13));
            // A key dated three days before today is stale. One dated two days before is not.
            return d.isBefore(today.minusDays(2));
        } catch (Exception e) {
            return false;
        }
    }
}
