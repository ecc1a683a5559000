/*
 * Runs one OpenVPN connection at a time from static, process-wide state. connect adjusts and saves
 * the profile, resets the per-attempt counters, arms a 60-second watchdog and launches the
 * service. The state and log listeners, registered once by setListener, then update state, level,
 * the assigned IP and a bounded log of time-stamped categories, and notify the single Listener. An
 * auth failure, or three spaced connection resets after AUTH, stops the service and blocks retries
 * for that profile. An unexpected drop while a profile is still desired schedules a backoff
 * reconnect on the main-thread handler. Import parsing, credential migration and profile
 * persistence sit alongside.
 */
package iq.kader.tower.subscribers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Non-instantiable holder: every field and method is static, so all callers share one connection
 * state.
 */
final class VpnManager {

    /**
     * Callback with no arguments; the receiver reads the static fields such as state, level,
     * statusText() and lastError to redraw.
     */
    interface Listener { void onVpnStateChanged(); }

    /**
     * Holds either the library's raw state name or one set here (CONNECTING, CONNECTED,
     * AUTH_FAILED, TIMEOUT, DISCONNECTED); TIMEOUT survives disconnect so the user still sees it.
     */
    static volatile String state = "DISCONNECTED";
    /**
     * Level, not state, decides isConnected, isConnecting and statusText.
     */
    static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * UUID of the profile currently in use; cleared by disconnect, by deleting that profile and by
     * a failed launch, and compared by the watchdog to detect a superseded attempt.
     */
    static volatile String activeUuid = "";

    private static Listener listener;
    /**
     * Guards against registering the library listeners more than once; the callback itself can be
     * replaced freely.
     */
    private static boolean listenerRegistered = false;
    private VpnManager() {}

    static void setListener(Listener l) {
        listener = l;
        // Later calls only swap the callback; registering again would duplicate every log entry
        // and counter increment.
        if (listenerRegistered) return;
        listenerRegistered = true;

        // 1) مُفعّل الاتصال الحقيقي + المراحل
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void setConnectedVPN(String uuid) {
                // A null or empty UUID is ignored so the last known active profile is kept.
                if (uuid != null && !uuid.isEmpty()) activeUuid = uuid;
            }
            @Override
            public void updateState(String s, String logmessage,
                                    int localizedResId, ConnectionStatus l, Intent intent) {
                // Normalised so the string comparisons below never see null.
                if (s == null) s = "";
                // Once the current attempt's UUID is recorded as auth-failed, retry states are
                // dropped without updating state or notifying, so AUTH_FAILED stays visible.
                // Example: lastAttemptUuid "A", authFailedUuid "A", update RECONNECTING → return.
                // The non-empty check keeps two empty strings from counting as a match.
                if (!authFailedUuid.isEmpty() && authFailedUuid.equals(lastAttemptUuid)
                        && (s.equals("RECONNECTING") || s.equals("CONNECTRETRY") || s.equals("AUTH_FAILED"))) {
                    // التسجيل مرفوض لهذا الملف → لا نسمح بإعادة المحاولة
                    return;
                }
                // After the reset limit has stopped the attempt, progress states are swallowed so
                // the screen does not show a new connection starting.
                if (resetStopped && (s.equals("RECONNECTING") || s.equals("CONNECTRETRY")
                        || s.equals("TCP_CONNECT") || s.equals("WAIT") || s.equals("AUTH"))) return;
                // Counts only transitions into AUTH, so repeated AUTH updates within one handshake
                // add one; maybeStopAuthReset ignores resets until this is above zero.
                if (s.equals("AUTH") && !state.equals("AUTH")) {
                    authAttempts++;
                    logSafe("diag:attempt=" + authAttempts);
                }
                String prev = state;
                state = s;
                // A null level becomes UNKNOWN_LEVEL, which makes both isConnected and
                // isConnecting false.
                level = (l != null) ? l : ConnectionStatus.UNKNOWN_LEVEL;
                stateDetail = detailForState(state);
                // Logged only on change, so repeated identical updates do not fill the 80-entry
                // log.
                if (!state.equals(prev) && !state.isEmpty()) logSafe("state:" + state);
                String cat = categorize(logmessage);
                if (cat != null) {
                    logSafe(cat);
                    // Both this listener and the log listener may categorise the same line; the
                    // 2-second debounce in maybeStopAuthReset counts such a pair once.
                    maybeStopAuthReset(cat);
                }
                // Terminal levels cancel the watchdog so a late timeout cannot overwrite a final
                // state.
                if (level == ConnectionStatus.LEVEL_CONNECTED || level == ConnectionStatus.LEVEL_AUTH_FAILED
                        || level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    cancelWatchdog();
                }
                // Either signal is enough. The last IPv4 in the message becomes the assigned IP,
                // and markConnected notifies the listener itself, hence the early return.
                if (level == ConnectionStatus.LEVEL_CONNECTED || "CONNECTED".equals(state)) {
                    String ip = extractIp(logmessage);
                    if (!ip.isEmpty()) assignedIp = ip;
                    markConnected("state");
                    return;
                } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                    // ⛔ فشل التسجيل: أوقف الخدمة فوراً ومنع حلقة إعادة المحاولة
                    authFailedUuid = lastAttemptUuid;
                    desiredUuid = "";
                    assignedIp = "";
                    if (appContext != null) disconnect(appContext);
                    // disconnect has just set DISCONNECTED and NOTCONNECTED; these lines put
                    // AUTH_FAILED back so the failure stays on screen.
                    state = "AUTH_FAILED"; stateDetail = "";
                    level = ConnectionStatus.LEVEL_AUTH_FAILED;
                    lastError = "فشل تسجيل الدخول بالـVPN — تأكد من اسم المستخدم وكلمة المرور وكلمة مرور المفتاح الخاص إذا طلبها ملف الشركة";
                    logSafe("error:auth-failed-stopped");
                } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    assignedIp = "";
                    logSessionEnd();
                    // Reconnects only if the user still wants the profile up; disconnect and auth
                    // failures clear that wish first.
                    maybeAutoReconnect();
                }
                if (listener != null) listener.onVpnStateChanged();
            }
        });

        // 2) تشخيص صامت: يمسك كل سطر سجلّ ويستخرج الفئات لللوگ الآمن
        VpnStatus.addLogListener(item -> {
            if (item == null) return;
            try {
                VpnStatus.LogLevel ll = item.getLogLevel();
                // Only error, warning and info lines are inspected; debug and verbose lines are
                // skipped.
                if (ll != VpnStatus.LogLevel.ERROR && ll != VpnStatus.LogLevel.WARNING
                        && ll != VpnStatus.LogLevel.INFO) return;
                // getString needs a Context, which exists only after the first connect, so earlier
                // log lines are dropped.
                if (appContext == null) return;
                String msg = item.getString(appContext);
                String cat = categorize(msg);
                if (cat != null) {
                    // "Initialization sequence completed" counts as connected while a profile is
                    // desired, covering a missed state update; markConnected writes its own event
                    // entry, so the raw category is not logged twice.
                    if ("event:connected".equals(cat) && !desiredUuid.isEmpty()) {
                        markConnected("log");
                    } else {
                        logSafe(cat);
                    }
                    maybeStopAuthReset(cat);
                    if (listener != null) listener.onVpnStateChanged();
                }
            } catch (Throwable ignored) {
            }
        });
    }

    // ── تشخيص صامت: لا نخزّن ولا نعرض أي بيانات خام، فقط فئة إنجليزية ──

    private static final ArrayDeque<String> safeLog = new ArrayDeque<>();
    /**
     * Upper bound on entries; the oldest are dropped first.
     */
    private static final int LOG_MAX = 80;

    /**
     * Synchronized because listeners, handler tasks and the UI all write or read the deque. A new
     * SimpleDateFormat is built per call because that class is not thread-safe; only the time of
     * day is recorded.
     */
    static synchronized void logSafe(String entry) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        safeLog.addLast(ts + " " + entry);
        while (safeLog.size() > LOG_MAX) safeLog.removeFirst();
    }

    /**
     * connectedAt is non-zero only after a real connection, so the duration is logged once per
     * session, by a user's disconnect or by the service's NOTCONNECTED update, whichever comes
     * first. Example: connected 95,000 ms earlier → duration-s=95.
     */
    private static void logSessionEnd() {
        if (connectedAt > 0) logSafe("event:disconnected duration-s=" + ((System.currentTimeMillis() - connectedAt) / 1000));
        connectedAt = 0;
    }

    /**
     * Header, current state and level, then entries oldest first.
     */
    static synchronized String safeLogText() {
        StringBuilder sb = new StringBuilder();
        sb.append("TowerLink VPN connection log (safe)\n");
        sb.append("state: ").append(state).append(" level: ").append(level).append('\n');
        for (String l : safeLog) sb.append(l).append('\n');
        return sb.toString();
    }

    static synchronized boolean hasSafeLog() { return !safeLog.isEmpty(); }

    /** يستخرج «فئة» آمنة فقط — لا عناوين IP محددة ولا منافذ ولا مسارات ولا بروتوكول. */
    static String categorize(String logmessage) {
        if (logmessage == null) return null;
        // TLDIAG:<code> → diag:<code>
        int td = logmessage.indexOf("TLDIAG:");
        if (td >= 0) {
            // The code after the marker is lowercased and kept only up to the first character
            // outside a–z, 0–9, '-', ':' and '_', with at most 64 characters. Example: "TLDIAG:
            // Key-Load_ok rest" → "diag:key-load_ok". An empty result falls through to the keyword
            // checks.
            String code = logmessage.substring(td + 7).trim().toLowerCase(Locale.ROOT);
            StringBuilder sc = new StringBuilder();
            for (int k = 0; k < code.length() && k < 64; k++) {
                char c = code.charAt(k);
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == ':' || c == '_') sc.append(c);
                else break;
            }
            if (sc.length() > 0) return "diag:" + sc;
        }
        String m = logmessage.toLowerCase(Locale.ROOT);
        if (m.contains("auth_failed") || m.contains("auth failed") || m.contains("authentication failed")) return "error:auth-failed";
        if (m.contains("tls error") || m.contains("tls handshake") || m.contains("certificate verify") || m.contains("verify error")) return "error:tls";
        if (m.contains("cannot resolve") || m.contains("name resolution") || m.contains("getaddrinfo") || m.contains("resolve: cannot")) return "error:dns-resolve";
        if (m.contains("connection refused")) return "error:connection-refused";
        if (m.contains("connection reset")) return "error:connection-reset";
        if (m.contains("network is unreachable") || m.contains("no route to host")) return "error:network-unreachable";
        if (m.contains("timed out") || m.contains("timeout")) return "error:timeout";
        if (m.contains("options error") || m.contains("unrecognized option") || m.contains("usage error")) return "error:options";
        if (m.contains("process exited") || m.contains("exiting due to fatal")) return "error:process-exit";
        if (m.contains("initialization sequence completed")) return "event:connected";
        if (m.contains("tcp connection established") || m.contains("udp link remote") || m.contains("tcp link remote")) return "event:server-reached";
        if (m.contains("peer connection initiated")) return "event:peer-initiated";
        if (m.contains("restart pause") || m.contains("sigusr1") || m.contains("sigterm")) return "event:restart";
        return null; // إعلان/سطر عادي لا يحمل إشارة تشخيص → نتجاهله
    }

    // ── مدة الاتصال (للسجل الأمني فقط، لا تظهر للعميل) + كشف الجلسة الخارجية ──
    private static volatile long connectedAt = 0;

    /**
     * True if any network on the device has the VPN transport, not only this app's; any exception
     * yields false. Used only by the watchdog.
     */
    private static boolean systemVpnActive(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    // ── ضد حلقة مصادقة الأجهزة (connection-reset بعد AUTH = رفض الجهاز) ──
    private static volatile int authAttempts = 0;
    /**
     * Counted resets after AUTH; the third stops the attempt. Reset together with the other
     * counters at each connect.
     */
    private static volatile int authResets = 0;
    private static volatile boolean resetStopped = false;
    private static volatile long lastResetAt = 0;

    /**
     * Counts only connection-reset categories after at least one AUTH, at most one per 2 seconds.
     * Example: resets at 0 s, 1.5 s (ignored), 10 s and 20 s → authResets reaches 3 and the
     * attempt is stopped as an auth failure.
     */
    private static void maybeStopAuthReset(String cat) {
        if (!"error:connection-reset".equals(cat)) return;
        if (resetStopped) return;
        if (authAttempts <= 0) return; // قبل الـAUTH = حجب الشبكة، مو الجهاز
        long now = System.currentTimeMillis();
        if (now - lastResetAt < 2000) return; // إطلاقات زوجية لنفس الضربة تحسب مرة وحدة
        lastResetAt = now;
        authResets++;
        logSafe("diag:auth-resets=" + authResets + " attempts=" + authAttempts);
        if (authResets >= 3) {
            resetStopped = true;
            cancelWatchdog();
            authFailedUuid = lastAttemptUuid;
            assignedIp = "";
            // disconnect sets DISCONNECTED; the next two lines restore AUTH_FAILED so the reason
            // stays visible.
            if (appContext != null) disconnect(appContext);
            state = "AUTH_FAILED"; stateDetail = "";
            level = ConnectionStatus.LEVEL_AUTH_FAILED;
            lastError = "السيرفر يقطع الاتصال أثناء تسجيل الدخول (تكرر 3 مرات) — تأكد من اسم المستخدم وكلمة المرور وكلمة مرور المفتاح الخاص، أو دوس «استخدام بيانات الملف» إذا موجودة.";
            logSafe("error:auth-reset-stopped attempts=" + authAttempts);
            if (listener != null) listener.onVpnStateChanged();
        }
    }

    /**
     * Null becomes an empty string and other values are trimmed, so comparisons treat padded and
     * absent values alike.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }

    // ينظّف بيانات الدخول المضمّنة بالملف ويخليها هي المستخدمة، إلا إذا العميل اختار غيرها صراحةً
    static boolean migrateCreds(VpnProfile p) {
        String user = nz(p.mEmbeddedUsername);
        String pass = nz(p.mEmbeddedPassword);
        boolean changed = false;
        if (!user.equals(p.mEmbeddedUsername)) { p.mEmbeddedUsername = user; changed = true; }
        if (!pass.equals(p.mEmbeddedPassword)) { p.mEmbeddedPassword = pass; changed = true; }
        boolean hasEmbedded = !user.isEmpty() && !pass.isEmpty();
        if (!hasEmbedded && p.mCredsEmbedded && !nz(p.mUsername).isEmpty() && !nz(p.mPassword).isEmpty()) {
            p.mEmbeddedUsername = nz(p.mUsername);
            p.mEmbeddedPassword = nz(p.mPassword);
            user = p.mEmbeddedUsername;
            pass = p.mEmbeddedPassword;
            changed = true;
            hasEmbedded = true;
        }
        if (hasEmbedded && !p.mCredsOverrideExplicit && (!nz(p.mUsername).equals(user)
                || !nz(p.mPassword).equals(pass) || p.mCredsFromUser || !p.mCredsEmbedded)) {
            p.mUsername = user;
            p.mPassword = pass;
            p.mCredsEmbedded = true;
            p.mCredsFromUser = false;
            changed = true;
        }
        return changed;
    }

    // أسماء الإعدادات بالملف المولّد فقط (بدون قيمها)، مع عدد التكرار
    static String generatedDirectiveNames(Context ctx, VpnProfile profile) {
        try {
            String conf = profile.getConfigFile(ctx, false);
            TreeMap<String, Integer> counts = new TreeMap<>();
            String block = null;
            for (String raw : conf.split("\n")) {
                String line = raw.trim();
                if (block != null) {
                    // Inside a block only its closing tag matters, matched case-insensitively
                    // against the lowercase captured name.
                    if (line.equalsIgnoreCase("</" + block + ">")) block = null;
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                    Matcher tag = Pattern.compile("^<([a-z0-9_-]+)>$").matcher(line.toLowerCase(Locale.ROOT));
                    if (tag.matches()) {
                        block = tag.group(1);
                        counts.merge("<" + block + ">", 1, Integer::sum);
                    } else {
                        String name = line.split("\\s+")[0].toLowerCase(Locale.ROOT);
                        // Only names made of lowercase letters, digits, '-' and '_' are counted,
                        // so stray data lines are ignored.
                        if (name.matches("[a-z0-9_-]+")) counts.merge(name, 1, Integer::sum);
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(entry.getKey());
                if (entry.getValue() > 1) sb.append('x').append(entry.getValue());
            }
            return sb.toString();
        } catch (Throwable e) {
            // Never throws; the caller gets a marker with the exception's class name instead of
            // names.
            return "unavailable:" + e.getClass().getSimpleName();
        }
    }

    /**
     * Pairs the parsed profile with the normalizer's result so the caller can still use the
     * normalisation details after a successful import.
     */
    static final class ImportResult {
        VpnProfile profile;
        OvpnImportNormalizer.Result normalized;
    }

    /**
     * User-facing phase text from detailForState; empty once a terminal state is reached.
     */
    static volatile String stateDetail = "";
    /**
     * UUID whose attempt failed authentication; cleared at each connect, and while set it blocks
     * auto-reconnect and retry states.
     */
    static volatile String authFailedUuid = "";
    static volatile String lastAttemptUuid = "";
    static volatile String assignedIp = "";
    /**
     * User-facing explanation of the last failure; cleared by connect and markConnected.
     */
    static volatile String lastError = "";
    // مؤقت مراقبة: إذا ما صار اتصال خلال 60 ثانية نعتبره فشل ونوقف
    private static final long CONNECT_TIMEOUT_MS = 60_000;
    private static long connectStartedAt = 0;
    /**
     * Main-looper handler that runs both the connect timeout and the delayed reconnect tasks.
     */
    private static final Handler watchdog = new Handler(Looper.getMainLooper());
    /**
     * At most one timeout task is pending; startWatchdog cancels the previous one first.
     */
    private static Runnable watchdogTask;

    private static void cancelWatchdog() {
        if (watchdogTask != null) { watchdog.removeCallbacks(watchdogTask); watchdogTask = null; }
    }

    /**
     * After 60 seconds the task does nothing if another profile has since become active or the
     * connection came up. Any VPN network on the device counts as success. If the level is no
     * longer a connecting one it also stops; otherwise the state becomes TIMEOUT with an
     * explanation and the service is stopped, and disconnect keeps the TIMEOUT state.
     */
    private static void startWatchdog(Context screen, final String uuid) {
        // The application context, so a pending timeout keeps no screen alive and binds on none.
        final Context ctx = screen.getApplicationContext();
        cancelWatchdog();
        connectStartedAt = System.currentTimeMillis();
        watchdogTask = () -> {
            if (!uuid.equals(activeUuid) || isConnected()) return;
            // إذا النظام يشوف VPN شغّال نعتبره متصل
            if (systemVpnActive(ctx)) { markConnected("system-vpn"); return; }
            if (!isConnecting()) return;
            logSafe("error:connect-timeout-60s state:" + state);
            lastError = "ما اكتمل الاتصال خلال 60 ثانية (آخر مرحلة: "
                + (stateDetail.isEmpty() ? state : stateDetail)
                + ") — تأكد من الإنترنت وإن سيرفر الشركة يشتغل، وبعدها دوس إعادة المحاولة. إذا تكرر، انسخ سجل الاتصال ودزّه.";
            state = "TIMEOUT";
            stateDetail = "";
            level = ConnectionStatus.LEVEL_NOTCONNECTED;
            VpnManager.disconnect(ctx);
            if (listener != null) listener.onVpnStateChanged();
        };
        watchdog.postDelayed(watchdogTask, CONNECT_TIMEOUT_MS);
    }

    /**
     * Matches four dot-separated groups of one to three digits without checking octet ranges.
     */
    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\b");

    private static String extractIp(String msg) {
        if (msg == null) return "";
        Matcher m = IPV4.matcher(msg);
        String last = "";
        while (m.find()) last = m.group(1);           // آخر IP بالسطر = IP النفق غالباً
        return last;
    }

    static boolean isConnected() { return level == ConnectionStatus.LEVEL_CONNECTED; }

    /**
     * Start and waiting-for-user-input count as connecting, so they keep the watchdog armed and
     * show phase text.
     */
    static boolean isConnecting() {
        return level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
                || level == ConnectionStatus.LEVEL_START
                || level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    // رسالة الحالة اللي يشوفها العميل
    static String statusText() {
        if (isConnected()) return assignedIp.isEmpty() ? "متصل" : "متصل • " + assignedIp;
        if (isConnecting()) return stateDetail.isEmpty() ? "جارٍ الاتصال..." : stateDetail;
        if (level == ConnectionStatus.LEVEL_AUTH_FAILED) return "فشل تسجيل الدخول";
        if (level == ConnectionStatus.LEVEL_NONETWORK) return "لا يوجد إنترنت";
        return "غير متصل";
    }

    /** وصف المرحلة الحالية للعميل. */
    static String detailForState(String s) {
        if (s == null) return "";
        switch (s) {
            case "GET_CONFIG": return "جارٍ استلام إعدادات الاتصال...";
            case "ASSIGN_IP": return "جارٍ تخصيص الآي بي...";
            case "ADD_ROUTES": return "جارٍ إضافة المسارات...";
            case "TCP_CONNECT": return "جارٍ الاتصال بالسيرفر (TCP)...";
            case "RESOLVE": return "جارٍ تحويل اسم السيرفر (DNS)...";
            case "WAIT": return "بانتظار رد السيرفر...";
            case "AUTH": return "جارٍ تسجيل الدخول...";
            case "AUTH_PENDING": return "السيرفر يطلب تأكيداً إضافياً...";
            case "RECONNECTING": return "انقطع الاتصال، جارٍ إعادة المحاولة...";
            case "CONNECTING": return "جارٍ بدء الاتصال...";
            default: return "";
        }
    }

    // ── معرفة خارجية يحتاجها التطبيق ──

    static List<VpnProfile> profiles(Context ctx) {
        // Sorted on a copy by name, ignoring case; String.valueOf turns a null name into the text
        // "null" rather than failing.
        List<VpnProfile> list = new ArrayList<>(ProfileManager.getInstance(ctx).getProfiles());
        list.sort((a, b) -> String.valueOf(a.mName).compareToIgnoreCase(String.valueOf(b.mName)));
        return list;
    }

    /** يقرأ ملف .ovpn ويحوّله لبروفايل */
    static ImportResult parseImport(InputStream in, String fallbackName) throws Exception {
        byte[] data;
        try {
            data = OvpnImportNormalizer.readAll(in);
        } catch (IOException e) {
            throw new OvpnImportNormalizer.ImportException(
                    "الملف كبير جداً أو تعذّرت قراءته — اختر ملف .ovpn من الشركة مرة ثانية.",
                    "TowerLink VPN import diagnostics\nreason: read-failed\n");
        }
        OvpnImportNormalizer.Result normalized = OvpnImportNormalizer.normalize(data);
        try {
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(new StringReader(normalized.text));
            VpnProfile p = cp.convertProfile();
            if (p.mName == null || p.mName.trim().isEmpty()
                    || "converted Profile".equals(p.mName)) {
                p.mName = fallbackName;
            }
            ImportResult result = new ImportResult();
            result.profile = p;
            result.normalized = normalized;
            return result;
        } catch (Throwable e) {
            String reason = safeReason(e);
            throw new OvpnImportNormalizer.ImportException(reason,
                    normalized.diagnostics("parser:" + e.getClass().getSimpleName()));
        }
    }

    // رسالة للعميل تقول «الملف تالف» — الخام (للمطور بالتشخيص) ما يروح للواجهة
    private static String safeReason(Throwable e) {
        String m = (e.getMessage() == null ? "" : e.getMessage()).toLowerCase(Locale.ROOT);
        if (m.contains("only tun")) {
            return "هذا الملف يستخدم وضع TAP، والأندرويد يدعم TUN بس — اطلب من الشركة ملف بوضع TUN.";
        }
        if (m.contains("zip archive")) {
            return "هذا الملف أرشيف مضغوط (ZIP) مو ملف .ovpn.";
        }
        if (m.contains("no endtag")) {
            return "الملف ناقص: أكو قسم شهادات ما إله نهاية — اطلب نسخة كاملة من الشركة.";
        }
        // Matched against the original-case message, so only lowercase option names are captured.
        java.util.regex.Matcher opt = java.util.regex.Pattern.compile("Option ([a-z0-9_-]+) has").matcher(e.getMessage() == null ? "" : e.getMessage());
        if (opt.find()) return "إعداد «" + opt.group(1) + "» بالملف بصيغة ما تنقرأ — انسخ التشخيص ودزّه حتى نصلحها.";
        if (m.contains("unsupported option")) return "الملف بيه إعداد غير مدعوم — انسخ التشخيص ودزّه حتى نصلحها.";
        if (m.contains("backslash")) return "الملف بيه مسارات بصيغة ويندوز ما انقرأت — انسخ التشخيص ودزّه حتى نصلحها.";
        return "الملف ما انقرأ كملف OpenVPN — انسخ التشخيص ودزّه حتى نعرف السبب بالضبط.";
    }

    /**
     * Adds to the manager's list, writes the profile and then writes the list; saveExisting below
     * is the same without the add, for profiles already listed.
     */
    static void save(Context ctx, VpnProfile profile) {
        ProfileManager.getInstance(ctx).addProfile(profile);
        ProfileManager.saveProfile(ctx, profile);
        ProfileManager.getInstance(ctx).saveProfileList(ctx);
    }

    static void saveExisting(Context ctx, VpnProfile profile) {
        ProfileManager.saveProfile(ctx, profile);
        ProfileManager.getInstance(ctx).saveProfileList(ctx);
    }

    static void delete(Context ctx, VpnProfile profile) {
        ProfileManager.getInstance(ctx).removeProfile(ctx, profile);
        ProfileManager.getInstance(ctx).saveProfileList(ctx);
        // Clears the active UUID when the active profile is deleted.
        if (profile.getUUIDString().equals(activeUuid)) activeUuid = "";
    }

    /**
     * VpnService.prepare returns null when consent is already granted, otherwise an Intent that
     * the caller must start to ask the user.
     */
    static Intent prepareIntent(Context ctx) { return VpnService.prepare(ctx); }

    /**
     * Application context stored by connect, used by the listeners, reconnect and auth-failure
     * handling; null until the first connect.
     */
    private static Context appContext;
    private static Runnable reconnectTask;
    /**
     * Profile the user wants connected; non-empty is what allows auto-reconnect and lets the log
     * listener mark a connection.
     */
    private static volatile String desiredUuid = "";
    /**
     * Backoff step; reset to zero only on a fresh connection in markConnected.
     */
    private static volatile int reconnectAttempts = 0;

    /**
     * Safe to call repeatedly: only the first transition stamps connectedAt, resets the backoff
     * and logs the source (state, log or system-vpn); every call clears errors, cancels the
     * watchdog and notifies.
     */
    private static void markConnected(String via) {
        boolean already = isConnected();
        state = "CONNECTED"; stateDetail = ""; level = ConnectionStatus.LEVEL_CONNECTED;
        lastError = ""; cancelWatchdog();
        if (!already) { connectedAt = System.currentTimeMillis(); reconnectAttempts = 0; logSafe("event:connected via:" + via); }
        if (listener != null) listener.onVpnStateChanged();
    }

    /**
     * Skips when there is no context, no desired profile, an auth failure or a reset stop, or a
     * task already pending. The delay is 5 s for attempt 1, 15 s for attempt 2 and 30 s
     * afterwards, e.g. a third drop without a connection in between waits 30 s.
     */
    private static void maybeAutoReconnect() {
        Context ctx = appContext;
        if (ctx == null || desiredUuid.isEmpty() || !authFailedUuid.isEmpty() || resetStopped) return;
        if (reconnectTask != null) return; // إعادة محاولة مجدولة سابقاً
        reconnectAttempts++;
        long delay = reconnectAttempts == 1 ? 5_000 : (reconnectAttempts == 2 ? 15_000 : 30_000);
        logSafe("event:auto-reconnect attempt=" + reconnectAttempts + " delay-s=" + (delay / 1000));
        // The task finds the desired profile by UUID in the current list; if it has been deleted,
        // nothing happens. connect then counts as a new attempt and resets the auth counters.
        reconnectTask = () -> {
            reconnectTask = null;
            if (desiredUuid.isEmpty() || isConnected()) return;
            for (VpnProfile p : profiles(ctx)) {
                if (desiredUuid.equals(p.getUUIDString())) { connect(ctx, p); break; }
            }
        };
        watchdog.postDelayed(reconnectTask, delay);
    }

    // ── دالة الاتصال ──
    static void connect(Context ctx, VpnProfile profile) {
        // The application context outlives any activity, so the later callbacks that use it do not
        // hold a screen.
        appContext = ctx.getApplicationContext();
        try {
            boolean changed = false;
            if (profile.mConnections != null) {
                for (Connection c : profile.mConnections) {
                    // A zero or negative connect timeout per server entry is replaced with 30; the
                    // change is saved.
                    if (c != null && c.mConnectTimeout <= 0) { c.mConnectTimeout = 30; changed = true; }
                }
            }
            if (profile.isUserPWAuth() && profile.mAuthRetry != 2) { profile.mAuthRetry = 2; changed = true; }
            if (changed) saveExisting(ctx, profile);
        } catch (Throwable ignored) {
        }
        // Per-attempt reset: a new connect clears the auth-failure block and the reset counters.
        authFailedUuid = "";
        authAttempts = 0;
        authResets = 0;
        resetStopped = false;
        lastResetAt = 0;
        try {
            if (migrateCreds(profile)) saveExisting(ctx, profile);
        } catch (Throwable ignored) {
        }
        // مسافات زايدة بأول/آخر بيانات الدخول تفشّل التسجيل
        try {
            boolean changed = false;
            if (profile.mUsername != null && !profile.mUsername.equals(profile.mUsername.trim())) {
                profile.mUsername = profile.mUsername.trim(); changed = true;
            }
            if (profile.mPassword != null && !profile.mPassword.equals(profile.mPassword.trim())) {
                profile.mPassword = profile.mPassword.trim(); changed = true;
            }
            if (profile.mKeyPassword != null && !profile.mKeyPassword.equals(profile.mKeyPassword.trim())) {
                profile.mKeyPassword = profile.mKeyPassword.trim(); changed = true;
            }
            if (changed) saveExisting(ctx, profile);
        } catch (Throwable ignored) {
        }
        // إذا الملف ما بيه ping/keepalive نضيف قيم افتراضية
        try {
            String names = generatedDirectiveNames(ctx, profile);
            // A plain substring check, so any directive name containing "ping", such as
            // ping-restart, counts as present. Otherwise the defaults are appended on a new line
            // and custom config is enabled so they take effect.
            if (!names.contains("ping") && !names.contains("keepalive")) {
                String custom = profile.mCustomConfigOptions == null ? "" : profile.mCustomConfigOptions;
                profile.mCustomConfigOptions = custom + (custom.isEmpty() || custom.endsWith("\n") ? "" : "\n")
                        + "ping 10\nping-restart 120\n";
                profile.mUseCustomConfig = true;
                saveExisting(ctx, profile);
            }
        } catch (Throwable ignored) {
        }
        lastError = "";
        assignedIp = "";
        // Attempt state is set before launching so the watchdog, the retry guard and the
        // connected-log check all see this profile.
        desiredUuid = profile.getUUIDString();
        activeUuid = profile.getUUIDString();
        lastAttemptUuid = activeUuid;
        state = "CONNECTING";
        stateDetail = detailForState(state);
        level = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        // Only the first server entry decides the logged transport; a profile without entries is
        // logged as udp.
        boolean tcp = profile.mConnections != null && profile.mConnections.length > 0
                && !profile.mConnections[0].mUseUdp;
        logSafe("connect-start transport:" + (tcp ? "tcp" : "udp"));
        logSafe("diag:prepare-granted");
        boolean hasUser = profile.mUsername != null && !profile.mUsername.isEmpty();
        boolean hasPass = profile.mPassword != null && !profile.mPassword.isEmpty();
        boolean hasKeyPass = profile.mKeyPassword != null && !profile.mKeyPassword.isEmpty();
        boolean keyEncrypted = false;
        try {
            keyEncrypted = profile.requireTLSKeyPassword();
        } catch (Throwable ignored) {
        }
        String source;
        // Reports embedded only when the pair is complete, flagged as embedded and not marked as
        // user-entered; presence flags are logged, never the values.
        if (hasUser && hasPass) {
            source = (!profile.mCredsFromUser && profile.mCredsEmbedded) ? "embedded" : "user";
        } else {
            source = "none";
        }
        logSafe("diag:generated-directives=" + generatedDirectiveNames(ctx, profile));
        logSafe("diag:creds-source=" + source + " username-present=" + (hasUser ? 1 : 0)
                + " password-present=" + (hasPass ? 1 : 0) + " key-encrypted=" + (keyEncrypted ? 1 : 0)
                + " key-password-present=" + (hasKeyPass ? 1 : 0));
        // وجود مكتبات OpenVPN الأصلية وقابليتها للتنفيذ
        try {
            File libDir = new File(ctx.getApplicationInfo().nativeLibraryDir);
            StringBuilder sb = new StringBuilder("diag:nativelibs");
            String[] libs = {"libovpnexec.so", "libopenvpn.so", "libovpnutil.so", "libosslutil.so"};
            for (String lib : libs) {
                File f = new File(libDir, lib);
                // Each name loses its "lib" prefix and ".so" suffix, followed by existence and
                // executable flags, e.g. "libovpnexec.so" → "ovpnexec=1x".
                sb.append(' ').append(lib, 3, lib.length() - 3).append('=').append(f.exists() ? "1" : "0")
                        .append(f.canExecute() ? "x" : "-");
            }
            logSafe(sb.toString());
        } catch (Throwable ignored) {
        }
        // Armed before launching so a launch that never reports a state still ends in TIMEOUT
        // after 60 seconds.
        startWatchdog(ctx, activeUuid);
        try {
            VPNLaunchHelper.startOpenVpn(profile, ctx.getApplicationContext(), "TowerLink user connect", true);
            logSafe("diag:fgs-start-requested");
        } catch (Throwable e) {
            // A rejected launch cancels the watchdog and reverts to DISCONNECTED with a message
            // naming the exception class.
            cancelWatchdog();
            logSafe("error:fgs-start-failed:" + e.getClass().getSimpleName());
            lastError = "النظام رفض بدء خدمة الـVPN (" + e.getClass().getSimpleName()
                    + ") — انسخ سجل الاتصال ودزّه.";
            state = "DISCONNECTED";
            stateDetail = "";
            level = ConnectionStatus.LEVEL_NOTCONNECTED;
            activeUuid = "";
        }
        if (listener != null) listener.onVpnStateChanged();
    }

    /**
     * desiredUuid is cleared first so the service's NOTCONNECTED update does not schedule a
     * reconnect; pending reconnect and timeout tasks are cancelled. The fields change immediately,
     * while the service stops only once the binding completes.
     */
    static void disconnect(Context ctx) {
        desiredUuid = "";
        logSessionEnd();
        if (reconnectTask != null) { watchdog.removeCallbacks(reconnectTask); reconnectTask = null; }
        cancelWatchdog();
        stateDetail = "";
        // TIMEOUT يبقى ظاهر للعميل؛ أي حالة ثانية تنرجع غير متصل
        if (!"TIMEOUT".equals(state)) state = "DISCONNECTED";
        level = ConnectionStatus.LEVEL_NOTCONNECTED;
        Intent iService = new Intent(ctx, OpenVPNService.class);
        iService.setAction(OpenVPNService.START_SERVICE);
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    IOpenVPNServiceInternal inv = IOpenVPNServiceInternal.Stub.asInterface(service);
                    // stopVPN is called through the service's binder interface once bound.
                    if (inv != null) inv.stopVPN(false);
                } catch (RemoteException ignored) {
                }
                // لا تترك اتصال معلّق
                try { ctx.unbindService(this); } catch (Exception ignored) {}
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // BIND_AUTO_CREATE creates the service if it is not running; binding failures are
            // ignored.
            ctx.bindService(iService, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
        activeUuid = "";
        assignedIp = "";
    }
}
