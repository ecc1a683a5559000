/*
 * Answers free-form chat questions about a page of subscribers using only the in-memory Context,
 * and returns an Answer holding reply text, a few subscriber cards, an optional filter key and two
 * flags. ask normalizes the question through SearchText.normalize, turns punctuation into spaces
 * and repairs a few misheard words. It then tries a name lookup and a fixed sequence of keyword
 * lists, so an earlier category wins when a question matches several. Name lookups drop filler
 * words and match the remaining tokens against each subscriber's display name and username, first
 * as exact substrings and then within a small edit distance. Formatting helpers turn money,
 * durations, timestamps and signal levels into reply fragments, and every time check compares
 * against ctx.nowMs, so one ask call sees a single consistent instant.
 */
package iq.kader.tower.subscribers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * المساعد الذكي — الدماغ المحلي. يفهم الأسئلة العربية العفوية ويجاوب من
 * بيانات Context حصراً. متسامح مع الأخطاء الإملائية اللي تصير بالصوت.
 */
final class AssistantLogic {

    /** أسئلة مقترحة تظهر للمستخدم. */
    static final String[] SUGGESTIONS = {"\u0634\u0646\u0648 \u064a\u062d\u062a\u0627\u062c \u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u064a\u0648\u0645\u061f",
            "\u0634\u0643\u062f \u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u062f\u064a\u0648\u0646\u061f",
            "\u0641\u0639\u0651\u0644 \u0623\u0628\u0648 \u0639\u062f\u0646\u0627\u0646",
            "\u0627\u0633\u062a\u0644\u0645 \u0645\u0646 \u062d\u0633\u0627\u0645 \u0663\u0660 \u0623\u0644\u0641",
            "\u0645\u0646\u0648 \u064a\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647 \u0628\u0627\u062c\u0631\u061f",
            "\u0645\u0646\u0648 \u0625\u0634\u0627\u0631\u062a\u0647 \u0636\u0639\u064a\u0641\u0629\u061f",
            "\u0634\u0643\u062f \u0639\u062f\u062f \u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646 \u0647\u0633\u0647\u061f",
            "\u0634\u0646\u0648 \u062a\u0643\u062f\u0631 \u062a\u0633\u0648\u064a\u061f"};

    /** كلمات حشو تُهمل عند البحث عن اسم مشترك داخل السؤال. */
    private static final String[] FILLER = {"\u0634\u0646\u0648", "\u0634\u0648", "\u0634\u0644\u0648\u0646",
            "\u062d\u0627\u0644\u0629", "\u062d\u0627\u0644", "\u0648\u0636\u0639", "\u0639\u0646",
            "\u0627\u0644\u0645\u0634\u062a\u0631\u0643", "\u0645\u0634\u062a\u0631\u0643", "\u0627\u0628\u062d\u062b",
            "\u062f\u0648\u0631", "\u0648\u064a\u0646", "\u0645\u0639\u0644\u0648\u0645\u0627\u062a",
            "\u062a\u0641\u0627\u0635\u064a\u0644", "\u0628\u0627\u0642\u0629", "\u0628\u0627\u0642\u0647",
            "\u0627\u0634\u062a\u0631\u0627\u0643", "\u0627\u0634\u062a\u0631\u0627\u0643\u0647",
            "\u062f\u064a\u0646\u0647", "\u062f\u064a\u0646", "\u0627\u0634\u0627\u0631\u062a\u0647",
            "\u0627\u0634\u0627\u0631\u0629", "\u064a\u0646\u062a\u0647\u064a", "\u0627\u0646\u062a\u0647\u0627\u0621",
            "\u0645\u062a\u0635\u0644", "\u06af\u0644\u064a", "\u0642\u0644\u064a",
            "\u0627\u062e\u0628\u0631\u0646\u064a", "\u0627\u0631\u064a\u062f", "\u0627\u0639\u0631\u0641",
            "\u0634\u0643\u062f", "\u0643\u0645", "\u0628\u0627\u0642\u064a\u0644\u0647", "\u0628\u0627\u0642\u064a",
            "\u0645\u062a\u0628\u0642\u064a", "\u0647\u0648", "\u0647\u064a", "\u062c\u064a\u0628",
            "\u062c\u064a\u0628\u0644\u064a", "\u062c\u064a\u0628\u0644\u064a\u0627\u0647", "\u0644\u064a",
            "\u0627\u0644\u064a", "\u0625\u0644\u064a", "\u0637\u0644\u0639", "\u0637\u0644\u0639\u0644\u064a",
            "\u0634\u0648\u0641", "\u0634\u0648\u0641\u0644\u064a", "\u0627\u0639\u0631\u0636",
            "\u0627\u0639\u0631\u0636\u0644\u064a", "\u0648\u0631\u064a\u0646\u064a", "\u0648\u0631\u0646\u064a",
            "\u0628\u064a\u0627\u0646\u0627\u062a", "\u0628\u064a\u0627\u0646\u0627\u062a\u0647",
            "\u0627\u062e\u0628\u0627\u0631", "\u0623\u062e\u0628\u0627\u0631", "\u0648\u0636\u0639\u0647",
            "\u062d\u0627\u0644\u062a\u0647", "\u0634\u0644\u0648\u0646\u0647", "\u0634\u0644\u0648\u0646\u0647\u0627",
            "\u0645\u0627\u0644", "\u0645\u0627\u0644\u062a\u0647", "\u0647\u0630\u0627", "\u0647\u0627\u064a",
            "\u0634\u062e\u0635", "\u0648\u0627\u062d\u062f", "\u0627\u0633\u0645\u0647", "\u064a\u0648\u0632\u0631",
            "\u062d\u0633\u0627\u0628", "\u062d\u0633\u0627\u0628\u0647", "\u0631\u0642\u0645",
            "\u0647\u0627\u062a\u0641", "\u062a\u0644\u0641\u0648\u0646", "\u0645\u0648\u0628\u0627\u064a\u0644",
            "\u0645\u0646\u0648", "\u0639\u0644\u064a\u0647", "\u0639\u0644\u064a\u0647\u0645",
            "\u0639\u0644\u064a\u0647\u0627", "\u0639\u0646\u062f\u064a", "\u064a\u0645\u0643", "\u0647\u0633\u0647",
            "\u0627\u0644\u0627\u0646", "\u0631\u062c\u0627\u0621", "\u0644\u0648", "\u0633\u0645\u062d\u062a",
            "\u0645\u0645\u0643\u0646", "\u062a\u0643\u062f\u0631", "\u062a\u0642\u062f\u0631", "\u0633\u0648\u064a",
            "\u062e\u0644\u064a", "\u064a\u0627", "\u0634\u0642\u062f", "\u0639\u0644\u0649",
            "\u0627\u0644\u064a\u062f\u064a\u0646", "\u064a\u062f\u064a\u0646", "\u0645\u0637\u0644\u0648\u0628",
            "\u0628\u0627\u0642\u062a\u0647", "\u0627\u0646\u062a\u0647\u0627\u0626\u0647", "\u0631\u0642\u0645\u0647",
            "\u0641\u0644\u0648\u0633", "\u062f\u064a\u0648\u0646", "\u0627\u0644\u062f\u064a\u0648\u0646",
            "\u0645\u062c\u0645\u0648\u0639", "\u0643\u0644", "\u0627\u0643\u0628\u0631", "\u0639\u062f\u062f",
            "\u0642\u0627\u0626\u0645\u0647", "\u0627\u0634\u0627\u0631\u0647", "\u0643\u064a\u0628\u0644",
            "\u0635\u062d\u0646\u0647", "\u0628\u0627\u0642\u064a\u0644\u0647", "\u064a\u062e\u0644\u0635",
            "\u062a\u0646\u062a\u0647\u064a", "\u0634\u0648\u0643\u062a", "\u0645\u062a\u0649",
            "\u0627\u064a\u0645\u062a\u0649", "\u0627\u0634\u0648\u0643\u062a"};

    /**
     * Input snapshot for one question: the page's subscribers plus optional account figures. A
     * null balance, cardsCount or points means the value has not arrived yet, and finance prints a
     * waiting message for that item instead of a number.
     */
    static final class Context {
        /**
         * Every answer is built from this list alone, and an empty list makes ask return early,
         * before any greeting, help or keyword matching.
         */
        final List<Sub> subs = new ArrayList<>();
        Double balance;
        Integer cardsCount;
        Double points;
        long lastSyncMs = 0;
        /**
         * Read from the clock once, when the Context is built. Expiry, remaining time and reading
         * age are all measured against this value rather than the current time, so the field is
         * not final and can be set to judge a fixed moment.
         */
        long nowMs = System.currentTimeMillis();
        /** طلبات خدمات جديدة — -1 = غير معروف. */
        int newServiceRequests = -1;
        String pageName = "";
        /**
         * Read only by vocative; null or blank leaves replies without the name suffix.
         */
        String ownerName = "";
    }

    /** جواب المساعد: النص + بطاقات المشتركين + الفلتر المقترح. */
    static final class Answer {
        String text = "";
        /**
         * Cards are appended in the order of the list being reported, for example soonest expiry
         * or largest debt first, and each branch caps how many it adds.
         */
        final List<Sub> cards = new ArrayList<>();
        /**
         * Filter key for the caller to open next to the reply. This class only ever sets
         * "offline", "online", "debt", "near" or "expired", and leaves it empty on every other
         * path.
         */
        String openFilter = "";
        /**
         * Set only by ask's fallback, when neither name lookup nor any keyword list produced a
         * reply.
         */
        boolean unknown = false;
        /**
         * debts always sets this on a non-empty result. todaySummary sets it when someone expires
         * within a week or owes money, and expiry's today, tomorrow and week branches set it when
         * their list is non-empty. The expired branch and every other path leave it false.
         */
        boolean waQueue = false;
    }

    /** بطاقة مشترك تظهر تحت الجواب. */
    static final class Sub {
        String username = "", name = "", profile = "", phone = "";
        /**
         * Epoch milliseconds, with 0 meaning no recorded expiry. expired never treats 0 as
         * expired, and fieldText and subscriberText print a missing-date message instead of a
         * date.
         */
        long expiryMs = 0;
        boolean enabled = true, online = false;
        long sessionSeconds = 0;
        double debt = 0;
        /**
         * A null reading means none was taken. isWeak, dishProblems, fieldText and subscriberText
         * skip null readings rather than treating them as bad.
         */
        Double ccqPercent;
        Integer signalDbm, lanMbps;
        /**
         * Only a positive trafficDownBytes puts a subscriber into topDownloaders; the upload
         * figure is just printed beside it.
         */
        long trafficDownBytes = 0, trafficUpBytes = 0;
        /**
         * Time the dish readings were taken; 0 drops the age suffix from subscriberText.
         */
        long readingAtMs = 0;

        /**
         * An expiry equal to nowMs already counts as expired. A zero or negative expiry never
         * does, so subscribers without a date stay out of every expired list.
         */
        boolean expired(long nowMs) { return expiryMs > 0 && expiryMs <= nowMs; }
        /**
         * A subscriber is active only if enabled and not expired. A disabled subscriber with a
         * future expiry is therefore not active, and neither is an enabled one whose date has
         * passed.
         */
        boolean active(long nowMs) { return enabled && !expired(nowMs); }
        /**
         * Returns the trimmed name when it has text, and otherwise the username as stored.
         */
        String displayName() { return name != null && !name.trim().isEmpty() ? name.trim() : username; }
    }

    /**
     * All members are static, so the class cannot be instantiated.
     */
    private AssistantLogic() {}

    /**
     * Rounds to the nearest whole unit and groups thousands with Locale.US commas before adding
     * the currency suffix. For example, 12345.6 becomes "12,346". Math.round on a double returns a
     * long, which is what %,d expects.
     */
    static String money(double amount) {
        return String.format(Locale.US, "%,d", Math.round(amount)) + " \u062f.\u0639";
    }

    /**
     * Returns a space-led prefix followed by the trimmed owner name. It returns an empty string
     * when ctx or ownerName is null or the name is blank, so callers can concatenate the result
     * right after a word in every case.
     */
    static String vocative(Context ctx) {
        String owner = ctx != null && ctx.ownerName != null ? ctx.ownerName.trim() : "";
        return !owner.isEmpty() ? " \u064a\u0627 " + owner : "";
    }

    /**
     * Formats with a yyyy/MM/dd hh:mm a pattern in the Asia/Baghdad zone: a 12-hour clock with
     * AM/PM markers from Locale.US. A new SimpleDateFormat is built on each call, so no formatter
     * instance is shared between callers.
     */
    static String dateTime(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Baghdad"));
        return format.format(new Date(ms));
    }

    /**
     * Shows the largest non-zero unit together with the one below it, even when that lower unit is
     * zero. For example, 90061 s gives 1 day and 1 hour with the minute dropped, 3660 s gives 1
     * hour and 1 minute, and 59 s gets the under-a-minute text.
     */
    static String duration(long seconds) {
        // Zero or negative input returns a dash placeholder instead of a duration.
        if (seconds <= 0) {
            return "\u2014";
        }
        long days = seconds / 86400;
        // The modulo strips whole days before dividing, so hours stays in 0..23. Likewise, seconds
        // % 3600 / 60 keeps minutes in 0..59.
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        if (days > 0) {
            return days + " \u064a\u0648\u0645 \u0648" + hours + " \u0633\u0627\u0639\u0629";
        }
        if (hours > 0) {
            return hours + " \u0633\u0627\u0639\u0629 \u0648" + minutes + " \u062f\u0642\u064a\u0642\u0629";
        }
        if (minutes > 0) {
            return minutes + " \u062f\u0642\u064a\u0642\u0629";
        }
        return "\u0623\u0642\u0644 \u0645\u0646 \u062f\u0642\u064a\u0642\u0629";
    }

    /**
     * Measures expiryMs - nowMs in milliseconds and shows only days and hours. For example,
     * 129,600,000 ms left gives days 1 and hours 12. Anything under an hour gets a fixed text, and
     * zero or less reports the subscription as ended.
     */
    static String remaining(long expiryMs, long nowMs) {
        long left = expiryMs - nowMs;
        if (left <= 0) {
            return "\u0645\u0646\u062a\u0647\u064a";
        }
        long days = left / 86400000L;
        long hours = left % 86400000L / 3600000L;
        if (days > 0) {
            return "\u0645\u062a\u0628\u0642\u064a " + days + " \u064a\u0648\u0645 \u0648" + hours
                    + " \u0633\u0627\u0639\u0629";
        }
        if (hours > 0) {
            return "\u0645\u062a\u0628\u0642\u064a " + hours + " \u0633\u0627\u0639\u0629";
        }
        return "\u0645\u062a\u0628\u0642\u064a \u0623\u0642\u0644 \u0645\u0646 \u0633\u0627\u0639\u0629";
    }

    /**
     * Relative age of a timestamp, shown as minutes, hours or whole days, each truncated. For
     * example, 7,200,000 ms ago gives 2 hours, and 180,000 s (50 hours) gives 2 days. A
     * non-positive atMs returns a fixed message instead.
     */
    static String ago(long atMs, long nowMs) {
        if (atMs <= 0) {
            return "\u0645\u0627 \u0635\u0627\u0631\u062a \u0645\u0632\u0627\u0645\u0646\u0629 \u0628\u0639\u062f";
        }
        // Math.max turns a timestamp later than nowMs into zero seconds, so a future reading shows
        // as under a minute instead of a negative age.
        long seconds = Math.max(0L, (nowMs - atMs) / 1000L);
        if (seconds < 60) {
            return "\u0642\u0628\u0644 \u0623\u0642\u0644 \u0645\u0646 \u062f\u0642\u064a\u0642\u0629";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return "\u0642\u0628\u0644 " + minutes + " \u062f\u0642\u064a\u0642\u0629";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return "\u0642\u0628\u0644 " + hours + " \u0633\u0627\u0639\u0629";
        }
        return "\u0642\u0628\u0644 " + hours / 24 + " \u064a\u0648\u0645";
    }

    /**
     * Sorts dBm into four grades with inclusive thresholds of -55, -65 and -72. For example, -65
     * lands in the second grade and -73 in the lowest. isWeak uses its own -70 cutoff, so -71
     * counts as weak there but is rated third grade here.
     */
    static String signalRating(int dbm) {
        if (dbm >= -55) {
            return "\u0645\u0645\u062a\u0627\u0632\u0629";
        }
        if (dbm >= -65) {
            return "\u062c\u064a\u062f\u0629";
        }
        if (dbm >= -72) {
            return "\u0645\u062a\u0648\u0633\u0637\u0629";
        }
        return "\u0636\u0639\u064a\u0641\u0629";
    }

    /**
     * Null-safe wrapper over SearchText.normalize. The question, every keyword, filler word and
     * name pass through it, so all comparisons happen in the same normalized form.
     */
    private static String norm(String s) {
        return SearchText.normalize(s == null ? "" : s);
    }

    /** يطابق أي مفتاح نصاً، أو تقريبياً على مستوى الكلمة للمفاتيح المفردة الطويلة. */
    private static boolean has(String text, String... keys) {
        // First pass is a plain substring test of each normalized key against the whole text. A
        // multi-word key matches only when its words are adjacent and in order, and any key also
        // matches inside a longer word.
        for (String key : keys) {
            if (text.contains(norm(key))) {
                return true;
            }
        }
        // Second pass, reached only when no key matched as a substring. Single-word keys of 4 or
        // more normalized characters may match any space-separated word through nearToken, which
        // also requires that word to have 4 or more characters.
        String[] words = text.split(" ");
        for (String key : keys) {
            String normKey = norm(key);
            if (!normKey.contains(" ") && normKey.length() >= 4) {
                for (String word : words) {
                    if (nearToken(word, normKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a reply with only its text set: no cards, an empty filter and both flags false.
     */
    private static Answer answer(String text) {
        Answer a = new Answer();
        a.text = text;
        return a;
    }

    /**
     * Appends in list order until the reply holds max cards in total, counting cards already
     * present. todaySummary relies on this: its second call with max 4 adds nothing when today's
     * expiries already filled four slots.
     */
    private static void addCards(Answer a, List<Sub> subs, int max) {
        for (Sub sub : subs) {
            if (a.cards.size() >= max) {
                break;
            }
            a.cards.add(sub);
        }
    }

    /**
     * Joins up to max display names with a separator. When the list is longer, it adds an ellipsis
     * and the count of the rest, so 11 names with max 8 show 8 names and then the number 3. An
     * empty list gives an empty string.
     */
    private static String namesLine(List<Sub> subs, int max) {
        StringBuilder sb = new StringBuilder();
        int shown = Math.min(subs.size(), max);
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                sb.append("\u060c ");
            }
            sb.append(subs.get(i).displayName());
        }
        if (subs.size() > shown) {
            sb.append("\u2026 \u0648").append(subs.size() - shown).append(" \u063a\u064a\u0631\u0647\u0645");
        }
        return sb.toString();
    }

    /**
     * Entry point. The question is normalized, listed punctuation becomes spaces, whitespace runs
     * collapse, the ends are trimmed, and fixMishearings rewrites whole words. Branches then run
     * top to bottom and the first hit returns, so order sets priority. For example, a question
     * that names a subscriber and contains a debt keyword reaches lookup first, and fieldText
     * reports that subscriber's debt instead of the page total.
     */
    static Answer ask(Context ctx, String question) {
        String q = fixMishearings(norm(question).replaceAll("[\u061f?!.\u060c,\u061b:\u00ab\u00bb\"'()\\[\\]]", " ")
                .replaceAll("\\s+", " ").trim());
        long nowMs = ctx.nowMs;
        // A question made only of punctuation and spaces is empty at this point and gets a prompt
        // reply.
        if (q.isEmpty()) {
            return answer("\u0627\u0633\u0623\u0644\u0646\u064a \u0639\u0646 \u0627\u0644\u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0623\u0648 \u0627\u0644\u062f\u064a\u0648\u0646 \u0623\u0648 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621\u060c \u0645\u062b\u0644\u0627\u064b: \u00ab\u0634\u0643\u062f \u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u062f\u064a\u0648\u0646\u061f\u00bb");
        }
        // This check comes before greeting and help, so even those replies are reachable only when
        // the page has subscribers.
        if (ctx.subs.isEmpty()) {
            return answer("\u0628\u0639\u062f \u0645\u0627 \u0639\u0646\u062f\u064a \u0628\u064a\u0627\u0646\u0627\u062a \u0628\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629 \u2014 \u0632\u0627\u0645\u0646 \u0645\u0646 \u0627\u0644\u0633\u0627\u0633 \u0623\u0648\u0644\u0627\u064b \u0648\u0628\u0639\u062f\u0647\u0627 \u0627\u0633\u0623\u0644\u0646\u064a.");
        }
        // The 24-character cap on the cleaned question stops a greeting followed by a real
        // question from being answered as a bare greeting; a longer question falls through to the
        // later branches.
        if (has(q, "\u0647\u0644\u0627", "\u0645\u0631\u062d\u0628\u0627",
                "\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064a\u0643\u0645",
                "\u0635\u0628\u0627\u062d \u0627\u0644\u062e\u064a\u0631",
                "\u0645\u0633\u0627\u0621 \u0627\u0644\u062e\u064a\u0631") && q.length() < 24) {
            return answer("\u0647\u0644\u0627 \u0628\u064a\u0643" + vocative(ctx)
                    + " \ud83d\udc4b \u0627\u0633\u0623\u0644\u0646\u064a \u0639\u0646 \u0627\u0644\u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0648\u0627\u0644\u062f\u064a\u0648\u0646 \u0648\u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u0648\u0627\u0644\u0625\u0634\u0627\u0631\u0629\u060c \u0648\u0623\u062c\u0627\u0648\u0628\u0643 \u0645\u0646 \u0628\u064a\u0627\u0646\u0627\u062a \u0628\u0631\u0646\u0627\u0645\u062c\u0643 \u0645\u0628\u0627\u0634\u0631\u0629.");
        }
        if (has(q, "\u0634\u0646\u0648 \u062a\u0643\u062f\u0631", "\u0634\u0646\u0648 \u062a\u0642\u062f\u0631",
                "\u0634\u0646\u0648 \u062a\u0639\u0631\u0641", "\u0645\u0633\u0627\u0639\u062f\u0647",
                "\u0634\u0644\u0648\u0646 \u0627\u0633\u062a\u062e\u062f\u0645\u0643",
                "\u0634\u0646\u0648 \u0627\u0633\u0627\u0644\u0643", "\u0627\u0645\u062b\u0644\u0647")) {
            return answer(helpText());
        }
        // Summary phrases are tested before lookup, so a question matching them gets the summary
        // even if it also contains a subscriber's name.
        if (has(q, "\u0645\u062a\u0627\u0628\u0639\u0647", "\u064a\u062d\u062a\u0627\u062c",
                "\u0645\u0644\u062e\u0635", "\u0648\u0636\u0639 \u0627\u0644\u0628\u0631\u062c",
                "\u0648\u0636\u0639 \u0627\u0644\u0634\u0628\u0643\u0647",
                "\u0634\u0646\u0648 \u0639\u0646\u062f\u064a \u0627\u0644\u064a\u0648\u0645",
                "\u062a\u0642\u0631\u064a\u0631 \u0627\u0644\u064a\u0648\u0645",
                "\u0634\u0646\u0648 \u0627\u0644\u0627\u062e\u0628\u0627\u0631",
                "\u0634\u0644\u0648\u0646 \u0627\u0644\u0634\u063a\u0644",
                "\u0648\u0636\u0639 \u0627\u0644\u0634\u063a\u0644")) {
            return todaySummary(ctx);
        }
        // Name lookup runs ahead of every category list below. It returns null when no remaining
        // token matches a subscriber, and general questions then fall to the keyword branches.
        Answer found = lookup(ctx, q);
        if (found != null) {
            return found;
        }
        // Reached only when lookup found no subscriber, so these keywords produce page-wide debt
        // replies. Because this list is tested before the signal list, a question matching both is
        // answered as a debt question.
        if (has(q, "\u062f\u064a\u0646", "\u062f\u064a\u0648\u0646", "\u0645\u062f\u064a\u0648\u0646",
                "\u0645\u062f\u064a\u0648\u0646\u064a\u0646", "\u0645\u0637\u0644\u0648\u0628\u064a\u0646",
                "\u0639\u0644\u064a\u0647 \u0641\u0644\u0648\u0633",
                "\u0639\u0644\u064a\u0647\u0645 \u0641\u0644\u0648\u0633", "\u0630\u0645\u0645", "\u0630\u0645\u0647",
                "\u0628\u0630\u0645\u062a\u0647\u0645", "\u064a\u0637\u0644\u0628\u0646\u064a",
                "\u062d\u0633\u0627\u0628\u0627\u062a\u0647\u0645", "\u0641\u0644\u0648\u0633\u064a \u0639\u0646\u062f",
                "\u0645\u0633\u062a\u062d\u0642\u0627\u062a")) {
            return debts(ctx, q);
        }
        if (has(q, "\u0627\u0634\u0627\u0631\u0647 \u0636\u0639\u064a\u0641\u0647",
                "\u0627\u0634\u0627\u0631\u062a\u0647 \u0636\u0639\u064a\u0641\u0647",
                "\u0627\u0634\u0627\u0631\u0627\u062a \u0636\u0639\u064a\u0641\u0647",
                "\u0636\u0639\u064a\u0641\u0647 \u0627\u0644\u0627\u0634\u0627\u0631\u0647", "ccq",
                "\u0643\u064a\u0628\u0644", "\u0644\u0627\u0646 10", "\u0644\u0627\u0646 \u0635\u0641\u0631",
                "\u0643\u064a\u0628\u0644 \u0645\u0641\u0635\u0648\u0644",
                "\u0645\u0634\u0627\u0643\u0644 \u0627\u0644\u0635\u062d\u0648\u0646",
                "\u0635\u062d\u0648\u0646 \u0636\u0639\u064a\u0641\u0647", "\u0627\u0634\u0627\u0631\u0647",
                "\u0627\u0634\u0627\u0631\u0627\u062a", "\u0635\u062d\u0648\u0646\u0647\u0645",
                "\u062d\u0645\u0631\u0627")) {
            // dishProblems narrows the criterion again from q, so the keywords here only decide
            // that the question is about dishes.
            return dishProblems(ctx, q);
        }
        if (has(q, "\u0627\u0643\u062b\u0631 \u0633\u062d\u0628",
                "\u0627\u0643\u062b\u0631 \u062a\u0646\u0632\u064a\u0644",
                "\u0627\u0643\u062b\u0631 \u0627\u0633\u062a\u0647\u0644\u0627\u0643",
                "\u0627\u0639\u0644\u0649 \u0633\u062d\u0628", "\u062f\u0627\u0648\u0646\u0644\u0648\u062f",
                "\u064a\u0633\u062d\u0628 \u0647\u0648\u0627\u064a",
                "\u0627\u0643\u062b\u0631 \u0648\u0627\u062d\u062f \u064a\u0633\u062d\u0628")) {
            return topDownloaders(ctx);
        }
        if (has(q, "\u0628\u0627\u0642\u0627\u062a",
                "\u062a\u0648\u0632\u064a\u0639 \u0627\u0644\u0628\u0627\u0642\u0627\u062a",
                "\u0643\u0644 \u0628\u0627\u0642\u0647")) {
            return packages(ctx);
        }
        // finance makes its own narrower keyword checks to pick which of the cards, balance and
        // points lines to print.
        if (has(q, "\u0631\u0635\u064a\u062f", "\u0631\u0635\u064a\u062f\u064a", "\u0646\u0642\u0627\u0637",
                "\u0646\u0642\u0627\u0637\u064a", "\u0643\u0631\u062a\u0627\u062a",
                "\u0643\u0631\u062a\u0627\u062a\u064a", "\u0643\u0631\u0648\u062a", "\u0643\u0631\u062a",
                "\u0639\u0646\u062f\u064a \u0643\u0631\u062a")) {
            return finance(ctx, q);
        }
        // Tested after the finance and package lists, so a question matching one of those lists
        // too never reaches expiry.
        if (has(q, "\u064a\u0646\u062a\u0647\u064a", "\u062a\u0646\u062a\u0647\u064a",
                "\u0627\u0646\u062a\u0647\u0627\u0621", "\u0645\u0646\u062a\u0647\u064a",
                "\u0645\u0646\u062a\u0647\u064a\u0646",
                "\u0642\u0631\u064a\u0628 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621",
                "\u064a\u062e\u0644\u0635 \u0627\u0634\u062a\u0631\u0627\u0643", "\u064a\u062e\u0644\u0635\u0648\u0646",
                "\u062e\u0644\u0635\u0648", "\u062e\u0644\u0635 \u0627\u0634\u062a\u0631\u0627\u0643\u0647\u0645",
                "\u0642\u0631\u0628 \u064a\u062e\u0644\u0635", "\u0628\u0627\u0642\u064a\u0644\u0647\u0645",
                "\u0627\u0646\u062a\u0647\u0649")) {
            return expiry(ctx, q);
        }
        if (has(q, "\u063a\u064a\u0631 \u0645\u062a\u0635\u0644\u064a\u0646",
                "\u063a\u064a\u0631 \u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646",
                "\u0627\u0648\u0641\u0644\u0627\u064a\u0646", "\u0645\u0641\u0635\u0648\u0644\u064a\u0646",
                "\u0645\u0648 \u0645\u062a\u0635\u0644\u064a\u0646", "\u0637\u0627\u0641\u064a\u0646")) {
            // Offline here means active but not online. Disabled or expired subscribers are
            // excluded even though they are not connected either. This branch sits above the
            // online branch, which matters whenever an offline phrase contains an online keyword
            // as a substring.
            List<Sub> offline = new ArrayList<>();
            for (Sub sub : ctx.subs) {
                if (sub.active(nowMs) && !sub.online) {
                    offline.add(sub);
                }
            }
            Answer a = answer(offline.isEmpty()
                    ? "\u0645\u0627\u0643\u0648 \u0645\u0634\u062a\u0631\u0643 \u0641\u0639\u0627\u0644 \u063a\u064a\u0631 \u0645\u062a\u0635\u0644 \u0647\u0633\u0647\u060c \u0627\u0644\u0643\u0644 \u0645\u062a\u0635\u0644\u064a\u0646 \u2705"
                    : "\u0627\u0644\u0641\u0639\u0627\u0644\u064a\u0646 \u063a\u064a\u0631 \u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646 \u0647\u0633\u0647: "
                    + offline.size() + " \u0645\u0634\u062a\u0631\u0643: " + namesLine(offline, 8));
            // Limited to 8 cards, the same number of names that namesLine printed in the text.
            addCards(a, offline, 8);
            a.openFilter = "offline";
            return a;
        }
        if (has(q, "\u0645\u062a\u0635\u0644\u064a\u0646", "\u0645\u062a\u0635\u0644 \u0647\u0633\u0647",
                "\u0627\u0648\u0646\u0644\u0627\u064a\u0646", "\u0634\u0643\u062f \u0645\u062a\u0635\u0644",
                "\u062f\u0627\u062e\u0644\u064a\u0646 \u0647\u0633\u0647",
                "\u0634\u063a\u0627\u0644\u064a\u0646 \u0647\u0633\u0647",
                "\u0645\u062a\u0635\u0644\u064a\u0646 \u0647\u0633\u0647")) {
            // online counts every connected subscriber whatever its state, while active counts
            // only enabled, unexpired ones. online can therefore exceed active when a disabled or
            // expired subscriber is still connected.
            int online = 0;
            int active = 0;
            for (Sub sub : ctx.subs) {
                if (sub.online) {
                    online++;
                }
                if (sub.active(nowMs)) {
                    active++;
                }
            }
            Answer a = answer("\u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646 \u0647\u0633\u0647: " + online
                    + " \u0645\u0646 \u0623\u0635\u0644 " + active + " \u0641\u0639\u0627\u0644 (" + ctx.subs.size()
                    + " \u0645\u0634\u062a\u0631\u0643 \u0628\u0627\u0644\u0635\u0641\u062d\u0629).");
            a.openFilter = "online";
            return a;
        }
        if (has(q, "\u0645\u062a\u0648\u0642\u0641\u064a\u0646", "\u0645\u0639\u0637\u0644\u064a\u0646",
                "\u0645\u0648\u0642\u0648\u0641\u064a\u0646",
                "\u0645\u0641\u0635\u0648\u0644\u064a\u0646 \u0646\u0647\u0627\u0626\u064a\u0627")) {
            // Only the enabled flag is tested; expiry plays no part in this list.
            List<Sub> disabled = new ArrayList<>();
            for (Sub sub : ctx.subs) {
                if (!sub.enabled) {
                    disabled.add(sub);
                }
            }
            Answer a = answer(disabled.isEmpty()
                    ? "\u0645\u0627\u0643\u0648 \u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0645\u062a\u0648\u0642\u0641\u064a\u0646 \u0628\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629."
                    : "\u0627\u0644\u0645\u062a\u0648\u0642\u0641\u064a\u0646: " + disabled.size()
                    + " \u0645\u0634\u062a\u0631\u0643: " + namesLine(disabled, 8));
            addCards(a, disabled, 8);
            return a;
        }
        if (has(q, "\u0639\u062f\u062f \u0627\u0644\u0645\u0634\u062a\u0631\u0643\u064a\u0646",
                "\u0634\u0643\u062f \u0645\u0634\u062a\u0631\u0643", "\u0643\u0645 \u0645\u0634\u062a\u0631\u0643",
                "\u0627\u0644\u0641\u0639\u0627\u0644\u064a\u0646", "\u0641\u0639\u0627\u0644\u064a\u0646",
                "\u0627\u0644\u0643\u0644")) {
            // The four counts overlap and need not add up to the page total. An expired and
            // disabled subscriber adds to both expired and disabled, and online is counted
            // independently of the rest.
            int active = 0;
            int online = 0;
            int expired = 0;
            int disabled = 0;
            for (Sub sub : ctx.subs) {
                if (sub.active(nowMs)) {
                    active++;
                }
                if (sub.online) {
                    online++;
                }
                if (sub.expired(nowMs)) {
                    expired++;
                }
                if (!sub.enabled) {
                    disabled++;
                }
            }
            return answer("\u0628\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629 " + ctx.subs.size()
                    + " \u0645\u0634\u062a\u0631\u0643: " + active + " \u0641\u0639\u0627\u0644\u060c " + online
                    + " \u0645\u062a\u0635\u0644 \u0647\u0633\u0647\u060c " + expired
                    + " \u0645\u0646\u062a\u0647\u064a\u060c \u0648" + disabled + " \u0645\u062a\u0648\u0642\u0641.");
        }
        Answer byName = lookup(ctx, q);
        if (byName != null) {
            return byName;
        }
        Answer unknown = answer("\u0645\u0627 \u0641\u0647\u0645\u062a \u0627\u0644\u0633\u0624\u0627\u0644 \u0632\u064a\u0646"
                + vocative(ctx)
                + " \ud83d\ude4f \u0623\u0646\u0627 \u0623\u062c\u0627\u0648\u0628 \u0645\u0646 \u0628\u064a\u0627\u0646\u0627\u062a \u0628\u0631\u0646\u0627\u0645\u062c\u0643 \u0628\u0633. \u062c\u0631\u0651\u0628 \u062a\u0633\u0623\u0644\u0646\u064a: \u00ab\u0634\u0643\u062f \u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u062f\u064a\u0648\u0646\u061f\u00bb \u0623\u0648 \u00ab\u0645\u0646\u0648 \u064a\u0646\u062a\u0647\u064a \u0628\u0627\u062c\u0631\u061f\u00bb \u0623\u0648 \u00ab\u0634\u0646\u0648 \u064a\u062d\u062a\u0627\u062c \u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u064a\u0648\u0645\u061f\u00bb \u0623\u0648 \u0627\u0633\u0645 \u0645\u0634\u062a\u0631\u0643 \u0645\u0639\u064a\u0646.");
        // This flag separates the fallback from every other reply, all of which leave it false.
        unknown.unknown = true;
        return unknown;
    }

    /**
     * Returns a constant multi-line string of bullet lines separated by newlines; it does not read
     * the context.
     */
    private static String helpText() {
        return "\u0623\u0643\u062f\u0631 \u0623\u062c\u0627\u0648\u0628\u0643 \u0645\u0646 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0639\u0646:\n\u2022 \u0627\u0644\u0623\u0639\u062f\u0627\u062f: \u00ab\u0634\u0643\u062f \u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646 \u0647\u0633\u0647\u061f\u00bb \u00ab\u0634\u0643\u062f \u0627\u0644\u0641\u0639\u0627\u0644\u064a\u0646\u061f\u00bb\n\u2022 \u0627\u0644\u062f\u064a\u0648\u0646: \u00ab\u0634\u0643\u062f \u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u062f\u064a\u0648\u0646\u061f\u00bb \u00ab\u0645\u0646\u0648 \u0639\u0644\u064a\u0647 \u062f\u064a\u0646\u061f\u00bb \u00ab\u0645\u0646\u0648 \u0623\u0643\u0628\u0631 \u062f\u064a\u0646\u061f\u00bb\n\u2022 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621: \u00ab\u0645\u0646\u0648 \u064a\u0646\u062a\u0647\u064a \u0627\u0644\u064a\u0648\u0645\u061f\u00bb \u00ab\u0645\u0646\u0648 \u064a\u0646\u062a\u0647\u064a \u0628\u0627\u062c\u0631\u061f\u00bb \u00ab\u0645\u0646\u0648 \u0642\u0631\u064a\u0628 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621\u061f\u00bb\n\u2022 \u0627\u0644\u0635\u062d\u0648\u0646: \u00ab\u0645\u0646\u0648 \u0625\u0634\u0627\u0631\u062a\u0647 \u0636\u0639\u064a\u0641\u0629\u061f\u00bb \u00ab\u0645\u0646\u0648 \u0627\u0644\u0643\u064a\u0628\u0644 \u0639\u0646\u062f\u0647 10\u061f\u00bb\n\u2022 \u0645\u0634\u062a\u0631\u0643 \u0645\u0639\u064a\u0646: \u0627\u0643\u062a\u0628 \u0627\u0633\u0645\u0647 \u0648\u0623\u06af\u0644\u0643 \u062d\u0627\u0644\u062a\u0647 \u0648\u0628\u0627\u0642\u062a\u0647 \u0648\u062f\u064a\u0646\u0647 \u0648\u0625\u0634\u0627\u0631\u062a\u0647.\n\u2022 \u00ab\u0634\u0646\u0648 \u064a\u062d\u062a\u0627\u062c \u0645\u062a\u0627\u0628\u0639\u0629 \u0627\u0644\u064a\u0648\u0645\u061f\u00bb \u0644\u0645\u0644\u062e\u0635 \u0633\u0631\u064a\u0639.\n\u2022 \u0645\u0647\u0627\u0645 \u0628\u0645\u0639\u0627\u064a\u0646\u0629 \u0648\u062a\u0623\u0643\u064a\u062f: \u00ab\u0641\u0639\u0651\u0644 \u0623\u0628\u0648 \u0639\u062f\u0646\u0627\u0646\u00bb \u00ab\u0645\u062f\u0651\u062f \u062d\u0633\u0627\u0645\u00bb \u00ab\u0639\u0637\u0651\u0644/\u0634\u063a\u0651\u0644 \u0641\u0644\u0627\u0646\u00bb \u00ab\u0633\u062f\u0651\u062f \u062f\u064a\u0646 \u0641\u0644\u0627\u0646\u00bb \u00ab\u0627\u0633\u062a\u0644\u0645 \u0645\u0646 \u0641\u0644\u0627\u0646 \u0663\u0660 \u0623\u0644\u0641\u00bb \u00ab\u0636\u064a\u0641 \u062f\u064a\u0646 \u0639\u0644\u0649 \u0641\u0644\u0627\u0646 \u0662\u0665 \u0623\u0644\u0641\u00bb \u00ab\u062f\u0632 \u062a\u0630\u0643\u064a\u0631 \u0648\u0627\u062a\u0633\u0627\u0628 \u0644\u0641\u0644\u0627\u0646\u00bb \u2014 \u0623\u0639\u0631\u0636 \u0628\u0637\u0627\u0642\u0629 \u0645\u0639\u0627\u064a\u0646\u0629 \u0648\u0645\u0627 \u0623\u0646\u0641\u0651\u0630 \u0625\u0644\u0627 \u0628\u062a\u0623\u0643\u064a\u062f\u0643 (\u0632\u0631 \u0623\u0648 \u0635\u0648\u062a \u00ab\u0646\u0641\u0651\u0630\u00bb).\n\u0627\u0644\u062d\u0630\u0641 \u0645\u0627 \u064a\u062a\u0646\u0641\u0651\u0630 \u0645\u0646 \u0639\u0646\u062f\u064a \u0623\u0628\u062f\u0627\u064b.";
    }

    /**
     * One pass over subs collects the online and active counts, the list expiring within a week,
     * debtors with their total, and weak dishes. The today and tomorrow lists come from
     * expiryWindow. Lines are appended in a fixed order, and the cards show today's expiries
     * first, then tomorrow's, capped at four in total.
     */
    private static Answer todaySummary(Context ctx) {
        long nowMs = ctx.nowMs;
        List<Sub> today = expiryWindow(ctx, 0);
        List<Sub> tomorrow = expiryWindow(ctx, 1);
        List<Sub> thisWeek = new ArrayList<>();
        List<Sub> indebted = new ArrayList<>();
        List<Sub> weak = new ArrayList<>();
        int online = 0;
        int active = 0;
        double totalDebt = 0;
        for (Sub sub : ctx.subs) {
            if (sub.online) {
                online++;
            }
            if (sub.active(nowMs)) {
                active++;
            }
            // Within a week means strictly after now and at most 604,800,000 ms (7 days) ahead.
            // Already-expired subscribers and those without a date are left out. expiry's week
            // branch applies the same test.
            if (sub.expiryMs > nowMs && sub.expiryMs - nowMs <= 604800000L) {
                thisWeek.add(sub);
            }
            // Only positive debt is listed and summed; zero or negative values are ignored.
            if (sub.debt > 0) {
                indebted.add(sub);
                totalDebt += sub.debt;
            }
            // Subscribers with several bad readings are still added once, because isWeak returns a
            // single boolean.
            if (isWeak(sub)) {
                weak.add(sub);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u0645\u0644\u062e\u0635 \u0627\u0644\u064a\u0648\u0645").append(vocative(ctx))
                .append(" \ud83d\udccb\n");
        sb.append("\u2022 \u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646 \u0647\u0633\u0647 ").append(online)
                .append(" \u0645\u0646 ").append(active).append(" \u0641\u0639\u0627\u0644.\n");
        sb.append("\u2022 \u064a\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647\u0645 \u0627\u0644\u064a\u0648\u0645: ")
                .append(today.size());
        if (!today.isEmpty()) {
            sb.append(" (").append(namesLine(today, 5)).append(")");
        }
        sb.append("\n\u2022 \u064a\u0646\u062a\u0647\u064a \u0628\u0627\u062c\u0631: ").append(tomorrow.size());
        if (!tomorrow.isEmpty()) {
            sb.append(" (").append(namesLine(tomorrow, 5)).append(")");
        }
        sb.append("\n\u2022 \u0642\u0631\u064a\u0628 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u062e\u0644\u0627\u0644 \u0623\u0633\u0628\u0648\u0639: ")
                .append(thisWeek.size());
        sb.append("\n\u2022 \u0639\u0644\u064a\u0647\u0645 \u062f\u064a\u0646: ").append(indebted.size())
                .append(" \u0645\u0634\u062a\u0631\u0643\u060c \u0645\u062c\u0645\u0648\u0639\u0647\u0645 ")
                .append(money(totalDebt));
        sb.append("\n\u2022 \u0635\u062d\u0648\u0646 \u062a\u062d\u062a\u0627\u062c \u0627\u0646\u062a\u0628\u0627\u0647 (\u0625\u0634\u0627\u0631\u0629 \u0636\u0639\u064a\u0641\u0629/\u0643\u064a\u0628\u0644 10): ")
                .append(weak.size());
        if (!weak.isEmpty()) {
            sb.append(" (").append(namesLine(weak, 5)).append(")");
        }
        // -1 marks an unknown count, so the line is skipped, while a known 0 is still printed.
        if (ctx.newServiceRequests >= 0) {
            sb.append("\n\u2022 \u0637\u0644\u0628\u0627\u062a \u062e\u062f\u0645\u0629 \u062c\u062f\u064a\u062f\u0629: ")
                    .append(ctx.newServiceRequests);
        }
        Answer a = answer(sb.toString());
        addCards(a, today, 4);
        addCards(a, tomorrow, 4);
        a.waQueue = !thisWeek.isEmpty() || !indebted.isEmpty();
        return a;
    }

    /**
     * Collects positive debts, sorts them largest first, and picks one of three phrasings from q:
     * the largest debtor with a runner-up, a list of up to 10 names with amounts, or the total
     * with the top debtor. Every non-empty result sets the debt filter and waQueue.
     */
    private static Answer debts(Context ctx, String q) {
        List<Sub> indebted = new ArrayList<>();
        double total = 0;
        for (Sub sub : ctx.subs) {
            if (sub.debt > 0) {
                indebted.add(sub);
                total += sub.debt;
            }
        }
        // When nobody owes anything, the method returns early with no filter, no cards and waQueue
        // false.
        if (indebted.isEmpty()) {
            return answer("\u0645\u0627\u0643\u0648 \u062f\u064a\u0648\u0646 \u0645\u0633\u062c\u0644\u0629 \u0639\u0644\u0649 \u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629\u060c \u0627\u0644\u0643\u0644 \u0645\u0633\u062f\u062f\u064a\u0646 \u2705");
        }
        // Descending by amount, so index 0 is the largest debtor that each branch below reads.
        indebted.sort((first, second) -> Double.compare(second.debt, first.debt));
        Answer a;
        // Tested before the next branch's keywords, so a question matching both sets gets the
        // largest-debtor reply.
        if (has(q, "\u0627\u0643\u0628\u0631", "\u0627\u0639\u0644\u0649",
                "\u0627\u0643\u062b\u0631 \u0648\u0627\u062d\u062f \u0639\u0644\u064a\u0647")) {
            Sub top = indebted.get(0);
            // With only one debtor, the runner-up slot gets a fixed text instead of a second name
            // and amount.
            a = answer("\u0623\u0643\u0628\u0631 \u062f\u064a\u0646 \u0639\u0644\u0649 " + top.displayName() + ": "
                    + money(top.debt) + ". \u0648\u0631\u0627\u0647 " + (indebted.size() > 1
                    ? indebted.get(1).displayName() + " " + money(indebted.get(1).debt)
                    : "\u0645\u0627\u0643\u0648 \u063a\u064a\u0631\u0647")
                    + ". \u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u062f\u064a\u0648\u0646 " + money(total)
                    + " \u0639\u0644\u0649 " + indebted.size() + " \u0645\u0634\u062a\u0631\u0643.");
            addCards(a, indebted, 5);
        } else if (has(q, "\u0645\u0646\u0648", "\u0645\u0646 \u0647\u0645", "\u0627\u0633\u0645\u0627\u0621",
                "\u0642\u0627\u0626\u0645\u0647")) {
            StringBuilder sb = new StringBuilder();
            sb.append("\u0627\u0644\u0644\u064a \u0639\u0644\u064a\u0647\u0645 \u062f\u064a\u0646 ")
                    .append(indebted.size())
                    .append(" \u0645\u0634\u062a\u0631\u0643\u060c \u0645\u062c\u0645\u0648\u0639\u0647\u0645 ")
                    .append(money(total)).append(":\n");
            // The text lists up to 10 debtors while the cards stop at 8. Beyond 10 debtors, the
            // count of the rest is appended.
            int shown = Math.min(indebted.size(), 10);
            for (int i = 0; i < shown; i++) {
                Sub sub = indebted.get(i);
                sb.append("\u2022 ").append(sub.displayName()).append(" \u2014 ").append(money(sub.debt))
                        .append("\n");
            }
            if (indebted.size() > shown) {
                sb.append("\u2026 \u0648").append(indebted.size() - shown)
                        .append(" \u063a\u064a\u0631\u0647\u0645 \u0628\u0642\u0627\u0626\u0645\u0629 \u00ab\u0639\u0644\u064a\u0647\u0645 \u062f\u064a\u0646\u00bb.");
            }
            // trim removes the newline that ends the last bullet.
            a = answer(sb.toString().trim());
            addCards(a, indebted, 8);
        } else {
            a = answer("\u0645\u062c\u0645\u0648\u0639 \u0627\u0644\u062f\u064a\u0648\u0646 \u0628\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629 "
                    + money(total) + " \u0639\u0644\u0649 " + indebted.size()
                    + " \u0645\u0634\u062a\u0631\u0643. \u0623\u0643\u0628\u0631 \u062f\u064a\u0646 \u0639\u0644\u0649 "
                    + indebted.get(0).displayName() + " (" + money(indebted.get(0).debt) + ").");
            addCards(a, indebted, 5);
        }
        a.openFilter = "debt";
        a.waQueue = true;
        return a;
    }

    /** إشارة ضعيفة أو CCQ واطي أو كيبل 10 Mbps. */
    private static boolean isWeak(Sub sub) {
        // Any one reading is enough: signal below -70 dBm, CCQ below 80%, or a LAN link at exactly
        // 10 Mbps. Null readings never count. For example, -70 dBm alone is not weak, while -71
        // is.
        return sub.signalDbm != null && sub.signalDbm < -70
                || sub.ccqPercent != null && sub.ccqPercent < 80.0
                || sub.lanMbps != null && sub.lanMbps == 10;
    }

    /**
     * The question picks one criterion. Cable keywords test only the 10 Mbps link, the ccq keyword
     * tests only CCQ below 80, and anything else uses isWeak. Cable wins when both match. The LAN
     * word counts only as a whole word, since the word for "now" holds it.
     * withReadings counts subscribers with at least one reading, whatever the criterion.
     */
    private static Answer dishProblems(Context ctx, String q) {
        boolean cable = has(q, "\u0643\u064a\u0628\u0644") || (" " + q + " ").contains(" \u0644\u0627\u0646 ");
        boolean ccq = has(q, "ccq");
        List<Sub> problems = new ArrayList<>();
        int withReadings = 0;
        for (Sub sub : ctx.subs) {
            if (sub.signalDbm != null || sub.ccqPercent != null || sub.lanMbps != null) {
                withReadings++;
            }
            boolean match;
            if (cable) {
                match = sub.lanMbps != null && sub.lanMbps == 10;
            } else if (ccq) {
                match = sub.ccqPercent != null && sub.ccqPercent < 80.0;
            } else {
                match = isWeak(sub);
            }
            if (match) {
                problems.add(sub);
            }
        }
        // Having no readings at all takes priority over an empty problem list, so the reply asks
        // for data instead of reporting all clear.
        if (withReadings == 0) {
            return answer("\u0628\u0639\u062f \u0645\u0627 \u0639\u0646\u062f\u064a \u0642\u0631\u0627\u0621\u0627\u062a \u0635\u062d\u0648\u0646 \u0645\u062d\u0641\u0648\u0638\u0629 \u2014 \u0627\u0641\u062a\u062d \u00ab\u0627\u0644\u0645\u062a\u0635\u0644\u064a\u0646\u00bb \u062d\u062a\u0649 \u062a\u0646\u0641\u062d\u0635 \u0627\u0644\u0635\u062d\u0648\u0646\u060c \u0648\u0628\u0639\u062f\u0647\u0627 \u0627\u0633\u0623\u0644\u0646\u064a \u0639\u0646 \u0627\u0644\u0625\u0634\u0627\u0631\u0629 \u0627\u0644\u0636\u0639\u064a\u0641\u0629.");
        }
        if (problems.isEmpty()) {
            return answer("\u0645\u0646 \u0622\u062e\u0631 \u0642\u0631\u0627\u0621\u0627\u062a \u0627\u0644\u0635\u062d\u0648\u0646 ("
                    + withReadings + " \u0635\u062d\u0646)\u060c \u0645\u0627\u0643\u0648 " + (cable ? "\u0643\u064a\u0628\u0644 10"
                    : "\u0625\u0634\u0627\u0631\u0629 \u0636\u0639\u064a\u0641\u0629")
                    + " \u2014 \u0627\u0644\u0648\u0636\u0639 \u0632\u064a\u0646 \u2705");
        }
        // Ascending dBm puts the weakest signal first. A subscriber without a signal reading sorts
        // as 0, after every negative reading.
        problems.sort(Comparator.comparingInt(sub -> sub.signalDbm == null ? 0 : sub.signalDbm));
        StringBuilder sb = new StringBuilder();
        sb.append(cable ? "\u0627\u0644\u0643\u064a\u0628\u0644 \u0639\u0646\u062f\u0647 10 Mbps \u0639\u0646\u062f "
                : "\u0635\u062d\u0648\u0646 \u062a\u062d\u062a\u0627\u062c \u0627\u0646\u062a\u0628\u0627\u0647: ")
                .append(problems.size()).append(" \u0645\u0634\u062a\u0631\u0643:\n");
        // The text lists at most 10 problem subscribers and the cards at most 8; unlike debts, no
        // count of the rest is printed.
        int shown = Math.min(problems.size(), 10);
        for (int i = 0; i < shown; i++) {
            Sub sub = problems.get(i);
            sb.append("\u2022 ").append(sub.displayName());
            if (sub.signalDbm != null) {
                sb.append(" \u2014 \u0625\u0634\u0627\u0631\u0629 ").append(sub.signalDbm).append(" dBm (")
                        .append(signalRating(sub.signalDbm)).append(")");
            }
            if (sub.ccqPercent != null) {
                sb.append("\u060c CCQ ").append(Math.round(sub.ccqPercent)).append("%");
            }
            if (sub.lanMbps != null) {
                sb.append("\u060c \u0643\u064a\u0628\u0644 ").append(sub.lanMbps).append(" Mbps");
            }
            sb.append("\n");
        }
        // The closing note follows directly, because each bullet already ends with a newline.
        Answer a = answer(sb.append("(\u0645\u0646 \u0622\u062e\u0631 \u0642\u0631\u0627\u0621\u0629 \u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0643\u0644 \u0635\u062d\u0646)")
                .toString());
        addCards(a, problems, 8);
        // Uses the same online filter key as the connection-count branch in ask.
        a.openFilter = "online";
        return a;
    }

    /**
     * Ranks subscribers by trafficDownBytes in descending order, skipping those at zero. It prints
     * the top five with download and upload sizes from gb, and the cards show the same five.
     */
    private static Answer topDownloaders(Context ctx) {
        List<Sub> downloaders = new ArrayList<>();
        for (Sub sub : ctx.subs) {
            if (sub.trafficDownBytes > 0) {
                downloaders.add(sub);
            }
        }
        if (downloaders.isEmpty()) {
            return answer("\u0627\u0644\u0633\u0627\u0633 \u0645\u0627 \u062f\u0627\u0632 \u0628\u064a\u0627\u0646\u0627\u062a \u0633\u062d\u0628 \u0644\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629 \u062d\u0627\u0644\u064a\u0627\u064b\u060c \u0641\u0645\u0627 \u0623\u0643\u062f\u0631 \u0623\u0631\u062a\u0628 \u0627\u0644\u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0628\u0627\u0644\u0633\u062d\u0628.");
        }
        downloaders.sort((first, second) -> Long.compare(second.trafficDownBytes, first.trafficDownBytes));
        StringBuilder sb = new StringBuilder("\u0623\u0643\u062b\u0631 \u0627\u0644\u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0633\u062d\u0628\u0627\u064b (\u062a\u0646\u0632\u064a\u0644) \u0628\u0647\u0627\u064a \u0627\u0644\u062c\u0644\u0633\u0629:\n");
        int shown = Math.min(downloaders.size(), 5);
        for (int i = 0; i < shown; i++) {
            Sub sub = downloaders.get(i);
            sb.append(i + 1).append(". ").append(sub.displayName()).append(" \u2014 \u062a\u0646\u0632\u064a\u0644 ")
                    .append(gb(sub.trafficDownBytes)).append("\u060c \u0631\u0641\u0639 ")
                    .append(gb(sub.trafficUpBytes)).append("\n");
        }
        Answer a = answer(sb.toString().trim());
        addCards(a, downloaders, 5);
        return a;
    }

    /**
     * Uses binary units: 1 GB is 1,073,741,824 bytes and 1 MB is 1,048,576. From one GB up it
     * shows one decimal, so 1,610,612,736 bytes gives 1.5 GB. Below that it shows whole MB, so
     * 524,288,000 bytes gives 500 MB.
     */
    private static String gb(long bytes) {
        double gigabytes = bytes / 1073741824.0;
        if (gigabytes >= 1.0) {
            return String.format(Locale.US, "%.1f GB", gigabytes);
        }
        return String.format(Locale.US, "%.0f MB", bytes / 1048576.0);
    }

    /**
     * Counts subscribers per trimmed profile name, putting null or blank profiles under one
     * placeholder label. LinkedHashMap keeps first-seen order and List.sort is stable, so profiles
     * with equal counts stay in first-seen order after the descending sort. No cards or filter are
     * set.
     */
    private static Answer packages(Context ctx) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Sub sub : ctx.subs) {
            counts.merge(sub.profile != null && !sub.profile.trim().isEmpty() ? sub.profile.trim()
                    : "\u0628\u062f\u0648\u0646 \u0628\u0627\u0642\u0629", 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((first, second) -> Integer.compare(second.getValue(), first.getValue()));
        StringBuilder sb = new StringBuilder("\u062a\u0648\u0632\u064a\u0639 \u0627\u0644\u0628\u0627\u0642\u0627\u062a \u0628\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629:\n");
        for (Map.Entry<String, Integer> entry : entries) {
            sb.append("\u2022 ").append(entry.getKey()).append(": ").append(entry.getValue())
                    .append(" \u0645\u0634\u062a\u0631\u0643\n");
        }
        return answer(sb.toString().trim());
    }

    /**
     * The cards, balance and points items each add their own line when their keyword appears in q,
     * so one question can produce several lines. A null value prints a waiting text instead of a
     * number.
     */
    private static Answer finance(Context ctx, String q) {
        StringBuilder sb = new StringBuilder();
        if (has(q, "\u0643\u0631\u062a\u0627\u062a", "\u0643\u0631\u0648\u062a", "\u0643\u0631\u062a")) {
            sb.append(ctx.cardsCount == null
                    ? "\u0639\u062f\u062f \u0627\u0644\u0643\u0631\u062a\u0627\u062a \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641 \u0628\u0639\u062f \u2014 \u0632\u0627\u0645\u0646 \u062d\u062a\u0649 \u064a\u0638\u0647\u0631."
                    : "\u0627\u0644\u0643\u0631\u062a\u0627\u062a \u0627\u0644\u0645\u062a\u0627\u062d\u0629: "
                    + ctx.cardsCount + " \u0643\u0631\u062a.");
            sb.append("\n");
        }
        if (has(q, "\u0631\u0635\u064a\u062f")) {
            sb.append(ctx.balance == null
                    ? "\u0631\u0635\u064a\u062f \u0627\u0644\u0633\u0627\u0633 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641 \u0628\u0639\u062f \u2014 \u0632\u0627\u0645\u0646 \u062d\u062a\u0649 \u064a\u0638\u0647\u0631."
                    : "\u0631\u0635\u064a\u062f\u0643 \u0628\u0627\u0644\u0633\u0627\u0633: "
                    + money(ctx.balance) + ".");
            sb.append("\n");
        }
        if (has(q, "\u0646\u0642\u0627\u0637")) {
            sb.append(ctx.points == null
                    ? "\u0646\u0642\u0627\u0637 \u0627\u0644\u0645\u0643\u0627\u0641\u0622\u062a \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629 \u0628\u0639\u062f \u2014 \u0632\u0627\u0645\u0646 \u062d\u062a\u0649 \u062a\u0638\u0647\u0631."
                    : "\u0646\u0642\u0627\u0637 \u0627\u0644\u0645\u0643\u0627\u0641\u0622\u062a: "
                    + String.format(Locale.US, "%,d", Math.round(ctx.points))
                    + " \u0646\u0642\u0637\u0629.");
            sb.append("\n");
        }
        // Reached when none of the three narrower keywords matched, for example when only the
        // broader list in ask caught the question; the balance line is then the default reply.
        if (sb.length() == 0) {
            sb.append(ctx.balance == null
                    ? "\u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u0627\u0644\u064a\u0629 \u0628\u0639\u062f \u0645\u0627 \u0648\u0635\u0644\u062a \u2014 \u0632\u0627\u0645\u0646 \u0623\u0648\u0644\u0627\u064b."
                    : "\u0631\u0635\u064a\u062f\u0643 \u0628\u0627\u0644\u0633\u0627\u0633: "
                    + money(ctx.balance) + ".");
        }
        return answer(sb.toString().trim());
    }

    /** المشتركين اللي ينتهي اشتراكهم خلال يوم بغداد المحدد (0 = اليوم، 1 = باجر). */
    private static List<Sub> expiryWindow(Context ctx, int dayOffset) {
        // Midnight is taken in the Asia/Baghdad zone and moved by dayOffset days through Calendar,
        // giving the window from midnight up to midnight plus 86,400,000 ms. The start is
        // midnight, not now, so expiries earlier today still fall in the offset-0 window. Results
        // are sorted earliest first.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Baghdad"));
        cal.setTimeInMillis(ctx.nowMs);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        long dayStart = cal.getTimeInMillis();
        long dayEnd = dayStart + 86400000L;
        List<Sub> result = new ArrayList<>();
        for (Sub sub : ctx.subs) {
            if (sub.expiryMs >= dayStart && sub.expiryMs < dayEnd) {
                result.add(sub);
            }
        }
        result.sort(Comparator.comparingLong(sub -> sub.expiryMs));
        return result;
    }

    /**
     * Picks a window from q in priority order: today, then tomorrow, then within a week. Otherwise
     * it lists subscribers whose expiry has already passed, newest first. The window branches set
     * the near filter, and the expired branch sets the expired filter without raising waQueue.
     */
    private static Answer expiry(Context ctx, String q) {
        long nowMs = ctx.nowMs;
        if (has(q, "\u0627\u0644\u064a\u0648\u0645", "\u0647\u0627\u0644\u064a\u0648\u0645")) {
            List<Sub> today = expiryWindow(ctx, 0);
            Answer a = answer(today.isEmpty()
                    ? "\u0645\u0627\u0643\u0648 \u0645\u0634\u062a\u0631\u0643 \u064a\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647 \u0627\u0644\u064a\u0648\u0645 \u2705"
                    : "\u064a\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647\u0645 \u0627\u0644\u064a\u0648\u0645 "
                    + today.size() + " \u0645\u0634\u062a\u0631\u0643: " + namesLine(today, 8));
            addCards(a, today, 8);
            a.openFilter = "near";
            a.waQueue = !today.isEmpty();
            return a;
        }
        if (has(q, "\u0628\u0627\u062c\u0631", "\u063a\u062f\u0627", "\u0628\u0643\u0631\u0647")) {
            List<Sub> tomorrow = expiryWindow(ctx, 1);
            Answer a = answer(tomorrow.isEmpty()
                    ? "\u0645\u0627\u0643\u0648 \u0645\u0634\u062a\u0631\u0643 \u064a\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647 \u0628\u0627\u062c\u0631 \u2705"
                    : "\u064a\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647\u0645 \u0628\u0627\u062c\u0631 "
                    + tomorrow.size() + " \u0645\u0634\u062a\u0631\u0643: " + namesLine(tomorrow, 8));
            addCards(a, tomorrow, 8);
            a.openFilter = "near";
            a.waQueue = !tomorrow.isEmpty();
            return a;
        }
        if (has(q, "\u0627\u0633\u0628\u0648\u0639", "\u0642\u0631\u064a\u0628", "\u0642\u0631\u064a\u0628\u064a\u0646")) {
            List<Sub> near = new ArrayList<>();
            for (Sub sub : ctx.subs) {
                // Same 7-day rule as todaySummary. Sorting soonest first makes index 0 the nearest
                // expiry, which the reply names along with its remaining time.
                if (sub.expiryMs > nowMs && sub.expiryMs - nowMs <= 604800000L) {
                    near.add(sub);
                }
            }
            near.sort(Comparator.comparingLong(sub -> sub.expiryMs));
            Answer a = answer(near.isEmpty()
                    ? "\u0645\u0627\u0643\u0648 \u0645\u0634\u062a\u0631\u0643 \u0642\u0631\u064a\u0628 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u062e\u0644\u0627\u0644 \u0623\u0633\u0628\u0648\u0639 \u2705"
                    : "\u0642\u0631\u064a\u0628\u064a\u0646 \u0645\u0646 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u062e\u0644\u0627\u0644 \u0623\u0633\u0628\u0648\u0639: "
                    + near.size() + " \u0645\u0634\u062a\u0631\u0643\u060c \u0623\u0642\u0631\u0628\u0647\u0645 "
                    + near.get(0).displayName() + " (" + remaining(near.get(0).expiryMs, nowMs) + "). "
                    + namesLine(near, 8));
            addCards(a, near, 8);
            a.openFilter = "near";
            a.waQueue = !near.isEmpty();
            return a;
        }
        List<Sub> expired = new ArrayList<>();
        for (Sub sub : ctx.subs) {
            if (sub.expired(nowMs)) {
                expired.add(sub);
            }
        }
        // Descending expiry, so index 0 is the most recently expired subscriber.
        expired.sort((first, second) -> Long.compare(second.expiryMs, first.expiryMs));
        Answer a = answer(expired.isEmpty()
                ? "\u0645\u0627\u0643\u0648 \u0645\u0634\u062a\u0631\u0643\u064a\u0646 \u0645\u0646\u062a\u0647\u064a\u0646 \u0628\u0647\u0627\u064a \u0627\u0644\u0635\u0641\u062d\u0629 \u2705"
                : "\u0627\u0644\u0645\u0646\u062a\u0647\u064a \u0627\u0634\u062a\u0631\u0627\u0643\u0647\u0645: "
                + expired.size() + " \u0645\u0634\u062a\u0631\u0643\u060c \u0623\u062d\u062f\u062b\u0647\u0645 "
                + expired.get(0).displayName() + ". " + namesLine(expired, 8));
        addCards(a, expired, 8);
        a.openFilter = "expired";
        return a;
    }

    /** المطابقة النصية الكاملة لها الأولوية؛ وإلا فالمطابقة التقريبية. */
    private static List<Sub> matchSubs(Context ctx, List<String> tokens) {
        // A subscriber is exact when every token is a substring of its normalized display name
        // joined with its username. It is fuzzy when each token is either a substring or
        // nearToken-close to one of those words. Fuzzy results are returned only when no
        // subscriber matched exactly, so one exact hit hides all near-spelling matches.
        List<Sub> exact = new ArrayList<>();
        List<Sub> fuzzy = new ArrayList<>();
        for (Sub sub : ctx.subs) {
            String hay = norm(sub.displayName()) + " " + norm(sub.username);
            String[] words = hay.split(" ");
            boolean allExact = true;
            boolean allNear = true;
            for (String token : tokens) {
                // The test runs on the joined string, so a token can match inside a longer word or
                // across the space between name and username.
                boolean found = hay.contains(token);
                if (!found) {
                    allExact = false;
                    for (String word : words) {
                        if (nearToken(token, word)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    allNear = false;
                }
            }
            if (allExact) {
                exact.add(sub);
            } else if (allNear) {
                fuzzy.add(sub);
            }
        }
        return exact.isEmpty() ? fuzzy : exact;
    }

    /**
     * Keeps question words of 2 or more characters that are not filler after normalization, then
     * matches them against subscribers. One match gives a field-specific reply with that card.
     * Several give up to 8 names and cards, echoing the tokens used. None gives null, so ask moves
     * on to its keyword lists.
     */
    private static Answer lookup(Context ctx, String q) {
        List<String> tokens = new ArrayList<>();
        for (String word : q.split(" ")) {
            // Single-character words are dropped before the filler check.
            if (word.length() < 2) {
                continue;
            }
            boolean filler = false;
            for (String f : FILLER) {
                if (word.equals(norm(f))) {
                    filler = true;
                    break;
                }
            }
            if (!filler) {
                tokens.add(word);
            }
        }
        if (tokens.isEmpty()) {
            return null;
        }
        List<Sub> matches = matchSubs(ctx, tokens);
        // «علي» قد تكون جزء من السؤال مو من الاسم — نعيد المحاولة بدونها
        if (matches.isEmpty() && tokens.size() > 1 && tokens.contains(norm("\u0639\u0644\u064a"))) {
            List<String> withoutAli = new ArrayList<>(tokens);
            withoutAli.remove(norm("\u0639\u0644\u064a"));
            matches = matchSubs(ctx, withoutAli);
            if (!matches.isEmpty()) {
                // tokens is replaced only when the retry succeeds, so the multi-match reply echoes
                // the tokens that actually produced the matches.
                tokens = withoutAli;
            }
        }
        if (matches.isEmpty()) {
            return null;
        }
        // fieldText receives the whole q rather than the tokens, because the filler words dropped
        // from tokens are the keywords that choose which field to report.
        if (matches.size() == 1) {
            Answer a = answer(fieldText(ctx, matches.get(0), q));
            a.cards.add(matches.get(0));
            return a;
        }
        Answer a = answer("\u0644\u0642\u064a\u062a " + matches.size()
                + " \u0645\u0634\u062a\u0631\u0643 \u064a\u0637\u0627\u0628\u0642\u0648\u0646 \u00ab"
                + String.join(" ", tokens) + "\u00bb: " + namesLine(matches, 8)
                + ". \u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0623\u064a \u0648\u0627\u062d\u062f \u062d\u062a\u0649 \u062a\u0641\u062a\u062d \u0635\u0641\u062d\u062a\u0647.");
        addCards(a, matches, 8);
        return a;
    }

    /** يصحح كلمات يخطأ فيها التعرف الصوتي. */
    private static String fixMishearings(String s) {
        // Rewrites whole space-separated words only, comparing against normalized forms because
        // the question is already normalized. Two variants map to the same replacement, and
        // another word maps to a second one. Words are rejoined with single spaces.
        StringBuilder sb = new StringBuilder();
        for (String word : s.split(" ")) {
            if (word.equals(norm("\u0634\u0642\u062f"))) {
                word = norm("\u0634\u0643\u062f");
            } else if (word.equals(norm("\u0627\u0644\u064a\u062f\u064a\u0646"))
                    || word.equals(norm("\u064a\u062f\u064a\u0646"))) {
                word = norm("\u062f\u064a\u0646");
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
        return sb.toString();
    }

    /**
     * Picks the single field to report from q in a fixed order: debt, expiry, profile, dish
     * readings, phone, then connection state. The first matching list wins, and with no match the
     * full subscriberText card is returned.
     */
    private static String fieldText(Context ctx, Sub sub, String q) {
        long nowMs = ctx.nowMs;
        String name = sub.displayName();
        // The second condition needs both keywords somewhere in q, not necessarily next to each
        // other.
        if (has(q, "\u062f\u064a\u0646", "\u062f\u064a\u0648\u0646", "\u0645\u0637\u0644\u0648\u0628",
                "\u062d\u0633\u0627\u0628\u0647", "\u0639\u0644\u064a\u0647 \u0641\u0644\u0648\u0633")
                || (has(q, "\u0639\u0644\u064a\u0647") && has(q, "\u0634\u0643\u062f"))) {
            return sub.debt > 0 ? "\u062f\u064a\u0646 " + name + ": " + money(sub.debt) + "."
                    : name
                    + " \u0645\u0627 \u0639\u0644\u064a\u0647 \u062f\u064a\u0646\u060c \u0645\u0633\u062f\u062f \u0628\u0627\u0644\u0643\u0627\u0645\u0644 \u2705";
        }
        if (has(q, "\u064a\u0646\u062a\u0647\u064a", "\u0627\u0646\u062a\u0647\u0627\u0621",
                "\u0627\u0646\u062a\u0647\u0627\u0626\u0647", "\u064a\u062e\u0644\u0635",
                "\u0628\u0627\u0642\u064a\u0644\u0647", "\u0645\u062a\u0628\u0642\u064a")) {
            // Zero expiry means no date was recorded, and it gets its own message instead of a
            // date and remaining time.
            return sub.expiryMs > 0
                    ? "\u0627\u0634\u062a\u0631\u0627\u0643 " + name + " \u064a\u0646\u062a\u0647\u064a "
                    + dateTime(sub.expiryMs) + " (" + remaining(sub.expiryMs, nowMs) + ")."
                    : "\u0645\u0627 \u0639\u0646\u062f\u064a \u062a\u0627\u0631\u064a\u062e \u0627\u0646\u062a\u0647\u0627\u0621 \u0645\u0633\u062c\u0644 \u0644\u0640"
                    + name + ".";
        }
        if (has(q, "\u0628\u0627\u0642\u0647", "\u0628\u0627\u0642\u062a\u0647")) {
            return "\u0628\u0627\u0642\u0629 " + name + ": " + (sub.profile != null && !sub.profile.trim().isEmpty()
                    ? sub.profile.trim() : "\u063a\u064a\u0631 \u0645\u0633\u062c\u0644\u0629") + ".";
        }
        if (has(q, "\u0627\u0634\u0627\u0631\u0647", "\u0627\u0634\u0627\u0631\u062a\u0647",
                "\u0635\u062d\u0646\u0647", "\u0643\u064a\u0628\u0644")) {
            // When all three readings are null there is nothing to print, so a fixed no-reading
            // message replaces the reading line.
            if (sub.signalDbm == null && sub.ccqPercent == null && sub.lanMbps == null) {
                return "\u0645\u0627\u0643\u0648 \u0642\u0631\u0627\u0621\u0629 \u0635\u062d\u0646 \u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0640"
                        + name + " \u0628\u0639\u062f.";
            }
            StringBuilder sb = new StringBuilder("\u0622\u062e\u0631 \u0642\u0631\u0627\u0621\u0629 \u0635\u062d\u0646 "
                    + name + ":");
            if (sub.signalDbm != null) {
                sb.append(" \u0625\u0634\u0627\u0631\u0629 ").append(sub.signalDbm).append(" dBm (")
                        .append(signalRating(sub.signalDbm)).append(")");
            }
            if (sub.ccqPercent != null) {
                sb.append("\u060c CCQ ").append(Math.round(sub.ccqPercent)).append("%");
            }
            if (sub.lanMbps != null) {
                sb.append("\u060c \u0643\u064a\u0628\u0644 ").append(sub.lanMbps).append(" Mbps");
            }
            return sb.append(".").toString();
        }
        if (has(q, "\u0631\u0642\u0645", "\u0631\u0642\u0645\u0647", "\u0647\u0627\u062a\u0641",
                "\u062a\u0644\u0641\u0648\u0646", "\u0645\u0648\u0628\u0627\u064a\u0644")) {
            return sub.phone != null && !sub.phone.trim().isEmpty()
                    ? "\u0631\u0642\u0645 " + name + ": " + sub.phone.trim()
                    : "\u0645\u0627 \u0639\u0646\u062f\u064a \u0631\u0642\u0645 \u0647\u0627\u062a\u0641 \u0645\u0633\u062c\u0644 \u0644\u0640"
                    + name + ".";
        }
        // Only these exact phrases trigger the short status line; other wordings fall through to
        // the full subscriberText card.
        if (has(q, "\u0645\u062a\u0635\u0644 \u0644\u0648 \u0644\u0627",
                "\u0645\u062a\u0635\u0644 \u0647\u0633\u0647")) {
            // Disabled takes precedence over expired, the same order subscriberText uses for its
            // status line.
            return name + ": " + (!sub.enabled ? "\u0645\u062a\u0648\u0642\u0641"
                    : sub.expired(nowMs)
                    ? "\u0645\u0646\u062a\u0647\u064a \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643"
                    : "\u0641\u0639\u0627\u0644") + (sub.online
                    ? " \u0648\u0645\u062a\u0635\u0644 \u0647\u0633\u0647"
                    : " \u0648\u063a\u064a\u0631 \u0645\u062a\u0635\u0644 \u0647\u0633\u0647") + ".";
        }
        return subscriberText(ctx, sub);
    }

    /**
     * تطابق تقريبي بين كلمتين: بادئة مشتركة، أو مسافة تحرير (Levenshtein)
     * لا تتجاوز 1 (أو 2 للكلمات من 7 أحرف فأكثر).
     */
    private static boolean nearToken(String a, String b) {
        // a needs 4 or more characters and b 3 or more; shorter pairs never match, which keeps
        // tiny words from matching widely. A prefix in either direction counts as near at once, so
        // a 5-character token matches a 9-character word that starts with it.
        if (a.length() < 4 || b.length() < 3) {
            return false;
        }
        if (b.startsWith(a) || a.startsWith(b)) {
            return true;
        }
        // Tolerance depends only on a's length: 1 edit below 7 characters and 2 from 7 up. A
        // length gap larger than that skips the table, since the distance is at least the gap.
        int maxDist = a.length() >= 7 ? 2 : 1;
        if (Math.abs(a.length() - b.length()) > maxDist) {
            return false;
        }
        // Levenshtein table in which dist[i][j] is the edit cost between the first i characters of
        // a and the first j of b. Each cell takes the cheapest of deletion, insertion or
        // substitution. For example, two 5-character words differing in one character score 1,
        // which is within tolerance.
        int[][] dist = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            dist[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            dist[0][j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                dist[i][j] = Math.min(Math.min(dist[i - 1][j] + 1, dist[i][j - 1] + 1), dist[i - 1][j - 1] + cost);
            }
        }
        return dist[a.length()][b.length()] <= maxDist;
    }

    /**
     * Builds the full card: the name, plus the username when it differs, then status with
     * connection and session length, profile and expiry lines when present, a debt line always,
     * and the latest dish readings with their age. A fixed prompt line ends the card. Status order
     * is disabled, then expired, then active.
     */
    static String subscriberText(Context ctx, Sub sub) {
        long nowMs = ctx.nowMs;
        StringBuilder sb = new StringBuilder();
        sb.append(sub.displayName());
        // The username is shown in parentheses only when it is non-empty and differs from the
        // display name after normalization, so a subscriber whose display name falls back to the
        // username is not printed twice.
        if (!sub.username.isEmpty() && !norm(sub.username).equals(norm(sub.displayName()))) {
            sb.append(" (").append(sub.username).append(")");
        }
        sb.append(":\n");
        if (!sub.enabled) {
            sb.append("\u2022 \u0627\u0644\u062d\u0627\u0644\u0629: \u0645\u062a\u0648\u0642\u0641");
        } else if (sub.expired(nowMs)) {
            sb.append("\u2022 \u0627\u0644\u062d\u0627\u0644\u0629: \u0645\u0646\u062a\u0647\u064a \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643");
        } else {
            sb.append("\u2022 \u0627\u0644\u062d\u0627\u0644\u0629: \u0641\u0639\u0627\u0644");
        }
        sb.append(sub.online ? " \u0648\u0645\u062a\u0635\u0644 \u0647\u0633\u0647"
                : " \u0648\u063a\u064a\u0631 \u0645\u062a\u0635\u0644 \u0647\u0633\u0647");
        // Session length is appended only for online subscribers with a positive sessionSeconds.
        if (sub.online && sub.sessionSeconds > 0) {
            sb.append(" \u0645\u0646\u0630 ").append(duration(sub.sessionSeconds));
        }
        sb.append("\n");
        if (sub.profile != null && !sub.profile.trim().isEmpty()) {
            sb.append("\u2022 \u0627\u0644\u0628\u0627\u0642\u0629: ").append(sub.profile.trim()).append("\n");
        }
        if (sub.expiryMs > 0) {
            sb.append("\u2022 \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621: ").append(dateTime(sub.expiryMs))
                    .append(" (").append(remaining(sub.expiryMs, nowMs)).append(")\n");
        }
        // The debt line always appears, with a no-debt text when the amount is zero or less.
        sb.append("\u2022 \u0627\u0644\u062f\u064a\u0646: ")
                .append(sub.debt > 0 ? money(sub.debt) : "\u0628\u062f\u0648\u0646 \u062f\u064a\u0646 \u2705")
                .append("\n");
        if (sub.signalDbm == null && sub.ccqPercent == null && sub.lanMbps == null) {
            sb.append("\u2022 \u0645\u0627\u0643\u0648 \u0642\u0631\u0627\u0621\u0629 \u0635\u062d\u0646 \u0645\u062d\u0641\u0648\u0638\u0629 \u0628\u0639\u062f.\n");
        } else {
            sb.append("\u2022 \u0622\u062e\u0631 \u0642\u0631\u0627\u0621\u0629 \u0635\u062d\u0646:");
            if (sub.signalDbm != null) {
                sb.append(" \u0625\u0634\u0627\u0631\u0629 ").append(sub.signalDbm).append(" dBm (")
                        .append(signalRating(sub.signalDbm)).append(")");
            }
            if (sub.ccqPercent != null) {
                sb.append("\u060c CCQ ").append(Math.round(sub.ccqPercent)).append("%");
            }
            if (sub.lanMbps != null) {
                sb.append("\u060c \u0643\u064a\u0628\u0644 ").append(sub.lanMbps).append(" Mbps");
            }
            // The age is added only when readingAtMs is set, so ago's fallback for a missing
            // timestamp is never used here.
            if (sub.readingAtMs > 0) {
                sb.append(" (").append(ago(sub.readingAtMs, nowMs)).append(")");
            }
            sb.append("\n");
        }
        return sb.append("\u0627\u0636\u063a\u0637 \u0628\u0637\u0627\u0642\u062a\u0647 \u062c\u0648\u0651\u0647 \u062d\u062a\u0649 \u062a\u0641\u062a\u062d \u0635\u0641\u062d\u062a\u0647.")
                .toString();
    }
}
