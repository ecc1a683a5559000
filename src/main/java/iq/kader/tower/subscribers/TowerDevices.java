/*
 * Models tower network devices, converts them to and from JSON, merges device lists and checks
 * whether a device answers on the network. Device.fromJson cleans and normalizes each field and
 * rejects records without an id, a name or a valid IPv4 address. parseArray applies it to a whole
 * array and keeps the first record for each id, and toArray writes devices back. merge combines a
 * local and a remote list by id and keeps the newer record, copying every device it keeps. probe
 * validates the address, tries TCP connects on a few ports, then falls back to
 * InetAddress.isReachable.
 */
package iq.kader.tower.subscribers;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tower network device model, validation, merge and compact latency probe. */
final class TowerDevices {
    static final String TYPE_SECTOR = "sector";
    static final String TYPE_LINK = "link";
    static final String TYPE_SWITCH = "switch";
    static final String TYPE_OTHER = "other";
    static final String[] TYPES = {TYPE_SECTOR, TYPE_LINK, TYPE_SWITCH, TYPE_OTHER};
    static final String PROTO_ICMP = "icmp";
    static final String PROTO_SSH = "ssh";
    static final String PROTO_SNMP = "snmp";

    /**
     * Mutable device record whose string fields start empty rather than null; fromJson and copy
     * are the ways new instances are filled.
     */
    static final class Device {
        String id = "";
        String name = "";
        String type = TYPE_SECTOR;
        String ip = "";
        String notes = "";
        String sshUser = "";
        String protocol = "";
        int snmpPort = 161;
        // Only 1 or 2 is kept; anything else falls back to 2.
        int snmpVersion = 2;
        long createdAtMs = 0L;
        long updatedAtMs = 0L;

        /**
         * Type and protocol are normalized on write, so an unknown type is stored as "other" and
         * an unknown protocol as an empty string; the keys createdAt and updatedAt differ from the
         * field names and must stay in step with fromJson.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("type", normalizeType(type));
            o.put("ip", ip);
            o.put("notes", notes);
            o.put("sshUser", sshUser);
            o.put("protocol", normalizeProtocol(protocol));
            o.put("snmpPort", snmpPort);
            o.put("snmpVersion", snmpVersion);
            o.put("createdAt", createdAtMs);
            o.put("updatedAt", updatedAtMs);
            return o;
        }

        static Device fromJson(JSONObject o) {
            if (o == null) return null;
            Device d = new Device();
            d.id = clean(o.optString("id"));
            d.name = clean(o.optString("name"));
            d.type = normalizeType(clean(o.optString("type")));
            String ip = validIpv4(o.optString("ip"));
            d.ip = ip == null ? "" : ip;
            d.notes = clean(o.optString("notes"));
            d.sshUser = clean(o.optString("sshUser"));
            d.protocol = normalizeProtocol(clean(o.optString("protocol")));
            d.snmpPort = o.optInt("snmpPort", 161);
            if (d.snmpPort <= 0 || d.snmpPort > 65535) d.snmpPort = 161;
            d.snmpVersion = o.optInt("snmpVersion", 2) == 1 ? 1 : 2;
            d.createdAtMs = o.optLong("createdAt", 0L);
            d.updatedAtMs = o.optLong("updatedAt", 0L);
            if (d.id.isEmpty() || d.name.isEmpty() || d.ip.isEmpty()) return null;
            return d;
        }

        /**
         * Strings are immutable, so this field-by-field copy gives an independent Device; merge
         * relies on it so its result never shares instances with its inputs.
         */
        Device copy() {
            Device d = new Device();
            d.id = id;
            d.name = name;
            d.type = type;
            d.ip = ip;
            d.notes = notes;
            d.sshUser = sshUser;
            d.protocol = protocol;
            d.snmpPort = snmpPort;
            d.snmpVersion = snmpVersion;
            d.createdAtMs = createdAtMs;
            d.updatedAtMs = updatedAtMs;
            return d;
        }
    }

    /**
     * The defaults, offline with latency -1, are what probe returns when nothing answers.
     */
    static final class Probe {
        boolean online = false;
        long latencyMs = -1L;
    }

    private TowerDevices() {}

    /**
     * Any unrecognized type, including null, gets the same label as "other".
     */
    static String typeLabel(String type) {
        if (TYPE_SECTOR.equals(type)) return "سكتر";
        if (TYPE_LINK.equals(type)) return "لنك";
        if (TYPE_SWITCH.equals(type)) return "سويج";
        return "أخرى";
    }

    /**
     * Comparison is case-sensitive, so "Sector" or null becomes "other".
     */
    static String normalizeType(String type) {
        for (String t : TYPES) if (t.equals(type)) return t;
        return TYPE_OTHER;
    }

    /**
     * Unknown or null values become an empty string, which protocolLabel shows with the same label
     * as icmp.
     */
    static String normalizeProtocol(String protocol) {
        if (PROTO_SSH.equals(protocol)) return PROTO_SSH;
        if (PROTO_SNMP.equals(protocol)) return PROTO_SNMP;
        if (PROTO_ICMP.equals(protocol)) return PROTO_ICMP;
        return "";
    }

    static String protocolLabel(String protocol) {
        if (PROTO_SSH.equals(protocol)) return "SSH";
        if (PROTO_SNMP.equals(protocol)) return "SNMP";
        return "ICMP فقط";
    }

    /**
     * Literal "null" or "undefined" in any case counts as empty, so such placeholders fail the
     * emptiness checks in fromJson.
     */
    private static String clean(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.equalsIgnoreCase("null") || s.equalsIgnoreCase("undefined")) return "";
        return s;
    }

    static String validIpv4(String raw) {
        if (raw == null) return null;
        String ip = raw.trim();
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts and then fails on
        // the empty one.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return null;
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) return null;
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) return null;
            }
            int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return null;
            }
            // The three-character cap keeps values at most 999, so this range check is the one
            // that rejects octets such as 256.
            if (value > 255) return null;
            if (out.length() > 0) out.append('.');
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Null entries and any device whose toJson throws are skipped, so the array can be shorter
     * than the list.
     */
    static JSONArray toArray(List<Device> devices) {
        JSONArray arr = new JSONArray();
        if (devices == null) return arr;
        for (Device d : devices) {
            if (d == null) continue;
            try {
                arr.put(d.toJson());
            } catch (Exception ignored) {
            }
        }
        return arr;
    }

    /**
     * Invalid entries and later duplicates of an id are dropped while the order is kept; ids a, b,
     * a give a, b.
     */
    static List<Device> parseArray(JSONArray arr) {
        List<Device> out = new ArrayList<>();
        if (arr == null) return out;
        Map<String, Boolean> seen = new LinkedHashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            Device d = Device.fromJson(arr.optJSONObject(i));
            if (d == null || seen.containsKey(d.id)) continue;
            seen.put(d.id, true);
            out.add(d);
        }
        return out;
    }

    /**
     * Local devices keep their order and new remote ids are appended. For a shared id the remote
     * record replaces the local one only when its updatedAtMs is strictly greater: local a@100
     * with remote a@200 takes the remote record, while equal times keep the local one.
     */
    static List<Device> merge(List<Device> local, List<Device> remote) {
        List<Device> out = new ArrayList<>();
        if (local != null) for (Device d : local) if (d != null) out.add(d.copy());
        if (remote == null) return out;
        Map<String, Integer> byId = new LinkedHashMap<>();
        for (int i = 0; i < out.size(); i++) byId.put(out.get(i).id, i);
        for (Device d : remote) {
            if (d == null) continue;
            Integer idx = byId.get(d.id);
            if (idx == null) {
                // Registering the appended id means a later remote duplicate is compared against
                // this copy.
                byId.put(d.id, out.size());
                out.add(d.copy());
            } else if (d.updatedAtMs > out.get(idx).updatedAtMs) {
                out.set(idx, d.copy());
            }
        }
        return out;
    }

    /** Reachability probe: TCP connects first, InetAddress.isReachable as fallback. */
    static Probe probe(String ip) {
        Probe p = new Probe();
        // An invalid address returns the offline result without any network access.
        String validIp = validIpv4(ip);
        if (validIp == null) return p;
        // Each port gets a 900 ms connect timeout, so three timeouts cost about 2.7 s before the
        // fallback adds up to another 900 ms.
        int[] ports = {80, 443, 22};
        for (int port : ports) {
            long started = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(validIp, port), 900);
                p.online = true;
                p.latencyMs = elapsedMs(started);
                return p;
            } catch (ConnectException e) {
                // A refusal means the host is reachable but the port is closed.
                p.online = true;
                p.latencyMs = elapsedMs(started);
                return p;
            } catch (SocketTimeoutException ignored) {
                // Try next port.
            } catch (NoRouteToHostException ignored) {
                // No route: skip the remaining ports.
                break;
            } catch (UnknownHostException e) {
                return p;
            } catch (Exception ignored) {
                // Try next port/fallback.
            }
        }
        // Reached after every port timed out or failed, or after a no-route error ended the loop.
        try {
            long started = System.nanoTime();
            if (InetAddress.getByName(validIp).isReachable(900)) {
                p.online = true;
                p.latencyMs = elapsedMs(started);
            }
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Whole milliseconds with a floor of 1, so an answered probe never reports 0 or the -1 offline
     * value; 400 µs gives 1.
     */
    private static long elapsedMs(long started) {
        return Math.max(1L, (System.nanoTime() - started) / 1_000_000L);
    }
}
