/*
 * Decides which subscriber messages are due and builds their text, working only on plain values
 * such as millisecond timestamps, readings and strings, with no mutable state. Each message type
 * key selects a default template and a label. The same key, combined with a normalized username,
 * forms the dedup and cooldown keys that callers store. Rendering fills {key} placeholders from a
 * value map, and phone normalization yields a 964-prefixed digit string or an empty string. The
 * due checks pass user-set thresholds and intervals through the sanitize methods first, and the
 * debt and device checks both rely on cooldownActive.
 */
package iq.kader.tower.subscribers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pure decision logic for the WhatsApp messaging engine. No Android framework
 * dependency: everything here works on plain values (millis, ints, strings).
 */
final class WhatsAppLogic {

    /**
     * The private constructor leaves only the static members usable.
     */
    private WhatsAppLogic() {} // utility class — not instantiable

    // Message-type keys. Stable identifiers used as map keys + cooldown keys.
    static final String ACTIVATION = "activation";
    static final String DEBT_PAID = "debt_paid";
    static final String EXTEND = "extend";
    static final String PRE_EXPIRY = "pre_expiry";
    static final String EXPIRED = "expired";
    static final String DEBT_REMINDER = "debt_reminder";

    /** Device-alert type keys. */
    static final String CABLE = "cable";
    static final String SIGNAL = "signal";
    static final String MAINTENANCE = "maintenance";
    /** Channel-quality (CCQ) alert type key. */
    static final String CCQ = "ccq";

    /** Device alerts are re-sent at most once per 24h. */
    static final long DEVICE_COOLDOWN_MS = 24L * 60L * 60L * 1000L;

    /** Ordered message types (maintenance is validated separately). */
    static final String[] TYPES = {
            ACTIVATION, DEBT_PAID, EXTEND, PRE_EXPIRY, EXPIRED, DEBT_REMINDER,
            CABLE, SIGNAL, CCQ
    };

    /**
     * One day in milliseconds (86,400,000), the same value as DEVICE_COOLDOWN_MS; it is the unit
     * for every day-based window and interval below.
     */
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** Supported placeholders. */
    static final String[] PLACEHOLDERS = {
            "الاسم", "يوزرنيم", "نوع-الاشتراك", "سعر-الاشتراك",
            "تاريخ-بدء-الاشتراك", "تاريخ-انتهاء-الاشتراك", "ساعة-انتهاء-الاشتراك",
            "المبلغ-المدفوع", "المبلغ-المتبقي", "الديون-الكلية", "التاريخ", "العملة",
            "اسم-الموظف", "سرعة-الكيبل", "اشارة-الصحن", "اسم-الصفحة", "الدين", "الخصم", "الرصيد"
    };

    /** Built-in default body per type. */
    static String defaultTemplate(String type) {
        // A null type is mapped to the empty string so the String switch does not throw; null and
        // unknown types both fall to the default greeting.
        switch (type == null ? "" : type) {
            case ACTIVATION:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "تم تفعيل اشتراكك بنجاح ✅\n"
                        + "*التاريخ:* {التاريخ}\n"
                        + "*نوع الاشتراك:* {نوع-الاشتراك}\n"
                        + "*سعر الاشتراك:* {سعر-الاشتراك} {العملة}\n"
                        + "*تاريخ انتهاء الاشتراك:* {تاريخ-انتهاء-الاشتراك} الساعة {ساعة-انتهاء-الاشتراك}\n"
                        + "*المبلغ المدفوع:* {المبلغ-المدفوع} {العملة}\n"
                        + "*المبلغ المتبقي:* {المبلغ-المتبقي} {العملة}\n"
                        + "*الديون الكلية:* {الديون-الكلية} {العملة}\n"
                        + "شكراً لاشتراكك ويانا 🙏";
            case DEBT_PAID:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "تم استلام مبلغ منك بنجاح ✅\n"
                        + "*المبلغ المدفوع:* {المبلغ-المدفوع} {العملة}\n"
                        + "*التاريخ:* {التاريخ}\n"
                        + "*الدين المتبقي:* {المبلغ-المتبقي} {العملة}\n"
                        + "شكراً إلك 🙏";
            case EXTEND:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "تم تمديد اشتراكك ✅\n"
                        + "*نوع الاشتراك:* {نوع-الاشتراك}\n"
                        + "*تاريخ انتهاء الاشتراك الجديد:* {تاريخ-انتهاء-الاشتراك} الساعة {ساعة-انتهاء-الاشتراك}\n"
                        + "شكراً لاشتراكك ويانا 🙏";
            case PRE_EXPIRY:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "نذكّرك إن اشتراكك قريب ينتهي ⏰\n"
                        + "*نوع الاشتراك:* {نوع-الاشتراك}\n"
                        + "*تاريخ انتهاء الاشتراك:* {تاريخ-انتهاء-الاشتراك} الساعة {ساعة-انتهاء-الاشتراك}\n"
                        + "حتى ما ينقطع النت، جدّد اشتراكك قبل الانتهاء. شكراً إلك 🙏";
            case EXPIRED:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "انتهى اشتراكك بتاريخ {تاريخ-انتهاء-الاشتراك} الساعة {ساعة-انتهاء-الاشتراك} ⏰\n"
                        + "*نوع الاشتراك:* {نوع-الاشتراك}\n"
                        + "للتجديد وإعادة الخدمة تواصل ويانا. شكراً إلك 🙏";
            case DEBT_REMINDER:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "نذكّرك بالدين المتبقي عليك 💰\n"
                        + "*الديون الكلية:* {الديون-الكلية} {العملة}\n"
                        + "نرجو التسديد بأقرب وقت. شكراً إلك 🙏";
            case CABLE:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "لاحظنا إن كيبل النت عندك يقرأ *{سرعة-الكيبل} Mbps* بدل السرعة الطبيعية 🔌\n"
                        + "هذا يضعّف النت عندك. افحص الكيبل والفيشات، وإذا ما انحلّت تواصل ويانا حتى نصلحها إلك.";
            case SIGNAL:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "لاحظنا إن اشارة الصحن عندك ضعيفة (*{اشارة-الصحن} dBm*) 📡\n"
                        + "هذا يسبب تقطيع بالنت. تواصل ويانا حتى نضبط الصحن إلك.";
            // The CCQ and maintenance bodies use English keys ({ccq}, {signal}, {lan}), so the map
            // passed to render must carry those keys or the placeholders stay in the text.
            case CCQ:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "لاحظنا إن جودة الاتصال عندك نازلة (*CCQ {ccq}%*) 📡\n"
                        + "هذا يسبب تقطيع بالنت. تواصل ويانا حتى نفحص الصحن ونضبطه إلك.";
            case MAINTENANCE:
                return "السلام عليكم {الاسم} 🌹\n"
                        + "نحتاج نسوي صيانة على جهازك الوايرليس 🔧\n"
                        + "*الاشارة:* {signal} dBm\n"
                        + "*جودة الاتصال:* {ccq}%\n"
                        + "*الكيبل:* {lan} Mbps\n"
                        + "تواصل ويانا حتى نحدد موعد الصيانة. شكراً إلك 🙏";
            default:
                return "السلام عليكم {الاسم}";
        }
    }

    /**
     * Accepts every key in TYPES plus MAINTENANCE, which TYPES leaves out; null returns false.
     */
    static boolean isValidType(String type) {
        if (type == null) return false;
        for (String t : TYPES) if (t.equals(type)) return true;
        return MAINTENANCE.equals(type);
    }

    /** True for the types computed from expiry or debt state rather than sent on an event. */
    static boolean isComputed(String type) {
        // Constant-first equals makes a null type simply return false.
        return PRE_EXPIRY.equals(type) || EXPIRED.equals(type) || DEBT_REMINDER.equals(type);
    }

    /** Human-readable label for a message type. */
    static String typeLabel(String type) {
        // Null is mapped to the empty string, so null and unknown types both get the generic
        // label.
        switch (type == null ? "" : type) {
            case ACTIVATION: return "رسالة تفعيل الاشتراك";
            case DEBT_PAID: return "رسالة استلام دين";
            case EXTEND: return "رسالة تمديد الاشتراك";
            case PRE_EXPIRY: return "رسالة تذكير قبل انتهاء الاشتراك";
            case EXPIRED: return "رسالة انتهاء الاشتراك";
            case DEBT_REMINDER: return "تذكير الديون";
            case CABLE: return "تنبيه الكيبل (يقرأ 10)";
            case SIGNAL: return "تنبيه اشارة الصحن";
            case CCQ: return "تنبيه جودة الاتصال CCQ";
            case MAINTENANCE: return "طلب صيانة وايرليس";
            default: return "رسالة واتساب";
        }
    }

    // ===================== Phone normalization =====================

    /** Map Arabic / Persian-Indic digits to ASCII 0-9; strip everything else. */
    static String normalizePhone(String raw) {
        // Null gives the same result as unrecognized input, so callers only need to test for an
        // empty string.
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : raw.toCharArray()) {
            // ASCII digits are kept, Arabic-Indic (U+0660..U+0669) and extended Arabic-Indic
            // (U+06F0..U+06F9) digits are mapped by offset, e.g. U+0663 becomes '3', and plus
            // signs, spaces and dashes are dropped.
            if (c >= '0' && c <= '9') b.append(c);
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + (c - '\u06F0')));
        }
        String d = b.toString();
        // Removing a leading "00" lets "00964 7..." reduce to 13 digits starting with 9647, which
        // passes the second check below.
        if (d.startsWith("00")) d = d.substring(2);
        // Iraqi mobile: 07XXXXXXXXX (11 digits) → 964 + the trailing 10 ("7XXXXXXXXX")
        if (d.length() == 11 && d.startsWith("07")) return "964" + d.substring(1);
        // already international without plus: 964 7XXXXXXXXX (13 digits)
        if (d.length() == 13 && d.startsWith("9647")) return d;
        // Any other length or prefix, such as a 10-digit "7XXXXXXXXX" without its leading 0,
        // yields "".
        return ""; // unrecognized → empty
    }

    // ===================== Template rendering =====================

    /**
     * Replace each {key} with its value from the map; null values render as "".
     * Placeholders without a map entry are left as-is.
     */
    static String render(String template, Map<String, String> vals) {
        // A null template gives "", and a null map returns the template unchanged.
        if (template == null) return "";
        if (vals == null) return template;
        String out = template;
        // Each entry does one full-string replace. A value that itself contains another {key} can
        // be replaced again by a later entry, so the map's iteration order decides the result in
        // that case.
        for (Map.Entry<String, String> e : vals.entrySet()) {
            String v = e.getValue();
            // Only exact "{key}" matches change; keys absent from the map leave their placeholders
            // in the output.
            out = out.replace("{" + e.getKey() + "}", v == null ? "" : v);
        }
        return out;
    }

    /** Sample values for previewing templates. */
    static Map<String, String> sampleValues() {
        // Holds every key listed in PLACEHOLDERS plus the English keys used by the CCQ and
        // maintenance bodies, so each default template renders with no placeholder left.
        Map<String, String> s = new HashMap<>();
        s.put("الاسم", "مشترك تجريبي");
        s.put("يوزرنيم", "user123");
        s.put("نوع-الاشتراك", "باقة 50 ميكا");
        s.put("سعر-الاشتراك", "35,000");
        s.put("تاريخ-بدء-الاشتراك", "2026-12-01");
        s.put("تاريخ-انتهاء-الاشتراك", "2026-12-31");
        s.put("ساعة-انتهاء-الاشتراك", "11:59 م");
        s.put("المبلغ-المدفوع", "35,000");
        s.put("المبلغ-المتبقي", "0");
        s.put("الديون-الكلية", "10,000");
        s.put("التاريخ", "2026-12-16");
        s.put("العملة", "دينار");
        s.put("اسم-الموظف", "اسم الموظف");
        s.put("سرعة-الكيبل", "10");
        s.put("اشارة-الصحن", "-70");
        s.put("اسم-الصفحة", "صفحتي");
        s.put("الدين", "10,000");
        s.put("الخصم", "0");
        s.put("الرصيد", "0");
        // English placeholder keys.
        s.put("name", "مشترك تجريبي");
        s.put("signal", "-70");
        s.put("lan", "10");
        s.put("ccq", "72");
        s.put("rxPower", "—");
        return s;
    }

    // ===================== Timing (pure) =====================

    /** Whole days remaining until expiry (ceil). Negative/past → 0. */
    static long daysRemaining(long expiryMs, long nowMs) {
        // An expiry at or before now gives 0, so an expired subscription and one expiring right
        // now both report 0 days.
        if (expiryMs <= nowMs) return 0;
        long diff = expiryMs - nowMs;
        // Ceiling division: 1 ms left gives 1, exactly one day gives 1, and one day plus 1 ms
        // gives 2.
        return (diff + DAY_MS - 1) / DAY_MS;
    }

    /** True if the subscription is in the (0, shift] pre-expiry window. */
    static boolean preExpiryDue(long expiryMs, long nowMs, int shiftDays) {
        // Returning false here keeps the pre-expiry and expired checks disjoint for any expiryMs
        // above 0.
        if (expiryMs <= nowMs) return false; // already expired → that's the expired reminder
        long left = expiryMs - nowMs;
        // The shift is first coerced to 1, 2, 3 or 7. For example, 5 becomes 3, so this fires once
        // 259,200,000 ms (72 h) or less remain.
        return left <= sanitizePreDays(shiftDays) * DAY_MS;
    }

    /** True once the subscription has ended (and we have a real end date). */
    static boolean expiredDue(long expiryMs, long nowMs) {
        // An expiryMs of 0 or less counts as no end date and never fires; otherwise this fires
        // from the exact expiry instant onward.
        return expiryMs > 0 && expiryMs <= nowMs;
    }

    /** Cable alert: snapshot speed is exactly 10 Mbps. null never fires. */
    static boolean cableAlert(Integer snapshotSpeedMb) {
        // The Integer is unboxed for the comparison, and only exactly 10 fires; 9 or 100 do not.
        return snapshotSpeedMb != null && snapshotSpeedMb == 10;
    }

    /** Default dBm threshold. */
    static final int DEFAULT_SIGNAL_THRESHOLD = 65;

    /**
     * Signal alert: reading weaker than -threshold dBm but not below -120 dBm.
     * null never fires.
     */
    static boolean signalAlert(Integer snapshotRxPowerDbm, int thresholdDbm) {
        // With the default 65, a reading of -70 fires and -65 does not, because the bound is
        // strict. A reading of -121 is excluded by the -120 floor. A threshold of 30 is first
        // raised to 40, so only readings below -40 fire.
        return snapshotRxPowerDbm != null && snapshotRxPowerDbm < -sanitizeSignalThreshold(thresholdDbm)
                && snapshotRxPowerDbm >= -120;
    }

    /**
     * CCQ alert: channel quality BELOW the configured threshold = weak → alert.
     * null = no reading → never fires. 0 is a real (very poor) reading so it DOES fire.
     */
    static boolean ccqAlert(Double snapshotCcq, int thresholdPct) {
        // The >= 0 test excludes negative readings and also NaN, since comparisons with NaN are
        // false. With a threshold of 120 clamped to 99, a reading of 98.5 fires and 99 does not.
        return snapshotCcq != null && snapshotCcq >= 0 && snapshotCcq < sanitizeCcqThreshold(thresholdPct);
    }

    /** Clamp the user-set CCQ alert threshold to a sane 50..99 range. */
    static int sanitizeCcqThreshold(int t) {
        if (t < 50) return 50;
        if (t > 99) return 99;
        return t;
    }

    /** Convenience overload using the default threshold. */
    static boolean signalAlert(Integer snapshotRxPowerDbm) {
        // Same as passing DEFAULT_SIGNAL_THRESHOLD, i.e. alerting below -65 dBm.
        return signalAlert(snapshotRxPowerDbm, DEFAULT_SIGNAL_THRESHOLD);
    }

    /** Clamp the user-set threshold to a sane range (40..90). */
    static int sanitizeSignalThreshold(int t) {
        // For example, 95 becomes 90, so only readings from -91 down to -120 dBm alert.
        if (t < 40) return 40;
        if (t > 90) return 90;
        return t;
    }

    /** True if a last-sent timestamp is still within the cooldown window. */
    static boolean cooldownActive(long lastSentMs, long nowMs, long cooldownMs) {
        // A lastSentMs of 0 or less means never sent, and a non-positive window disables the
        // cooldown. If now is before lastSentMs, the difference is negative and the cooldown stays
        // active. Example: an alert sent 23 h ago under the 24 h device window is still active.
        return lastSentMs > 0 && cooldownMs > 0 && (nowMs - lastSentMs) < cooldownMs;
    }

    /** Debt reminder is due when a subscriber owes money AND the cooldown elapsed. */
    static boolean debtReminderDue(double debtBalance, long lastReminderMs, long nowMs,
                                   int intervalDays) {
        // Written as !(debt > 0) so that zero, negative and NaN balances all return false.
        if (!(debtBalance > 0)) return false;
        // An unsupported interval such as 10 becomes 7 days, so a reminder last sent 8 days ago is
        // due again.
        long cooldownMs = sanitizeDebtDays(intervalDays) * DAY_MS;
        return !cooldownActive(lastReminderMs, nowMs, cooldownMs);
    }

    /**
     * Is a device alert DUE? Never-sent always fires; afterwards it re-fires only
     * when the condition is CURRENTLY still true AND the cooldown elapsed, so a
     * persisting problem alerts at most once per {@link #DEVICE_COOLDOWN_MS}.
     */
    static boolean deviceAlertDue(long lastSentMs, boolean conditionNow, long nowMs) {
        // The first alert depends only on lastSentMs; conditionNow is not consulted on this path.
        if (lastSentMs <= 0) return true;          // never sent → immediate
        if (!conditionNow) return false;           // clean snapshot → nothing to remind
        // A problem still present 25 h after the last alert fires again, while at 23 h it is
        // suppressed.
        return !cooldownActive(lastSentMs, nowMs, DEVICE_COOLDOWN_MS);
    }

    /** Coerce the debt-reminder interval to a supported 3/7/14/30. */
    static int sanitizeDebtDays(int days) {
        // Any value outside 3, 7, 14 and 30, including 0 or negatives, falls back to 7.
        switch (days) {
            case 3: case 7: case 14: case 30:
                return days;
            default:
                return 7;
        }
    }

    /** Coerce the pre-expiry shift to a supported 1/2/3/7. */
    static int sanitizePreDays(int days) {
        // Any value outside 1, 2, 3 and 7 falls back to 3, which then sets the window used by
        // preExpiryDue.
        switch (days) {
            case 1: case 2: case 3: case 7:
                return days;
            default:
                return 3;
        }
    }

    /** Once-per-trigger dedup key: type + user + the occurrence's end-of-service ts. */
    static String expiryKey(String type, String username, long occurrenceTs) {
        // The occurrence timestamp is part of the key, so a new end time produces a new key while
        // repeats for the same end time collide. For example, type "expired", user " User1 " and
        // ts 1000 give "expired|user1|1000".
        return type + "|" + userKey(username) + "|" + occurrenceTs;
    }

    /** Cooldown key (no timestamp — cooldown is relative to now). */
    static String cooldownKey(String type, String username) {
        // With no timestamp, one key per type and user holds the last-sent time that
        // cooldownActive compares against now.
        return type + "|" + userKey(username);
    }

    static String userKey(String u) {
        // Trimming and lowercasing with Locale.ROOT make padded or differently cased usernames
        // share keys regardless of device locale; null becomes "", so all null usernames share one
        // key.
        return u == null ? "" : u.trim().toLowerCase(Locale.ROOT);
    }
}
