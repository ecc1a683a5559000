/*
 * Pure decisions for the messaging gateway's replies: when a QR expires and which link states
 * count as connected.
 */
package iq.kader.tower.subscribers;

import java.util.Locale;

final class GatewayLogic {
    private GatewayLogic() {}

    /**
     * An absolute expiry in ms: a number under 10^11 is taken as epoch seconds, larger as epoch ms;
     * other text is read as an ISO-8601 instant. A time already past, or unreadable text, gives 0.
     */
    static long parseExpiresAtMs(String raw, long now) {
        if (raw == null || raw.trim().isEmpty()) return 0;
        String s = raw.trim();
        long ms;
        try {
            double d = Double.parseDouble(s);
            ms = d < 1e11 ? (long) (d * 1000) : (long) d;
        } catch (NumberFormatException e) {
            try {
                ms = java.time.Instant.parse(s).toEpochMilli();
            } catch (Exception e2) {
                return 0;
            }
        }
        return ms > now ? ms : 0;
    }

    /** The states a linked, working session reports. */
    static boolean isConnectedState(String state) {
        String s = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        return s.equals("connected") || s.equals("open") || s.equals("ready") || s.equals("authenticated");
    }
}
