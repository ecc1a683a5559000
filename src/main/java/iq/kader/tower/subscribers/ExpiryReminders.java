/*
 * Finds subscribers who need an expiry reminder now and gives each reminder a key so it is sent
 * only once. due sorts each enabled subscriber into BEFORE (expiring within a day) or EXPIRED
 * (expired up to three days ago) and skips keys already in the caller's sent set. The caller
 * records sent keys, and prune drops stale ones from that set.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ExpiryReminders {
  static final long DAY_MS = 24L * 60L * 60L * 1000L;
  static final long EXPIRED_WINDOW_MS = 3L * DAY_MS; // 3 يوم بعد الانتهاء، نوقف التذكير

  static final int BEFORE = 1;
  static final int EXPIRED = 2;

  private ExpiryReminders() {}

  static final class Sub {
    String username = "";
    long expiryMs = 0L;
    boolean enabled = true;

    Sub(String username, long expiryMs, boolean enabled) {
      this.username = username == null ? "" : username;
      this.expiryMs = expiryMs;
      this.enabled = enabled;
    }
  }

  static final class Event {
    String username = "";
    int type = 0;
    long expiryMs = 0L;
    String key = "";
  }

  /**
   * Username is trimmed and lowercased, so "Ali " with expiry 1000 and type 1 gives "ali|1000|1";
   * prune depends on this three-part shape with a numeric middle.
   */
  static String key(String username, long expiryMs, int type) {
    String u = username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    return u + "|" + expiryMs + "|" + type;
  }

  static List<Event> due(List<Sub> subs, long nowMs, Set<String> sentKeys, boolean remindBefore, boolean remindExpired) {
    ArrayList<Event> out = new ArrayList<>();
    if (subs == null) return out;
    // A null sent set is treated as empty, so every matching subscriber yields an event.
    if (sentKeys == null) sentKeys = new HashSet<>();
    for (Sub s : subs) {
      if (s == null || !s.enabled || s.expiryMs <= 0L) continue;
      if (s.username.trim().isEmpty()) continue;
      long remain = s.expiryMs - nowMs;
      int type = 0;
      // Remaining time of exactly zero is treated as expired; at -2 days the type is EXPIRED, at
      // -4 days neither type applies.
      if (remindBefore && remain > 0L && remain <= DAY_MS) type = BEFORE;
      else if (remindExpired && remain <= 0L && -remain <= EXPIRED_WINDOW_MS) type = EXPIRED;
      if (type == 0) continue;
      String k = key(s.username, s.expiryMs, type);
      if (sentKeys.contains(k)) continue;
      Event e = new Event();
      e.username = s.username;
      e.type = type;
      e.expiryMs = s.expiryMs;
      e.key = k;
      out.add(e);
    }
    return out;
  }

  // Keeps well-formed keys whose expiry is at most 30 days in the past.
  static Set<String> prune(Set<String> keys, long nowMs) {
    HashSet<String> out = new HashSet<>();
    if (keys == null) return out;
    for (String k : keys) {
      String[] p = k.split("\\|");
      if (p.length != 3) continue;
      try {
        long ms = Long.parseLong(p[1]);
        // With now at day 40, a key expiring at day 10 is kept (30 days) and one at day 9 is
        // dropped; malformed keys are dropped too.
        if (nowMs - ms <= 30L * DAY_MS) out.add(k);
      } catch (NumberFormatException ignored) {
      }
    }
    return out;
  }
}
