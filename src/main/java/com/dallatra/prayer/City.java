/*
 * Holds one city record and manages two sources of cities. The bundled cities.tsv list is parsed
 * once and cached for the life of the process. The user's current city is read from and written to
 * a fixed set of preference keys. label() turns a stored name into display text in the chosen
 * language.
 */
package com.dallatra.prayer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class City {
    public String name, ar, cc, tz;
    public double lat, lon;
    public int pop;

    /** Display label: Arabic or English name */
    public String label(boolean ar) {
        // The Arabic name is used only when Arabic is requested and that name is non-empty;
        // otherwise the English name is used.
        String n = (ar && this.ar != null && this.ar.length() > 0) ? this.ar : this.name;
        // A "My location (near X (...))" name drops its inner
        // parenthesised part.
        Matcher m =
            Pattern.compile(
                "^(My location \\(near |موقعي \\(قرب )(.*?)\\s*\\([^()]*\\)\\)$"
            ).matcher(n);
        // For example, "My location (near Giza (Egypt))" becomes "My location (near Giza)". A name
        // that does not end in "))" with an inner group does not match and is returned unchanged.
        if (m.matches()) n = m.group(1) + m.group(2) + ")";
        return n;
    }

    /** Country name (translated) */
    public String countryName(boolean ar) { return countryName(cc, ar); }

    /** Country name for a country code (translated) */
    public static String countryName(String c, boolean ar) {
        return new Locale("", c).getDisplayCountry(ar ? new Locale("ar") : Locale.ENGLISH);
    }

    private static List<City> all;

    /** Parse tab-separated cities.tsv */
    public static synchronized List<City> all(Context ctx) {
        // The first result is kept even when it is empty because the asset could not be opened, so
        // later calls never retry the read.
        if (all != null) return all;
        List<City> out = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getAssets().open("cities.tsv"), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    // A limit of -1 keeps trailing empty fields, so a row with an empty population
                    // column still has 7 fields and gets a population of 0.
                    String[] f = line.split("\t", -1);
                    if (f.length < 7) continue; // short lines are skipped
                    City c = new City();
                    c.name = f[0]; c.ar = f[1]; c.cc = f[2];
                    c.lat = Double.parseDouble(f[3]); c.lon = Double.parseDouble(f[4]);
                    c.tz = f[5]; c.pop = Integer.parseInt(f[6].isEmpty() ? "0" : f[6]);
                    out.add(c);
                } catch(Exception ignored){} // malformed line: skip, don't discard whole list
            }
            br.close();
        } catch (Exception e) { /* asset missing */ }
        all = out;
        return out;
    }

    /**
     * Reads the keys that save() writes, defaulting to Cairo when none are stored. Population is
     * not stored, so pop is always 0 here.
     */
    public static City current(Context c) {
        City city = new City();
        city.name = Prefs.s(c, "cname", "Cairo");
        city.ar = Prefs.s(c, "car", "القاهرة");
        city.cc = Prefs.s(c, "ccc", "EG");
        city.lat = Double.parseDouble(Prefs.s(c, "clat", "30.06263"));
        city.lon = Double.parseDouble(Prefs.s(c, "clon", "31.24967"));
        city.tz = Prefs.s(c, "ctz", "Africa/Cairo");
        return city;
    }

    public static void save(Context c, City city) {
        // A null Arabic name is stored as "", which makes label() fall back to the English name.
        Prefs.sp(c).edit()
            .putString("cname", city.name)
            .putString("car", city.ar == null ? "" : city.ar)
            .putString("ccc", city.cc)
            .putString("clat", String.valueOf(city.lat))
            .putString("clon", String.valueOf(city.lon))
            .putString("ctz", city.tz)
            .apply();
    }
}
