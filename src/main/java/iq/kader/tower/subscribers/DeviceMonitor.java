/*
 * Polls network devices over SSH with JSch and turns their command output into typed readings:
 * subscriber metrics, live traffic samples, deep sector and switch snapshots, and frequency scans.
 * Every entry point that reaches a device first checks the host with checkedHost, which requires a
 * private IPv4 address, and dedupes credentials with usableCreds. Reads then take a pooled session
 * for that host from acquire and hold the entry's lock while their commands run, so only one
 * command sequence uses a session at a time. A pooled entry remembers which kind of device
 * answered ("mikrotik", "ubiquiti" or "generic"), so later reads skip the probing; a failed read
 * clears that tag and the session is evicted. Reboot evicts the pooled session and uses a fresh
 * one of its own. The parsers are static methods that work on plain text and tolerate missing
 * sections, and the shared state (POOL, WORKING_CRED and the host key store) is guarded by the
 * class monitor and by per-host connect stripes.
 */
package iq.kader.tower.subscribers;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SSH monitoring for MikroTik, generic Linux, and Ubiquiti devices. */
final class DeviceMonitor {

    /** Subscriber read: mca-status, LAN sysfs rows, ethtool, /etc/version and iwconfig. */
    static final String COMBINED_COMMAND = "echo ===MCA===; mca-status 2>/dev/null; echo ===SYS===; for i in eth0 eth1 eth2; do echo \"IFACE=$i SPEED=$(cat /sys/class/net/$i/speed 2>/dev/null) CARRIER=$(cat /sys/class/net/$i/carrier 2>/dev/null)\"; done; echo ===ETH===; ethtool eth0 2>/dev/null | grep -iE 'speed|link detected'; echo ===VER===; cat /etc/version 2>/dev/null; echo ===IW===; iwconfig ath0 2>/dev/null; iwconfig wlan0 2>/dev/null";

    /** Identity read: mca-status, iwconfig and the wireless interface MAC. */
    static final String IDENTITY_COMMAND = "echo ===MCA===; mca-status 2>/dev/null; echo ===IW===; iwconfig ath0 2>/dev/null; iwconfig wlan0 2>/dev/null; echo ===WMAC===; cat /sys/class/net/ath0/address 2>/dev/null; cat /sys/class/net/wlan0/address 2>/dev/null";

    /** Deep sector read of a Linux-based AP, split into marked sections. */
    static final String SECTOR_COMMAND = "echo ===MCA===; mca-status 2>/dev/null; echo ===WSTA===; wstalist 2>/dev/null; echo ===IW===; iwconfig ath0 2>/dev/null; iwconfig wlan0 2>/dev/null; echo ===PRIV===; iwpriv ath0 get_chwidth 2>/dev/null; iwpriv ath0 get_mode 2>/dev/null; echo ===NETDEV===; cat /proc/net/dev 2>/dev/null; echo ===STAT===; head -1 /proc/stat 2>/dev/null; echo ===UP===; cat /proc/uptime 2>/dev/null; echo ===TEMP===; cat /sys/class/thermal/thermal_zone0/temp 2>/dev/null; echo ===SYS===; for i in eth0 eth1 eth2; do echo \"IFACE=$i SPEED=$(cat /sys/class/net/$i/speed 2>/dev/null) CARRIER=$(cat /sys/class/net/$i/carrier 2>/dev/null)\"; done; echo ===VER===; cat /etc/version 2>/dev/null; echo ===WMAC===; cat /sys/class/net/ath0/address 2>/dev/null; cat /sys/class/net/wlan0/address 2>/dev/null; echo ===HOST===; hostname 2>/dev/null";

    /** Deep read of a generic Linux switch, split into marked sections. */
    static final String SWITCH_LINUX_COMMAND = "echo ===NETDEV===; cat /proc/net/dev 2>/dev/null; echo ===UP===; cat /proc/uptime 2>/dev/null; echo ===HOST===; hostname 2>/dev/null; echo ===MEM===; grep -E 'MemTotal|MemAvailable' /proc/meminfo 2>/dev/null; echo ===TEMP===; cat /sys/class/thermal/thermal_zone0/temp 2>/dev/null; echo ===SYS===; for i in $(ls /sys/class/net 2>/dev/null); do echo \"IFACE=$i SPEED=$(cat /sys/class/net/$i/speed 2>/dev/null) CARRIER=$(cat /sys/class/net/$i/carrier 2>/dev/null)\"; done";

    /**
     * A login pair. The three-argument constructor trims the user and maps a null user or password
     * to "", so the equality checks in usableCreds, orderCreds and acquire never meet null; the
     * two-argument form sets slot to -1.
     */
    static final class Cred {
        final String user;
        final String password;
        final int slot;

        Cred(String user, String password) {
            this(user, password, -1);
        }

        Cred(String user, String password, int slot) {
            this.user = user == null ? "" : user.trim();
            this.password = password == null ? "" : password;
            this.slot = slot;
        }

        /**
         * Only a user that is blank after trimming makes a credential unusable; an empty password
         * still counts, so password-less logins are attempted.
         */
        boolean usable() {
            return !user.isEmpty();
        }
    }

    /**
     * Raw byte totals for one interface, already oriented from the subscriber's side by
     * chooseCounters, so downBytes may hold the device's transmit counter.
     */
    static final class Counters {
        String iface = "";
        long downBytes;
        long upBytes;
    }

    /**
     * One live sample carries either counters, from which the caller derives a rate across two
     * samples with deltaMbps, or the direct Mbps pair parsed from monitor-traffic; the unused half
     * stays null.
     */
    static final class LiveReading {
        Counters counters;
        Double directDownMbps;
        Double directUpMbps;
    }

    /**
     * Boxed fields that are null, an uptime of -1 and empty strings all mean "not reported". The
     * parsers fill each field from the first source that has it and never overwrite it later.
     */
    static final class Metrics {
        String source = "";
        Integer signalDbm;
        Integer noiseDbm;
        Double ccqPercent;
        Double txMbps;
        Double rxMbps;
        Integer lanMbps;
        Boolean lanPlugged;
        long uptimeSeconds = -1;
        String firmware = "";
        String deviceName = "";
        String platform = "";
        String apEssid = "";
        String apMac = "";
        final List<String> rawLines = new ArrayList<>();

        /**
         * noiseDbm, deviceName and platform are not checked, so a reading that holds only those
         * counts as empty and the callers fall back to the next probe.
         */
        boolean hasAny() {
            return signalDbm != null
                    || ccqPercent != null
                    || txMbps != null
                    || rxMbps != null
                    || lanMbps != null
                    || lanPlugged != null
                    || uptimeSeconds >= 0
                    || !firmware.isEmpty()
                    || !apEssid.isEmpty()
                    || !apMac.isEmpty()
                    || !rawLines.isEmpty();
        }

        /**
         * A stored speed of 0 or below also counts as unplugged; only the lanspeed keys in
         * parseMcaStatus can store such a value.
         */
        boolean lanDisconnected() {
            return Boolean.FALSE.equals(lanPlugged) || (lanMbps != null && lanMbps <= 0);
        }

        /**
         * True when a link is reported up but no standard speed is known, for example when ethtool
         * says "Link detected: yes" with no speed line.
         */
        boolean lanConnectedUnknownSpeed() {
            return Boolean.TRUE.equals(lanPlugged) && lanMbps == null;
        }

        /**
         * Both LAN fields are still null and nothing marked the port as down.
         */
        boolean lanUnknown() {
            return !lanDisconnected() && lanMbps == null && lanPlugged == null;
        }

        /**
         * Flags links that are up but slower than 100 Mbps: 10 gives true, 100 and 1000 give
         * false, and 0 or null give false.
         */
        boolean lanSlowWarning() {
            return lanMbps != null && lanMbps > 0 && lanMbps < 100;
        }

        /**
         * Whitelist of standard Ethernet rates. Any other value, such as -1, 0 or 65535 from a
         * driver without a real speed, is treated as unknown rather than shown as a link rate.
         */
        static boolean validLanSpeed(Integer mbps) {
            if (mbps == null) return false;
            int value = mbps;
            return value == 10
                    || value == 100
                    || value == 1000
                    || value == 2500
                    || value == 5000
                    || value == 10000
                    || value == 25000
                    || value == 40000
                    || value == 100000;
        }

        /** A comparable signature used to notice real changes. */
        String signature() {
            // Uptime enters in whole minutes, so two readings taken seconds apart with equal
            // values match: 3540 s and 3599 s both give 59. rawLines contributes through
            // List.toString, so a changed placeholder line also counts as a change.
            return source
                    + "|"
                    + signalDbm
                    + "|"
                    + ccqPercent
                    + "|"
                    + txMbps
                    + "|"
                    + rxMbps
                    + "|"
                    + lanMbps
                    + "|"
                    + lanPlugged
                    + "|"
                    + (uptimeSeconds / 60)
                    + "|"
                    + firmware
                    + "|"
                    + deviceName
                    + "|"
                    + apEssid
                    + "|"
                    + apMac
                    + "|"
                    + rawLines;
        }
    }

    /**
     * category is a short tag that callers branch on ("auth", "timeout", "refused", "unreachable",
     * "busy" or "error"); the message is the user-facing text. In acquire and reboot, an "auth"
     * category moves on to the next credential and any other category stops the whole attempt.
     */
    static final class MonitorException extends Exception {
        final String category;

        /** Internal diagnostics only. Built of stages, timings and counts; never raw command output. */
        String diag = "";

        MonitorException(String category, String message) {
            super(message);
            this.category = category;
        }

        /**
         * Returns this so a throw site can attach diagnostics in one expression; null becomes "".
         */
        MonitorException withDiag(String value) {
            diag = value == null ? "" : value;
            return this;
        }
    }

    /** Keeps a pooled session for repeated live traffic samples of one device. */
    static final class LiveConnection {
        /**
         * The credential that opened the pooled session, copied in open so callers can see which
         * login worked.
         */
        Cred cred;
        private Pooled pooled;
        private String host = "";
        /**
         * "" until the first sample succeeds, then "linux" or "mikrotik"; sampleInternal uses it
         * to stop probing the other path.
         */
        private String mode = "";
        /**
         * The interface that first produced a monitor-traffic reading; once set, later samples
         * poll only this interface.
         */
        private String mikrotikIface = "";
        /**
         * The reading taken inside open; the first sample() call hands it out so the caller gets a
         * value without a second round trip.
         */
        private LiveReading pendingFirst;

        /** Connects and takes a first sample so unsupported devices fail at start. */
        static LiveConnection open(String host, List<Cred> creds) throws MonitorException {
            // Host and credential checks throw before any network activity, so bad input never
            // opens a session.
            String clean = checkedHost(host);
            List<Cred> usable = usableCreds(creds);
            LiveConnection live = new LiveConnection();
            live.host = clean;
            live.pooled = acquire(clean, usable);
            live.cred = live.pooled.cred;
            // Uses lock() and not tryLock, so open waits as long as another read of the same host
            // holds the session.
            live.pooled.lock.lock();
            LiveReading first;
            try {
                first = live.sampleInternal();
            } finally {
                live.pooled.lock.unlock();
            }
            // Neither /proc/net/dev nor monitor-traffic gave usable data. The session stays pooled
            // for other callers and is not evicted here.
            if (first == null) {
                throw new MonitorException("error", "الجهاز ما يدعم قراءة السحب الحالي");
            }
            live.pendingFirst = first;
            return live;
        }

        boolean isConnected() {
            return pooled != null && pooled.session != null && pooled.session.isConnected();
        }

        /** One counter sample: Mbps for MikroTik monitor-traffic, raw counters otherwise. */
        LiveReading sample() throws MonitorException {
            // The warm reading from open is returned exactly once, without touching the device or
            // the lock.
            LiveReading warm = pendingFirst;
            if (warm != null) {
                pendingFirst = null;
                return warm;
            }
            if (!isConnected()) {
                throw new MonitorException("error", "انقطع اتصال مراقبة الجهاز");
            }
            // Waits at most 250 ms for the session because a deep read can hold it for up to the
            // 15 s budget; a live sampling loop gets "busy" quickly instead of stalling. An
            // interrupt restores the flag and leaves locked false, which also ends in "busy".
            boolean locked = false;
            try {
                locked = pooled.lock.tryLock(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (!locked) {
                throw new MonitorException("busy", "\u0641\u062d\u0635 \u0627\u0644\u062c\u0647\u0627\u0632 \u062c\u0627\u0631\u064d");
            }
            LiveReading reading;
            try {
                reading = sampleInternal();
            } finally {
                pooled.lock.unlock();
            }
            // A failed sample leaves the session pooled; the caller decides whether to close the
            // connection.
            if (reading == null) throw new MonitorException("error", "تعذر قراءة سحب الجهاز");
            // Refreshes lastUsedMs so evictIdle keeps a session that is sampled often.
            touch(pooled);
            return reading;
        }

        private Session session() {
            return pooled.session;
        }

        /**
         * Returns null when neither path yields a reading; exec never throws, so this method never
         * throws either.
         */
        private LiveReading sampleInternal() {
            // With mode "" or "linux" the shell path runs first: /proc/net/dev is parsed and
            // chooseCounters picks an interface. A hit fixes mode to "linux".
            if (!"mikrotik".equals(mode)) {
                Map<String, long[]> stats =
                        parseProcNetDev(exec(session(), "cat /proc/net/dev 2>/dev/null", 2500));
                Counters linux = chooseCounters(stats);
                if (linux != null) {
                    mode = "linux";
                    LiveReading reading = new LiveReading();
                    reading.counters = linux;
                    return reading;
                }
                // Once a device has answered as "linux", a miss returns null and the router path
                // is not tried, which keeps a failing Linux device from being probed with
                // unrelated commands on every sample.
                if ("linux".equals(mode)) return null;
            }
            // Before any router interface is known, ether1, wlan1 and ether2 are tried in that
            // order and the first that parses is kept; after that only the stored interface is
            // polled.
            String[] ifaces =
                    mikrotikIface.isEmpty() ? new String[] {"ether1", "wlan1", "ether2"} : new String[] {mikrotikIface};
            for (String iface : ifaces) {
                String monitor = exec(session(), "/interface monitor-traffic " + iface + " once", 2500);
                LiveReading reading = parseMikrotikTraffic(monitor, iface);
                if (reading != null) {
                    mode = "mikrotik";
                    mikrotikIface = iface;
                    return reading;
                }
            }
            return null;
        }

        /**
         * A connected session stays in the pool for the next reader and only has its idle clock
         * refreshed. A dead one is evicted, but only if it is still the pooled entry, so a newer
         * session for the host survives. With pooled set to null, isConnected returns false and
         * later samples fail.
         */
        void close() {
            if (pooled == null) return;
            if (isConnected()) {
                DeviceMonitor.touch(pooled);
            } else {
                DeviceMonitor.evict(host, pooled);
            }
            pooled = null;
        }
    }

    /**
     * A deep read of one access point. answered marks that some device replied, and hasAny also
     * needs real content, so a placeholder built for a device that replied with nothing fails
     * hasAny.
     */
    static final class SectorSnapshot {
        String source = "";
        boolean answered = false;
        String deviceName = "";
        String platform = "";
        String firmware = "";
        String essid = "";
        String wirelessMac = "";
        String wirelessMode = "";
        Integer freqMhz;
        Integer channelWidthMhz;
        Integer signalDbm;
        Integer noiseDbm;
        Double ccqPercent;
        Double txRateMbps;
        Double rxRateMbps;
        Integer reportedClients;
        long uptimeSeconds = -1;
        Double cpuPercent;
        Double temperatureC;
        final List<Station> stations = new ArrayList<>();
        final Map<String, Iface> ifaces = new LinkedHashMap<>();
        /**
         * Set by fetchSector after parsing; 0 means the snapshot was not built by a fetch.
         */
        long fetchedAtMs = 0;
        /** Internal diagnostics only. Classified counters and timing; never raw command output. */
        String diag = "";

        /** cpuIdle/cpuTotal from the /proc/stat cpu line for delta CPU usage. */
        long cpuIdle = -1;

        /**
         * Together with cpuIdle this is the raw /proc/stat pair; -1 means it was not read. Usage
         * needs two snapshots, passed to cpuPercentBetween.
         */
        long cpuTotal = -1;

        boolean hasAny() {
            return answered
                    && (!stations.isEmpty()
                            || !essid.isEmpty()
                            || !ifaces.isEmpty()
                            || !firmware.isEmpty()
                            || uptimeSeconds >= 0
                            || signalDbm != null);
        }

        /**
         * A parsed station list wins over the count the device reports. For example, 0 parsed
         * stations with reportedClients 7 gives 7, and -1 means neither is known.
         */
        int clientCount() {
            return stations.isEmpty() ? (reportedClients == null ? -1 : reportedClients) : stations.size();
        }
    }

    static final class Station {
        String mac = "";
        Integer signalDbm;
        /** Signal reported by the AP for the remote end of the link. */
        Integer remoteSignalDbm;

        Integer noiseDbm;
        Double ccqPercent;
        String name = "";
        String lastIp = "";
        Double txRateMbps;
        Double rxRateMbps;
        long uptimeSeconds = -1;
        long txBytes = -1;
        long rxBytes = -1;
        /** Latency in ms reported by the AP; null when unavailable. */
        Double latencyMs;
        /** Estimated distance in meters; null when unavailable. */
        Integer distanceM;

        /**
         * Rates stay -1 until a caller computes them from byte counters taken at two points in
         * time.
         */
        double downMbps = -1, upMbps = -1;

        /**
         * Falls back from name to MAC, and to a fixed placeholder word when both are empty.
         */
        String displayName() {
            if (!name.isEmpty()) return name;
            return mac.isEmpty() ? "عميل" : mac;
        }
    }

    /**
     * One network interface. Byte counters of -1 and running or carrier values of null mean
     * unknown.
     */
    static final class Iface {
        String name = "";
        String type = "";
        Boolean running;
        Boolean carrier;
        boolean disabled;
        long rxBytes = -1, txBytes = -1;
        /**
         * Left at -1 by the parsers; filled later from the deltas between snapshots.
         */
        double downMbps = -1, upMbps = -1;
        Integer speedMbps;
        /**
         * Set by parseSwitchMikrotik when a bridge port row names this interface.
         */
        String bridgeName = "";
    }

    /**
     * A bridge with its member port names, sorted by compareIfaceNames once parsing ends.
     */
    static final class Bridge {
        String name = "";
        Boolean running;
        boolean disabled;
        long rxBytes = -1, txBytes = -1;
        double downMbps = -1, upMbps = -1;
        final List<String> ports = new ArrayList<>();
    }

    /**
     * A deep read of a switch: ports, bridges and system health from either the router CLI or a
     * Linux shell.
     */
    static final class SwitchSnapshot {
        String source = "";
        /** False until the first SSH command returns successfully for this monitoring session. */
        boolean answered = false;

        String platform = "";
        String firmware = "";
        long uptimeSeconds = -1;
        Double cpuPercent;
        Double ramPercent;
        Double temperatureC;
        Double voltageV;
        final List<Bridge> bridges = new ArrayList<>();
        final List<Iface> ports = new ArrayList<>();
        long fetchedAtMs = 0;

        /** Internal diagnostics only. Classified counters and timing; never raw command output. */
        String diag = "";

        /** Internal diagnostics: command shapes only, not raw command output. */
        String diagCommands = "";

        /**
         * Output lengths and parsed-field counts, used to tell which command came back empty when
         * a snapshot shows nothing.
         */
        int diagIfacesLen;
        int diagEthernetLen;
        int diagBridgesLen;
        int diagBridgePortsLen;
        int diagParsedIfaces;
        int diagSpeedFields;
        int diagCounterFields;

        boolean hasAny() {
            return answered
                    && (!ports.isEmpty()
                            || !bridges.isEmpty()
                            || !platform.isEmpty()
                            || uptimeSeconds >= 0
                            || cpuPercent != null);
        }
    }

    /**
     * One SSH session per host. source caches the kind of device that answered so reads skip
     * probing, lock serializes command sequences on the session, and lastUsedMs drives both idle
     * eviction and the least-recently-used trim in acquire.
     */
    private static final class Pooled {
        Session session;
        String source = "";
        Cred cred;
        long lastUsedMs;
        final ReentrantLock lock = new ReentrantLock();
    }

    /**
     * Fixed stripe monitors for connecting. Two threads connecting to the same host wait on the
     * same stripe, so only one of them opens a session, while most different hosts connect in
     * parallel.
     */
    private static final Object[] CONNECT_STRIPES = new Object[128];

    static {
        for (int i = 0; i < CONNECT_STRIPES.length; i++) CONNECT_STRIPES[i] = new Object();
    }

    /**
     * The mask clears the sign bit so a negative hashCode still gives an index from 0 to 127. For
     * example, a hash of -5 becomes 2147483643, which is 123 mod 128.
     */
    private static Object connectStripe(String host) {
        int index = (host.hashCode() & 0x7fffffff) % CONNECT_STRIPES.length;
        return CONNECT_STRIPES[index];
    }

    /** Last credential that authenticated successfully, per host, for this process only. */
    private static final Map<String, Cred> WORKING_CRED = new HashMap<>();

    /**
     * Drops the remembered login so the next connect tries credentials in the caller's order.
     */
    static synchronized void forgetWorkingCred(String host) {
        WORKING_CRED.remove(host);
    }

    /**
     * Returns the last login that worked for this host, or null.
     */
    static synchronized Cred workingCred(String host) {
        return WORKING_CRED.get(host);
    }

    /**
     * Puts the remembered login first and drops later entries with the same user and password, so
     * it is not tried twice. For example, [a, b, c] with b remembered becomes [b, a, c]. With
     * nothing remembered, the caller's list is returned as is.
     */
    private static List<Cred> orderCreds(String host, List<Cred> all) {
        Cred working;
        synchronized (DeviceMonitor.class) {
            working = WORKING_CRED.get(host);
        }
        if (working == null) return all;
        List<Cred> ordered = new ArrayList<>();
        ordered.add(working);
        for (Cred c : all) {
            if (!(c.user.equals(working.user) && c.password.equals(working.password))) {
                ordered.add(c);
            }
        }
        return ordered;
    }

    /**
     * A pooled session unused for longer than this is closed on the next acquire, unless its lock
     * is held.
     */
    private static final long POOL_IDLE_MS = 3 * 60_000L;
    /**
     * Host to session. Every access is under the DeviceMonitor class monitor, and disconnects
     * happen after that monitor is released.
     */
    private static final Map<String, Pooled> POOL = new HashMap<>();

    private DeviceMonitor() {}

    /** Time left until the deadline; a non-positive deadline means no limit. */
    static long remainingMs(long deadlineMs) {
        // For example, a deadline of 0 gives Long.MAX_VALUE, and a deadline 2 s ahead gives about
        // 2000.
        return deadlineMs <= 0 ? Long.MAX_VALUE : deadlineMs - System.currentTimeMillis();
    }

    /**
     * Bounds a per-command timeout by the overall deadline. With maxMs 3000 and no deadline the
     * result is 3000; with 1200 ms left it is 1200; past the deadline it is 0, which makes exec
     * return almost at once.
     */
    static long cappedTimeout(long deadlineMs, long maxMs) {
        long left = remainingMs(deadlineMs);
        return left == Long.MAX_VALUE ? maxMs : Math.max(0, Math.min(maxMs, left));
    }

    /**
     * The diag string holds only the stage, elapsed time and counts, never device output.
     */
    private static MonitorException detailTimeout(String stage, long startedMs, int attempts, int credCount) {
        return new MonitorException("timeout", "انتهت مهلة جلب القراءات، جرّب مرة ثانية")
                .withDiag("stage="
                        + stage + " elapsedMs=" + (System.currentTimeMillis() - startedMs)
                        + " attempts="
                        + attempts + " credSets=" + credCount);
    }

    // ===== Validation =====

    static String sanitizeIpv4(String raw) {
        if (raw == null) return null;
        String ip = raw.trim();
        int schemeIndex = ip.indexOf("://");
        if (schemeIndex >= 0) ip = ip.substring(schemeIndex + 3);
        int stop = ip.length();
        for (char delimiter : new char[] {'/', '?', '#'}) {
            int index = ip.indexOf(delimiter);
            if (index >= 0 && index < stop) stop = index;
        }
        ip = ip.substring(0, stop);
        int colon = ip.indexOf(':');
        if (colon >= 0) ip = ip.substring(0, colon);
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts with one empty and
        // is rejected.
        String[] octets = ip.split("\\.", -1);
        if (octets.length != 4) return null;
        for (String octet : octets) {
            // Each octet must be one to three digits no greater than 255. Leading zeros pass, so
            // "010" is accepted and returned unchanged.
            if (octet.isEmpty() || octet.length() > 3) return null;
            for (int index = 0; index < octet.length(); index++) {
                if (!Character.isDigit(octet.charAt(index))) return null;
            }
            if (Integer.parseInt(octet) > 255) return null;
        }
        return ip;
    }

    static boolean isPrivateIpv4(String raw) {
        String ip = sanitizeIpv4(raw);
        if (ip == null) return false;
        String[] octets = ip.split("\\.");
        int first = Integer.parseInt(octets[0]);
        int second = Integer.parseInt(octets[1]);
        if (first == 10) return true;
        if (first == 192 && second == 168) return true;
        if (first == 172 && second >= 16 && second <= 31) return true;
        if (first == 100 && second >= 64 && second <= 127) return true;
        return false;
    }

    /**
     * Keeps usable credentials in their given order and drops later duplicates with the same user
     * and password. An empty result throws "auth", so no connect loop ever runs without a
     * credential.
     */
    private static List<Cred> usableCreds(List<Cred> creds) throws MonitorException {
        List<Cred> unique = new ArrayList<>();
        if (creds != null) {
            for (Cred cred : creds) {
                if (cred == null || !cred.usable()) continue;
                boolean duplicate = false;
                for (Cred seen : unique) {
                    if (seen.user.equals(cred.user) && seen.password.equals(cred.password)) duplicate = true;
                }
                if (!duplicate) unique.add(cred);
            }
        }
        if (unique.isEmpty()) {
            throw new MonitorException("auth", "ما مدخّل بيانات دخول الجهاز بعد");
        }
        return unique;
    }

    /**
     * Monitoring is limited to private IPv4 hosts; anything else fails with category "error"
     * before any connect.
     */
    private static String checkedHost(String host) throws MonitorException {
        String clean = sanitizeIpv4(host);
        if (clean == null || !isPrivateIpv4(clean)) {
            throw new MonitorException("error", "آي بي الجهاز غير صالح للمراقبة");
        }
        return clean;
    }

    // ===== Connection =====

    /** Fetches metrics for one subscriber using a reused SSH session and a short bounded fallback chain. */
    static Metrics fetch(String host, List<Cred> credsIn) throws MonitorException {
        // Validation happens once, outside the retry loop.
        String clean = checkedHost(host);
        List<Cred> creds = usableCreds(credsIn);
        // Two rounds at most. A null from fetchOnSession means the session broke during the read,
        // so it is evicted and the second round reconnects; a second null throws "timeout".
        for (int attempt = 0; attempt < 2; attempt++) {
            Pooled pooled = acquire(clean, creds);
            Metrics result;
            // Waits without limit for the session, unlike the live and deep reads, which give up
            // with "busy".
            pooled.lock.lock();
            try {
                result = fetchOnSession(pooled);
            } finally {
                pooled.lock.unlock();
            }
            if (result != null) {
                // Only a successful read refreshes the idle clock.
                touch(pooled);
                return result;
            }
            evict(clean, pooled);
            if (attempt == 1) {
                throw new MonitorException("timeout", "انتهت مهلة الاتصال بالجهاز");
            }
        }
        throw new MonitorException("error", "تعذر الاتصال بالجهاز");
    }

    /**
     * A deadline of 0 means no overall limit, so only the per-attempt connect timeouts apply.
     */
    private static Pooled acquire(String host, List<Cred> creds) throws MonitorException {
        return acquire(host, creds, 0);
    }

    /**
     * Returns a connected pooled session for the host, connecting with each credential in turn when
     * needed. A non-positive deadline means no limit.
     */
    private static Pooled acquire(String host, List<Cred> creds, long deadlineMs) throws MonitorException {
        // Idle and dead sessions are cleared on every acquire, so the pool shrinks without a
        // background thread.
        evictIdle();
        // Fast path: a connected pooled session is reused at once. A dead entry is only removed
        // from the map here.
        synchronized (DeviceMonitor.class) {
            Pooled existing = POOL.get(host);
            if (existing != null && existing.session != null && existing.session.isConnected()) {
                existing.lastUsedMs = System.currentTimeMillis();
                return existing;
            }
            if (existing != null) POOL.remove(host);
        }
        // Only one thread per stripe runs the connect loop. The second check under the class lock
        // catches a session that another thread pooled while this one waited.
        synchronized (connectStripe(host)) {
            // Another thread may have connected while this one waited for the stripe.
            synchronized (DeviceMonitor.class) {
                Pooled existing = POOL.get(host);
                if (existing != null && existing.session != null && existing.session.isConnected()) {
                    existing.lastUsedMs = System.currentTimeMillis();
                    return existing;
                }
                if (existing != null) POOL.remove(host);
            }
            MonitorException last = null;
            // Each credential gets up to two connect attempts. The first is capped at 4 s and a
            // retry at 6 s, each bounded by the time left with a 500 ms floor; with 2000 ms left,
            // the first attempt gets 2000.
            for (Cred cred : orderCreds(host, creds)) {
                int attempt = 0;
                while (attempt < 2) {
                    try {
                        long left = remainingMs(deadlineMs);
                        // With 300 ms or less left, a timeout is raised. The catch below rethrows
                        // it because too little time remains for a retry, which ends the whole
                        // acquire.
                        if (left <= 300) {
                            throw new MonitorException("timeout", "انتهت مهلة الاتصال بالجهاز");
                        }
                        Session session = connect(
                                host, cred, (int) Math.max(500, Math.min(attempt == 0 ? 4000 : 6000, left)));
                        Pooled pooled = new Pooled();
                        pooled.session = session;
                        pooled.cred = cred;
                        pooled.lastUsedMs = System.currentTimeMillis();
                        // The remembered-login map is cleared entirely past 256 hosts, which keeps
                        // it bounded without tracking age.
                        synchronized (DeviceMonitor.class) {
                            if (WORKING_CRED.size() > 256) WORKING_CRED.clear();
                            WORKING_CRED.put(host, cred);
                            // Keep the pool bounded by closing the least recently used sessions.
                            while (POOL.size() >= 32 && !POOL.containsKey(host)) {
                                long oldest = Long.MAX_VALUE;
                                String oldestHost = null;
                                for (Map.Entry<String, Pooled> entry : POOL.entrySet()) {
                                    if (entry.getValue().lastUsedMs < oldest) {
                                        oldest = entry.getValue().lastUsedMs;
                                        oldestHost = entry.getKey();
                                    }
                                }
                                if (oldestHost == null) break;
                                Pooled dropped = POOL.remove(oldestHost);
                                if (dropped != null && dropped.session != null) {
                                    try {
                                        dropped.session.disconnect();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            POOL.put(host, pooled);
                            return pooled;
                        }
                    } catch (Exception e) {
                        // A timeout on the first attempt with more than 3.5 s left retries the
                        // same credential. Any other category except "auth" is thrown at once,
                        // since a refused or unreachable host will not accept another login
                        // either. An "auth" failure clears the remembered login if it was this one
                        // and moves on to the next credential.
                        MonitorException categorized =
                                e instanceof MonitorException ? (MonitorException) e : categorize(e);
                        if ("timeout".equals(categorized.category) && attempt == 0 && remainingMs(deadlineMs) > 3500) {
                            attempt++;
                            continue;
                        }
                        if (!"auth".equals(categorized.category)) throw categorized;
                        synchronized (DeviceMonitor.class) {
                            Cred known = WORKING_CRED.get(host);
                            if (known != null && known.user.equals(cred.user) && known.password.equals(cred.password)) {
                                WORKING_CRED.remove(host);
                            }
                        }
                        last = categorized;
                        break;
                    }
                }
            }
            // Reached when every credential failed with "auth"; the last auth error is thrown. The
            // generic "auth" exception covers the case where the loop ran no credential.
            if (last == null) {
                last = new MonitorException("auth", "بيانات دخول الجهاز مرفوضة");
            }
            throw last;
        }
    }

    /**
     * Called after successful reads so evictIdle sees the session as recently used.
     */
    private static void touch(Pooled pooled) {
        pooled.lastUsedMs = System.currentTimeMillis();
    }

    /**
     * Evicts whatever session is pooled for the host, whichever caller opened it.
     */
    static void evict(String host) {
        evict(host, null);
    }

    /** Removes and closes the host's pooled session; with a given session only while it is still pooled. */
    private static void evict(String host, Pooled expected) {
        Pooled removed;
        synchronized (DeviceMonitor.class) {
            Pooled current = POOL.get(host);
            if (current == null || (expected != null && current != expected)) return;
            removed = POOL.remove(host);
        }
        if (removed != null && removed.session != null) {
            try {
                removed.session.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An entry is kept only while its session is connected and it was used within POOL_IDLE_MS or
     * its lock is held, as during a long frequency scan. Disconnected entries are always dropped.
     */
    private static void evictIdle() {
        long now = System.currentTimeMillis();
        List<Pooled> stale = new ArrayList<>();
        synchronized (DeviceMonitor.class) {
            Iterator<Map.Entry<String, Pooled>> iterator = POOL.entrySet().iterator();
            while (iterator.hasNext()) {
                Pooled value = iterator.next().getValue();
                if (value.session != null && value.session.isConnected() && (now - value.lastUsedMs <= POOL_IDLE_MS || value.lock.isLocked())) {
                    continue;
                }
                stale.add(value);
                iterator.remove();
            }
        }
        for (Pooled pooled : stale) {
            if (pooled.session != null) {
                try {
                    pooled.session.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clears the remembered logins too, so the next connect to any host starts from the caller's
     * credential order.
     */
    static void closePool() {
        List<Pooled> all;
        synchronized (DeviceMonitor.class) {
            all = new ArrayList<>(POOL.values());
            POOL.clear();
            WORKING_CRED.clear();
        }
        for (Pooled pooled : all) {
            if (pooled.session != null) {
                try {
                    pooled.session.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Used by reboot, which needs a session outside the pool.
     */
    private static Session connect(String host, Cred cred) throws JSchException {
        return connect(host, cred, 8000);
    }

    /** Host keys of the devices reached so far: the first key of a device is kept, and a different key later is refused. */
    private static final HostKeyRepository HOST_KEYS = new JSch().getHostKeyRepository();

    /**
     * A new JSch instance per connect shares one host key repository. Host key checking is relaxed
     * only while the repository holds no key for this host, which lets the first key be stored;
     * after that it is strict, and a different key makes connect fail.
     */
    private static Session connect(String host, Cred cred, int timeoutMs) throws JSchException {
        JSch jsch = new JSch();
        jsch.setHostKeyRepository(HOST_KEYS);
        Session session = jsch.getSession(cred.user, host, 22);
        session.setPassword(cred.password);
        Properties cfg = new Properties();
        cfg.put("StrictHostKeyChecking", HOST_KEYS.getHostKey(host, null).length == 0 ? "no" : "yes");
        // Only password-style logins are offered, matching the Cred model; no key files are
        // loaded.
        cfg.put("PreferredAuthentications", "password,keyboard-interactive");
        // These lists set the algorithms JSch offers; a device that supports none of them fails
        // during connect, and that failure is categorized like any other error.
        cfg.put(
                "kex",
                "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,"
                        + "diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha1,"
                        + "diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1");
        cfg.put("server_host_key", "ssh-rsa,ssh-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
        cfg.put(
                "cipher.s2c",
                "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,aes192-cbc,aes256-cbc,3des-ctr,3des-cbc");
        cfg.put(
                "cipher.c2s",
                "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,aes192-cbc,aes256-cbc,3des-ctr,3des-cbc");
        cfg.put("mac.s2c", "hmac-sha2-256,hmac-sha2-512,hmac-sha1,hmac-sha1-96,hmac-md5,hmac-md5-96");
        cfg.put("mac.c2s", "hmac-sha2-256,hmac-sha2-512,hmac-sha1,hmac-sha1-96,hmac-md5,hmac-md5-96");
        cfg.put("compression.s2c", "none");
        cfg.put("compression.c2s", "none");
        session.setConfig(cfg);
        // setTimeout sets the socket read timeout for the session after the handshake; the
        // timeoutMs argument only limits the connect itself.
        session.setTimeout(10000);
        session.connect(timeoutMs);
        return session;
    }

    /**
     * Returns null only when the session dropped or something threw, which tells fetch to evict
     * and reconnect. A cached "mikrotik" source skips straight to the router commands; if they
     * fail, the tag is cleared so the next session probes again.
     */
    private static Metrics fetchOnSession(Pooled pooled) {
        Session session = pooled.session;
        try {
            if ("mikrotik".equals(pooled.source)) {
                Metrics mikrotik = fetchMikrotik(session);
                if (mikrotik != null) return mikrotik;
                pooled.source = "";
                return null;
            }
            // One shell round trip gathers every section; 6 s caps how long a device that never
            // closes the channel can hold the read.
            String combined = exec(
                    session,
                    COMBINED_COMMAND,
                    6000);
            // A structured parse with any data fixes the source, normally "ubiquiti" or "generic",
            // for later reads.
            Metrics structured = parseDeviceOutput(combined);
            if (structured != null && structured.hasAny()) {
                pooled.source = structured.source;
                return structured;
            }
            // The echoed marker shows a POSIX-style shell ran the command even though nothing
            // parsed, so a placeholder "connected" line is returned instead of probing router
            // CLIs.
            if (combined != null && combined.contains("===MCA===")) {
                if (!session.isConnected()) return null;
                Metrics generic = new Metrics();
                generic.source = "generic";
                generic.rawLines.add("متصل بالجهاز");
                pooled.source = "generic";
                return generic;
            }

            // Without the marker the echo did not run, so the router CLI is tried next, then the
            // two "display" commands.
            Metrics mikrotik = fetchMikrotik(session);
            if (mikrotik != null) {
                pooled.source = "mikrotik";
                return mikrotik;
            }
            String gpon = exec(session, "display optic", 4000);
            // An empty reply, or one containing "unknown" or "error", means "display optic" was
            // not understood, so "display version" is tried instead.
            if (gpon == null
                    || gpon.trim().isEmpty()
                    || gpon.toLowerCase(java.util.Locale.ROOT).contains("unknown")
                    || gpon.toLowerCase(java.util.Locale.ROOT).contains("error")) {
                gpon = exec(session, "display version", 4000);
            }
            // parseGeneric never returns null; hasAny succeeds only if some plain lines survived
            // its filters.
            Metrics generic = parseGeneric(gpon);
            if (generic.hasAny()) {
                pooled.source = generic.source;
                return generic;
            }
            // If every probe came back empty but the session is still up, a placeholder still
            // marks the device as reachable.
            if (!session.isConnected()) return null;
            Metrics connected = new Metrics();
            connected.source = "generic";
            connected.rawLines.add("متصل بالجهاز");
            pooled.source = "generic";
            return connected;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The resource print must mention "version:" or "uptime:" for the device to count as the
     * router CLI, since a shell answers that command with error text and none of those keys. The
     * registration table may be empty on wired devices; firmware and uptime alone still satisfy
     * hasAny.
     */
    private static Metrics fetchMikrotik(Session session) {
        String resource = exec(session, "/system resource print", 4000);
        if (resource == null || !(resource.contains("version:") || resource.contains("uptime:"))) return null;
        Metrics mikrotik = parseMikrotik(resource, exec(session, "/interface wireless registration-table print", 4000));
        return mikrotik.hasAny() ? mikrotik : null;
    }

    /**
     * The pooled session is evicted first, so the reboot runs on its own fresh session and no
     * pooled session is left pointing at a device that is going down. Credentials are tried in
     * remembered order, and only an "auth" failure moves on to the next one.
     */
    static void reboot(String host, List<Cred> credsIn, String source) throws MonitorException {
        String cleanHost = checkedHost(host);
        List<Cred> creds = usableCreds(credsIn);
        evict(cleanHost);
        MonitorException last = null;
        for (Cred cred : orderCreds(cleanHost, creds)) {
            try {
                rebootWith(cleanHost, cred, source);
                return;
            } catch (MonitorException e) {
                last = e;
                if (!"auth".equals(last.category)) throw e;
            }
        }
        throw last == null ? new MonitorException("auth", "بيانات دخول الجهاز مرفوضة") : last;
    }

    /**
     * Each outcome is decided from the reply text. A source of "mikrotik" goes straight to the
     * shell-based reboot.
     */
    private static void rebootWith(String host, Cred cred, String source) throws MonitorException {
        Session session = null;
        try {
            session = connect(host, cred);
            if ("mikrotik".equals(source)) {
                rebootMikrotik(session);
                return;
            }
            // A null reply means the session dropped, which counts as the reboot having started.
            String output = execReboot(session, "reboot");
            if (output == null) return;
            String normalized = output.toLowerCase(java.util.Locale.ROOT);
            // Parse errors or a confirmation prompt mean a router CLI received the bare "reboot",
            // so the interactive shell path sends the proper command and answers the prompt.
            if (normalized.contains("bad command")
                    || normalized.contains("syntax error")
                    || normalized.contains("no such command")
                    || normalized.contains("reboot, yes")) {
                rebootMikrotik(session);
                return;
            }
            // A missing command or missing rights gets one more try in the background with a
            // sentinel echo. A reply without the sentinel is treated as a refusal; a null reply,
            // meaning the session dropped, counts as success.
            if (normalized.contains("not found")
                    || normalized.contains("permission denied")
                    || normalized.contains("must be root")
                    || normalized.contains("operation not permitted")) {
                String sent = execReboot(session, "nohup reboot >/dev/null 2>&1 & echo __REBOOT_SENT__");
                if (sent != null && !sent.contains("__REBOOT_SENT__")) {
                    throw new MonitorException("error", "الجهاز رفض امر اعادة التشغيل");
                }
            }
        } catch (MonitorException e) {
            throw e;
        } catch (Exception e) {
            throw categorize(e);
        } finally {
            // The session is closed on every path because it was never pooled.
            if (session != null) {
                try {
                    session.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads a short reboot confirmation without letting a session that is going down block the caller.
     * Null means the session went down, which counts as a reboot under way.
     */
    private static String execReboot(Session session, String command) {
        // Reads for at most 6 s and gives up on more output past 8 KB. Whenever the session drops,
        // null is returned. After the channel closes it waits 400 ms more, because a reboot often
        // closes the channel just before the session itself goes down.
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(3000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            long deadline = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < deadline) {
                while (in.available() > 0) {
                    int read = in.read(buffer, 0, buffer.length);
                    if (read < 0) break;
                    out.write(buffer, 0, read);
                    // Leaves only the inner drain; the outer loop keeps checking the session and
                    // channel until the deadline.
                    if (out.size() > 8192) break;
                }
                if (!session.isConnected()) return null;
                if (channel.isClosed()) {
                    Thread.sleep(400);
                    if (!session.isConnected()) return null;
                    break;
                }
                Thread.sleep(80);
            }
            String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // stderr is appended, so messages such as "permission denied" reach the checks in
            // rebootWith.
            if (err.size() > 0) output += new String(err.toByteArray(), StandardCharsets.UTF_8);
            return output;
        } catch (Exception e) {
            // Errors that show the link has gone are treated as a reboot under way and return
            // null. Any other error returns "", which rebootWith passes through as a reboot with
            // no complaint.
            if (!session.isConnected()) return null;
            String message = e.getMessage() == null
                    ? ""
                    : e.getMessage().toLowerCase(java.util.Locale.ROOT);
            if (message.contains("eof") || message.contains("broken pipe")
                    || message.contains("connection reset")
                    || message.contains("session is down")) {
                return null;
            }
            return "";
        } finally {
            if (channel != null) {
                try {
                    channel.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Uses an interactive shell because the router asks for confirmation and the answer must go to
     * the same stream. It succeeds when a y/n style prompt appears and is answered, or when the
     * session closes after "reboot" shows in the transcript. Eight seconds without either throws
     * "error".
     */
    private static void rebootMikrotik(Session session) throws MonitorException {
        ChannelShell shell = null;
        try {
            shell = (ChannelShell) session.openChannel("shell");
            InputStream in = shell.getInputStream();
            OutputStream out = shell.getOutputStream();
            shell.connect(3000);
            out.write("/system reboot\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            StringBuilder transcript = new StringBuilder();
            long deadline = System.currentTimeMillis() + 8000;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < deadline) {
                while (in.available() > 0) {
                    int read = in.read(buffer, 0, buffer.length);
                    if (read < 0) break;
                    // The transcript is capped at 8192 chars, but reading goes on so the channel
                    // buffer keeps draining.
                    if (transcript.length() < 8192) {
                        transcript.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                    }
                }
                if (!session.isConnected() || shell.isClosed()) {
                    if (transcript.toString().toLowerCase(java.util.Locale.ROOT).contains("reboot")) return;
                    break;
                }
                String lower = transcript.toString().toLowerCase(java.util.Locale.ROOT);
                if (lower.contains("reboot, yes")
                        || lower.contains("[y/n]")
                        || lower.contains("(y/n)")
                        || lower.contains("yes/no")) {
                    out.write("y\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // The 1.5 s pause gives the answer time to reach the device before the finally
                    // block disconnects the shell.
                    Thread.sleep(1500);
                    return;
                }
                Thread.sleep(80);
            }
            throw new MonitorException("error", "الجهاز ما أكد اعادة التشغيل");
        } catch (MonitorException e) {
            throw e;
        } catch (Exception e) {
            // An exception after the session has dropped is read as the reboot taking effect, not
            // as a failure.
            if (!session.isConnected()) return;
            throw categorize(e);
        } finally {
            if (shell != null) {
                try {
                    shell.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Default 8 s read budget.
     */
    private static String exec(Session session, String command) {
        return exec(session, command, 8000);
    }

    /** Stops reading at a hard deadline so one stuck command cannot block the whole monitor. */
    private static String exec(Session session, String command, long timeoutMs) {
        // Default output size limit of 64 KB.
        return exec(session, command, timeoutMs, 65536);
    }

    /**
     * Never throws and never returns null; any failure gives "". Output is stdout, or stderr when
     * stdout is blank. Reaching the deadline returns whatever arrived so far, so callers may get
     * partial text.
     */
    private static String exec(Session session, String command, long timeoutMs, int maxBytes) {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            // The channel connect timeout is clamped to 300..3000 ms: timeoutMs 7000 gives 3000,
            // 2500 gives 2500, and 0 gives 300. The read deadline starts after the channel
            // connects.
            channel.connect((int) Math.max(300, Math.min(3000, timeoutMs)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                while (in.available() > 0) {
                    int read = in.read(buffer, 0, buffer.length);
                    if (read < 0) break;
                    out.write(buffer, 0, read);
                    if (out.size() > maxBytes) break;
                }
                // Once the channel closes, the remaining buffered bytes are drained before
                // stopping, so output written just before the command exited is kept.
                if (channel.isClosed()) {
                    while (in.available() > 0 && out.size() <= maxBytes) {
                        int read = in.read(buffer, 0, buffer.length);
                        if (read < 0) break;
                        out.write(buffer, 0, read);
                    }
                    break;
                }
                // Polls every 25 ms rather than blocking on read, so the deadline is checked even
                // when the device sends nothing.
                Thread.sleep(25);
            }
            String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // The stderr fallback lets texts such as "bad command" reach the probes that look for
            // them.
            if (output.trim().isEmpty() && err.size() > 0) {
                output = new String(err.toByteArray(), StandardCharsets.UTF_8);
            }
            return output;
        } catch (Exception ignored) {
            return "";
        } finally {
            if (channel != null) {
                try {
                    channel.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds one lowercase string from the exception's message and its direct cause's message,
     * then matches it in order: auth, timeout, refused, unreachable, otherwise error. JSch's "Auth
     * fail" maps to "auth", and a wrapped "Connection refused" maps to "refused".
     */
    private static MonitorException categorize(Exception e) {
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(java.util.Locale.ROOT);
        Throwable cause = e.getCause();
        String causeMsg = cause == null || cause.getMessage() == null
                ? ""
                : cause.getMessage().toLowerCase(java.util.Locale.ROOT);
        String all = msg + " " + causeMsg;
        if (all.contains("auth fail") || all.contains("authentication")) {
            return new MonitorException("auth", "بيانات دخول الجهاز مرفوضة");
        }
        if (all.contains("timeout") || all.contains("timed out")) {
            return new MonitorException("timeout", "انتهت مهلة الاتصال بالجهاز");
        }
        if (all.contains("connection refused") || all.contains("refused")) {
            return new MonitorException("refused", "الجهاز رفض الاتصال (SSH مقفل؟)");
        }
        if (all.contains("no route") || all.contains("unreachable") || all.contains("unknownhost")) {
            return new MonitorException("unreachable", "الجهاز غير قابل للوصول من الشبكة");
        }
        return new MonitorException("error", "تعذر الاتصال بالجهاز");
    }

    /** Converts {@code /proc/net/dev} rows into rx/tx byte counters per interface. */
    static Map<String, long[]> parseProcNetDev(String output) {
        // Maps each interface to {receive bytes, transmit bytes}: the first and ninth numbers
        // after the colon. For example, "  eth0: 1234 10 0 0 0 0 0 0 5678 12 ..." gives eth0 to
        // [1234, 5678].
        Map<String, long[]> map = new LinkedHashMap<>();
        if (output == null) return map;
        for (String line : output.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            // The two header lines and the section markers have no colon, so they are skipped
            // here.
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim();
            if (name.isEmpty() || name.contains(" ") || name.contains("|")) continue;
            String[] tokens = line.substring(colon + 1).trim().split("\\s+");
            // Rows with fewer than nine numbers, and rows whose numbers fail to parse, are dropped
            // without affecting other rows.
            if (tokens.length < 9) continue;
            try {
                map.put(
                        name,
                        new long[] {
                            Long.parseUnsignedLong(tokens[0]), Long.parseUnsignedLong(tokens[8])
                        });
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    /**
     * Uses the operational wireless interface when it exists, otherwise the first useful wired LAN
     * interface. The loopback interface is excluded. Never sums all interfaces.
     */
    static Counters chooseCounters(Map<String, long[]> stats) {
        // Takes a single interface by fixed priority: wireless and ppp names first, in the listed
        // order, then wired ones, with br0 last. For example, {eth0, ath0} picks ath0. No match
        // returns null, which sampleInternal treats as "not a Linux device".
        if (stats == null || stats.isEmpty()) return null;
        for (String name : new String[] {"ath0", "wlan0", "ath1", "wlan1", "wifi0", "ppp0"}) {
            long[] entry = stats.get(name);
            // Wireless and ppp counters are used as read: receive is the subscriber's download.
            if (entry != null) return counters(name, entry[0], entry[1]);
        }
        for (String name : new String[] {"eth0", "eth1", "eth2", "br0"}) {
            long[] entry = stats.get(name);
            if (entry != null) {
                // Wired counters are swapped: the device's TX counts as subscriber download.
                return counters(name, entry[1], entry[0]);
            }
        }
        return null;
    }

    private static Counters counters(String name, long down, long up) {
        Counters counters = new Counters();
        counters.iface = name;
        counters.downBytes = down;
        counters.upBytes = up;
        return counters;
    }

    /** 32-bit-safe counter delta. Negative means no valid previous byte sample. */
    static double deltaMbps(long previousBytes, long currentBytes, long elapsedMs) {
        // Handles one wrap of a 32-bit counter. For example, a previous value of 4294960000, a
        // current value of 1000 and 1000 ms elapsed give a delta of 8296 bytes, or about 0.066
        // Mbps. A wrap of a larger counter yields a negative delta and -1.
        if (elapsedMs <= 0) return -1;
        long delta;
        if (currentBytes >= previousBytes) {
            delta = currentBytes - previousBytes;
        } else {
            delta = currentBytes + 4294967296L - previousBytes;
            if (delta < 0) return -1;
        }
        // The ceiling is 1,562,500,000 bytes per second; with 2000 ms elapsed, any delta above
        // 3,125,000,000 bytes gives -1.
        double seconds = elapsedMs / 1000.0;
        // A 12.5 Gbps ceiling is already unrealistic and catches counter resets.
        if (delta > 1_562_500_000L * seconds) return -1;
        return delta * 8.0 / seconds / 1_000_000.0;
    }

    /** Parses MikroTik's direct traffic sample; one absolute sample is useful from the beginning. */
    static LiveReading parseMikrotikTraffic(String output, String iface) {
        // Both rx and tx values must be present; otherwise null, and sampleInternal tries the next
        // interface. The captured numbers are treated as bits per second and divided by 1,000,000.
        if (output == null) return null;
        java.util.regex.Matcher rx =
                java.util.regex.Pattern.compile("rx-bits-per-second:\\s*([0-9.]+)").matcher(output);
        java.util.regex.Matcher tx =
                java.util.regex.Pattern.compile("tx-bits-per-second:\\s*([0-9.]+)").matcher(output);
        if (!rx.find() || !tx.find()) return null;
        Double rxBps = parseDoubleOrNull(rx.group(1));
        Double txBps = parseDoubleOrNull(tx.group(1));
        if (rxBps == null || txBps == null) return null;
        LiveReading reading = new LiveReading();
        // On wlan interfaces rx is download; on wired interfaces the directions are swapped.
        if (iface.startsWith("wlan")) {
            reading.directDownMbps = rxBps / 1_000_000.0;
            reading.directUpMbps = txBps / 1_000_000.0;
        } else {
            reading.directDownMbps = txBps / 1_000_000.0;
            reading.directUpMbps = rxBps / 1_000_000.0;
        }
        return reading;
    }

    /** Shows small rates in Kbps instead of rounding them to zero. */
    static String formatLiveRate(double mbps) {
        // -1 gives a dash, 0.05 gives "50 Kbps", 0 gives "0.0 Mbps", 12.34 gives "12.3 Mbps", and
        // 250.4 gives "250 Mbps". Values from 100 up are clamped to 999.9 before formatting, so
        // 1500 shows as "1000 Mbps".
        if (mbps < 0) return "—";
        if (mbps > 0 && mbps < 0.1) return String.format(Locale.US, "%.0f Kbps", mbps * 1000.0);
        if (mbps >= 100) return String.format(Locale.US, "%.0f Mbps", Math.min(mbps, 999.9));
        return String.format(Locale.US, "%.1f Mbps", mbps);
    }

    /** Parses the combined output of mca-status, LAN sysfs, ethtool, /etc/version and iwconfig. */
    static Metrics parseDeviceOutput(String output) {
        // Null or blank output gives null, so fetchOnSession moves on to the next probe.
        if (output == null || output.trim().isEmpty()) return null;
        // Each section ends at the next marker in COMBINED_COMMAND's order; if that marker is
        // missing, the section runs to the end of the output and takes in the sections after it.
        String mca = section(output, "===MCA===", "===SYS===");
        String sys = section(output, "===SYS===", "===ETH===");
        String eth = section(output, "===ETH===", "===VER===");
        String ver = section(output, "===VER===", "===IW===");
        String iw = section(output, "===IW===", null);

        // None of the MCA, SYS or IW markers means the text came from a direct mca-status call, so
        // it is parsed whole.
        if (mca == null && sys == null && iw == null) {
            return parseMcaStatus(output); // Output without section markers is plain mca-status.
        }

        // Base readings come from mca-status, else from iwconfig, else from an empty "generic"
        // record, so the LAN and version sections can still fill it.
        Metrics metrics = parseMcaStatus(mca);
        if (metrics == null) metrics = parseIwconfig(iw);
        if (metrics == null) {
            metrics = new Metrics();
            metrics.source = "generic";
        }

        // sysfs runs before ethtool because applyEthtool only fills a speed while lanMbps is still
        // null, which makes sysfs the stronger source.
        applySysfsLan(sys, metrics);
        applyEthtool(eth, metrics);

        if (metrics.firmware.isEmpty() && ver != null && !ver.trim().isEmpty()) {
            // Only the first token of /etc/version is used.
            metrics.firmware = prettyFirmware(ver.trim().split("\\s+")[0]);
        }

        // iwconfig fills only fields that are still unset, except ESSID and AP MAC, which replace
        // the mca-status values whenever iwconfig reports them.
        Metrics iwMetrics = parseIwconfig(iw);
        if (iwMetrics != null) {
            if (metrics.txMbps == null) metrics.txMbps = iwMetrics.txMbps;
            if (metrics.rxMbps == null) metrics.rxMbps = iwMetrics.rxMbps;
            if (metrics.signalDbm == null) metrics.signalDbm = iwMetrics.signalDbm;
            if (metrics.noiseDbm == null) metrics.noiseDbm = iwMetrics.noiseDbm;
            if (metrics.ccqPercent == null) metrics.ccqPercent = iwMetrics.ccqPercent;
            if (metrics.uptimeSeconds < 0) metrics.uptimeSeconds = iwMetrics.uptimeSeconds;
            if (metrics.firmware.isEmpty()) metrics.firmware = iwMetrics.firmware;
            if (!iwMetrics.apEssid.isEmpty()) metrics.apEssid = iwMetrics.apEssid;
            if (!iwMetrics.apMac.isEmpty()) metrics.apMac = iwMetrics.apMac;
        }
        return metrics.hasAny() ? metrics : null;
    }

    /**
     * Returns null when the start marker is absent and the text after it otherwise, which may be
     * empty. The end marker is searched only after the start, and a missing end runs to the end of
     * the output.
     */
    private static String section(String output, String start, String end) {
        int startIndex = output.indexOf(start);
        if (startIndex < 0) return null;
        int contentStart = startIndex + start.length();
        int endIndex = end == null ? output.length() : output.indexOf(end, contentStart);
        return output.substring(contentStart, endIndex < 0 ? output.length() : endIndex);
    }

    /** Applies normalized SYS rows. A bare link-state token is accepted only for legacy/test compatibility. */
    static void applySysfsLan(String sys, Metrics metrics) {
        // Only eth<digits> rows count. A CARRIER=1 row marks the link up and keeps the highest
        // standard speed among up rows; CARRIER=0 only records that a state is known; a row with
        // no carrier but a standard speed counts as up if nothing else was up. For example, eth0
        // SPEED=100 CARRIER=1 with eth1 SPEED=-1 CARRIER=0 gives plugged, 100 Mbps.
        if (sys == null) return;
        boolean sawInterface = false;
        boolean hasState = false;
        Integer connectedSpeed = null;
        boolean connected = false;
        for (String rawLine : sys.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            String iface;
            Integer speed = null;
            String carrier = null;
            if (line.contains("IFACE=")) {
                iface = null;
                for (String token : line.split("\\s+")) {
                    if (token.startsWith("IFACE=")) iface = token.substring(6);
                    else if (token.startsWith("SPEED=")) speed = parseIntOrNull(token.substring(6));
                    else if (token.startsWith("CARRIER=")) {
                        carrier = token.substring(8);
                        if (carrier.isEmpty()) carrier = null;
                    }
                }
            } else {
                // The older bare format is "eth0 1000 1", or two tokens where a 0 or 1 is read as
                // carrier, so "eth0 1" means up, and any other number as speed, so "eth0 100"
                // means 100 Mbps.
                String[] tokens = line.split("\\s+");
                iface = tokens[0];
                if (tokens.length >= 3) {
                    speed = parseIntOrNull(tokens[1]);
                    carrier = tokens[2];
                } else if (tokens.length == 2) {
                    Integer maybeSpeed = parseIntOrNull(tokens[1]);
                    if (maybeSpeed != null && (maybeSpeed == 0 || maybeSpeed == 1)) {
                        carrier = tokens[1];
                    } else {
                        speed = maybeSpeed;
                    }
                }
            }
            if (iface == null || !iface.matches("eth\\d+")) continue;
            sawInterface = true;
            // Non-standard values such as -1 for a down link are dropped before any state is
            // decided.
            if (!Metrics.validLanSpeed(speed)) speed = null;
            if ("1".equals(carrier)) {
                hasState = true;
                connected = true;
                if (speed != null && (connectedSpeed == null || speed > connectedSpeed)) connectedSpeed = speed;
            } else if ("0".equals(carrier)) {
                hasState = true;
            } else if (speed != null && !connected) {
                hasState = true;
                connected = true;
                connectedSpeed = speed;
            }
        }
        // With no eth rows, or rows that said nothing, the metrics are left exactly as mca-status
        // set them.
        if (!sawInterface || (!hasState && connectedSpeed == null)) return;
        // If any port is up, the LAN is plugged. An existing speed from mca-status is kept only if
        // it is standard. With no port up, the LAN is unplugged and the speed is cleared, even if
        // mca-status reported one.
        if (connected) {
            metrics.lanPlugged = Boolean.TRUE;
            if (connectedSpeed != null) metrics.lanMbps = connectedSpeed;
            else if (!Metrics.validLanSpeed(metrics.lanMbps)) metrics.lanMbps = null;
        } else {
            metrics.lanPlugged = Boolean.FALSE;
            metrics.lanMbps = null;
        }
    }

    /** ethtool is authoritative only when it returns an explicit link state or concrete speed. */
    static void applyEthtool(String eth, Metrics metrics) {
        // Everything is matched in lower case, so "Speed: 1000Mb/s" and "Link detected: yes" both
        // match. "Link detected: no" cannot override a plug state that sysfs already set to true.
        if (eth == null || eth.trim().isEmpty()) return;
        String lower = eth.toLowerCase(Locale.ROOT);
        java.util.regex.Matcher speed =
                java.util.regex.Pattern.compile("speed:\\s*(\\d+)\\s*mb/s").matcher(lower);
        boolean linkYes = lower.contains("link detected: yes");
        if (lower.contains("link detected: no") && !Boolean.TRUE.equals(metrics.lanPlugged)) {
            metrics.lanPlugged = Boolean.FALSE;
            metrics.lanMbps = null;
        } else if (speed.find()) {
            int parsed = Integer.parseInt(speed.group(1));
            // A speed only fills a gap: it needs a standard value, no speed set yet, and a port
            // not already known to be unplugged. It also marks the port plugged.
            if (Metrics.validLanSpeed(parsed) && metrics.lanMbps == null && !Boolean.FALSE.equals(metrics.lanPlugged)) {
                metrics.lanMbps = parsed;
                metrics.lanPlugged = Boolean.TRUE;
            }
        } else if (linkYes && metrics.lanPlugged == null) {
            // Cable is connected but driver does not report speed; leave Mbps unknown.
            metrics.lanPlugged = Boolean.TRUE;
        }
    }

    /** Parses Ubiquiti {@code mca-status} key=value or key:value output. */
    static Metrics parseMcaStatus(String output) {
        // Returns null unless a signal, ccq, firmware or device-name keyword appears, so unrelated
        // text lets callers fall back to other parsers.
        if (output == null) return null;
        String lower = output.toLowerCase(Locale.ROOT);
        if (!lower.contains("signal")
                && !lower.contains("ccq")
                && !lower.contains("fwversion")
                && !lower.contains("devicename")
                && !lower.contains("firmware")) {
            return null;
        }

        Metrics metrics = new Metrics();
        metrics.source = "ubiquiti";
        // Braces and commas become line breaks so JSON-like output is read line by line, like
        // key=value text.
        String flattened = output.replace('{', '\n').replace('}', '\n').replace(',', '\n');
        for (String rawLine : flattened.split("\\r?\\n")) {
            String line = rawLine.trim();
            int equals = line.indexOf('=');
            int colon = line.indexOf(':');
            // '=' is the separator when it appears after the first character; otherwise the first
            // ':'. A MAC value such as "00:11:22:33:44:55" therefore stays whole after the key's
            // colon.
            int separator = equals > 0 ? equals : colon;
            if (separator <= 0) continue;
            // Quotes, underscores, dashes and spaces are removed and the key is lower-cased, so
            // "\"signal_dbm\"" and "Signal-dBm" both become "signaldbm".
            String key = line.substring(0, separator)
                    .trim()
                    .replace("\"", "")
                    .replace("'", "")
                    .toLowerCase(Locale.ROOT)
                    .replace("_", "")
                    .replace("-", "")
                    .replace(" ", "");
            String value = line.substring(separator + 1)
                    .trim()
                    .replace("\"", "")
                    .replace("'", "")
                    .trim();
            switch (key) {
                case "signal":
                case "signaldbm":
                case "rssi":
                    // In every case below, the first value seen for a field wins.
                    if (metrics.signalDbm == null) metrics.signalDbm = parseIntOrNull(value);
                    break;
                case "noise":
                case "noisedbm":
                    if (metrics.noiseDbm == null) metrics.noiseDbm = parseIntOrNull(value);
                    break;
                case "ccq":
                    Double ccq = parseDoubleOrNull(value);
                    if (ccq != null && metrics.ccqPercent == null) {
                        // Values above 100 are taken as tenths of a percent: 955 becomes 95.5.
                        metrics.ccqPercent = ccq > 100 ? ccq / 10.0 : ccq;
                    }
                    break;
                case "txrate":
                case "txspeed":
                case "txmbps":
                case "tx":
                    if (metrics.txMbps == null) metrics.txMbps = parseDoubleOrNull(value);
                    break;
                case "rxrate":
                case "rxspeed":
                case "rxmbps":
                case "rx":
                    if (metrics.rxMbps == null) metrics.rxMbps = parseDoubleOrNull(value);
                    break;
                case "lanspeed":
                case "ethspeed":
                case "lanspeedmbps":
                case "eth0speed":
                    Integer legacySpeed = parseIntOrNull(value);
                    // Unlike the other speed keys, these also keep 0 or negative values, so
                    // lanDisconnected can report a dead port: lanspeed=0 gives lanMbps 0.
                    if (legacySpeed != null && metrics.lanMbps == null
                            && (Metrics.validLanSpeed(legacySpeed) || legacySpeed <= 0)) {
                        metrics.lanMbps = legacySpeed;
                    }
                    break;
                case "speed":
                    Integer genericSpeed = parseIntOrNull(value);
                    if (Metrics.validLanSpeed(genericSpeed) && metrics.lanMbps == null) metrics.lanMbps = genericSpeed;
                    break;
                case "lanplugged":
                case "plugged":
                case "ethplugged":
                case "lanlink":
                case "ethlink":
                case "carrier":
                    if (metrics.lanPlugged == null) {
                        String normalized = value.toLowerCase(Locale.ROOT);
                        // Any value starting with 1, true, yes or up counts as plugged; anything
                        // else, such as "0" or "down", sets false.
                        metrics.lanPlugged = normalized.startsWith("1")
                                || normalized.startsWith("true")
                                || normalized.startsWith("yes")
                                || normalized.startsWith("up");
                    }
                    break;
                case "uptime":
                case "uptimeseconds":
                    Double uptime = parseDoubleOrNull(value);
                    // A fractional uptime is truncated: 123.9 becomes 123.
                    if (uptime != null && metrics.uptimeSeconds < 0) metrics.uptimeSeconds = uptime.longValue();
                    break;
                case "devicename":
                case "hostname":
                    if (metrics.deviceName.isEmpty()) metrics.deviceName = value;
                    break;
                case "fwversion":
                case "firmware":
                case "version":
                case "fw":
                    if (metrics.firmware.isEmpty() && !value.isEmpty()) {
                        metrics.firmware = prettyFirmware(value.split("\\s+")[0]);
                    }
                    break;
                case "platform":
                case "model":
                    if (metrics.platform.isEmpty()) metrics.platform = value;
                    break;
                case "essid":
                case "ssid":
                    // An ESSID longer than 64 chars is ignored here rather than truncated, and a
                    // later key may still supply one.
                    if (metrics.apEssid.isEmpty() && !value.isEmpty() && value.length() <= 64) {
                        metrics.apEssid = value;
                    }
                    break;
                case "apmac":
                case "bssid":
                case "apbssid":
                case "associatedapmac":
                    if (metrics.apMac.isEmpty()) metrics.apMac = SectorMatch.normalizeMac(value);
                    break;
                default:
                    break;
            }
        }
        return metrics;
    }

    /** Converts a device version string into a short firmware label. */
    static String prettyFirmware(String raw) {
        // Uses the first whitespace token. "AB.v1.2.3" gives "AB v1.2.3", with the letters
        // upper-cased and the v lower-cased. A bare version such as "1.2.3-rc1" gives "1.2.3".
        // With no version shape, the text before the first dash is kept, so "abc-def" gives "abc".
        if (raw == null) return "";
        String value = raw.trim().split("\\s+")[0];
        java.util.regex.Matcher prefixed = java.util.regex.Pattern.compile(
                        "^([A-Za-z]{1,4})[.\\- ]?([vV]\\d+(?:\\.\\d+){1,3})")
                .matcher(value);
        if (prefixed.find()) {
            return prefixed.group(1).toUpperCase(Locale.US) + " "
                    + prefixed.group(2).toLowerCase(Locale.US);
        }
        java.util.regex.Matcher versionOnly = java.util.regex.Pattern.compile("^([vV]?\\d+(?:\\.\\d+){1,3})")
                .matcher(value);
        if (versionOnly.find()) return versionOnly.group(1);
        int dash = value.indexOf('-');
        return dash > 0 ? value.substring(0, dash) : value;
    }

    /** Short firmware label: keeps a leading word and shortens the version after it. */
    static String shortFirmware(String source) {
        // For example, "ROS 7.12.1" keeps "ROS" and runs prettyFirmware on the rest, giving "ROS
        // 7.12.1"; input without a space goes straight to prettyFirmware.
        if (source == null || source.isEmpty()) return "";
        String trimmed = source.trim();
        int firstSpace = trimmed.indexOf(' ');
        if (firstSpace > 0) {
            String leadingWord = trimmed.substring(0, firstSpace);
            String version = prettyFirmware(trimmed.substring(firstSpace + 1).trim());
            return leadingWord + " " + version;
        }
        return prettyFirmware(trimmed);
    }

    static Metrics parseMikrotik(String resource, String wireless) {
        // Always returns a record tagged "mikrotik"; hasAny decides later whether it counts as a
        // reading.
        Metrics metrics = new Metrics();
        metrics.source = "mikrotik";
        if (resource != null) {
            for (String rawLine : resource.split("\\r?\\n")) {
                String line = rawLine.trim();
                if (line.startsWith("uptime:"))
                    metrics.uptimeSeconds =
                            parseMikrotikUptime(line.substring("uptime:".length()).trim());
                else if (line.startsWith("version:")) {
                    // Only the first token of the version is kept, so "7.12.1 (stable)" becomes
                    // "ROS 7.12.1".
                    String version = line.substring("version:".length()).trim();
                    int space = version.indexOf(' ');
                    if (space > 0) version = version.substring(0, space);
                    metrics.firmware = "ROS " + version;
                } else if (line.startsWith("board-name:"))
                    metrics.deviceName = line.substring("board-name:".length()).trim();
            }
        }
        // Each pattern takes its first match only, so with several registered peers the values
        // come from the first entry in the table.
        if (wireless != null) {
            java.util.regex.Matcher signal = java.util.regex.Pattern.compile("signal-strength=(-?\\d+)")
                    .matcher(wireless);
            if (signal.find()) metrics.signalDbm = parseIntOrNull(signal.group(1));
            java.util.regex.Matcher tx = java.util.regex.Pattern.compile("tx-rate=\"?([0-9.]+)\\s*Mbps")
                    .matcher(wireless);
            if (tx.find()) metrics.txMbps = parseDoubleOrNull(tx.group(1));
            java.util.regex.Matcher rx = java.util.regex.Pattern.compile("rx-rate=\"?([0-9.]+)\\s*Mbps")
                    .matcher(wireless);
            if (rx.find()) metrics.rxMbps = parseDoubleOrNull(rx.group(1));
            java.util.regex.Matcher ccq = java.util.regex.Pattern.compile("ccq=(\\d+)%").matcher(wireless);
            if (ccq.find()) metrics.ccqPercent = parseDoubleOrNull(ccq.group(1));
            java.util.regex.Matcher uptime = java.util.regex.Pattern.compile("uptime=([0-9a-z]+)")
                    .matcher(wireless);
            // Link uptime is used only when the resource print gave no system uptime.
            if (uptime.find() && metrics.uptimeSeconds < 0)
                metrics.uptimeSeconds = parseMikrotikUptime(uptime.group(1));
        }
        return metrics;
    }

    static long parseMikrotikUptime(String value) {
        // Sums every number-unit pair: "1w2d3h4m5s" gives 604800 + 172800 + 10800 + 240 + 5 =
        // 788645. Text with no such pair, such as "00:12:30", returns -1.
        if (value == null) return -1;
        long seconds = 0;
        boolean matched = false;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d+)([wdhms])").matcher(value.trim().toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            matched = true;
            long amount = Long.parseLong(matcher.group(1));
            switch (matcher.group(2)) {
                case "w":
                    seconds += amount * 7 * 86_400;
                    break;
                case "d":
                    seconds += amount * 86_400;
                    break;
                case "h":
                    seconds += amount * 3_600;
                    break;
                case "m":
                    seconds += amount * 60;
                    break;
                default:
                    seconds += amount;
            }
        }
        return matched ? seconds : -1;
    }

    static Metrics parseIwconfig(String output) {
        // Returns null unless one of the three iwconfig keywords appears, which keeps unrelated
        // text from becoming a generic reading.
        if (output == null || output.trim().isEmpty()) return null;
        if (!output.contains("Signal level") && !output.contains("Bit Rate") && !output.contains("ESSID")) {
            return null;
        }
        Metrics metrics = new Metrics();
        metrics.source = "generic";

        java.util.regex.Matcher essid = java.util.regex.Pattern.compile("ESSID:\"([^\"]*)\"").matcher(output);
        if (essid.find() && !essid.group(1).trim().isEmpty()) {
            metrics.apEssid = essid.group(1).trim();
            // Unlike parseMcaStatus, an over-long ESSID is truncated to 64 chars here.
            if (metrics.apEssid.length() > 64) metrics.apEssid = metrics.apEssid.substring(0, 64);
        }

        java.util.regex.Matcher ap = java.util.regex.Pattern.compile("Access Point:\\s*([0-9A-Fa-f:]{17})")
                .matcher(output);
        if (ap.find()) metrics.apMac = SectorMatch.normalizeMac(ap.group(1));

        java.util.regex.Matcher signal =
                java.util.regex.Pattern.compile("Signal level[=:]\\s*(-?\\d+)").matcher(output);
        if (signal.find()) metrics.signalDbm = parseIntOrNull(signal.group(1));

        java.util.regex.Matcher noise =
                java.util.regex.Pattern.compile("Noise level[=:]\\s*(-?\\d+)").matcher(output);
        if (noise.find()) metrics.noiseDbm = parseIntOrNull(noise.group(1));

        java.util.regex.Matcher rate = java.util.regex.Pattern.compile("Bit Rate[=:]\\s*([0-9.]+)\\s*Mb/s")
                .matcher(output);
        // iwconfig reports a single bit rate, so it is used for both directions.
        if (rate.find()) {
            metrics.txMbps = parseDoubleOrNull(rate.group(1));
            metrics.rxMbps = metrics.txMbps;
        }
        java.util.regex.Matcher quality =
                java.util.regex.Pattern.compile("Link Quality[=:]\\s*(\\d+)/(\\d+)").matcher(output);
        // Link Quality becomes a percentage: "40/70" gives about 57.1; a zero maximum is skipped
        // to avoid dividing by zero.
        if (quality.find()) {
            double used = Double.parseDouble(quality.group(1));
            double max = Double.parseDouble(quality.group(2));
            if (max > 0) {
                metrics.ccqPercent = used * 100 / max;
            }
        }
        java.util.regex.Matcher speed =
                java.util.regex.Pattern.compile("Speed:\\s*(\\d+)\\s*Mb/s").matcher(output);
        // These ethtool-style lines fill the LAN fields when the same text also contains them;
        // "Link detected: no" is used only when there is no speed line.
        if (speed.find()) {
            Integer lanSpeed = parseIntOrNull(speed.group(1));
            if (Metrics.validLanSpeed(lanSpeed)) {
                metrics.lanMbps = lanSpeed;
                metrics.lanPlugged = Boolean.TRUE;
            }
        } else if (output.contains("Link detected: no")) {
            metrics.lanPlugged = false;
        }

        // Two extra line shapes are recognized: two decimals, as in /proc/uptime, where the first
        // becomes uptime seconds, and a two-letter prefix with a dotted v-version, which becomes
        // firmware.
        for (String rawLine : output.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.matches("^\\d+\\.\\d+\\s+\\d+\\.\\d+$")) {
                Double up = parseDoubleOrNull(line.split("\\s+")[0]);
                if (up != null) metrics.uptimeSeconds = up.longValue();
            } else if (line.matches("^[A-Z]{2}\\.[vV][0-9.]+.*")) {
                metrics.firmware = prettyFirmware(line.split("\\s+")[0]);
            }
        }
        return metrics;
    }

    static Metrics parseGeneric(String output) {
        // Never returns null. It keeps at most four trimmed lines of 3 to 64 chars, skipping
        // error-looking lines and dashed separators, so hasAny depends only on what survives.
        Metrics metrics = new Metrics();
        metrics.source = "generic";
        if (output == null) return metrics;
        for (String rawLine : output.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.length() < 3) continue;
            String lower = line.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("unknown command")
                    || lower.contains("error")
                    || lower.contains("invalid")
                    || line.startsWith("---")) continue;
            if (line.length() > 64) line = line.substring(0, 64);
            metrics.rawLines.add(line);
            if (metrics.rawLines.size() >= 4) break;
        }
        return metrics;
    }

    // ===== Deep sector monitoring =====

    /** Time budget for one deep sector or switch read. */
    static final long DETAIL_BUDGET_MS = 15_000;

    /**
     * One deep read of an AP: wireless identity and RF, station table with signal and link quality,
     * per-interface byte counters, and system load. Read-only commands only.
     */
    static SectorSnapshot fetchSector(String host, List<Cred> credsIn) throws MonitorException {
        String clean = checkedHost(host);
        List<Cred> creds = usableCreds(credsIn);
        // One 15 s budget covers connecting, waiting for the lock and running the commands.
        long started = System.currentTimeMillis();
        long deadline = started + DETAIL_BUDGET_MS;
        for (int attempt = 0; attempt < 2; attempt++) {
            Pooled pooled;
            try {
                // A connect failure is rethrown with diagnostics and is not retried; only command
                // failures loop.
                pooled = acquire(clean, creds, deadline);
            } catch (MonitorException e) {
                throw e.withDiag("stage=connect elapsedMs="
                        + (System.currentTimeMillis() - started) + " attempts="
                        + (attempt + 1) + " credSets=" + creds.size() + " category=" + e.category);
            }
            boolean locked = false;
            try {
                // Waits for the lock for up to the remaining budget, so a concurrent read of the
                // same device shows as "busy" instead of two command sequences interleaving.
                locked = pooled.lock.tryLock(Math.max(0, remainingMs(deadline)), java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!locked) {
                throw new MonitorException("busy", "الجهاز مشغول بفحص آخر، جرّب بعد ثواني")
                        .withDiag("stage=lock elapsedMs="
                                + (System.currentTimeMillis() - started) + " attempts="
                                + (attempt + 1) + " credSets=" + creds.size());
            }
            SectorSnapshot snapshot;
            try {
                snapshot = fetchSectorOnSession(pooled, deadline);
            } finally {
                pooled.lock.unlock();
            }
            // Success stamps the time and a diag line made only of counts and the source tag.
            if (snapshot != null) {
                snapshot.fetchedAtMs = System.currentTimeMillis();
                snapshot.diag = "stage=ok elapsedMs=" + (snapshot.fetchedAtMs - started) + " attempts="
                        + (attempt + 1) + " credSets=" + creds.size() + " stations="
                        + snapshot.stations.size() + " ifaces=" + snapshot.ifaces.size() + " source="
                        + snapshot.source;
                touch(pooled);
                return snapshot;
            }
            // A failed read evicts the session. A retry happens only on the first attempt, within
            // 6 s of the start and with at least 5 s left; for example, a failure at 4 s with 11 s
            // left retries, and a failure at 7 s throws "timeout".
            evict(clean, pooled);
            // One retry only; a second hang would double the waiting time in the live UI.
            if (attempt == 1 || System.currentTimeMillis() - started > 6_000 || remainingMs(deadline) < 5000) {
                throw detailTimeout("command", started, attempt + 1, creds.size());
            }
        }
        throw new MonitorException("error", "تعذر الاتصال بالجهاز");
    }

    /** Reads ESSID and wireless MAC from RouterOS {@code /interface wireless print detail}. */
    static SectorSnapshot parseSectorIdentityMikrotik(String wireless) {
        // Takes the first quoted ssid and the first mac-address in the print; null when neither is
        // found.
        if (wireless == null) return null;
        SectorSnapshot snapshot = new SectorSnapshot();
        snapshot.source = "mikrotik";
        snapshot.answered = true;
        java.util.regex.Matcher essid = java.util.regex.Pattern.compile("ssid=\"([^\"]*)\"").matcher(wireless);
        if (essid.find()) snapshot.essid = cap(essid.group(1), 64);
        java.util.regex.Matcher mac = java.util.regex.Pattern.compile("mac-address=([0-9A-Fa-f:]{17})").matcher(wireless);
        if (mac.find()) snapshot.wirelessMac = SectorMatch.normalizeMac(mac.group(1));
        return snapshot.essid.isEmpty() && snapshot.wirelessMac.isEmpty() ? null : snapshot;
    }

    /**
     * Sections follow IDENTITY_COMMAND's order. The ESSID comes from mca-status, then iwconfig.
     * The MAC comes from mca-status, then the iwconfig access point, then the first sysfs address
     * that SectorMatch.normalizeMac turns into a non-empty value. The source stays "" unless
     * mca-status parsed.
     */
    static SectorSnapshot parseSectorIdentityOutput(String output) {
        if (output == null || output.trim().isEmpty()) return null;
        SectorSnapshot snapshot = new SectorSnapshot();
        snapshot.answered = true;
        String mca = section(output, "===MCA===", "===IW===");
        String iw = section(output, "===IW===", "===WMAC===");
        String wmac = section(output, "===WMAC===", null);
        Metrics device = parseMcaStatus(mca);
        if (device != null) {
            snapshot.source = "ubiquiti";
            snapshot.essid = cap(device.apEssid, 64);
            snapshot.wirelessMac = device.apMac;
        }
        if (iw != null) {
            java.util.regex.Matcher essid = java.util.regex.Pattern.compile("ESSID:\"([^\"]*)\"").matcher(iw);
            if (essid.find() && snapshot.essid.isEmpty() && !essid.group(1).trim().isEmpty()) {
                snapshot.essid = cap(essid.group(1), 64);
            }
            java.util.regex.Matcher ap = java.util.regex.Pattern.compile("Access Point:\\s*([0-9A-Fa-f:]{17})").matcher(iw);
            if (ap.find() && snapshot.wirelessMac.isEmpty()) snapshot.wirelessMac = SectorMatch.normalizeMac(ap.group(1));
        }
        if (snapshot.wirelessMac.isEmpty() && wmac != null) {
            java.util.regex.Matcher mac = java.util.regex.Pattern.compile("([0-9A-Fa-f:]{17})").matcher(wmac);
            while (mac.find()) {
                String normalized = SectorMatch.normalizeMac(mac.group(1));
                if (!normalized.isEmpty()) {
                    snapshot.wirelessMac = normalized;
                    break;
                }
            }
        }
        return snapshot.essid.isEmpty() && snapshot.wirelessMac.isEmpty() ? null : snapshot;
    }

    /**
     * Light identity read: current ESSID plus wireless MAC only. Skips station tables, interface
     * counters, and system load. Returns null when neither value is found.
     */
    static SectorSnapshot fetchSectorIdentity(String host, List<Cred> credsIn) throws MonitorException {
        // One 8 s budget covers connect, lock and both probes. The lock wait is 1.5 s, which ends
        // in "busy". A failed read does not evict the session and simply returns null.
        String clean = checkedHost(host);
        List<Cred> creds = usableCreds(credsIn);
        long deadline = System.currentTimeMillis() + 8000;
        Pooled pooled = acquire(clean, creds, deadline);
        boolean locked = false;
        try {
            locked = pooled.lock.tryLock(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!locked) {
            throw new MonitorException("busy", "الجهاز مشغول بفحص آخر");
        }
        SectorSnapshot snapshot;
        try {
            // The shell probe is skipped for a session already tagged "mikrotik", since that CLI
            // would not run it.
            if (!"mikrotik".equals(pooled.source)) {
                snapshot = parseSectorIdentityOutput(
                        exec(pooled.session, IDENTITY_COMMAND, cappedTimeout(deadline, 5000), 262144));
                // A shell answer without mca-status data gets the "generic" tag here.
                if (snapshot != null && snapshot.source.isEmpty()) snapshot.source = "generic";
            } else {
                snapshot = null;
            }
            // The router print is tried only when the shell gave nothing, the session is still up
            // and more than 1 s remains; a hit tags the session so the next call goes straight
            // there.
            if (snapshot == null && pooled.session.isConnected() && remainingMs(deadline) > 1000) {
                snapshot = parseSectorIdentityMikrotik(
                        exec(pooled.session, "/interface wireless print detail", cappedTimeout(deadline, 3000)));
                if (snapshot != null) pooled.source = "mikrotik";
            }
        } finally {
            pooled.lock.unlock();
        }
        touch(pooled);
        if (snapshot != null) snapshot.fetchedAtMs = System.currentTimeMillis();
        return snapshot;
    }

    /**
     * Runs frequency scan commands in up to three rounds: initial listing, a relist after trigger
     * commands, then commands for the detected wireless interfaces. Keeps the result with the most
     * neighbors.
     */
    static FreqScan.Result scanFrequencies(String host, List<Cred> credsIn) throws MonitorException {
        // Holds the session lock for the whole scan, which can run up to 240 s; evictIdle keeps a
        // locked session alive meanwhile. Each command gets at most 60 s, and the diagnostics
        // record only command names, output lengths and counts.
        Pooled pooled = acquire(checkedHost(host), usableCreds(credsIn));
        StringBuilder commands = new StringBuilder();
        StringBuilder lengths = new StringBuilder();
        StringBuilder lines = new StringBuilder();
        Set<String> tried = new HashSet<>();
        long deadline = System.currentTimeMillis() + 240_000;
        pooled.lock.lock();
        FreqScan.Result best = null;
        try {
            List<String> toRun = FreqScan.initialCommands();
            for (int round = 0; round < 3; round++) {
                for (String command : toRun) {
                    // Rounds 0 and 2 skip commands already run. Round 1 reruns its list even if a
                    // command was tried, because the trigger commands may have changed what it
                    // returns.
                    if (round != 1 && tried.contains(command)) continue;
                    long left = deadline - System.currentTimeMillis();
                    // Fewer than 10 s left, or a dropped session, ends the current round's command
                    // list.
                    if (left < 10_000 || !pooled.session.isConnected()) break;
                    tried.add(command);
                    String output = exec(pooled.session, command, Math.min(60_000, left), 1048576);
                    int length = output == null ? 0 : output.length();
                    FreqScan.Result parsed = FreqScan.parseAny(output);
                    parsed.commandUsed = command;
                    if (commands.length() > 0) {
                        commands.append(',');
                        lengths.append('/');
                        lines.append('\n');
                    }
                    commands.append(command);
                    lengths.append(length);
                    lines.append(command).append(" | len=").append(length).append(" cells=").append(parsed.diagCells)
                            .append(" neighbors=").append(parsed.neighbors.size());
                    // The best result is the one with the most neighbors; the list stops at the
                    // first result that hasData.
                    if (best == null || parsed.neighbors.size() > best.neighbors.size()) best = parsed;
                    if (parsed.hasData()) break;
                }
                // The scan stops once a result has data, after round 2, or when the session drops.
                if ((best != null && best.hasData()) || round == 2 || !pooled.session.isConnected()) break;
                // After round 0, each trigger command is followed by a 2.5 s pause so the device
                // can collect results before the relist. An interrupt ends the trigger loop with
                // the flag restored.
                if (round == 0) {
                    for (String trigger : FreqScan.triggerCommands()) {
                        long left = deadline - System.currentTimeMillis();
                        if (left < 15_000 || !pooled.session.isConnected()) break;
                        String output = exec(pooled.session, trigger, Math.min(15_000, left), 65536);
                        int length = output == null ? 0 : output.length();
                        if (commands.length() > 0) {
                            commands.append(',');
                            lengths.append('/');
                            lines.append('\n');
                        }
                        commands.append(trigger);
                        lengths.append(length);
                        lines.append(trigger).append(" | len=").append(length).append(" trigger");
                        try {
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    toRun = FreqScan.relistCommands();
                } else {
                    // Round 1 then asks the device for its wireless interfaces, trying "iw dev"
                    // and then "iwconfig" and stopping at the first that names any, and builds
                    // round 2's commands for them.
                    List<String> wirelessIfaces = new ArrayList<>();
                    for (String probe : new String[] {"iw dev", "iwconfig"}) {
                        long left = deadline - System.currentTimeMillis();
                        if (left < 10_000) break;
                        String output = exec(pooled.session, probe, Math.min(10_000, left), 65536);
                        int length = output == null ? 0 : output.length();
                        List<String> found = FreqScan.interfacesFrom(output);
                        for (String name : found) {
                            if (!wirelessIfaces.contains(name)) wirelessIfaces.add(name);
                        }
                        if (commands.length() > 0) {
                            commands.append(',');
                            lengths.append('/');
                            lines.append('\n');
                        }
                        commands.append(probe);
                        lengths.append(length);
                        lines.append(probe).append(" | len=").append(length).append(" ifaces=").append(found.size());
                        if (!found.isEmpty()) break;
                    }
                    toRun = FreqScan.commandsForInterfaces(wirelessIfaces, tried);
                    // No new interface-specific commands means the scan cannot improve, so the
                    // loop ends early.
                    if (toRun.isEmpty()) break;
                }
            }
        } finally {
            pooled.lock.unlock();
        }
        // If no command ran, for example because the session had dropped, an empty result still
        // carries the diagnostics.
        if (best == null) best = new FreqScan.Result();
        best.diagCommands = commands.toString();
        best.diagLengths = lengths.toString();
        best.diagLines = lines.toString();
        best.scannedAtMs = System.currentTimeMillis();
        touch(pooled);
        return best;
    }

    /**
     * A deadline of 0 means no overall limit.
     */
    private static SectorSnapshot fetchSectorOnSession(Pooled pooled) {
        return fetchSectorOnSession(pooled, 0);
    }

    /**
     * Returns null only when the session dropped or something threw, which makes fetchSector evict
     * and maybe retry. The ===MCA=== marker in the output decides between the shell path and the
     * router path.
     */
    private static SectorSnapshot fetchSectorOnSession(Pooled pooled, long deadline) {
        Session session = pooled.session;
        try {
            if ("mikrotik".equals(pooled.source)) {
                SectorSnapshot mikrotik = fetchSectorMikrotik(session, deadline);
                if (mikrotik != null) return mikrotik;
                pooled.source = "";
                return null;
            }
            // Up to 512 KB and 7 s, bounded by the deadline, for the whole sectioned shell read.
            String combined = exec(session, SECTOR_COMMAND, cappedTimeout(deadline, 7000), 524288);
            if (combined != null && combined.contains("===MCA===")) {
                SectorSnapshot parsed = parseSectorOutput(combined);
                if (parsed != null && parsed.hasAny()) {
                    pooled.source = parsed.source;
                    return parsed;
                }
                // A shell answered but nothing parsed, so a placeholder that hasAny rejects is
                // returned, and the session is tagged "generic" to skip probing next time.
                if (!session.isConnected()) return null;
                SectorSnapshot connected = new SectorSnapshot();
                connected.source = "generic";
                connected.answered = true;
                pooled.source = "generic";
                return connected;
            }
            // No marker means the echo did not run, so the router CLI is probed.
            SectorSnapshot mikrotik = fetchSectorMikrotik(session, deadline);
            if (mikrotik != null) {
                pooled.source = "mikrotik";
                return mikrotik;
            }
            if (!session.isConnected()) return null;
            SectorSnapshot connected = new SectorSnapshot();
            connected.source = "generic";
            connected.answered = true;
            pooled.source = "generic";
            return connected;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SectorSnapshot fetchSectorMikrotik(Session session) {
        return fetchSectorMikrotik(session, 0);
    }

    /**
     * The resource print decides whether this is the router CLI. Each later read runs only if
     * enough time is left, otherwise "" is passed. Arguments are evaluated left to right, so each
     * time check sees the time spent by the reads before it.
     */
    private static SectorSnapshot fetchSectorMikrotik(Session session, long deadline) {
        String resource = exec(session, "/system resource print", cappedTimeout(deadline, 3000));
        if (resource == null || !(resource.contains("version:") || resource.contains("uptime:"))) return null;
        return parseSectorMikrotik(
                resource,
                remainingMs(deadline) > 1500
                        ? exec(session, "/system health print", cappedTimeout(deadline, 2500)) : "",
                remainingMs(deadline) > 1500
                        ? exec(session, "/interface wireless print detail", cappedTimeout(deadline, 3000)) : "",
                remainingMs(deadline) > 1500
                        ? exec(session, "/interface wireless registration-table print detail", cappedTimeout(deadline, 3000))
                        : "",
                remainingMs(deadline) > 1200
                        ? exec(session, "/interface print stats detail", cappedTimeout(deadline, 3000)) : "",
                remainingMs(deadline) > 1200
                        ? exec(session, "/interface ethernet print detail", cappedTimeout(deadline, 2500)) : "");
    }

    /** Parses the sectioned output of {@link #SECTOR_COMMAND}. */
    static SectorSnapshot parseSectorOutput(String output) {
        // Sections follow SECTOR_COMMAND's order, and a missing end marker lets a section run on
        // to the end of the output.
        if (output == null || output.trim().isEmpty()) return null;
        SectorSnapshot snapshot = new SectorSnapshot();
        snapshot.answered = true;
        String mca = section(output, "===MCA===", "===WSTA===");
        String wsta = section(output, "===WSTA===", "===IW===");
        String iw = section(output, "===IW===", "===PRIV===");
        String priv = section(output, "===PRIV===", "===NETDEV===");
        String netdev = section(output, "===NETDEV===", "===STAT===");
        String stat = section(output, "===STAT===", "===UP===");
        String up = section(output, "===UP===", "===TEMP===");
        String temp = section(output, "===TEMP===", "===SYS===");
        String sys = section(output, "===SYS===", "===VER===");
        String ver = section(output, "===VER===", "===WMAC===");
        String wmac = section(output, "===WMAC===", "===HOST===");
        String hostname = section(output, "===HOST===", null);

        // The mca-status readings are copied as they are, nulls included, and the later steps fill
        // only what is still empty.
        Metrics device = parseMcaStatus(mca);
        if (device != null && !device.apMac.isEmpty()) snapshot.wirelessMac = device.apMac;
        if (device != null) {
            snapshot.source = "ubiquiti";
            snapshot.deviceName = device.deviceName;
            snapshot.platform = device.platform;
            snapshot.signalDbm = device.signalDbm;
            snapshot.noiseDbm = device.noiseDbm;
            snapshot.ccqPercent = device.ccqPercent;
            snapshot.txRateMbps = device.txMbps;
            snapshot.rxRateMbps = device.rxMbps;
            snapshot.uptimeSeconds = device.uptimeSeconds;
        } else {
            snapshot.source = "generic";
        }

        // A second pass over mca-status picks up sector-only keys that parseMcaStatus ignores.
        // Empty values are skipped, and the first non-empty value of each field wins.
        if (mca != null) {
            String flattened = mca.replace('{', '\n').replace('}', '\n').replace(',', '\n');
            for (String rawLine : flattened.split("\\r?\\n")) {
                String line = rawLine.trim();
                int equals = line.indexOf('=');
                int colon = line.indexOf(':');
                int separator = equals > 0 ? equals : colon;
                if (separator <= 0) continue;
                String key = line.substring(0, separator)
                        .trim()
                        .replace("\"", "")
                        .replace("'", "")
                        .toLowerCase(Locale.ROOT)
                        .replace("_", "")
                        .replace("-", "")
                        .replace(" ", "");
                String value = line.substring(separator + 1)
                        .trim()
                        .replace("\"", "")
                        .replace("'", "")
                        .trim();
                if (value.isEmpty()) continue;
                switch (key) {
                    case "fwversion":
                    case "firmwareversion":
                        if (snapshot.firmware.isEmpty()) snapshot.firmware = cap(value, 64);
                        break;
                    case "essid":
                    case "ssid":
                        if (snapshot.essid.isEmpty()) snapshot.essid = cap(value, 64);
                        break;
                    case "apmac":
                    case "bssid":
                    case "wlanmac":
                    case "wirelessmac":
                        if (snapshot.wirelessMac.isEmpty()) snapshot.wirelessMac = SectorMatch.normalizeMac(value);
                        break;
                    case "opmode":
                    case "wlanopmode":
                    case "wirelessmode":
                    case "wlanmode":
                        if (snapshot.wirelessMode.isEmpty()) snapshot.wirelessMode = cap(value, 32);
                        break;
                    case "chanbw":
                    case "channelwidth":
                    case "chwidth":
                    case "bandwidth": {
                        Integer width = parseIntOrNull(value);
                        // Widths outside 5..160 MHz are ignored.
                        if (width != null && width >= 5 && width <= 160 && snapshot.channelWidthMhz == null) {
                            snapshot.channelWidthMhz = width;
                        }
                        break;
                    }
                    case "frequency":
                    case "freq": {
                        Integer freq = parseFreqMhz(value);
                        if (freq != null && snapshot.freqMhz == null) snapshot.freqMhz = freq;
                        break;
                    }
                    case "stations":
                    case "stacount":
                    case "numstations":
                    case "clients":
                    case "connectedstations": {
                        Integer clients = parseIntOrNull(value);
                        // Counts outside 0..10000 are ignored.
                        if (clients != null && clients >= 0 && clients <= 10000 && snapshot.reportedClients == null) {
                            snapshot.reportedClients = clients;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Stations come from the JSON station list; clientCount prefers this list over
        // reportedClients.
        snapshot.stations.addAll(parseWstalist(wsta));
        // iwconfig fills the ESSID, MAC, mode, frequency and RF values that mca-status left empty.
        applyIwconfigSector(iw, snapshot);

        if (snapshot.wirelessMac.isEmpty() && wmac != null) {
            Matcher mac = Pattern.compile("([0-9A-Fa-f:]{17})").matcher(wmac);
            while (mac.find()) {
                String normalized = SectorMatch.normalizeMac(mac.group(1));
                if (!normalized.isEmpty()) {
                    snapshot.wirelessMac = normalized;
                    break;
                }
            }
        }

        // The iwpriv output fills width and mode only when nothing earlier set them.
        if (priv != null) {
            Matcher width = Pattern.compile("get_chwidth[:=]?\\s*(\\d+)").matcher(priv);
            if (width.find() && snapshot.channelWidthMhz == null) {
                int mhz = Integer.parseInt(width.group(1));
                if (mhz >= 5 && mhz <= 160) snapshot.channelWidthMhz = mhz;
            }
            Matcher mode = Pattern.compile("get_mode[:=]?\\s*([A-Za-z]+)").matcher(priv);
            if (mode.find() && snapshot.wirelessMode.isEmpty()) snapshot.wirelessMode = mode.group(1);
        }

        // One Iface per /proc/net/dev row except loopback, in file order.
        for (Map.Entry<String, long[]> entry : parseProcNetDev(netdev).entrySet()) {
            if ("lo".equals(entry.getKey())) continue;
            Iface iface = new Iface();
            iface.name = entry.getKey();
            iface.rxBytes = entry.getValue()[0];
            iface.txBytes = entry.getValue()[1];
            snapshot.ifaces.put(iface.name, iface);
        }
        // sysfs rows add carrier and speed, and create missing interfaces only when their carrier
        // is up.
        applySysfsIfaces(sys, snapshot);
        parseProcStat(stat, snapshot);

        // The first number of /proc/uptime is used only when mca-status gave no uptime.
        if (snapshot.uptimeSeconds < 0 && up != null) {
            Matcher seconds = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(up.trim());
            if (seconds.find()) {
                Double value = parseDoubleOrNull(seconds.group(1));
                if (value != null) snapshot.uptimeSeconds = value.longValue();
            }
        }
        if (temp != null) {
            Double raw = parseDoubleOrNull(temp.trim());
            if (raw != null) {
                // Thermal zones usually report millidegrees.
                double celsius = raw > 1000 ? raw / 1000.0 : raw;
                if (celsius > -20 && celsius < 150) snapshot.temperatureC = celsius;
            }
        }
        if (snapshot.firmware.isEmpty() && ver != null && !ver.trim().isEmpty()) {
            // The first token of /etc/version is capped but not passed through prettyFirmware.
            snapshot.firmware = cap(ver.trim().split("\\s+")[0], 64);
        }
        if (snapshot.deviceName.isEmpty() && hostname != null && !hostname.trim().isEmpty()) {
            snapshot.deviceName = cap(hostname.trim().split("\\s+")[0], 64);
        }
        return snapshot;
    }

    /**
     * Trims, maps null to "", and cuts to max chars.
     */
    private static String cap(String value, int max) {
        String clean = value == null ? "" : value.trim();
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    /** Normalizes a center frequency value (MHz, or GHz with decimals) to whole MHz, or null. */
    static Integer parseFreqMhz(String raw) {
        // The number is read from anywhere in the text, so units are dropped. Values below 100 are
        // taken as GHz: "5.18" and "5.18GHz" give 5180, "2412 MHz" gives 2412. Results outside
        // 300..80000 MHz return null.
        Double value = parseDoubleOrNull(raw);
        if (value == null) return null;
        double mhz = value < 100 ? value * 1000.0 : value;
        if (mhz < 300 || mhz > 80_000) return null;
        return (int) Math.round(mhz);
    }

    /**
     * Fills only fields that are still empty. The frequency match keeps its unit word, which
     * parseFreqMhz ignores; for example, "Frequency:5.745 GHz" gives 5745.
     */
    private static void applyIwconfigSector(String iw, SectorSnapshot snapshot) {
        if (iw == null || iw.trim().isEmpty()) return;
        java.util.regex.Matcher essid = java.util.regex.Pattern.compile("ESSID:\"([^\"]*)\"").matcher(iw);
        if (essid.find() && snapshot.essid.isEmpty() && !essid.group(1).trim().isEmpty()) {
            snapshot.essid = cap(essid.group(1), 64);
        }
        java.util.regex.Matcher ap = java.util.regex.Pattern.compile("Access Point:\\s*([0-9A-Fa-f:]{17})").matcher(iw);
        if (ap.find() && snapshot.wirelessMac.isEmpty()) snapshot.wirelessMac = SectorMatch.normalizeMac(ap.group(1));
        java.util.regex.Matcher mode = java.util.regex.Pattern.compile("Mode:([A-Za-z\\-]+)").matcher(iw);
        if (mode.find() && snapshot.wirelessMode.isEmpty()) snapshot.wirelessMode = mode.group(1);
        java.util.regex.Matcher freq = java.util.regex.Pattern.compile("Frequency[:=]\\s*([0-9.]+)\\s*(GHz|MHz)?").matcher(iw);
        if (freq.find() && snapshot.freqMhz == null) {
            snapshot.freqMhz = parseFreqMhz(freq.group(1) + (freq.group(2) == null ? "" : freq.group(2)));
        }
        Metrics fallback = parseIwconfig(iw);
        if (fallback != null) {
            if (snapshot.signalDbm == null) snapshot.signalDbm = fallback.signalDbm;
            if (snapshot.noiseDbm == null) snapshot.noiseDbm = fallback.noiseDbm;
            if (snapshot.ccqPercent == null) snapshot.ccqPercent = fallback.ccqPercent;
            if (snapshot.txRateMbps == null) snapshot.txRateMbps = fallback.txMbps;
            if (snapshot.rxRateMbps == null) snapshot.rxRateMbps = fallback.rxMbps;
        }
    }

    /**
     * Speed and carrier from sysfs rows go onto the interfaces from /proc/net/dev. An interface
     * missing there is added only if its carrier is 1, so idle ports do not appear. A non-standard
     * speed leaves speedMbps unchanged.
     */
    private static void applySysfsIfaces(String sys, SectorSnapshot snapshot) {
        if (sys == null) return;
        for (String rawLine : sys.split("\\r?\\n")) {
            String name = null;
            String carrier = null;
            Integer speed = null;
            for (String token : rawLine.trim().split("\\s+")) {
                if (token.startsWith("IFACE=")) name = token.substring(6);
                else if (token.startsWith("SPEED=")) speed = parseIntOrNull(token.substring(6));
                else if (token.startsWith("CARRIER=")) carrier = token.substring(8);
            }
            if (name == null || name.isEmpty()) continue;
            Iface iface = snapshot.ifaces.get(name);
            if (iface == null) {
                if (!"1".equals(carrier)) continue;
                iface = new Iface();
                iface.name = name;
                snapshot.ifaces.put(name, iface);
            }
            if (Metrics.validLanSpeed(speed)) iface.speedMbps = speed;
            if ("1".equals(carrier)) iface.carrier = Boolean.TRUE;
            else if ("0".equals(carrier)) iface.carrier = Boolean.FALSE;
        }
    }

    /** Reads the aggregate CPU counters from a /proc/stat "cpu " line for delta-based usage. */
    static void parseProcStat(String statSection, SectorSnapshot snapshot) {
        // Uses only the first aggregate "cpu " line. For example, "cpu 100 0 50 800 50 0 0" gives
        // a total of 1000 and idle + iowait = 850. Fewer than five fields, or a parse error,
        // leaves both values at -1.
        if (statSection == null) return;
        for (String rawLine : statSection.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (!line.startsWith("cpu ")) continue;
            String[] tokens = line.substring(4).trim().split("\\s+");
            if (tokens.length < 5) return;
            try {
                long total = 0;
                for (String token : tokens) total += Long.parseLong(token);
                long idle = Long.parseLong(tokens[3]) + Long.parseLong(tokens[4]);
                snapshot.cpuTotal = total;
                snapshot.cpuIdle = idle;
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /** CPU utilisation across the delta between two /proc/stat samples; -1 when unmeasurable. */
    static double cpuPercentBetween(long previousIdle, long previousTotal, long idle, long total) {
        // For example, idle 850 of 1000 before and 1700 of 2000 now gives 1000 total ticks with
        // 850 idle, which is 15%. Counters that were reset or went backward return -1.
        if (previousIdle < 0 || previousTotal < 0 || idle < 0 || total < 0) return -1;
        long deltaTotal = total - previousTotal;
        long deltaIdle = idle - previousIdle;
        if (deltaTotal <= 0 || deltaIdle < 0 || deltaIdle > deltaTotal) return -1;
        return (deltaTotal - deltaIdle) * 100.0 / deltaTotal;
    }

    static List<Station> parseWstalist(String output) {
        // Scans for balanced top-level braces, ignoring braces inside quoted strings and honoring
        // backslash escapes, so nested objects stay inside their station's text. It stops at 512
        // stations or at an object that never closes.
        List<Station> result = new ArrayList<>();
        if (output == null) return result;

        int position = 0;
        while (position < output.length() && result.size() < 512) {
            int start = output.indexOf('{', position);
            if (start < 0) break;
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            int end = start;
            while (end < output.length()) {
                char ch = output.charAt(end);
                if (inString) {
                    if (escaped) escaped = false;
                    else if (ch == '\\') escaped = true;
                    else if (ch == '"') inString = false;
                } else {
                    if (ch == '"') inString = true;
                    else if (ch == '{') depth++;
                    else if (ch == '}') {
                        depth--;
                        if (depth == 0) break;
                    }
                }
                end++;
            }
            // An unterminated object at the end of a truncated output ends the scan, and the
            // stations found so far are kept.
            if (end >= output.length()) break;
            String objectText = output.substring(start, end + 1);
            Station station = parseStationObject(objectText);
            if (station != null) result.add(station);
            position = end + 1;
        }
        return result;
    }

    /**
     * Each field is found by a regex over the object's text. Objects without a colon-separated
     * six-byte MAC are dropped, so summary objects do not become stations.
     */
    private static Station parseStationObject(String text) {
        String mac = jsonString(text, "mac");
        if (mac == null) mac = jsonString(text, "macAddress");
        if (mac == null || !mac.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) return null;
        Station station = new Station();
        station.mac = mac.toUpperCase(java.util.Locale.US);
        String name = jsonString(text, "name");
        if (name == null) name = jsonString(text, "hostname");
        if (name == null) name = jsonString(text, "deviceName");
        station.name = name == null ? "" : cap(name, 64);
        String lastIp = jsonString(text, "lastip");
        if (lastIp == null) lastIp = jsonString(text, "lastIp");
        if (lastIp == null) lastIp = jsonString(text, "ip");
        // The last IP is kept only if it is a valid IPv4 address other than 0.0.0.0.
        station.lastIp = lastIp == null
                        || sanitizeIpv4(lastIp) == null
                        || "0.0.0.0".equals(lastIp.trim())
                ? ""
                : lastIp.trim();
        station.signalDbm = saneSignal(jsonNumber(text, "signal"));
        station.noiseDbm = saneSignal(jsonNumber(text, "noisefloor"));
        if (station.noiseDbm == null) station.noiseDbm = saneSignal(jsonNumber(text, "noise"));
        // Remote signal is tried as remote_signal, then remotesignal, then the signal inside a
        // nested "remote" object.
        station.remoteSignalDbm = saneSignal(jsonNumber(text, "remote_signal"));
        if (station.remoteSignalDbm == null)
            station.remoteSignalDbm = saneSignal(jsonNumber(text, "remotesignal"));
        if (station.remoteSignalDbm == null) {
            java.util.regex.Matcher nested =
                    java.util.regex.Pattern.compile("\"remote\"\\s*:\\s*\\{([^}]*)\\}").matcher(text);
            if (nested.find())
                station.remoteSignalDbm = saneSignal(jsonNumber(nested.group(1), "signal"));
        }
        Double ccq = jsonNumber(text, "ccq");
        if (ccq != null) {
            // Values above 100 are tenths of a percent: 955 becomes 95.5. Anything outside 0..100
            // afterward is dropped.
            double normalized = ccq > 100 ? ccq / 10.0 : ccq;
            if (normalized >= 0 && normalized <= 100) station.ccqPercent = normalized;
        }
        station.txRateMbps = saneRate(jsonNumber(text, "tx"));
        station.rxRateMbps = saneRate(jsonNumber(text, "rx"));
        station.txBytes = saneBytes(jsonNumber(text, "tx_bytes"));
        station.rxBytes = saneBytes(jsonNumber(text, "rx_bytes"));
        Double uptime = jsonNumber(text, "uptime");
        if (uptime != null && uptime >= 0) station.uptimeSeconds = uptime.longValue();
        Double latency = jsonNumber(text, "tx_latency");
        if (latency == null) latency = jsonNumber(text, "latency");
        if (latency == null) latency = jsonNumber(text, "ping");
        if (latency != null && latency >= 0) {
            // Values above 100 are taken as microseconds: 2500 becomes 2.5 ms. Results above 10 s
            // are dropped.
            double milliseconds = latency > 100.0 ? latency / 1000.0 : latency;
            if (milliseconds <= 10_000.0) station.latencyMs = milliseconds;
        }
        Double distance = jsonNumber(text, "distance");
        // Distances above 200 km, or negative ones, are treated as unavailable.
        if (distance != null && distance >= 0 && distance <= 200_000) {
            station.distanceM = (int) Math.round(distance);
        }
        return station;
    }

    /**
     * Rounds to whole dBm and keeps only -120..0; for example, -61.6 gives -62 and +5 gives null.
     */
    private static Integer saneSignal(Double value) {
        if (value == null) return null;
        int dbm = (int) Math.round(value);
        return dbm >= -120 && dbm <= 0 ? dbm : null;
    }

    /**
     * Rates outside 0..10000 Mbps become null.
     */
    private static Double saneRate(Double value) {
        return value == null || value < 0 || value > 10_000 ? null : value;
    }

    /**
     * Byte counts use -1 for missing or negative values, to match the Station defaults.
     */
    private static long saneBytes(Double value) {
        return value == null || value < 0 ? -1 : value.longValue();
    }

    /**
     * Matches the first quoted value for the exact key; the value cannot contain a quote, and
     * unquoted values do not match.
     */
    private static String jsonString(String text, String key) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                        "\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(text);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * Matches the first unquoted plain decimal for the key; quoted numbers and exponent notation
     * do not match.
     */
    private static Double jsonNumber(String text, String key) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                        "\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)")
                .matcher(text);
        if (!matcher.find()) return null;
        try {
            return Double.parseDouble(matcher.group(1));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any argument may be empty or null; each one only fills its own fields.
     */
    static SectorSnapshot parseSectorMikrotik(
            String resource,
            String health,
            String wireless,
            String registration,
            String stats,
            String ethernet) {
        SectorSnapshot snapshot = new SectorSnapshot();
        snapshot.source = "mikrotik";
        snapshot.answered = true;
        // The registration table goes to parseMikrotik, so the first peer's signal, CCQ and rates
        // become the sector-wide values.
        Metrics base = parseMikrotik(resource, registration);
        snapshot.deviceName = base.deviceName;
        snapshot.firmware = base.firmware;
        snapshot.uptimeSeconds = base.uptimeSeconds;
        snapshot.signalDbm = base.signalDbm;
        snapshot.ccqPercent = base.ccqPercent;
        snapshot.txRateMbps = base.txMbps;
        snapshot.rxRateMbps = base.rxMbps;
        if (resource != null) {
            java.util.regex.Matcher cpu = java.util.regex.Pattern.compile("cpu-load:\\s*(\\d+)%")
                    .matcher(resource);
            if (cpu.find()) snapshot.cpuPercent = Double.parseDouble(cpu.group(1));
            java.util.regex.Matcher board = java.util.regex.Pattern.compile("board-name:\\s*(.+)")
                    .matcher(resource);
            // The board name is used both as deviceName, through parseMikrotik, and as platform
            // here.
            if (board.find()) snapshot.platform = cap(board.group(1), 64);
        }
        if (health != null) {
            // RouterOS reports this value in degrees Celsius.
            java.util.regex.Matcher temp = java.util.regex.Pattern.compile("temperature:\\s*([0-9.]+)")
                    .matcher(health);
            if (temp.find()) {
                Double value = parseDoubleOrNull(temp.group(1));
                if (value != null && value > -20 && value < 150) snapshot.temperatureC = value;
            }
        }
        // Each pattern takes its first match, so on a device with several radios the values come
        // from the first wireless interface printed.
        if (wireless != null) {
            java.util.regex.Matcher essid = java.util.regex.Pattern.compile("ssid=\"([^\"]*)\"").matcher(wireless);
            if (essid.find()) snapshot.essid = cap(essid.group(1), 64);
            java.util.regex.Matcher mode = java.util.regex.Pattern.compile("mode=([A-Za-z\\-]+)").matcher(wireless);
            if (mode.find()) snapshot.wirelessMode = mode.group(1);
            java.util.regex.Matcher freq = java.util.regex.Pattern.compile("frequency=(\\d+)").matcher(wireless);
            if (freq.find()) snapshot.freqMhz = parseFreqMhz(freq.group(1));
            java.util.regex.Matcher bssid = java.util.regex.Pattern.compile("mac-address=([0-9A-Fa-f:]{17})").matcher(wireless);
            if (bssid.find()) snapshot.wirelessMac = SectorMatch.normalizeMac(bssid.group(1));
            java.util.regex.Matcher chw = java.util.regex.Pattern.compile("channel-width=(\\d+)").matcher(wireless);
            if (chw.find()) {
                int width = Integer.parseInt(chw.group(1));
                if (width >= 5 && width <= 160) snapshot.channelWidthMhz = width;
            }
        }
        if (registration != null) {
            // Each line that carries a mac-address= starts one station, and only that line's
            // fields are read. The list stops at 512 stations.
            for (String rawLine : registration.split("\\r?\\n")) {
                java.util.regex.Matcher mac = java.util.regex.Pattern.compile("mac-address=([0-9A-Fa-f:]{17})").matcher(rawLine);
                if (!mac.find()) continue;
                Station station = new Station();
                station.mac = mac.group(1).toUpperCase(java.util.Locale.US);
                java.util.regex.Matcher signal = java.util.regex.Pattern.compile("signal-strength=(-?\\d+)").matcher(rawLine);
                if (signal.find()) station.signalDbm = saneSignal(parseDoubleOrNull(signal.group(1)));
                java.util.regex.Matcher tx = java.util.regex.Pattern.compile("tx-rate=\"?([0-9.]+)\\s*Mbps").matcher(rawLine);
                if (tx.find()) station.txRateMbps = saneRate(parseDoubleOrNull(tx.group(1)));
                java.util.regex.Matcher rx = java.util.regex.Pattern.compile("rx-rate=\"?([0-9.]+)\\s*Mbps").matcher(rawLine);
                if (rx.find()) station.rxRateMbps = saneRate(parseDoubleOrNull(rx.group(1)));
                java.util.regex.Matcher ccq = java.util.regex.Pattern.compile("ccq=(\\d+)%").matcher(rawLine);
                if (ccq.find()) {
                    double value = Double.parseDouble(ccq.group(1));
                    if (value >= 0 && value <= 100) station.ccqPercent = value;
                }
                java.util.regex.Matcher uptime = java.util.regex.Pattern.compile("uptime=([0-9a-z]+)").matcher(rawLine);
                if (uptime.find()) station.uptimeSeconds = parseMikrotikUptime(uptime.group(1));
                java.util.regex.Matcher comment = java.util.regex.Pattern.compile("comment=\"([^\"]*)\"").matcher(rawLine);
                if (comment.find()) station.name = cap(comment.group(1), 64);
                snapshot.stations.add(station);
                if (snapshot.stations.size() >= 512) break;
            }
        }
        // One Iface per line that has a name and both byte counters; a later line with the same
        // name replaces the earlier one.
        if (stats != null) {
            for (String rawLine : stats.split("\\r?\\n")) {
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?:^|\\s)name=([A-Za-z0-9_\\-\\.]+)").matcher(rawLine);
                java.util.regex.Matcher rx = java.util.regex.Pattern.compile("rx-byte=(\\d+)").matcher(rawLine);
                java.util.regex.Matcher tx = java.util.regex.Pattern.compile("tx-byte=(\\d+)").matcher(rawLine);
                if (!name.find() || !rx.find() || !tx.find()) continue;
                Iface iface = new Iface();
                iface.name = name.group(1);
                try {
                    iface.rxBytes = Long.parseLong(rx.group(1));
                    iface.txBytes = Long.parseLong(tx.group(1));
                } catch (Exception ignored) {
                    continue;
                }
                snapshot.ifaces.put(iface.name, iface);
            }
        }
        // Speeds apply only to interfaces already found in the stats. A standard speed also marks
        // the carrier up, since a speed is only printed for a live link.
        if (ethernet != null) {
            for (String rawLine : ethernet.split("\\r?\\n")) {
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?:^|\\s)name=([A-Za-z0-9_\\-\\.]+)").matcher(rawLine);
                java.util.regex.Matcher speed = java.util.regex.Pattern.compile("speed=(\\d+)\\s*Mbps").matcher(rawLine);
                if (!name.find() || !speed.find()) continue;
                Iface iface = snapshot.ifaces.get(name.group(1));
                if (iface == null) continue;
                int mbps = Integer.parseInt(speed.group(1));
                if (Metrics.validLanSpeed(mbps)) {
                    iface.speedMbps = mbps;
                    iface.carrier = Boolean.TRUE;
                }
            }
        }
        return snapshot;
    }

    // ===== Switch monitoring =====

    /** Deep read of a switch: ports, bridges and system load. */
    static SwitchSnapshot fetchSwitch(String host, List<Cred> credsIn) throws MonitorException {
        // Same budget, lock and retry rules as fetchSector.
        String clean = checkedHost(host);
        List<Cred> creds = usableCreds(credsIn);
        long started = System.currentTimeMillis();
        long deadline = started + DETAIL_BUDGET_MS;
        for (int attempt = 0; attempt < 2; attempt++) {
            Pooled pooled;
            try {
                pooled = acquire(clean, creds, deadline);
            } catch (MonitorException e) {
                throw e.withDiag("stage=connect elapsedMs="
                        + (System.currentTimeMillis() - started) + " attempts="
                        + (attempt + 1) + " credSets=" + creds.size() + " category=" + e.category);
            }
            boolean locked = false;
            try {
                locked = pooled.lock.tryLock(Math.max(0, remainingMs(deadline)), java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!locked) {
                throw new MonitorException("busy", "الجهاز مشغول بفحص آخر، جرّب بعد ثواني")
                        .withDiag("stage=lock elapsedMs="
                                + (System.currentTimeMillis() - started) + " attempts="
                                + (attempt + 1) + " credSets=" + creds.size());
            }
            SwitchSnapshot snapshot;
            try {
                snapshot = fetchSwitchOnSession(pooled, deadline);
            } finally {
                pooled.lock.unlock();
            }
            if (snapshot != null) {
                snapshot.fetchedAtMs = System.currentTimeMillis();
                snapshot.diag = "stage=ok elapsedMs=" + (snapshot.fetchedAtMs - started) + " attempts="
                        + (attempt + 1) + " credSets=" + creds.size() + " ports=" + snapshot.ports.size()
                        + " bridges=" + snapshot.bridges.size() + " source=" + snapshot.source;
                touch(pooled);
                return snapshot;
            }
            evict(clean, pooled);
            // Retried only on the first attempt, within 6 s of the start and with at least 5 s
            // left.
            if (attempt == 1 || System.currentTimeMillis() - started > 6_000 || remainingMs(deadline) < 5000) {
                throw detailTimeout("command", started, attempt + 1, creds.size());
            }
        }
        throw new MonitorException("error", "تعذر الاتصال بالجهاز");
    }

    private static SwitchSnapshot fetchSwitchOnSession(Pooled pooled) {
        return fetchSwitchOnSession(pooled, 0);
    }

    /**
     * Unlike the sector path, the router CLI is probed before the Linux command, and a "generic"
     * tag does not stop that probe. Null means the session dropped or something threw.
     */
    private static SwitchSnapshot fetchSwitchOnSession(Pooled pooled, long deadline) {
        Session session = pooled.session;
        try {
            if ("mikrotik".equals(pooled.source)) {
                SwitchSnapshot mikrotik = fetchSwitchMikrotik(session, deadline);
                if (mikrotik != null) return mikrotik;
                pooled.source = "";
                return null;
            }
            SwitchSnapshot mikrotik = fetchSwitchMikrotik(session, deadline);
            if (mikrotik != null) {
                pooled.source = "mikrotik";
                return mikrotik;
            }
            if (!session.isConnected()) return null;
            String combined = exec(
                    session,
                    SWITCH_LINUX_COMMAND,
                    cappedTimeout(deadline, 7000),
                    524288);
            // The Linux read counts only if its NETDEV marker came back and something parsed.
            if (combined != null && combined.contains("===NETDEV===")) {
                SwitchSnapshot generic = parseSwitchGeneric(combined);
                if (generic != null && generic.hasAny()) {
                    pooled.source = "generic";
                    return generic;
                }
            }
            if (!session.isConnected()) return null;
            SwitchSnapshot connected = new SwitchSnapshot();
            connected.source = "generic";
            connected.answered = true;
            pooled.source = "generic";
            return connected;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SwitchSnapshot fetchSwitchMikrotik(Session session) {
        return fetchSwitchMikrotik(session, 0);
    }

    /**
     * The resource print decides whether this is the router CLI. Each later read runs only if
     * enough time is left and is otherwise "". Script output is preferred, with the plain prints
     * as fallbacks. The diag fields record output lengths only.
     */
    private static SwitchSnapshot fetchSwitchMikrotik(Session session, long deadline) {
        String resource = exec(session, "/system resource print", cappedTimeout(deadline, 3000));
        if (resource == null || !(resource.contains("version:") || resource.contains("uptime:"))) return null;
        // Health is optional and is skipped unless more than 6 s remain, which leaves time for the
        // interface reads.
        String health = remainingMs(deadline) > 6000 ? exec(session, "/system health print", cappedTimeout(deadline, 2500)) : "";
        // Prefer the script's IFACE records; fall back to the stats-detail print.
        String iface = exec(
                session,
                SWITCH_IFACE_SCRIPT,
                cappedTimeout(deadline, 6000),
                262144);
        // The stats-detail print replaces the script output only when no "IFACE name=" record came
        // back and more than 5 s remain.
        if ((iface == null || !iface.contains("IFACE name=")) && remainingMs(deadline) > 5000) {
            iface = exec(session, "/interface print stats-detail", cappedTimeout(deadline, 5000), 524288);
        }
        // Per-port link rate from the monitor script, with a terse print as fallback.
        String ether;
        if (remainingMs(deadline) > 2500) {
            ether = exec(
                    session,
                    SWITCH_ETH_SCRIPT,
                    cappedTimeout(deadline, 7000),
                    262144);
        } else ether = "";
        // The terse ethernet print is the fallback when the monitor script produced no "ETH name="
        // record.
        if ((ether == null || !ether.contains("ETH name="))
                && remainingMs(deadline) > 3500) {
            ether = exec(session, "/interface ethernet print terse proplist=name,running,disabled,speed", cappedTimeout(deadline, 4000), 262144);
        }
        String bridge;
        if (remainingMs(deadline) > 1800) {
            bridge = exec(
                    session,
                    "/interface bridge print terse proplist=name,running,disabled",
                    cappedTimeout(deadline, 2500),
                    131072);
        } else bridge = "";
        String bridgePort;
        if (remainingMs(deadline) > 1200) {
            bridgePort = exec(session, "/interface bridge port print terse proplist=interface,bridge,disabled,inactive", cappedTimeout(deadline, 2500), 131072);
        } else bridgePort = "";
        SwitchSnapshot snapshot = parseSwitchMikrotik(resource, health, iface, ether, bridge, bridgePort);
        snapshot.diagCommands = "resource,health,iface-script,eth-monitor-script,bridge-terse,bridge-port-terse";
        snapshot.diagIfacesLen = iface == null ? 0 : iface.length();
        snapshot.diagEthernetLen = ether == null ? 0 : ether.length();
        snapshot.diagBridgesLen = bridge == null ? 0 : bridge.length();
        snapshot.diagBridgePortsLen = bridgePort == null ? 0 : bridgePort.length();
        return snapshot;
    }

    /** Prints one IFACE record per interface with state and byte counters. */
    static final String SWITCH_IFACE_SCRIPT =
            ":foreach i in=[/interface find] do={:put "
                    + "(\"IFACE name=\" . [/interface get $i name] . \" type=\" . "
                    + "[/interface get $i type] . \" running=\" . [/interface get $i running] . "
                    + "\" disabled=\" . [/interface get $i disabled] . \" rx-byte=\" . "
                    + "[/interface get $i rx-byte] . \" tx-byte=\" . [/interface get $i tx-byte])}";

    /** One monitor call per Ethernet port, printed as an ETH record with rate and status. */
    static final String SWITCH_ETH_SCRIPT =
            ":foreach i in=[/interface ethernet find] do={:local m "
                    + "[/interface ethernet monitor $i once as-value];:put "
                    + "(\"ETH name=\" . [/interface ethernet get $i name] . \" running=\" . "
                    + "[/interface ethernet get $i running] . \" disabled=\" . "
                    + "[/interface ethernet get $i disabled] . \" rate=\" . ($m->\"rate\") . "
                    + "\" status=\" . ($m->\"status\"))}";

    /** Extracts stable, unit-converted link speeds from the ETH script above. */
    static Integer parseMikrotikSpeed(String raw) {
        // Reads the first number followed by G, M or K and "bps" or "-base". "1Gbps" gives 1000,
        // "2.5Gbps" gives 2500, and "100M-baseT" gives 100. Non-standard results such as 1200 or
        // "100Kbps", which rounds to 0, return null.
        if (raw == null) return null;
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("([0-9.]+)\\s*([GMK])(?:bps|-base)", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(raw.trim());
        if (!matcher.find()) return null;
        Double number = parseDoubleOrNull(matcher.group(1));
        if (number == null) return null;
        String unit = matcher.group(2).toUpperCase(Locale.ROOT);
        double mbps = "G".equals(unit) ? number * 1000.0 : "K".equals(unit) ? number / 1000.0 : number;
        int rounded = (int) Math.round(mbps);
        return Metrics.validLanSpeed(rounded) ? rounded : null;
    }

    /** Converts RouterOS memory strings such as 77.7MiB to bytes. */
    static long parseMikrotikMemory(String raw) {
        // For example, "77.7MiB" gives 77.7 × 1048576 ≈ 81474355 bytes and "512KiB" gives 524288;
        // text without a K, M or G unit gives -1.
        if (raw == null) return -1;
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("([0-9.]+)\\s*([KMG])i?B", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(raw.trim());
        if (!matcher.find()) return -1;
        Double number = parseDoubleOrNull(matcher.group(1));
        if (number == null) return -1;
        String unit = matcher.group(2).toUpperCase(Locale.ROOT);
        double multiplier = "G".equals(unit) ? 1_073_741_824d : "M".equals(unit) ? 1_048_576d : 1024d;
        return Math.round(number * multiplier);
    }

    /**
     * Parses dynamic, flag, and legacy compact MikroTik interface/table output. It does not depend
     * on a column header and therefore survives layout differences across RouterOS products.
     */
    static List<Map<String, String>> mikrotikEntries(String rawOutput) {
        // A new entry starts at a numbered row with optional uppercase flags, at an IFACE or ETH
        // script record, or at an older flat row without key=value. Any other line adds its fields
        // to the current entry. The list stops at 1024 entries.
        List<Map<String, String>> entries = new ArrayList<>();
        if (rawOutput == null) return entries;
        java.util.regex.Pattern start = java.util.regex.Pattern.compile(
                "^\\s*\\d+\\s+(?:([A-Z]{1,4})\\s+)?(?=[a-zA-Z][a-zA-Z0-9-]*=)");
        java.util.regex.Pattern headerStart = java.util.regex.Pattern.compile(
                "^\\s*(?:IFACE|ETH)\\s+(?=[a-zA-Z][a-zA-Z0-9-]*=)");
        java.util.regex.Pattern legacyStart = java.util.regex.Pattern.compile(
                "^\\s*\\d+\\s+([A-Z]{1,4}\\s+)?(\\S+)\\s+([0-9][0-9 ]*?)\\s{2,}"
                        + "([0-9][0-9 ]*?)(?:\\s{2,}|$)");
        java.util.regex.Pattern field = java.util.regex.Pattern.compile(
                "([a-zA-Z][a-zA-Z0-9-]*)=(\"[^\"]*\"|\\S+)");
        Map<String, String> current = null;
        for (String line : rawOutput.split("\\r?\\n")) {
            java.util.regex.Matcher row = start.matcher(line);
            java.util.regex.Matcher typedRow = headerStart.matcher(line);
            if (row.find() || typedRow.find()) {
                current = new LinkedHashMap<>();
                String flags = "";
                // For IFACE and ETH records the flags are "", even if the numbered-row pattern
                // also matched; find(0) re-runs that match from the line's start.
                if (!typedRow.find(0) && row.group(1) != null) flags = row.group(1);
                current.put("_flags", flags);
                entries.add(current);
            } else if (!line.contains("=")) {
                // Some older devices omit key=value; keep parsing identity, flags, and byte counters.
                java.util.regex.Matcher flatRow = legacyStart.matcher(line);
                // Rows containing "NAME" are the column header of the flat format and are skipped.
                if (flatRow.find() && !line.contains("NAME")) {
                    current = new LinkedHashMap<>();
                    current.put("_flags", flatRow.group(1) == null ? "" : flatRow.group(1).trim());
                    current.put("name", flatRow.group(2));
                    current.put("rx-byte", flatRow.group(3).replace(" ", ""));
                    current.put("tx-byte", flatRow.group(4).replace(" ", ""));
                    entries.add(current);
                    if (entries.size() >= 1024) break;
                    continue;
                }
            }
            if (current != null) {
                // Byte counters printed with space-separated thousands are joined before field
                // matching: "rx-byte=12 345 678 tx-byte=9" becomes "rx-byte=12345678 tx-byte=9".
                // The regex passes and spacedCount cover groups that end at the next field or at
                // the end of the line.
                String wrapped = line.replaceAll("(rx-byte|tx-byte)=(\\d{1,3})((?: \\d{3})+)", "$1=$2$3")
                        .replaceAll("(rx-byte|tx-byte)=(\\d+)((?: \\d{3})+)", "$1=$2$3");
                // RouterOS byte counters are display-formatted with spaces as thousands separators.
                // Preserve that spacing unambiguously before fields, then normalize numeric values.
                java.util.regex.Matcher spacedCount = java.util.regex.Pattern
                        .compile("(rx-byte|tx-byte)=([0-9][0-9 ]*?)(?=\\s+[a-zA-Z][a-zA-Z0-9-]*=|\\s*$)")
                        .matcher(wrapped);
                wrapped = spacedCount.replaceAll(match -> match.group(1) + "=" + match.group(2).replace(" ", ""));
                java.util.regex.Matcher values = field.matcher(wrapped);
                // Quoted values are unwrapped, and a key seen again on a later line overwrites the
                // earlier value.
                while (values.find()) {
                    String value = values.group(2);
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    current.put(values.group(1), value);
                }
            }
            if (entries.size() >= 1024) break;
        }
        return entries;
    }

    /**
     * An explicit running=true or false wins, then an R flag. Otherwise a named row counts as not
     * running, so "0 X name=ether5" gives FALSE, and a row without a name gives null.
     */
    private static Boolean entryRunning(Map<String, String> entry) {
        String value = entry.get("running");
        if ("true".equals(value)) return Boolean.TRUE;
        if ("false".equals(value)) return Boolean.FALSE;
        String flags = entry.getOrDefault("_flags", "");
        if (flags.contains("R")) return Boolean.TRUE;
        return entry.containsKey("name") ? Boolean.FALSE : null;
    }

    /**
     * Disabled by an explicit field or by an X in the flags.
     */
    private static boolean entryDisabled(Map<String, String> entry) {
        return "true".equals(entry.get("disabled"))
                || entry.getOrDefault("_flags", "").contains("X");
    }

    /**
     * -1 for a missing or non-numeric value, matching the Iface defaults.
     */
    private static long entryLong(Map<String, String> entry, String key) {
        String value = entry.get(key);
        if (value == null) return -1;
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Reads only temperature, cpu-temperature and voltage, each within its range; a later row
     * overwrites an earlier one. The CPU value is used only when no ambient temperature was found.
     */
    private static void parseSwitchHealth(String health, SwitchSnapshot snapshot) {
        if (health == null) return;
        Double cpuFallback = null;
        for (String rawLine : health.split("\\r?\\n")) {
            String line = rawLine.trim();
            // Accepts both "temperature: 43.5C" and "temperature 47 C" rows.
            java.util.regex.Matcher numericRow = java.util.regex.Pattern
                    .compile("^([a-zA-Z][a-zA-Z0-9-]*)\\s*:\\s*([0-9.]+)\\s*([CV])?",
                            java.util.regex.Pattern.CASE_INSENSITIVE).matcher(line);
            java.util.regex.Matcher spacedRow = java.util.regex.Pattern
                    .compile("^([a-zA-Z][a-zA-Z0-9-]*)\\s+([0-9.]+)\\s+([CV])\\b",
                            java.util.regex.Pattern.CASE_INSENSITIVE).matcher(line);
            String key; Double value;
            if (numericRow.find()) { key = numericRow.group(1).toLowerCase(Locale.ROOT); value = parseDoubleOrNull(numericRow.group(2)); }
            else if (spacedRow.find()) { key = spacedRow.group(1).toLowerCase(Locale.ROOT); value = parseDoubleOrNull(spacedRow.group(2)); }
            else continue;
            if (value == null) continue;
            if ("temperature".equals(key) && value > -20 && value < 150) {
                snapshot.temperatureC = value;
            } else if ("cpu-temperature".equals(key) && value > -20 && value < 150) {
                cpuFallback = value;
            } else if ("voltage".equals(key) && value > 0 && value < 100) {
                snapshot.voltageV = value;
            }
        }
        // A valid ambient temperature has priority; otherwise expose the CPU value.
        if (snapshot.temperatureC == null) snapshot.temperatureC = cpuFallback;
    }

    /**
     * Sorts by the letters before the trailing digits, then by those digits as a number, then by
     * the whole name: ether2 comes before ether10, and every ether port before sfp1. A name
     * without digits sorts first within its prefix, since trailingNumber gives -1.
     */
    static int compareIfaceNames(String a, String b) {
        String prefixA = a.replaceAll("\\d+$", "");
        String prefixB = b.replaceAll("\\d+$", "");
        int prefixOrder = prefixA.compareTo(prefixB);
        if (prefixOrder != 0) return prefixOrder;
        long numberA = trailingNumber(a), numberB = trailingNumber(b);
        if (numberA != numberB) return Long.compare(numberA, numberB);
        return a.compareTo(b);
    }

    /**
     * -1 when there are no trailing digits or they overflow a long.
     */
    private static long trailingNumber(String value) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d+)$").matcher(value);
        if (!matcher.find()) return -1;
        try {
            return Long.parseLong(matcher.group(1));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Interface rows make the base list, ethernet rows add speed and link state, bridge rows and
     * type=bridge interfaces make the bridges, and bridge-port rows link ports to bridges. Ports
     * are then picked by type or name prefix and sorted.
     */
    static SwitchSnapshot parseSwitchMikrotik(
            String resource,
            String health,
            String iface,
            String ether,
            String bridge,
            String bridgePort) {
        SwitchSnapshot snapshot = new SwitchSnapshot();
        snapshot.source = "mikrotik";
        snapshot.answered = true;
        Metrics base = parseMikrotik(resource, null);
        snapshot.platform = cap(base.deviceName, 64);
        snapshot.firmware = base.firmware;
        snapshot.uptimeSeconds = base.uptimeSeconds;
        if (resource != null) {
            java.util.regex.Matcher cpu = java.util.regex.Pattern.compile("cpu-load:\\s*(\\d+)%").matcher(resource);
            if (cpu.find()) snapshot.cpuPercent = Double.parseDouble(cpu.group(1));
            long free = -1, total = -1;
            for (String rawLine : resource.split("\\r?\\n")) {
                String line = rawLine.trim();
                if (line.startsWith("free-memory:")) {
                    free = parseMikrotikMemory(line.substring("free-memory:".length()));
                } else if (line.startsWith("total-memory:")) {
                    total = parseMikrotikMemory(line.substring("total-memory:".length()));
                }
            }
            // RAM use is computed from free and total; for example, free 77.7MiB of 256MiB gives
            // about 69.6%. A value that fails to parse or free above total leaves it null.
            if (free >= 0 && total > 0 && free <= total) {
                snapshot.ramPercent = (total - free) * 100.0 / total;
            }
        }
        parseSwitchHealth(health, snapshot);

        Map<String, Iface> byName = new LinkedHashMap<>();
        for (Map<String, String> row : mikrotikEntries(iface)) {
            String name = row.get("name");
            if (name == null || name.isEmpty()) continue;
            Iface parsed = new Iface();
            parsed.name = cap(name, 64);
            parsed.type = cap(row.getOrDefault("type", ""), 32);
            parsed.running = entryRunning(row);
            parsed.disabled = entryDisabled(row);
            parsed.rxBytes = entryLong(row, "rx-byte");
            parsed.txBytes = entryLong(row, "tx-byte");
            if (parsed.rxBytes >= 0) snapshot.diagCounterFields++;
            if (parsed.txBytes >= 0) snapshot.diagCounterFields++;
            byName.put(parsed.name, parsed);
        }
        snapshot.diagParsedIfaces = byName.size();

        // Ethernet rows merge into the interface of the same name, or add one of type "ether" when
        // the interface list lacked it.
        for (Map<String, String> row : mikrotikEntries(ether)) {
            String name = row.get("name");
            if (name == null || name.isEmpty()) continue;
            Iface parsed = byName.get(name);
            if (parsed == null) {
                parsed = new Iface();
                parsed.name = cap(name, 64);
                parsed.type = "ether";
                byName.put(parsed.name, parsed);
            }
            if (parsed.type.isEmpty()) parsed.type = "ether";
            // Do not invent speed for Down ethernet ports. Keeping only concrete negotiated
            // values prevents a false "10M" display when the cable is unplugged.
            Integer speed = parseMikrotikSpeed(row.get("rate"));
            if (speed == null) speed = parseMikrotikSpeed(row.get("speed"));
            if (speed != null) {
                parsed.speedMbps = speed;
                snapshot.diagSpeedFields++;
            }
            // The monitor status overrides running, and entryRunning is used only when running is
            // still unknown.
            if ("link-ok".equals(row.get("status"))) parsed.running = Boolean.TRUE;
            else if ("no-link".equals(row.get("status"))) parsed.running = Boolean.FALSE;
            if (parsed.running == null) parsed.running = entryRunning(row);
            if (entryDisabled(row)) parsed.disabled = true;
        }

        Map<String, Bridge> bridges = new LinkedHashMap<>();
        for (Map<String, String> row : mikrotikEntries(bridge)) {
            String name = row.get("name");
            if (name == null || name.isEmpty()) continue;
            Bridge parsed = new Bridge();
            parsed.name = cap(name, 64);
            parsed.running = entryRunning(row);
            parsed.disabled = entryDisabled(row);
            // Bridge counters come from the matching interface row.
            Iface counterIface = byName.get(parsed.name);
            if (counterIface != null) {
                parsed.rxBytes = counterIface.rxBytes;
                parsed.txBytes = counterIface.txBytes;
            }
            bridges.put(parsed.name, parsed);
            snapshot.bridges.add(parsed);
        }
        // An interface of type bridge that the bridge print missed still gets a Bridge entry, so a
        // failed bridge read does not hide it.
        for (Iface parsed : byName.values()) {
            if ("bridge".equals(parsed.type) && !bridges.containsKey(parsed.name)) {
                Bridge synthetic = new Bridge();
                synthetic.name = parsed.name;
                synthetic.running = parsed.running;
                synthetic.disabled = parsed.disabled;
                synthetic.rxBytes = parsed.rxBytes;
                synthetic.txBytes = parsed.txBytes;
                bridges.put(synthetic.name, synthetic);
                snapshot.bridges.add(synthetic);
            }
        }

        // A port row that names an unknown bridge creates that bridge. Duplicate port names are
        // skipped, and the member interface records its bridge.
        for (Map<String, String> row : mikrotikEntries(bridgePort)) {
            String portName = row.get("interface");
            String bridgeName = row.get("bridge");
            if (portName == null || bridgeName == null) continue;
            Bridge parsedBridge = bridges.get(bridgeName);
            if (parsedBridge == null) {
                parsedBridge = new Bridge();
                parsedBridge.name = cap(bridgeName, 64);
                bridges.put(parsedBridge.name, parsedBridge);
                snapshot.bridges.add(parsedBridge);
            }
            if (!parsedBridge.ports.contains(portName)) parsedBridge.ports.add(cap(portName, 64));
            Iface childIface = byName.get(portName);
            if (childIface != null) childIface.bridgeName = parsedBridge.name;
        }

        // Ports are interfaces of type ether or with ether, sfp or qsfp names; bridges, wireless
        // and virtual interfaces stay out of the port list.
        for (Iface value : byName.values()) {
            if ("ether".equals(value.type)
                    || value.name.startsWith("ether")
                    || value.name.startsWith("sfp")
                    || value.name.startsWith("qsfp")) {
                snapshot.ports.add(value);
            }
        }
        snapshot.ports.sort((left, right) -> compareIfaceNames(left.name, right.name));
        for (Bridge parsedBridge : snapshot.bridges) {
            parsedBridge.ports.sort(DeviceMonitor::compareIfaceNames);
        }
        return snapshot;
    }

    static SwitchSnapshot parseSwitchGeneric(String output) {
        // Sections follow SWITCH_LINUX_COMMAND's order; the hostname is used as the platform
        // label.
        if (output == null || output.trim().isEmpty()) return null;
        SwitchSnapshot snapshot = new SwitchSnapshot();
        snapshot.source = "generic";
        snapshot.answered = true;
        String netdev = section(output, "===NETDEV===", "===UP===");
        String up = section(output, "===UP===", "===HOST===");
        String host = section(output, "===HOST===", "===MEM===");
        String mem = section(output, "===MEM===", "===TEMP===");
        String temp = section(output, "===TEMP===", "===SYS===");
        String sys = section(output, "===SYS===", null);

        if (host != null && !host.trim().isEmpty()) {
            snapshot.platform = cap(host.trim().split("\\s+")[0], 64);
        }
        if (up != null) {
            // The first number of /proc/uptime is the uptime in seconds.
            Double seconds = parseDoubleOrNull(up.trim());
            if (seconds != null && seconds >= 0) snapshot.uptimeSeconds = seconds.longValue();
        }
        if (mem != null) {
            java.util.regex.Matcher total = java.util.regex.Pattern.compile("MemTotal:\\s*(\\d+)").matcher(mem);
            java.util.regex.Matcher avail = java.util.regex.Pattern.compile("MemAvailable:\\s*(\\d+)").matcher(mem);
            long totalKb = total.find() ? Long.parseLong(total.group(1)) : -1;
            long availableKb = avail.find() ? Long.parseLong(avail.group(1)) : -1;
            // Both values are in kB: MemTotal 1000000 with MemAvailable 250000 gives 75%.
            if (totalKb > 0 && availableKb >= 0 && availableKb <= totalKb) {
                snapshot.ramPercent = (totalKb - availableKb) * 100.0 / totalKb;
            }
        }
        if (temp != null) {
            Double raw = parseDoubleOrNull(temp.trim());
            if (raw != null) {
                double celsius = raw > 1000 ? raw / 1000.0 : raw;
                if (celsius > -20 && celsius < 150) snapshot.temperatureC = celsius;
            }
        }

        Map<String, Iface> byName = new LinkedHashMap<>();
        if (netdev != null) {
            // Captures the name, the receive bytes and, after seven skipped columns, the transmit
            // bytes, which is the ninth number.
            java.util.regex.Matcher row = java.util.regex.Pattern.compile(
                            "^\\s*([^:\\s]+):\\s+(\\d+)(?:\\s+\\d+){7}\\s+(\\d+)")
                    .matcher("");
            for (String rawLine : netdev.split("\\r?\\n")) {
                row.reset(rawLine);
                if (!row.find()) continue;
                String name = row.group(1);
                if ("lo".equals(name)) continue;
                Iface iface = new Iface();
                iface.name = cap(name, 64);
                try {
                    iface.rxBytes = Long.parseLong(row.group(2));
                    iface.txBytes = Long.parseLong(row.group(3));
                } catch (Exception ignored) {
                    continue;
                }
                byName.put(iface.name, iface);
            }
        }
        if (sys != null) {
            java.util.regex.Matcher row = java.util.regex.Pattern.compile(
                            "IFACE=(\\S+)\\s+SPEED=(\\S*)\\s+CARRIER=(\\S*)")
                    .matcher("");
            for (String rawLine : sys.split("\\r?\\n")) {
                row.reset(rawLine);
                if (!row.find()) continue;
                Iface iface = byName.get(row.group(1));
                if (iface == null) continue;
                Integer speed = parseIntOrNull(row.group(2));
                if (Metrics.validLanSpeed(speed)) iface.speedMbps = speed;
                // Carrier 1 or 0 sets both running and carrier; an empty carrier leaves both
                // unknown.
                if ("1".equals(row.group(3))) {
                    iface.running = Boolean.TRUE;
                    iface.carrier = Boolean.TRUE;
                } else if ("0".equals(row.group(3))) {
                    iface.running = Boolean.FALSE;
                    iface.carrier = Boolean.FALSE;
                }
            }
        }
        // Sorted by name prefix: br* interfaces become bridges with their counters but no ports,
        // and eth, en, swp and sfp names become ports; anything else is left out.
        for (Iface iface : byName.values()) {
            if (iface.name.startsWith("br")) {
                Bridge bridge = new Bridge();
                bridge.name = iface.name;
                bridge.running = iface.running;
                bridge.rxBytes = iface.rxBytes;
                bridge.txBytes = iface.txBytes;
                snapshot.bridges.add(bridge);
            } else if (iface.name.startsWith("eth")
                    || iface.name.startsWith("en")
                    || iface.name.startsWith("swp")
                    || iface.name.startsWith("sfp")) {
                iface.type = "ether";
                snapshot.ports.add(iface);
            }
        }
        snapshot.ports.sort((left, right) -> compareIfaceNames(left.name, right.name));
        return snapshot;
    }

    /**
     * Maps a signal level to one of four display words using bands at -55, -65 and -75 dBm; for
     * example, -60 falls into the second band.
     */
    static String signalQualityWord(int signalDbm) {
        if (signalDbm >= -55) return "ممتازة";
        if (signalDbm >= -65) return "جيدة";
        if (signalDbm >= -75) return "متوسطة";
        return "ضعيفة";
    }

    /**
     * Rounds the first number found: "-61.6 dBm" gives -62, and text without a number gives null.
     */
    static Integer parseIntOrNull(String value) {
        Double number = parseDoubleOrNull(value);
        return number == null ? null : (int) Math.round(number);
    }

    /**
     * The first signed decimal anywhere in the text; exponent notation is not recognized.
     */
    private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("-?\\d+(?:\\.\\d+)?");

    /**
     * Trims the text and takes the first number in it, ignoring any units around it: "1000Mb/s"
     * gives 1000.0, "5.18GHz" gives 5.18, and an empty "SPEED=" value gives null.
     */
    static Double parseDoubleOrNull(String value) {
        if (value == null) return null;
        java.util.regex.Matcher matcher = NUMBER.matcher(value.trim());
        if (!matcher.find()) return null;
        try {
            return Double.parseDouble(matcher.group());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 90061 s gives "1d 1h" and 3700 s gives "1h 1m". Anything under a minute, 0 included, shows
     * as "1m"; a negative value gives "".
     */
    static String formatUptime(long seconds) {
        if (seconds < 0) return "";
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return Math.max(1, minutes) + "m";
    }

    /**
     * Whole values print without decimals, so 54.0 gives "54"; others get one decimal, so 2.75
     * gives "2.8". Null gives a dash.
     */
    static String formatRate(Double mbps) {
        if (mbps == null) return "—";
        if (mbps == Math.floor(mbps)) return String.format(Locale.US, "%.0f", mbps);
        return String.format(Locale.US, "%.1f", mbps);
    }
}
