/*
 * Turns a recognized voice phrase into a search query. clean trims trailing punctuation and strips
 * one leading command phrase, then tries to read the rest as a spoken number. If that reading
 * yields at least three digits, the digit string is returned; otherwise the text comes back with
 * Arabic-Indic and extended Arabic-Indic digits turned into ASCII. Words are matched after
 * SearchText.normalize, while returned text keeps the original words.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.List;

/** Removes spoken Arabic command words and converts spoken Arabic/decimal digits supported by search. */
final class VoiceQuery {
    /**
     * The first matching entry wins, so longer phrases come before their prefixes, as "search for"
     * precedes "search".
     */
    private static final String[] COMMANDS = {
        "ابحث لي عن", "ابحثلي عن", "ابحث عن", "بحث عن", "دور لي علي", "دور علي",
        "طلع لي", "جيب لي", "ابحثلي", "ابحث", "دورلي", "دور", "طلعلي", "طلع",
        "جيبلي", "جيب", "وين", "search for", "search", "find"
    };

    private VoiceQuery() {}

    static String clean(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        // Repeats until no mark is left, trimming between marks, so "x ؟ !" becomes "x".
        while (!value.isEmpty() && ".،؟?!؛:".indexOf(value.charAt(value.length() - 1)) >= 0) {
            value = value.substring(0, value.length() - 1).trim();
        }
        if (value.isEmpty()) return "";
        value = stripCommand(value);
        if (value.isEmpty()) return "";
        String spoken = spokenNumber(value);
        return spoken != null ? spoken : asciiDigits(value);
    }

    /**
     * Only a leading match is removed, and the remaining original words are joined with single
     * spaces. A command with at least as many words as the query cannot leave a remainder, so it
     * is skipped unless it equals the whole query.
     */
    private static String stripCommand(String value) {
        String[] words = value.split("\\s+");
        List<String> normalized = new ArrayList<>();
        for (String word : words) normalized.add(SearchText.normalize(word));
        for (String command : COMMANDS) {
            String[] commandWords = command.split(" ");
            if (commandWords.length >= words.length) {
                // A query that is only a command leaves nothing to search for.
                if (commandWords.length == words.length && join(normalized, 0, normalized.size()).equals(command)) return "";
                continue;
            }
            if (join(normalized, 0, commandWords.length).equals(command)) {
                StringBuilder rest = new StringBuilder();
                for (int i = commandWords.length; i < words.length; i++) {
                    if (rest.length() > 0) rest.append(' ');
                    rest.append(words[i]);
                }
                return rest.toString();
            }
        }
        // With no command matched, the value is returned unchanged, including its original
        // spacing.
        return value;
    }

    private static String join(List<String> words, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (b.length() > 0) b.append(' ');
            b.append(words.get(i));
        }
        return b.toString();
    }

    /**
     * Returns -1 for words that are not unit digits, which spokenNumber uses to try the next rule.
     */
    private static int unit(String w) {
        switch (w) {
            case "صفر": return 0;
            case "واحد": case "وحده": case "واحده": return 1;
            case "اثنين": case "اثنان": case "ثنين": case "اتنين": return 2;
            case "ثلاثه": case "ثلاث": case "تلاته": return 3;
            case "اربعه": case "اربع": return 4;
            case "خمسه": case "خمس": return 5;
            case "سته": case "ست": return 6;
            case "سبعه": case "سبع": return 7;
            case "ثمانيه": case "ثمان": case "تمانيه": return 8;
            case "تسعه": case "تسع": return 9;
            default: return -1;
        }
    }

    private static int tens(String w) {
        switch (w) {
            case "عشرين": return 20;
            case "ثلاثين": case "تلاتين": return 30;
            case "اربعين": return 40;
            case "خمسين": return 50;
            case "ستين": return 60;
            case "سبعين": return 70;
            case "ثمانين": case "تمانين": return 80;
            case "تسعين": return 90;
            default: return -1;
        }
    }

    /**
     * Returns null as soon as any word is neither a number word, a digit group, a point word nor a
     * repeat marker, so ordinary text falls back to asciiDigits in clean.
     */
    private static String spokenNumber(String value) {
        String[] words = value.split("\\s+");
        StringBuilder out = new StringBuilder();
        boolean pendingDual = false;
        int digits = 0;
        for (int i = 0; i < words.length; i++) {
            String word = SearchText.normalize(words[i]);
            if (word.equals("نقطه") || word.equals("نقطة") || word.equals("دوت")) {
                out.append('.');
                continue;
            }
            // A repeat marker doubles the next single unit digit, as "دبل خمسه" gives "55"; a ten,
            // a tens word or a compound number clears it instead.
            if (word.equals("دبل") || word.equals("مكرر")) { pendingDual = true; continue; }
            if (word.equals("عشره") || word.equals("عشر")) {
                out.append("10");
                digits += 2;
                pendingDual = false;
                continue;
            }
            int u = unit(word);
            if (u >= 0) {
                if (i + 1 < words.length) {
                    String next = SearchText.normalize(words[i + 1]);
                    // A unit followed by a word made of و and a tens word is one compound number:
                    // "خمسه وعشرين" gives 25, counts two digits and consumes the next word.
                    if (next.length() > 1 && next.charAt(0) == 'و') {
                        int tensValue = tens(next.substring(1));
                        if (tensValue > 0) {
                            out.append(tensValue + u);
                            digits += 2;
                            pendingDual = false;
                            i++;
                            continue;
                        }
                    }
                }
                out.append(u);
                digits++;
                if (pendingDual) { out.append(u); digits++; pendingDual = false; }
                continue;
            }
            int ten = tens(word);
            if (ten > 0) { out.append(ten); digits += 2; pendingDual = false; continue; }
            // Converted from the raw word, so "٠٧٧" becomes "077" and counts three digits.
            String number = asciiDigits(words[i]);
            // The word may hold only digits and dots, with at least one digit, so a lone "." is
            // rejected.
            if (number.matches("[0-9.]+") && number.matches(".*[0-9].*")) {
                out.append(number);
                for (int d = 0; d < number.length(); d++) if (Character.isDigit(number.charAt(d))) digits++;
                pendingDual = false;
                continue;
            }
            return null;
        }
        // Dots are not counted, so "سبعه" alone has one digit and returns null, while "صفر سبعه
        // سبعه" gives "077".
        return digits >= 3 ? out.toString() : null;
    }

    /**
     * Only U+0660 to U+0669 and U+06F0 to U+06F9 are mapped to '0' to '9'; every other character
     * passes through unchanged.
     */
    private static String asciiDigits(String value) {
        StringBuilder b = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c >= '\u06f0' && c <= '\u06f9') c = (char) ('0' + (c - '\u06f0'));
            b.append(c);
        }
        return b.toString();
    }
}
