/*
 * Sorts a subscriber list so expired entries come last and turns a connected time in seconds into
 * a short Arabic label; both helpers are static and keep no state.
 */
package iq.kader.tower.subscribers;

import java.util.List;

final class SubscriberListLogic {

    private static final String LABEL_CONNECTED_LT_MIN = "متصل منذ أقل من دقيقة";
    private static final String LABEL_PREFIX = "متصل منذ ";
    private static final String UNIT_MIN_SHORT = "د";
    private static final String UNIT_HOUR_SHORT = "س";
    private static final String UNIT_DAY_SHORT = "يوم";

    private SubscriberListLogic() {
    }

    // Active subscribers first; expired ones last, most recently expired first.
    static void expiredLast(List<MainActivity.Subscriber> subscribers) {
        subscribers.sort((a, b) -> {
            int expired = Boolean.compare(a.expired(), b.expired());
            if (expired != 0) return expired;
            // Two expired subscribers compare by expiryMs in descending order, while two active
            // ones compare equal.
            if (a.expired()) return Long.compare(b.expiryMs, a.expiryMs);
            return 0;
        });
    }

    /**
     * Zero or negative input gives an empty string and under 60 s gives the fixed under-a-minute
     * label. Each tier shows one leftover unit: 3,725 s is 62 minutes, so 1 hour 2 minutes, and
     * 90,000 s is 25 hours, so 1 day 1 hour. A leftover of zero is left out, and minutes are
     * dropped at the day tier.
     */
    static String sessionDurationLabel(long sec) {
        if (sec <= 0) return "";
        if (sec < 60) return LABEL_CONNECTED_LT_MIN;
        long minutes = sec / 60;
        if (minutes < 60) return LABEL_PREFIX + minutes + " " + UNIT_MIN_SHORT;
        long hours = minutes / 60;
        long extraMin = minutes % 60;
        if (hours < 24) {
            return LABEL_PREFIX + hours + " " + UNIT_HOUR_SHORT
                    + (extraMin > 0 ? " " + extraMin + " " + UNIT_MIN_SHORT : "");
        }
        long days = hours / 24;
        long extraHr = hours % 24;
        return LABEL_PREFIX + days + " " + UNIT_DAY_SHORT
                + (extraHr > 0 ? " " + extraHr + " " + UNIT_HOUR_SHORT : "");
    }
}
