/*
 * Parses pasted text, one debt entry per line, into a name and an amount, then matches each name
 * against a list of subscriber candidates. analyze builds a lookup from each candidate's
 * normalized username, display name and first-plus-last name. It then runs every nonblank,
 * non-header line through parseLine, and looks up only the lines that parseLine leaves UNMATCHED.
 * The Result keeps lines in input order and feeds matchedTotal, fingerprint and existingWarnings.
 * applyMatched appends matched amounts to a per-username map, and outstanding later sums that map.
 * Rejected lines carry an Arabic reason string on their Line.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DebtImport {
  /**
   * Upper bound for an accepted amount; parseLine rejects anything strictly above it and leaves
   * the line INVALID.
   */
  static final double MAX_AMOUNT = 999_999_999d;
  /**
   * Matches an amount at the very end of the value. The amount is either digits grouped in threes
   * (separated by comma, U+066C or space) or plain digits, each with an optional dot fraction, or
   * a comma decimal with one or two digits such as 12,5. The grouped or plain digits never start
   * right after a letter or digit, so "Ali2 250 000" keeps the 2 in the name.
   */
  private static final Pattern TRAILING_AMOUNT = Pattern.compile("([+-]?(?<![\\p{L}\\d])(?:\\d{1,3}(?:[,\\u066C ]\\d{3})+|\\d+)(?:\\.\\d+)?|[+-]?\\d+,\\d{1,2})\\s*$");
  /**
   * Same number shapes at the start of the value, but it must be followed by separator punctuation
   * (including the Arabic comma U+060C) or by whitespace, so the name after it can be split off.
   */
  private static final Pattern LEADING_AMOUNT = Pattern.compile("^([+-]?(?:\\d{1,3}(?:[,\\u066C ]\\d{3})+|\\d+)(?:\\.\\d+)?|[+-]?\\d+,\\d{1,2})(?:\\s*[,\\u060C:;|\\t]\\s*|\\s+)");
  /**
   * Currency words are removed only at the very end (TAIL) or start (HEAD) of a value,
   * case-insensitively, so IQD and iqd both match.
   */
  private static final Pattern CURRENCY_TAIL = Pattern.compile("(?i)(?:^|\\s)(?:دينار\\s+عراقي|دينار|د\\.ع\\.?|IQD)\\s*$");
  private static final Pattern CURRENCY_HEAD = Pattern.compile("(?i)^(?:دينار\\s+عراقي|دينار|د\\.ع\\.?|IQD)(?:\\s+|$)");

  private DebtImport() {}

  enum Status { MATCHED, UNMATCHED, DUPLICATE, INVALID }

  /**
   * One subscriber a line may match; null text fields become empty strings and a negative existing
   * debt is clamped to 0.
   */
  static final class Candidate {
    final String username;
    final String displayName;
    final String firstName;
    final String lastName;
    final double existingLocalDebt;

    Candidate(String username, String displayName, String firstName, String lastName, double existingLocalDebt) {
      this.username = username == null ? "" : username.trim();
      this.displayName = displayName == null ? "" : displayName;
      this.firstName = firstName == null ? "" : firstName;
      this.lastName = lastName == null ? "" : lastName;
      this.existingLocalDebt = Math.max(0d, existingLocalDebt);
    }
  }

  /**
   * Mutable result for one input line. Status starts INVALID, and parseLine raises it to UNMATCHED
   * only when the name and the amount pass every check; analyze then sets the final status.
   */
  static final class Line {
    String raw = "";
    int lineNo;
    String name = "";
    Double amount;
    Status status = Status.INVALID;
    String reason = "";
    /**
     * Set only when the line is MATCHED; ambiguous holds the tied candidates when several distinct
     * subscribers share the line's key.
     */
    Candidate matched;
    final List<Candidate> ambiguous = new ArrayList<>();
  }

  static final class Result {
    final List<Line> lines = new ArrayList<>();

    int count(Status status) {
      int count = 0;
      for (Line line : lines) if (line.status == status) count++;
      return count;
    }

    /**
     * Sums only MATCHED lines; these always carry an amount, because analyze matches only lines
     * that parseLine accepted with a parsed number.
     */
    double matchedTotal() {
      double total = 0d;
      for (Line line : lines) if (line.status == Status.MATCHED && line.amount != null) total += line.amount;
      return total;
    }

    List<Line> matchedLines() {
      List<Line> result = new ArrayList<>();
      for (Line line : lines) if (line.status == Status.MATCHED) result.add(line);
      return result;
    }

    /**
     * Writes one row per line: status, the matched username lowercased (or the normalized typed
     * name), the amount and the existing debt. Two results with the same rows in the same order
     * give the same string, and any change in order, match, amount or existing debt changes it.
     */
    String fingerprint() {
      StringBuilder builder = new StringBuilder();
      for (Line line : lines) {
        builder.append(line.status).append('|')
            .append(line.matched == null ? SearchText.normalize(line.name) : line.matched.username.toLowerCase(Locale.ROOT))
            .append('|').append(line.amount).append('|')
            .append(line.matched == null ? 0d : line.matched.existingLocalDebt)
            .append('\n');
      }
      return builder.toString();
    }
  }

  /**
   * Null text gives an empty Result; null candidates leave every valid line UNMATCHED.
   */
  static Result analyze(String text, List<Candidate> candidates) {
    Result result = new Result();
    if (text == null) return result;
    Map<String, List<Candidate>> byKey = new HashMap<>();
    if (candidates != null) {
      for (Candidate candidate : candidates) {
        // Candidates without a username are skipped, since the username is what claimed and
        // applyMatched key on.
        if (candidate == null || candidate.username.isEmpty()) continue;
        for (String key : keysOf(candidate)) {
          if (key.isEmpty()) continue;
          List<Candidate> bucket = byKey.computeIfAbsent(key, ignored -> new ArrayList<>());
          boolean exists = false;
          // A candidate whose username is already in the bucket, ignoring case, is not added
          // again, so the same subscriber listed twice does not make the key ambiguous.
          for (Candidate existing : bucket) if (existing.username.equalsIgnoreCase(candidate.username)) { exists = true; break; }
          if (!exists) bucket.add(candidate);
        }
      }
    }
    // Lowercased usernames already matched; a later line for the same subscriber becomes
    // DUPLICATE, so only the first line is kept.
    Set<String> claimed = new HashSet<>();
    // Limit -1 keeps trailing empty strings, so indexes follow every physical line, including the
    // blank ones skipped below.
    String[] lines = text.split("\\r?\\n", -1);
    for (int index = 0; index < lines.length; index++) {
      String line = lines[index].trim();
      if (line.isEmpty() || isHeaderOrTotal(line)) continue;
      Line parsed = parseLine(line);
      // One-based index into the original text, counted before blank and header lines are dropped,
      // so it points at the real source line.
      parsed.lineNo = index + 1;
      result.lines.add(parsed);
      if (parsed.status == Status.INVALID) continue;
      List<Candidate> bucket = byKey.get(SearchText.normalize(parsed.name));
      if (bucket == null || bucket.isEmpty()) {
        parsed.status = Status.UNMATCHED;
        parsed.reason = "ما لكيت مشترك بهذا الاسم بالصفحة الحالية";
      } else if (bucket.size() > 1) {
        parsed.status = Status.DUPLICATE;
        parsed.ambiguous.addAll(bucket);
        parsed.reason = "الاسم مشترك بين أكثر من مشترك — اكتب اسم المستخدم حتى يتوضح";
      } else {
        Candidate match = bucket.get(0);
        if (!claimed.add(match.username.toLowerCase(Locale.ROOT))) {
          parsed.status = Status.DUPLICATE;
          parsed.reason = "هذا المشترك مكرر بالقائمة — ينحفظ أول سطر بس";
        } else {
          parsed.status = Status.MATCHED;
          parsed.matched = match;
        }
      }
    }
    return result;
  }

  /**
   * Keys are the username, the display name and the trimmed "first last". An empty full name is
   * skipped here; other empty keys are skipped by analyze after normalizing.
   */
  private static Set<String> keysOf(Candidate candidate) {
    Set<String> keys = new HashSet<>();
    keys.add(SearchText.normalize(candidate.username));
    keys.add(SearchText.normalize(candidate.displayName));
    String full = (candidate.firstName.trim() + " " + candidate.lastName.trim()).trim();
    if (!full.isEmpty()) keys.add(SearchText.normalize(full));
    return keys;
  }

  /**
   * Drops column headers: lines with no digit that hold one name-like word and one amount-like
   * word, in Arabic or English. Also drops total rows, whose text reduces to a total word once
   * trailing digits and separators are cut, e.g. "المجموع: 1500".
   */
  private static boolean isHeaderOrTotal(String line) {
    String normalized = SearchText.normalize(line);
    boolean hasDigit = false;
    for (int index = 0; index < normalized.length(); index++) {
      if (Character.isDigit(normalized.charAt(index))) { hasDigit = true; break; }
    }
    if (!hasDigit && (normalized.contains("اسم") || normalized.contains("مشترك") || normalized.contains("name") || normalized.contains("user")) &&
        (normalized.contains("مبلغ") || normalized.contains("دين") || normalized.contains("amount") || normalized.contains("debt"))) return true;
    String label = normalized.replaceAll("[0-9,.:;|\\t ]+$", "").trim();
    return label.equals("المجموع") || label.equals("الاجمالي") || label.equals("الإجمالي") || label.equals("total");
  }

  /**
   * Digits are normalized first, then a leading bullet or list number is removed and currency is
   * stripped. The name and amount are then split either at the last explicit separator or by the
   * trailing or leading amount pattern.
   */
  static Line parseLine(String raw) {
    Line line = new Line();
    line.raw = raw == null ? "" : raw.trim();
    // Only 1 to 4 digits followed by '.', ')' or '-' and whitespace count as list numbering, so
    // "12. Ali 500" drops "12. " while "500 Ali" keeps its amount.
    String value = normalizeDigits(line.raw)
        .replaceFirst("^[\\-\\u2022*]\\s+", "")
        .replaceFirst("^\\d{1,4}[.)\\-]\\s+", "")
        .trim();
    value = stripCurrency(value);
    String namePart;
    Double found = null;
    // With a separator, whichever side parses as a number is the amount: "Ali: 25,000" takes the
    // right side as 25000, while "25000 | Ali" swaps so the name comes from the right side.
    int separator = lastExplicitSeparator(value);
    if (separator >= 0) {
      namePart = value.substring(0, separator).trim();
      String right = value.substring(separator + 1).trim();
      Double leftAmount = parseAmountToken(namePart);
      Double rightAmount = parseAmountToken(right);
      if (rightAmount != null && leftAmount == null) { found = rightAmount; }
      else if (leftAmount != null && rightAmount == null) { namePart = right; found = leftAmount; }
      else if (leftAmount != null) {
        line.name = cleanName(namePart);
        line.reason = "السطر بيه مبلغين — صححه وخلي مبلغ واحد";
        return line;
      } else {
        line.name = cleanName(namePart.isEmpty() ? right : namePart);
        line.reason = right.isEmpty() && namePart.isEmpty() ? "سطر فارغ" : "المبلغ مو صحيح";
        return line;
      }
    } else {
      Matcher tail = TRAILING_AMOUNT.matcher(value);
      // start() > 0 requires text before the trailing number. A bare "5000" falls through to
      // LEADING_AMOUNT, which also fails because nothing follows it, so the line ends up with no
      // name.
      if (tail.find() && tail.start() > 0) {
        namePart = value.substring(0, tail.start()).trim();
        // Example: "Ali Hassan 1,250,000" gives the name "Ali Hassan" and the amount 1250000.
        found = parseAmountToken(tail.group(1));
      } else {
        Matcher head = LEADING_AMOUNT.matcher(value);
        if (head.find()) {
          found = parseAmountToken(head.group(1));
          namePart = value.substring(head.end()).trim();
        } else { namePart = null; found = null; }
      }
    }
    line.name = cleanName(namePart == null ? "" : namePart);
    line.amount = found;
    // A missing name is reported before any amount error. The amount is cleared on these two
    // paths, while the range checks below keep it on the Line.
    if (line.name.isEmpty()) {
      line.reason = "ما بيه اسم مشترك";
      line.amount = null;
      return line;
    }
    if (found == null) {
      line.reason = "المبلغ مو صحيح";
      line.amount = null;
      return line;
    }
    // Zero and negative amounts such as "-500" stay INVALID, with the amount kept.
    if (found <= 0d) {
      line.reason = "المبلغ لازم يكون أكبر من صفر";
      return line;
    }
    if (found > MAX_AMOUNT) {
      line.reason = "المبلغ كبير بشكل مو طبيعي — تأكد منه";
      return line;
    }
    line.status = Status.UNMATCHED;
    return line;
  }

  /**
   * Returns the index of the last tab, colon, Arabic or Latin semicolon, pipe or equals sign, or
   * -1 if there is none. Commas are not separators here because they appear inside amounts.
   */
  private static int lastExplicitSeparator(String value) {
    int found = -1;
    for (int index = 0; index < value.length(); index++) {
      char ch = value.charAt(index);
      if (ch == '\t' || ch == ':' || ch == '؛' || ch == ';' || ch == '|' || ch == '=') found = index;
    }
    return found;
  }

  /**
   * Returns a number only for a single well-formed amount, otherwise null. "12,5" becomes 12.5,
   * and space grouping is allowed only in strict three-digit groups like "1 250 000". U+066C
   * counts as a comma and commas are then dropped, so "1,250" becomes 1250 while "1,25" becomes
   * 1.25.
   */
  static Double parseAmountToken(String token) {
    if (token == null) return null;
    String value = normalizeDigits(token.trim());
    value = stripCurrency(value);
    if (value.isEmpty()) return null;
    if (value.matches("[+-]?\\d+,\\d{1,2}")) value = value.replace(',', '.');
    if (value.contains(" ") && !value.matches("[+-]?\\d{1,3}( \\d{3})+(\\.\\d+)?")) return null;
    value = value.replace(" ", "").replace("\u066C", ",");
    if (!value.matches("[+-]?(\\d{1,3}(,\\d{3})+|\\d+)(\\.\\d+)?")) return null;
    try {
      double amount = Double.parseDouble(value.replace(",", ""));
      // Digit strings too long for a finite double give null.
      return Double.isFinite(amount) ? amount : null;
    } catch (NumberFormatException bad) { return null; }
  }

  /**
   * The tail is stripped before the head, so "IQD 5000 دينار" loses both words.
   */
  private static String stripCurrency(String value) {
    Matcher matcher = CURRENCY_TAIL.matcher(value);
    if (matcher.find()) value = value.substring(0, matcher.start()).trim();
    matcher = CURRENCY_HEAD.matcher(value);
    if (matcher.find()) value = value.substring(matcher.end()).trim();
    return value;
  }

  /**
   * Strips currency and edge separators or dashes, and collapses inner whitespace, so "Ali
   * Hassan -" becomes "Ali Hassan".
   */
  private static String cleanName(String name) {
    String value = stripCurrency(name == null ? "" : name.trim());
    return value.replaceAll("^[\\s,\\u060C:;|\\-\\u2013\\u2014=]+", "")
        .replaceAll("[\\s,\\u060C:;|\\-\\u2013\\u2014=]+$", "")
        .replaceAll("\\s+", " ").trim();
  }

  /**
   * Maps Arabic-Indic (U+0660–0669) and Extended Arabic-Indic (U+06F0–06F9) digits to ASCII, and
   * U+066B to '.'. The later regexes' \d matches only ASCII digits, so this step must come first.
   */
  static String normalizeDigits(String value) {
    if (value == null) return "";
    StringBuilder builder = new StringBuilder(value.length());
    for (int index = 0; index < value.length(); index++) {
      char ch = value.charAt(index);
      if (ch >= '\u0660' && ch <= '\u0669') builder.append((char) ('0' + (ch - '\u0660')));
      else if (ch >= '\u06F0' && ch <= '\u06F9') builder.append((char) ('0' + (ch - '\u06F0')));
      else if (ch == '\u066B') builder.append('.');
      else builder.append(ch);
    }
    return builder.toString();
  }

  /**
   * Appends each MATCHED line's amount under its lowercased username, so applying the same Result
   * twice adds the amounts twice. Returns how many amounts were appended, or 0 if either argument
   * is null.
   */
  static int applyMatched(Map<String, List<Double>> prepared, Result result) {
    if (prepared == null || result == null) return 0;
    int added = 0;
    for (Line line : result.matchedLines()) {
      prepared.computeIfAbsent(line.matched.username.toLowerCase(Locale.ROOT), ignored -> new ArrayList<>()).add(line.amount);
      added++;
    }
    return added;
  }

  /**
   * The lookup trims and lowercases the username to meet applyMatched's keys; a negative sum is
   * reported as 0.
   */
  static double outstanding(Map<String, List<Double>> prepared, String username) {
    if (prepared == null || username == null) return 0d;
    List<Double> amounts = prepared.get(username.trim().toLowerCase(Locale.ROOT));
    if (amounts == null) return 0d;
    double total = 0d;
    for (double amount : amounts) total += amount;
    return Math.max(0d, total);
  }

  /**
   * Maps usernames to the existing local debt for matched subscribers who already owe something,
   * in input order, keeping each username's original case.
   */
  static Map<String, Double> existingWarnings(Result result) {
    Map<String, Double> warnings = new LinkedHashMap<>();
    if (result == null) return warnings;
    for (Line line : result.matchedLines()) {
      if (line.matched.existingLocalDebt > 0d) warnings.put(line.matched.username, line.matched.existingLocalDebt);
    }
    return warnings;
  }
}
