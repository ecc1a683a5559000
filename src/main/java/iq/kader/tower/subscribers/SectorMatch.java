/*
 * Links router client rows to known devices and to client session keys by comparing normalized
 * MACs first and ESSID, device name or IP second. Identity and ClientEntry normalize their fields
 * when built, so match and matchClientKey can compare plain strings. match fills a Result that
 * displayName later reads. At each step, more than one distinct hit gives no link rather than a
 * guess.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure helpers for linking router clients to known devices.
 *
 * <p>Linking is fail-closed: a MAC/ESSID that maps to multiple devices is ambiguous and links to
 * nothing. No Android dependencies, so the matching rules can be exercised by plain unit tests.
 */
final class SectorMatch {

    private SectorMatch() {}

    /** Canonical lowercase colon MAC, or "" when the value is not a real unicast MAC. */
    static String normalizeMac(String raw) {
        if (raw == null) return "";
        // Separators are stripped before the length check, so "AA-BB-CC-DD-EE-FF",
        // "aabb.ccdd.eeff" and "aa:bb:cc:dd:ee:ff" all reduce to the same 12 hex digits.
        String hex = raw.trim().toLowerCase(Locale.ROOT)
                .replace(":", "")
                .replace("-", "")
                .replace(".", "")
                .replace(" ", "");
        if (hex.length() != 12) return "";
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return "";
        }
        if (hex.equals("000000000000") || hex.equals("ffffffffffff")) return "";
        int first = Integer.parseInt(hex.substring(0, 2), 16);
        // The low bit of the first octet marks a group address, e.g. "01005e000001" has first =
        // 0x01 and is rejected as multicast.
        if ((first & 0x01) != 0) return "";
        StringBuilder out = new StringBuilder();
        // Rebuilds pairs with colons, so "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff", the same form
        // Identity and ClientEntry store.
        for (int i = 0; i < hex.length(); i += 2) {
            if (out.length() > 0) out.append(':');
            out.append(hex, i, i + 2);
        }
        return out.toString();
    }

    static Result match(String clientMac, String clientEssid, List<Identity> index) {
        Result r = new Result();
        if (index == null || index.isEmpty()) return r;

        String mac = normalizeMac(clientMac);
        if (!mac.isEmpty()) {
            List<Identity> hits = new ArrayList<>();
            for (Identity id : index) {
                if (id != null && mac.equals(id.mac) && !id.deviceId.isEmpty()) hits.add(id);
            }
            // A single MAC hit wins outright; only zero hits fall through to the ESSID step.
            if (hits.size() == 1) {
                r.deviceId = hits.get(0).deviceId;
                r.deviceName = hits.get(0).deviceName;
                r.via = "mac";
                return r;
            }
            // Several devices sharing the MAC return an ambiguous result at once, without trying
            // the ESSID.
            if (hits.size() > 1) {
                r.ambiguous = true;
                return r;
            }
        }

        String essid = clientEssid == null ? "" : clientEssid.trim();
        if (!essid.isEmpty()) {
            List<Identity> hits = new ArrayList<>();
            for (Identity id : index) {
                if (id == null || id.deviceId.isEmpty()) continue;
                // The stored essid must match exactly, while deviceName matches ignoring case;
                // both were trimmed when the Identity was built.
                if (essid.equals(id.essid) || essid.equalsIgnoreCase(id.deviceName)) hits.add(id);
            }
            if (hits.size() == 1) {
                r.deviceId = hits.get(0).deviceId;
                r.deviceName = hits.get(0).deviceName;
                r.via = "essid";
            } else if (hits.size() > 1) {
                r.ambiguous = true;
            }
        }
        return r;
    }

    /**
     * Resolve the client key for one row. MAC is the primary evidence; IP fills in when MAC is
     * absent or unmatched. Conflicting keys for the same signal fail closed so one row can never be
     * merged into two different sessions.
     */
    static String matchClientKey(String clientMac, String clientIp, List<ClientEntry> index) {
        if (index == null || index.isEmpty()) return "";
        String mac = normalizeMac(clientMac);
        if (!mac.isEmpty()) {
            String hit = null;
            for (ClientEntry e : index) {
                if (e == null || !mac.equals(e.mac)) continue;
                // Two entries with this MAC but different keys give "" at once, without falling
                // back to IP; repeats of one key are accepted.
                if (hit != null && !hit.equals(e.key)) return "";
                hit = e.key;
            }
            if (hit != null) return hit;
        }
        String ip = clientIp == null ? "" : clientIp.trim();
        if (!ip.isEmpty() && !"0.0.0.0".equals(ip)) {
            String hit = null;
            for (ClientEntry e : index) {
                if (e == null || !ip.equals(e.ip)) continue;
                if (hit != null && !hit.equals(e.key)) return "";
                hit = e.key;
            }
            if (hit != null) return hit;
        }
        return "";
    }

    static boolean isEssidName(String clientEssid, String deviceName) {
        // An empty or blank ESSID counts as matching any device name.
        if (clientEssid == null || clientEssid.trim().isEmpty()) return true;
        return deviceName != null && clientEssid.trim().equalsIgnoreCase(deviceName.trim());
    }

    static String displayName(Result result, String fallbackEssid) {
        // An ambiguous or unmatched Result has an empty deviceId, so the trimmed ESSID is shown
        // instead.
        if (result != null && result.matched() && !result.deviceName.isEmpty()) return result.deviceName;
        return fallbackEssid == null ? "" : fallbackEssid.trim();
    }

    static final class Identity {
        String deviceId = "";
        String deviceName = "";
        String essid = "";
        String mac = "";

        Identity(String deviceId, String deviceName, String essid, String mac) {
            this.deviceId = deviceId == null ? "" : deviceId;
            this.deviceName = deviceName == null ? "" : deviceName.trim();
            this.essid = essid == null ? "" : essid.trim();
            // An invalid MAC is stored as "", which never equals a client MAC because match and
            // matchClientKey skip the MAC step when it normalizes to "".
            this.mac = normalizeMac(mac);
        }
    }

    static final class ClientEntry {
        final String key;
        final String mac;
        final String ip;

        ClientEntry(String key, String mac, String ip) {
            this.key = key == null ? "" : key;
            this.mac = normalizeMac(mac);
            this.ip = ip == null ? "" : ip.trim();
        }
    }

    static final class Result {
        String deviceId = "";
        String deviceName = "";
        String via = "";
        boolean ambiguous = false;

        boolean matched() {
            // ambiguous is never set together with a deviceId, so an ambiguous result always
            // reports unmatched.
            return !deviceId.isEmpty();
        }
    }
}
