/*
 * Decides whether a dish reading should be published, with shouldPublish as the entry point: a
 * force flag wins, a missing reading is skipped, a first publish or five minutes since the last
 * one always passes, and otherwise materiallyChanged compares the previous and current dish field
 * by field against per-field thresholds. No state is kept; the caller supplies both readings and
 * both times.
 */
package iq.kader.tower.subscribers;

final class DishPublishLogic {
  static final long MIN_PUBLISH_INTERVAL_MS = 5L * 60L * 1000L;
  static final int SIGNAL_DELTA_DBM = 2;
  static final double CCQ_DELTA_PERCENT = 2.0d;
  static final long THROUGHPUT_MIN_DELTA_BPS = 1_000_000L;
  static final long PROBE_INTERVAL_MS = 60L * 1000L;
  static final int MAX_PARALLEL_PROBES = 3;

  private DishPublishLogic() {}

  static boolean materiallyChanged(SubscriberView.Dish a, SubscriberView.Dish b) {
    if (b == null) return false;
    if (a == null) return true;
    // Signal must move by at least 2, CCQ by 2.0, and LAN by any whole step.
    if (intChanged(a.signal, b.signal, SIGNAL_DELTA_DBM)) return true;
    if (doubleChanged(a.ccq, b.ccq, CCQ_DELTA_PERCENT)) return true;
    if (intChanged(a.lan, b.lan, 1)) return true;
    if (!sameText(a.sector, b.sector)) return true;
    if (throughputChanged(a.downBps, b.downBps)) return true;
    if (throughputChanged(a.upBps, b.upBps)) return true;
    // A drop in uptime counts as a change, for example 5000 then 120 seconds.
    if (a.uptimeSeconds != null && b.uptimeSeconds != null && b.uptimeSeconds < a.uptimeSeconds) return true;
    return false;
  }

  static boolean shouldPublish(
      SubscriberView.Dish previous,
      SubscriberView.Dish current,
      long lastPublishMs,
      long nowMs,
      boolean force) {
    if (force) return true;
    if (current == null) return false;
    // A zero or negative last-publish time means nothing was published yet.
    if (lastPublishMs <= 0L) return true;
    if (nowMs - lastPublishMs >= MIN_PUBLISH_INTERVAL_MS) return true;
    return materiallyChanged(previous, current);
  }

  private static boolean intChanged(Integer a, Integer b, int min) {
    // One side null counts as a change; both null does not.
    if (a == null || b == null) return a != b;
    return Math.abs(a - b) >= min;
  }

  private static boolean doubleChanged(Double a, Double b, double min) {
    if (a == null || b == null) return a != b;
    return Math.abs(a - b) >= min;
  }

  // Counts only when the delta is large in absolute terms and at least half of the larger value.
  private static boolean throughputChanged(Long a, Long b) {
    if (a == null || b == null) return false;
    long delta = Math.abs(a - b);
    if (delta < THROUGHPUT_MIN_DELTA_BPS) return false;
    long base = Math.max(a, b);
    // For 3,000,000 vs 1,000,000 the delta is 2,000,000 and 4,000,000 ≥ 3,000,000, so it counts;
    // for 10,000,000 vs 8,000,000, 4,000,000 < 10,000,000, so it does not.
    return delta * 2L >= base;
  }

  private static boolean sameText(String a, String b) {
    return safe(a).equals(safe(b));
  }

  private static String safe(String s) {
    return s == null ? "" : s.trim();
  }
}
