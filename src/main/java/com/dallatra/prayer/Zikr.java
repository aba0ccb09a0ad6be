package com.dallatra.prayer;

/** One athkar entry from azkar_verified.json: an id, Arabic and English titles, and a list of dhikr
 *  steps, each with its repetition count (n, default 1). */
public class Zikr {
    public int    id;
    public String ar;
    public String en;
    /**
     * items and counts are parallel lists, so index j in one matches step j in the other.
     */
    public java.util.List<String[]> items = new java.util.ArrayList<>();  // fields [a, e, u, s, t] of each step
    public java.util.List<Integer>  counts = new java.util.ArrayList<>(); // recommended reps per item (default 1)

    /**
     * Stays null until a load succeeds. A failed load returns a partial or empty list that is not
     * cached.
     */
    private static java.util.List<Zikr> all;
    private static org.json.JSONObject titlesArCache;

    /** Arabic titles keyed by entry id, loaded once from azkar_titles_ar.json (empty on failure). */
    private static synchronized org.json.JSONObject titlesAr(android.content.Context ctx) {
        // A failed read caches an empty object, so the titles file is not retried and lookups fall
        // back.
        if (titlesArCache == null) {
            try (java.io.InputStream in = ctx.getAssets().open("azkar_titles_ar.json")) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                titlesArCache = new org.json.JSONObject(out.toString("UTF-8"));
            } catch (Exception e) { titlesArCache = new org.json.JSONObject(); }
        }
        return titlesArCache;
    }

    public static synchronized java.util.List<Zikr> all(android.content.Context ctx) {
        if (all != null) return all;
        java.util.List<Zikr> z = new java.util.ArrayList<>();
        try (java.io.InputStream in = ctx.getAssets().open("azkar_verified.json")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            org.json.JSONArray a = new org.json.JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o = a.getJSONObject(i);
                Zikr x = new Zikr();
                x.id = o.getInt("id");
                x.ar = o.getString("ar");
                // An empty Arabic title is looked up by id in the titles file, falling back to the
                // English title.
                if (x.ar.isEmpty()) x.ar = titlesAr(ctx).optString(String.valueOf(x.id), o.getString("en"));
                x.ar = Tashkeel.DIA.matcher(x.ar).replaceAll("");   // no diacritics in dhikr Arabic
                x.en = o.getString("en");
                org.json.JSONArray zs = o.getJSONArray("z");
                for (int j = 0; j < zs.length(); j++) {
                    org.json.JSONObject s = zs.getJSONObject(j);
                    x.items.add(new String[]{ Tashkeel.stripExplicit(ctx, s.getString("a")), s.getString("e"),
                        s.optString("u", ""), s.optString("s", ""), s.optString("t", "") });
                    // Steps without "n" get a count of 1.
                    x.counts.add(s.optInt("n", 1));
                }
                z.add(x);
            }
        } catch (Exception e) {
            // Not cached, so the next call tries again
            return z;
        }
        all = z;
        return z;
    }

    public String title(boolean ar) {
        if (!ar) return en;
        // ar equals en only when no Arabic title was found, and then a numbered Arabic title is
        // used instead.
        if (!this.ar.equals(en)) return this.ar;
        // للأذكار الأخرى بدون اسم عربي جاهز في المصدر: عنوان محايد بالرقم (لا عنوان إنجليزي داخل نص عربي)
        String num = String.valueOf(id);
        StringBuilder b = new StringBuilder();
        for (char c : num.toCharArray()) b.append((char) ('٠' + (c - '0')));  // 960 → ٩٦٠
        return "ذكر رقم " + b;
    }

    public static Zikr byId(android.content.Context ctx, int id) {
        // Linear scan over the cached list. Returns null for an unknown id or when loading failed.
        for (Zikr z : all(ctx)) if (z.id == id) return z;
        return null;
    }
}
