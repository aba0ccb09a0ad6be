/*
 * Streams hadith editions stored as JSON and picks entries by word search or by number, using a
 * small hand-written reader. Each edition comes from an Open, which yields a fresh stream. read
 * walks only the top-level "hadiths" array and hands each entry to a Sink that can stop it early.
 * search reads the edition in the query's language. fill then makes a second pass over the other
 * edition to copy matching text by number. byNumber runs fill over both editions, and norm gives
 * Arabic text a uniform spelling for matching.
 */
package com.dallatra.prayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HadithCore {

    /**
     * Each call must return a new stream, because search and byNumber open and close one per pass
     * over an edition.
     */
    public interface Open { InputStream open() throws java.io.IOException; }

    /** One entry: number, Arabic and English text, grade */
    public static class H {
        /**
         * Fields start empty rather than null, so callers test isEmpty() to see whether a value
         * was found.
         */
        public String num = "";
        public String ar = "";
        public String en = "";
        public String grade = "";
    }

    /** Receives each parsed entry; returning false stops reading */
    public interface Sink {
        
        boolean item(H h);
    }

    /** An unquoted JSON scalar (number, true, false, null) */
    static class Raw {
        /**
         * Keeps the scalar's exact text, so a hadithnumber of 12 stays "12" and is not turned into
         * a numeric form.
         */
        final String s;
        Raw(String s) { this.s = s; }
    }

    /**
     * Streams the "hadiths" array of an edition to the sink until it returns false
     */
    public static void read(InputStream in, Sink sink) throws java.io.IOException {
        JsonReader r = new JsonReader(new BufferedReader(new InputStreamReader(in, "UTF-8"), 65536));
        r.expect('{');
        while (true) {
            r.skipWhitespace();
            // Top-level keys other than "hadiths" are parsed by val() and discarded.
            if (r.peek() == '}') break;
            String key = r.str();
            r.expect(':');
            if (key.equals("hadiths")) {
                r.expect('[');
                r.skipWhitespace();
                // An empty array ends reading at once, without looking at later keys.
                if (r.peek() == ']') return;
                while (true) {
                    Object o = r.val();
                    if (o instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) o;
                        H h = new H();
                        Object num = m.get("hadithnumber");
                        // A quoted number arrives as a String and an unquoted one as Raw. Both
                        // become the same text key used for matching across editions.
                        h.num = num instanceof Raw ? ((Raw) num).s : (num != null ? num.toString() : "");
                        Object text = m.get("text");
                        // The "text" field goes into ar whatever the edition's language. search
                        // and fill move it to en where needed.
                        h.ar = text instanceof String ? (String) text : "";
                        h.grade = grades(m.get("grades"));
                        if (!sink.item(h)) return;
                    }
                    r.skipWhitespace();
                    // Entries must be separated by commas. Any other separator throws, and ']'
                    // ends the array loop.
                    int sep = r.next();
                    if (sep == ']') break;
                    if (sep != ',') throw new java.io.IOException("json: bad hadiths array");
                }
            } else r.val();
            r.skipWhitespace();
            if (r.peek() == ',') r.next();
        }
    }

    /** Joins the non-empty grades as "grade (name)", separated by "; " */
    static String grades(Object g) {
        // Example: [{"grade":"Sahih","name":"X"},{"grade":""}] yields "Sahih (X)". A blank or
        // non-string grade is skipped.
        if (!(g instanceof List)) return "";
        StringBuilder sb = new StringBuilder();
        for (Object o : (List<?>) g) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            Object gr = m.get("grade"), nm = m.get("name");
            if (!(gr instanceof String) || ((String) gr).isEmpty()) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(gr);
            if (nm instanceof String && !((String) nm).isEmpty()) sb.append(" (").append(nm).append(")");
        }
        return sb.toString();
    }

    /** Normalize for search: drops diacritics, superscript alef and tatweel, unifies alef, ya and ta marbuta forms */
    public static String norm(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Skips U+064B–U+065F, U+0670 and U+0640, so a word with or without these marks
            // normalizes the same.
            if ((c >= 0x064B && c <= 0x065F) || c == 0x0670 || c == 0x0640) continue;
            if (c == 0x0623 || c == 0x0625 || c == 0x0622 || c == 0x0671) c = 0x0627;
            else if (c == 0x0649) c = 0x064A;
            else if (c == 0x0629) c = 0x0647;
            b.append(c);
        }
        // Lower-casing only changes non-Arabic letters, which lets mixed queries match
        // case-insensitively.
        return b.toString().toLowerCase();
    }

    /** True if the string contains an Arabic character */
    public static boolean hasArabic(String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 0x0600 && s.charAt(i) <= 0x06FF) return true;
        return false;
    }

    // ---- search / lookup over an edition ----

    /**
     * Search with AND logic across the words in the query:
     * every word must appear in an entry.
     */
    public static List<H> search(Open arOpen, Open enOpen, String query, int cap) throws java.io.IOException {
        boolean ar = hasArabic(query);
        // Arabic queries get the same normalization as the text they are matched against. Other
        // queries are only lower-cased.
        String q = ar ? norm(query) : query.toLowerCase(Locale.ROOT);
        String[] toks = q.trim().split("\\s+");
        final List<H> out = new ArrayList<>();
        // The check runs on the raw query because splitting a blank string still yields one empty
        // token.
        if (query.trim().isEmpty()) return out;
        // Search only the matching-language edition. 
        try (InputStream in = (ar ? arOpen : enOpen).open()) {
            read(in, h -> {
                String hay = ar ? norm(h.ar) : h.ar.toLowerCase(Locale.ROOT);
                // Returning true goes on to the next entry. Every token must be a substring of the
                // text, in any order.
                for (String t : toks) if (!hay.contains(t)) return true;   // not all words present
                out.add(h);
                // Reading stops once cap matches are held. With cap 20, the 20th match returns
                // false. A cap of 1 or less still keeps the first match.
                return out.size() < cap;
            });
        }
        // Attach the other-language text
        Map<String, H> byNum = new HashMap<>();
        for (H h : out) {
            // For English searches the matched text sits in ar and is moved to en. Entries are
            // keyed by number so fill can find them.
            if (!ar) { h.en = h.ar; h.ar = ""; }
            byNum.put(h.num, h);
        }
        // Reads the other edition. If two matches share a number, only the last one stored
        // receives the other-language text.
        fill(ar ? enOpen : arOpen, byNum, ar);
        return out;
    }

    /** Single entry by number, with text in both languages. */
    public static H byNumber(Open arOpen, Open enOpen, String n) throws java.io.IOException {
        H h = new H();
        h.num = n;
        Map<String, H> one = new HashMap<>();
        one.put(n, h);
        // Arabic is filled first, so its grade wins when both editions carry one.
        fill(arOpen, one, false);   // Arabic text
        fill(enOpen, one, true);    // English text
        // Returns null when neither edition holds the number.
        return h.ar.isEmpty() && h.en.isEmpty() ? null : h;
    }

    /** Stream an edition and copy Arabic (asEnglish=false) or English (true) into target, pulling grade if missing */
    static void fill(Open open, Map<String, H> need, boolean asEnglish) throws java.io.IOException {
        if (need.isEmpty()) return;
        // The counter lives in a one-element array so the lambda can decrement it.
        int[] left = {need.size()};
        try (InputStream in = open.open()) {
            read(in, h -> {
                H t = need.get(h.num);
                if (t != null) {
                    // Each target counts down only on its first fill, so a repeated number later
                    // in the stream does not end the pass early.
                    if (asEnglish) { if (t.en.isEmpty()) { t.en = h.ar; left[0]--; } }
                    else           { if (t.ar.isEmpty())  { t.ar = h.ar;  left[0]--; } }
                    if (t.grade.isEmpty()) t.grade = h.grade;
                }
                // The pass stops as soon as every requested number has been filled, or else at the
                // end of the stream.
                return left[0] > 0;
            });
        }
    }

    // Minimal JSON (strings, objects, arrays, scalars)

    static class JsonReader {
        final Reader r;
        /**
         * -2 means nothing is buffered. -1 is end of input as returned by Reader.read.
         */
        int peeked = -2;
        JsonReader(Reader r) { this.r = r; }
        int peek() throws java.io.IOException { if (peeked == -2) peeked = r.read(); return peeked; }
        int next() throws java.io.IOException { int c = peek(); peeked = -2; return c; }
        void skipWhitespace() throws java.io.IOException {
            while (peek() == ' ' || peek() == '\n' || peek() == '\r' || peek() == '\t') next();
        }
        void expect(char ch) throws java.io.IOException {
            // Leading whitespace is skipped before the expected character is checked.
            skipWhitespace(); int c = next(); if (c != ch) throw new java.io.IOException("json: expected " + ch + " got " + c);
        }
        String str() throws java.io.IOException {
            expect('"'); StringBuilder b = new StringBuilder();
            while (true) {
                int c = next();
                if (c < 0) throw new java.io.IOException("json: eof in string");
                if (c == '"') break;
                if (c == '\\') { int e = next();
                    switch (e) { case '"': b.append('"'); break; case '\\': b.append('\\'); break; case '/': b.append('/'); break;
                        case 'n': b.append('\n'); break; case 't': b.append('\t'); break; case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break; case 'f': b.append('\f'); break;
                        case 'u': int cp = 0; for (int i = 0; i < 4; i++) cp = cp*16 + Character.digit(next(), 16); b.append((char) cp); break;
                        // Any other escaped character is kept as itself.
                        default: b.append((char) e);
                    }
                } else b.append((char) c);
            }
            return b.toString();
        }
        Object val() throws java.io.IOException {
            skipWhitespace();
            int c = peek();
            if (c == '"') return str();
            if (c == '{') {
                next(); Map<String, Object> m = new HashMap<>(); skipWhitespace();
                if (peek() == '}') { next(); return m; }
                while (true) {
                    // A repeated key overwrites the earlier value.
                    skipWhitespace(); String k = str(); expect(':'); m.put(k, val());
                    skipWhitespace(); int d = next(); if (d == '}') return m; if (d != ',') throw new java.io.IOException("json: bad object");
                }
            }
            if (c == '[') {
                next(); List<Object> l = new ArrayList<>(); skipWhitespace();
                if (peek() == ']') { next(); return l; }
                while (true) {
                    l.add(val());
                    skipWhitespace(); int d = next(); if (d == ']') return l; if (d != ',') throw new java.io.IOException("json: bad array");
                }
            }
            // scalar: number, true, false, null
            StringBuilder b = new StringBuilder();
            while (peek() >= 0 && ",}] \n\r\t".indexOf(peek()) < 0) b.append((char) next());
            if (b.length() == 0) throw new java.io.IOException("json: bad value");
            return new Raw(b.toString());
        }
    }
}
