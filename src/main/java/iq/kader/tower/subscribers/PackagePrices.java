/*
 * Stores and reads local cost and sale prices for subscriber packages, keyed by a trimmed,
 * lowercased package name, with an optional display alias. Lookups, display names and search text
 * all go through key, so a price map must be keyed by key() for find to hit. Money text is parsed
 * from ASCII or Arabic-Indic digits and formatted with comma grouping. encode and decode convert
 * the map to and from nested maps for storage, dropping empty or invalid data both ways.
 */
package iq.kader.tower.subscribers;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local subscriber-package cost/sale prices.
 *
 * Keyed by the OFFICIAL package name (lowercased). The optional alias is
 * display-only.
 *
 * Pure functions — no Android dependencies.
 */
final class PackagePrices {

    private PackagePrices() {}

    /** One package-price record. cost/sale null = blank. */
    static final class Entry {
        String official = "";
        String alias = "";
        Double cost;
        Double sale;

        /**
         * The official name is not considered, so an entry with only a name counts as empty and is
         * dropped by both encode and decode.
         */
        boolean isEmpty() {
            return alias.trim().isEmpty() && cost == null && sale == null;
        }
    }

    /** Parsed money input: ok=false means the input was invalid. */
    static final class Parsed {
        boolean ok;
        /**
         * Read only when ok is true; with ok true and value null, the input was blank.
         */
        Double value; // null = blank (meaningful)
    }

    /** Normalize a package key for lookup (trim + lowercase). */
    static String key(String official) {
        return official == null ? "" : official.trim().toLowerCase(Locale.ROOT);
    }

    /** Find the price entry for an official package name (null if absent). */
    static Entry find(Map<String, Entry> prices, String official) {
        if (prices == null || official == null) return null;
        // The name is normalized before lookup, so " Gold " and "gold" find the same entry.
        return prices.get(key(official));
    }

    /** Display name: the alias when set, otherwise the official name. */
    static String displayName(Map<String, Entry> prices, String official) {
        String off = official == null ? "" : official.trim();
        Entry r = find(prices, off);
        // The alias is trimmed; a whitespace-only alias falls back to the trimmed official name.
        if (r != null && !r.alias.trim().isEmpty()) return r.alias.trim();
        return off;
    }

    /** Sale price for a package, or null if it has none recorded. */
    static Double salePrice(Map<String, Entry> prices, String official) {
        Entry r = find(prices, official);
        return r == null ? null : r.sale;
    }

    /** Cost price for a package, or null if it has none recorded. */
    static Double costPrice(Map<String, Entry> prices, String official) {
        Entry r = find(prices, official);
        return r == null ? null : r.cost;
    }

    /** Profit per sale = sale - cost; null if either price is missing. */
    static Double profit(Entry r) {
        if (r == null || r.sale == null || r.cost == null) return null;
        // The result can be negative when the sale price is below the cost price.
        return r.sale - r.cost;
    }

    /**
     * Parse a money input. Accepts ASCII or Arabic-Indic digits with '.' as the
     * decimal separator; thousands separators (comma, Arabic thousands
     * separator, space, underscore) are stripped. Blank input is ok with a null
     * value; negative, NaN or infinite values are invalid.
     */
    static Parsed parseInput(String s) {
        Parsed res = new Parsed();
        // Whitespace-only input counts as blank and is accepted with a null value.
        String raw = s == null ? "" : s.trim();
        if (raw.isEmpty()) {
            res.ok = true;
            res.value = null;
            return res;
        }
        StringBuilder norm = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // Maps U+0660 to U+0669 onto '0' to '9' by offset. For example, input "١٢,٥٠٠.٥"
            // normalizes to "12500.5". The Arabic decimal separator is not mapped, so it makes
            // parsing fail.
            if (ch >= '\u0660' && ch <= '\u0669') ch = (char) ('0' + (ch - '\u0660')); // Arabic-Indic digit
            else if (ch == ',' || ch == '\u066C' || ch == ' ' || ch == '_') continue; // thousands sep
            norm.append(ch);
        }
        try {
            // parseDouble also accepts forms such as "1e3" and "NaN". An overflow such as "1e400"
            // yields infinity, which the next check rejects.
            double n = Double.parseDouble(norm.toString());
            if (Double.isNaN(n) || Double.isInfinite(n) || n < 0) {
                res.ok = false;
                return res;
            }
            res.ok = true;
            res.value = n;
        } catch (NumberFormatException e) {
            res.ok = false;
        }
        return res;
    }

    /** Format an IQD amount readably: null -> "", e.g. 25000.5 -> "25,000.5". */
    static String formatIqd(Double n) {
        if (n == null) return "";
        boolean neg = n < 0;
        double v = Math.abs(n);
        long whole = (long) v;
        // whole comes from truncation, so 25000.5 splits into 25000 and 0.5.
        double frac = v - whole;
        String fracStr = "";
        if (frac > 0.0005) {
            // Rounds the fraction to two places and strips the leading zero and trailing zeros:
            // 0.5 becomes "0.50", then ".5". A fraction such as 0.996 rounds to "1.00", which
            // carries into whole and strips down to nothing, so 25000.996 shows as "25,001".
            String f = String.format(Locale.US, "%.2f", frac);
            if (f.startsWith("1")) whole++;
            f = f.substring(1);
            while (f.endsWith("0")) f = f.substring(0, f.length() - 1);
            if (f.endsWith(".")) f = f.substring(0, f.length() - 1);
            fracStr = f;
        }
        // "%,d" with Locale.US always groups with commas, whatever the device locale.
        String s = String.format(Locale.US, "%,d", whole) + fracStr;
        return neg ? "-" + s : s;
    }

    /** Default activation price: the sale price when set, otherwise the fallback. */
    static Double activationDefaultPrice(Double saleOrNull, Double fallback) {
        return saleOrNull != null ? saleOrNull : fallback;
    }

    /** Search text: official name plus the alias when set. */
    static String searchText(Map<String, Entry> prices, String official) {
        String off = official == null ? "" : official.trim();
        Entry r = find(prices, off);
        if (r != null && !r.alias.trim().isEmpty()) return off + " " + r.alias.trim();
        return off;
    }

    /** Serialize prices as {official: {alias, cost, sale}}, skipping empty entries. */
    static Map<String, Object> encode(Map<String, Entry> prices) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (prices == null) return out;
        // Output keys are the trimmed official names with their case kept, not the lowercased
        // lookup keys used by decode.
        for (Entry r : prices.values()) {
            if (r == null || r.official.trim().isEmpty() || r.isEmpty()) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            if (!r.alias.trim().isEmpty()) e.put("alias", r.alias.trim());
            // Negative amounts are left out. An entry left with no fields after this is skipped
            // altogether.
            if (r.cost != null && r.cost >= 0) e.put("cost", r.cost);
            if (r.sale != null && r.sale >= 0) e.put("sale", r.sale);
            if (!e.isEmpty()) out.put(r.official.trim(), e);
        }
        return out;
    }

    /** Deserialize prices, skipping malformed or empty rows. */
    @SuppressWarnings("unchecked")
    static Map<String, Entry> decode(Map<String, Object> raw) {
        Map<String, Entry> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (Map.Entry<String, Object> kv : raw.entrySet()) {
            // Keys are trimmed, and values that are not maps are skipped.
            String official = kv.getKey() == null ? "" : kv.getKey().trim();
            if (official.isEmpty() || !(kv.getValue() instanceof Map)) continue;
            Map<String, Object> e = (Map<String, Object>) kv.getValue();
            Entry r = new Entry();
            r.official = official;
            Object alias = e.get("alias");
            // A non-string alias is ignored and stays "".
            if (alias instanceof String) r.alias = ((String) alias).trim();
            r.cost = validAmount(e.get("cost"));
            r.sale = validAmount(e.get("sale"));
            // Rows are stored under the lowercased key, so two rows whose names differ only in
            // case collapse into one, and the later row wins.
            if (!r.isEmpty()) out.put(key(official), r);
        }
        return out;
    }

    /** A persisted amount: a finite non-negative number, else null. */
    private static Double validAmount(Object v) {
        Double n = null;
        // Numbers are taken directly; strings go through parseInput, so a stored "25,000" is read
        // as 25000. A blank string becomes null.
        if (v instanceof Number) n = ((Number) v).doubleValue();
        else if (v instanceof String) {
            Parsed p = parseInput((String) v);
            if (p.ok) n = p.value;
        }
        if (n == null || Double.isNaN(n) || Double.isInfinite(n) || n < 0) return null;
        return n;
    }
}
