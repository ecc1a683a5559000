package iq.kader.tower.subscribers;

import java.util.Iterator;
import java.util.Map;

/**
 * Pure, ordered decision logic for remote-reboot queue actions — no Android, no I/O (so it is
 * unit-testable). Callers compute the inputs (client time, retry state, subscriber lookup, online
 * status, cooldown) and delegate the outcome here.
 *
 * <p>Order matters and must not be reshuffled ({@link #decide}):
 * <ol>
 *   <li>{@code SKIP_HANDLED} — already handled.</li>
 *   <li>{@code EXPIRE_STALE} — older than {@link #MAX_AGE_MS} AND not a retry.</li>
 *   <li>{@code FAIL_UNKNOWN} — no matching local subscriber.</li>
 *   <li>{@code FAIL_COOLDOWN} — rebooted this subscriber within {@link #COOLDOWN_MS}.</li>
 *   <li>{@code FAIL_OFFLINE} — subscriber not connected.</li>
 *   <li>{@code FAIL_NO_CREDENTIALS} — logins not entered for the subscriber.</li>
 *   <li>{@code EXECUTE} — reboot.</li>
 * </ol>
 */
final class RebootGuard {

    static final long MAX_AGE_MS = 600_000L;    // 10 minutes
    static final long COOLDOWN_MS = 1_800_000L; // 30 minutes

    static final int EXECUTE = 1;
    static final int SKIP_HANDLED = 2;
    static final int EXPIRE_STALE = 3;
    static final int FAIL_COOLDOWN = 4;
    static final int FAIL_UNKNOWN = 5;
    static final int FAIL_OFFLINE = 6;
    static final int FAIL_NO_CREDENTIALS = 7;

    static final String REASON_STALE = "stale";
    static final String REASON_UNKNOWN = "unknown_subscriber";
    static final String REASON_COOLDOWN = "cooldown";
    static final String REASON_OFFLINE = "offline";
    /** No stored credentials for this subscriber. */
    static final String REASON_NO_CREDENTIALS = "no_credentials";
    /** SSH login was rejected. */
    static final String REASON_AUTH = "auth";
    /** Any other SSH failure category. */
    static final String REASON_UNREACHABLE = "unreachable";

    private RebootGuard() {}

    /** Only "reboot" actions still in status "new" are reboot requests. */
    static boolean isRebootRequest(String action, String status) {
        return "reboot".equals(action) && "new".equals(status);
    }

    static boolean isStale(long nowClientMs, long requestClientMs) {
        if (requestClientMs <= 0) {
            return true;
        }
        return nowClientMs - requestClientMs > MAX_AGE_MS;
    }

    /** Strictly within the window — a request 30 min or more later is allowed. */
    static boolean coolingDown(long nowClientMs, long lastRebootClientMs) {
        if (lastRebootClientMs <= 0) {
            return false;
        }
        return nowClientMs - lastRebootClientMs < COOLDOWN_MS;
    }

    static int decide(
            long nowClientMs,
            long requestClientMs,
            boolean alreadyHandled,
            boolean isRetry,
            boolean subscriberKnown,
            boolean subscriberOnline,
            boolean hasLogins,
            long lastRebootClientMs
    ) {
        if (alreadyHandled) {
            return SKIP_HANDLED;
        }
        if (!isRetry && isStale(nowClientMs, requestClientMs)) {
            return EXPIRE_STALE;
        }
        if (!subscriberKnown) {
            return FAIL_UNKNOWN;
        }
        if (coolingDown(nowClientMs, lastRebootClientMs)) {
            return FAIL_COOLDOWN;
        }
        if (!subscriberOnline) {
            return FAIL_OFFLINE;
        }
        if (!hasLogins) {
            return FAIL_NO_CREDENTIALS;
        }
        return EXECUTE;
    }

    /** API status for a decision; anything that is neither expired nor failed stays "new". */
    static String statusFor(int decision) {
        switch (decision) {
            case EXPIRE_STALE:
                return "expired";
            case FAIL_UNKNOWN:
            case FAIL_COOLDOWN:
            case FAIL_OFFLINE:
            case FAIL_NO_CREDENTIALS:
                return "failed";
            default:
                return "new";
        }
    }

    /** Machine reason code stored with the status. */
    static String reasonFor(int decision) {
        switch (decision) {
            case EXPIRE_STALE:
                return REASON_STALE;
            case FAIL_UNKNOWN:
                return REASON_UNKNOWN;
            case FAIL_COOLDOWN:
                return REASON_COOLDOWN;
            case FAIL_OFFLINE:
                return REASON_OFFLINE;
            case FAIL_NO_CREDENTIALS:
                return REASON_NO_CREDENTIALS;
            default:
                return "";
        }
    }

    /** SSH failure category mapped to a reason — auth gets its own actionable code. */
    static String reasonForSshCategory(String category) {
        return "auth".equals(category) ? REASON_AUTH : REASON_UNREACHABLE;
    }

    /**
     * Operator-facing Arabic label for a rejection reason. Empty when there is no reason.
     */
    static String reasonLabel(String reason) {
        if (reason == null) {
            return "";
        }
        switch (reason) {
            case REASON_STALE:
                return "انتهت صلاحية الطلب";
            case REASON_UNKNOWN:
                return "مشترك غير معروف";
            case REASON_COOLDOWN:
                return "انتظر 30 دقيقة بين كل إعادة تشغيل";
            case REASON_OFFLINE:
                return "المشترك غير متصل";
            case REASON_NO_CREDENTIALS:
                return "بيانات دخول الجهاز غير مدخلة";
            case REASON_AUTH:
                return "بيانات دخول الصحن مرفوضة";
            case REASON_UNREACHABLE:
                return "تعذّر الوصول إلى الصحن";
            default:
                return "";
        }
    }

    /**
     * The localized outcome phrase for one request ("تمت إعادة التشغيل" / "فشلت: …" / …).
     * Generic when the reason is unknown.
     */
    static String outcomeLabel(String status, String reason) {
        if ("done".equals(status)) {
            return "تمت إعادة التشغيل";
        }
        if ("expired".equals(status)) {
            return "انتهت صلاحيتها";
        }
        if ("failed".equals(status)) {
            String label = reasonLabel(reason);
            return label.isEmpty() ? "فشلت" : "فشلت: " + label;
        }
        return "بانتظار التنفيذ";
    }

    /**
     * Drop {@code lastRebootAt} entries older than {@code cutoffMs} (or without a time), in place.
     */
    static void pruneOlderThan(Map<String, Long> lastRebootAt, long cutoffMs) {
        if (lastRebootAt == null) {
            return;
        }
        Iterator<Map.Entry<String, Long>> it = lastRebootAt.entrySet().iterator();
        while (it.hasNext()) {
            Long at = it.next().getValue();
            if (at == null || at < cutoffMs) {
                it.remove();
            }
        }
    }
}
