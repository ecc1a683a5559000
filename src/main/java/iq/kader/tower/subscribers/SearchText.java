package iq.kader.tower.subscribers;

import java.util.Locale;

/**
 * Subscriber search normalization for Arabic-script text, kept dependency-free so it is
 * unit-testable in isolation.
 */
final class SearchText {

    private SearchText() {}

    /**
     * Canonicalize for search/compare: drop combining marks, superscript alef, tatweel and quranic
     * annotation signs, unify hamza forms ({@code أ إ آ ٱ → ا}, {@code ؤ → و}, {@code ئ → ي}),
     * unify alef maqsura ({@code ى → ي}) and teh marbuta ({@code ة → ه}) — foldings that trade
     * exact orthography for typo tolerance; {@code ء} survives as-is — then fold Arabic-Indic /
     * Persian digits to ASCII, collapse whitespace and trim. Lowercasing covers Latin text inside a
     * mixed Arabic/Latin query.
     */
    static String normalize(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(input.length());
        boolean lastSpace = true;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= 0x064B && c <= 0x065F) continue; // tashkeel + combining marks
            if (c == 0x0670) continue;                // superscript alef
            if (c == 0x0640) continue;                // tatweel
            if (c >= 0x06D6 && c <= 0x06ED) continue; // quranic annotation signs
            switch (c) {
                case 'أ': case 'إ': case 'آ': case 'ٱ': c = 'ا'; break;
                case 'ؤ': c = 'و'; break;
                case 'ئ': c = 'ي'; break;
                case 'ى': c = 'ي'; break; // alef maqsura → yeh
                case 'ة': c = 'ه'; break;
            }
            if (c >= 0x0660 && c <= 0x0669) c = (char) ('0' + (c - 0x0660));
            else if (c >= 0x06F0 && c <= 0x06F9) c = (char) ('0' + (c - 0x06F0));
            if (Character.isWhitespace(c)) {
                if (!lastSpace) { sb.append(' '); lastSpace = true; }
            } else {
                sb.append(c);
                lastSpace = false;
            }
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') sb.setLength(sb.length() - 1);
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Search across a subscriber's name and phone fields. Matches when the whole normalized query
     * appears in the joined fields, OR every whitespace-split query token does, OR (for queries
     * with at least 3 digits) the query's digits appear in either phone field. Phone digits are
     * canonicalized in both query and field, so a {@code 964…} query matches a {@code 0…} phone.
     */
    static boolean matches(String name, String phone1, String phone2,
                           String query) {
        String q = normalize(query);
        if (q.isEmpty()) return true;
        String fields = normalize(name) + " " + normalize(phone1) + " " + normalize(phone2);
        if (fields.contains(q)) return true;

        boolean tokensMatch = true;
        for (String token : q.split(" ")) {
            if (!token.isEmpty() && !fields.contains(token)) {
                tokensMatch = false;
                break;
            }
        }
        if (tokensMatch) return true;

        String qDigits = canonicalPhone(digitsOnly(query));
        if (qDigits.length() < 3) return false;
        return canonicalPhone(digitsOnly(phone1)).contains(qDigits)
                || canonicalPhone(digitsOnly(phone2)).contains(qDigits);
    }

    /**
     * Match an arbitrary display field: the whole query appears as a normalized substring, OR every
     * whitespace-split query token does.
     */
    static boolean matchesField(String field, String query) {
        String q = normalize(query);
        if (q.isEmpty()) return true;
        String f = normalize(field);
        if (f.contains(q)) return true;
        boolean tokensMatch = true;
        for (String token : q.split(" ")) {
            if (!token.isEmpty() && !f.contains(token)) {
                tokensMatch = false;
                break;
            }
        }
        return tokensMatch;
    }

    private static String digitsOnly(String value) {
        String n = normalize(value);
        StringBuilder digits = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        return digits.toString();
    }

    private static String canonicalPhone(String digits) {
        return digits.startsWith("964") && digits.length() >= 12
                ? "0" + digits.substring(3) : digits;
    }
}
