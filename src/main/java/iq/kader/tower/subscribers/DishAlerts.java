/*
 * Decides which dish alerts one subscriber's reading should raise. evaluate checks signal strength
 * and LAN link state and calls step for each problem. step keeps a State per "username|problem"
 * key in the caller's map and alerts when a problem turns bad, then again every REALERT_MS while
 * it stays bad. LAN problems clear only on a healthy reading. prune returns a new map without
 * stale inactive states, which the caller must keep in place of the old one.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DishAlerts {

  static final class Reading {
    Integer signalDbm;
    Integer lanMbps;
    Boolean lanPlugged;
  }

  static final class Event {
    String username = "";
    int problem = 0;
    Integer signalDbm;
    Integer lanMbps;
  }

  static final class State {
    boolean active = false;
    long notifiedAtMs = 0L;
  }

  static final long REALERT_MS = 24L * 60L * 60L * 1000L;
  static final int SIGNAL = 1;
  static final int LAN10 = 2;
  static final int LAN_DISCONNECTED = 3;

  private DishAlerts() {}

  static String stateKey(String username, int problem) {
    return (username == null ? "" : username.trim().toLowerCase(java.util.Locale.ROOT)) + "|" + problem;
  }

  static List<Event> evaluate(String username, Reading reading, Map<String, State> states, long nowMs,
      int signalThreshold, boolean signalOn, boolean lanOn) {
    List<Event> due = new ArrayList<>();
    if (username == null || username.trim().isEmpty() || reading == null || states == null) return due;
    // The threshold is clamped to 40..90 and read as negative dBm: at 70, readings from -70 down
    // to -120 are bad, and values below -120 are not.
    int threshold = Math.max(40, Math.min(90, signalThreshold));
    if (signalOn && reading.signalDbm != null) {
      boolean bad = reading.signalDbm <= -threshold && reading.signalDbm >= -120;
      if (step(states, username, SIGNAL, bad, nowMs)) {
        Event event = new Event();
        event.username = username;
        event.problem = SIGNAL;
        event.signalDbm = reading.signalDbm;
        due.add(event);
      }
    }
    // With neither LAN value known, the LAN states are left untouched rather than cleared.
    boolean lanKnown = reading.lanMbps != null || reading.lanPlugged != null;
    if (lanOn && lanKnown) {
      boolean disconnected = Boolean.FALSE.equals(reading.lanPlugged)
          || (reading.lanMbps != null && reading.lanMbps <= 0);
      boolean ten = reading.lanMbps != null && reading.lanMbps == 10;
      // Healthy needs at least 100 Mbps, or a plugged report with no bad signs. A reading such as
      // 50 Mbps is neither bad nor healthy, so an active LAN alert stays active.
      boolean healthy = !disconnected && !ten
          && ((reading.lanMbps != null && reading.lanMbps >= 100) || Boolean.TRUE.equals(reading.lanPlugged));
      if (step(states, username, LAN_DISCONNECTED, disconnected, nowMs, healthy)) {
        Event event = new Event();
        event.username = username;
        event.problem = LAN_DISCONNECTED;
        event.lanMbps = reading.lanMbps;
        due.add(event);
      }
      if (step(states, username, LAN10, ten, nowMs, healthy)) {
        Event event = new Event();
        event.username = username;
        event.problem = LAN10;
        event.lanMbps = reading.lanMbps;
        due.add(event);
      }
    }
    return due;
  }

  /**
   * Signal problems clear on any reading that is not bad.
   */
  private static boolean step(Map<String, State> states, String username, int problem, boolean bad, long nowMs) {
    return step(states, username, problem, bad, nowMs, !bad);
  }

  private static boolean step(Map<String, State> states, String username, int problem, boolean bad,
      long nowMs, boolean canClear) {
    String key = stateKey(username, problem);
    State state = states.get(key);
    if (state == null) {
      state = new State();
      states.put(key, state);
    }
    // A good reading never alerts; it clears active only when canClear allows it, and it keeps
    // notifiedAtMs.
    if (!bad) {
      if (canClear) state.active = false;
      return false;
    }
    // Example: notified at t and still bad at t+23h gives no event; at t+24h it alerts again and
    // resets the timestamp.
    boolean notify = !state.active || nowMs - state.notifiedAtMs >= REALERT_MS;
    if (notify) {
      state.active = true;
      state.notifiedAtMs = nowMs;
      return true;
    }
    state.active = true;
    return false;
  }

  static Map<String, State> prune(Map<String, State> states, long nowMs) {
    Map<String, State> kept = new HashMap<>();
    if (states == null) return kept;
    for (Map.Entry<String, State> entry : states.entrySet()) {
      State state = entry.getValue();
      // Keeps active states, and inactive ones notified within the last 30 days.
      if (state.active || nowMs - state.notifiedAtMs <= 30L * 24L * 60L * 60L * 1000L) kept.put(entry.getKey(), state);
    }
    return kept;
  }
}
