/*
 * Talks to a subscriber-management admin portal over its HTTPS JSON API: it logs in, syncs
 * subscribers, reads card series and cards, looks up subscriber passwords, and builds and sends
 * write requests. login tries the known login paths and returns a Session that holds the token,
 * the cookies and the candidate API bases. Every later call reads and updates that Session, and a
 * call that needs the API needs a proven or resolved apiBase, which fetchSubscribers,
 * resolveWorkingBase or sessionAlive set. fetchSubscribers spreads its independent reads over a
 * small shared thread pool and then merges them with per-task deadlines. All traffic goes through
 * requestJson, which checks the scheme and host, wraps the body, and turns non-JSON, captcha and
 * dropped-connection replies into typed exceptions.
 */
package iq.kader.tower.subscribers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAS admin API client: login, subscriber sync, cards, passwords and write actions.
 * Every request body is wrapped as {"payload": SasCrypto.encryptPayload(json)}.
 */
final class SasClient {

    /**
     * The two login endpoints, tried in the order that loginPaths builds. isKnownLoginPath accepts
     * only these two, so a saved path that is neither of them is ignored.
     */
    static final String LOGIN_PATH_API_PHP = "/api.php?action=login";
    static final String LOGIN_PATH_DIRECT = "/admin/api/index.php/api/login";

    /** Keys of the user edit form copied from the current user record. */
    static final String[] USER_FORM_KEYS = {"username", "enabled", "password", "confirm_password", "profile_id",
            "parent_id", "site_id", "mac_auth", "use_separate_portal_password", "portal_password", "group_id",
            "firstname", "lastname", "company", "email", "phone", "city", "address", "apartment", "street",
            "contract_id", "national_id", "notes", "auto_renew"};

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SasClient() {}

    /**
     * The mutable state of one logged-in portal connection. The sync pool threads write the
     * throttle stamps while the calling thread writes the rest, and every request reads portal,
     * token and cookieHeader from it.
     */
    static final class Session {
        String portal;       // https://host (no trailing slash)
        String apiBase;      // https://host/admin/api/index.php/api/
        String token;        // bearer jwt (keep it out of the logs)
        String cookieHeader = ""; // "name=value" pairs for authenticated calls
        String loginPath = "";
        List<String> candidateBases; // successful_server.api_url, then the default api path
        boolean baseProven;  // apiBase already proved to carry the api
        volatile long lastOkAtMs; // last confirmed-alive moment
        volatile long financeAtMs; // last finance fetch (30s throttle)
        volatile long cardsAtMs;   // last cards fetch (30s throttle)
        /**
         * Profile list cache that fetchSubscribers refreshes at most every five minutes. Only a
         * non-empty fetched list replaces it.
         */
        List<Profile> profilesCache; long profilesAtMs;
    }

    /**
     * An id and name pair. fetchManagers reuses it and stores the manager's username in name.
     */
    static final class Profile {
        long id; String name = "";
    }

    /** Login answered without a token. */
    static final class LoginRejectedException extends Exception {
        LoginRejectedException(String msg) { super(msg); }
    }

    /** Non-JSON response, carrying its HTTP status and path. */
    static final class HttpStatusException extends Exception {
        /**
         * isTransientNetwork reads this status to treat 502, 503 and 504 as temporary, and login
         * reads it to move on to the next path after a 404.
         */
        final int code;
        final String path;
        HttpStatusException(int code, String path) {
            // The message carries only the status and the request path, never the response body.
            super("رد غير متوقع من السيرفر (HTTP " + code + ") — المسار: " + path);
            this.code = code;
            this.path = path;
        }
    }

    /** The portal answered with a captcha page instead of JSON. */
    static final class CaptchaException extends Exception {
        CaptchaException(String msg) { super(msg); }
    }

    /**
     * Raised when a step fails for a network reason rather than a server refusal.
     * isTransientNetwork always treats it as transient.
     */
    static final class NetworkException extends Exception {
        final String diagnostic;

        NetworkException(String message) {
            this(message, "");
        }

        /**
         * A null diagnostic is stored as an empty string, so readers can append it without
         * checking for null.
         */
        NetworkException(String message, String diagnostic) {
            super(message);
            this.diagnostic = diagnostic == null ? "" : diagnostic;
        }
    }

    /** The server rejected the session (401/403). */
    static final class SessionExpiredException extends Exception {
        SessionExpiredException(String msg) { super(msg); }
    }

    /** مجمع خيوط لطلبات الشبكة المستقلة أثناء المزامنة. */
    static final ExecutorService SYNC_POOL = Executors.newFixedThreadPool(5, r -> {
        Thread t = new Thread(r, "sas-sync");
        t.setDaemon(true);
        return t;
    });

    /**
     * Submits without any timeout. The caller chooses await, awaitOnline or awaitOrNull to decide
     * how long to wait and which failures to keep.
     */
    static <T> Future<T> parallel(Callable<T> job) {
        return SYNC_POOL.submit(job);
    }

    /** ينتظر المهمة ويرفع الخطأ الأصلي كما لو نُفذت تسلسلياً. */
    static <T> T await(Future<T> f) throws Exception {
        // Unwraps ExecutionException so callers can catch SessionExpiredException,
        // CaptchaException and the rest exactly as in a direct call. A cause that is not an
        // Exception is rethrown still wrapped.
        try {
            return f.get();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof Exception) throw (Exception) c;
            throw e;
        }
    }

    /** مهمة ثانوية: مهلة أقصى + ابتلاع أي خطأ عدا فشل المصادقة (يُعاد رفعه). */
    static <T> T awaitOrNull(Future<T> f, long timeoutMs) {
        try {
            // A timed wait. On timeout the task is not cancelled and keeps running, so it may
            // still write its throttle stamp to the Session after null has been returned.
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            // فشل المصادقة لا يُبتلع
            if (c instanceof SessionExpiredException || c instanceof CaptchaException)
                throw new ParallelAuthFailure((Exception) c);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** يحمل فشل المصادقة خارج awaitOrNull. */
    static final class ParallelAuthFailure extends RuntimeException {
        /**
         * The original SessionExpiredException or CaptchaException. mergeProfiles rethrows it
         * unwrapped.
         */
        final Exception cause;
        ParallelAuthFailure(Exception cause) { super(cause.getMessage()); this.cause = cause; }
    }

    static boolean isKnownLoginPath(String path) {
        return LOGIN_PATH_API_PHP.equals(path)
                || LOGIN_PATH_DIRECT.equals(path);
    }

    /** The known path first (if any), then both login paths in fixed order. */
    static List<String> loginPaths(String detectedPath) {
        // A LinkedHashSet keeps the order and drops the duplicate. For example, the direct path
        // gives [direct, api.php], while null or an unknown path gives [api.php, direct].
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (isKnownLoginPath(detectedPath)) out.add(detectedPath);
        out.add(LOGIN_PATH_API_PHP);
        out.add(LOGIN_PATH_DIRECT);
        return new ArrayList<>(out);
    }

    /**
     * إخفاق شبكي لا رفض فيه: انقطاع، DNS، مهلة، رفض اتصال،
     * أو رد بوابة مؤقت (502/503/504).
     */
    static boolean isTransientNetwork(Throwable e) {
        // Walks the whole cause chain, so a wrapped socket failure still counts. For example,
        // HttpStatusException 503 gives true, a 404 gives false and a LoginRejectedException gives
        // false.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof NetworkException) return true;
            if (t instanceof UnknownHostException
                    || t instanceof SocketTimeoutException
                    || t instanceof ConnectException
                    || t instanceof NoRouteToHostException
                    || t instanceof SocketException
                    || t instanceof InterruptedIOException) return true;
            if (t instanceof HttpStatusException) {
                int c = ((HttpStatusException) t).code;
                if (c == 502 || c == 503 || c == 504) return true;
            }
        }
        return false;
    }

    static Session login(String portal, String username, String password) throws Exception {
        return login(portal, username, password, null);
    }

    /**
     * The credentials and language are sent unchanged to each path in turn. Each attempt ends in a
     * returned Session, a move to the next path, or a thrown failure.
     */
    static Session login(String portal, String username, String password, String knownPath) throws Exception {
        String url = normalizePortal(portal);
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("language", "ar");

        List<String> paths = loginPaths(knownPath);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            boolean isLast = i == paths.size() - 1;
            JSONObject data;
            // Each attempt gets a fresh Session, so cookies from a failed path never reach the
            // next one. portal is set first because requestJson checks the target host against it.
            Session s = new Session();
            s.portal = url;
            HttpResult res;
            try {
                // auth is false because no token exists yet. The attempt uses the default 20s read
                // timeout.
                res = postJson(url + path, body, s, false);
                data = res.json;
                s.cookieHeader = cookieHeaderFrom(res.setCookie);
            } catch (HttpStatusException e) {
                // 404 على مسار غير أخير: جرّب المسار التالي
                if (e.code != 404 || isLast) {
                    StringBuilder diag = new StringBuilder();
                    diag.append("فشل في خطوة تسجيل الدخول: ").append(e.getMessage());
                    if (paths.size() > 1) {
                        diag.append("\nجرّب البرنامج مسارات الدخول: ")
                                .append(String.join(" ، ", paths));
                    }
                    throw new Exception(diag.toString());
                }
                continue;
            } catch (CaptchaException e) {
                // Captcha is passed up as is, so the caller can ask the user to log in through the
                // portal page.
                throw e;
            } catch (IOException e) {
                // The result counts as transient. The short diagnostic names the path and the
                // exception class, but not the message.
                throw new NetworkException("فشل في خطوة تسجيل الدخول: تعذّر الاتصال بالبوابة ("
                        + e.getClass().getSimpleName() + ") — المسار: " + path,
                        "• تسجيل الدخول " + path + " — " + e.getClass().getSimpleName());
            }
            // The token is looked up in this order: token, then jwt at the top level, then the
            // same two keys inside data.
            String token = firstNonEmpty(data.optString("token"), data.optString("jwt"));
            if (token.isEmpty()) {
                JSONObject nested = data.optJSONObject("data");
                if (nested != null) token = firstNonEmpty(nested.optString("token"), nested.optString("jwt"));
            }
            if (!token.isEmpty()) {
                s.token = token;
                s.loginPath = path;
                // The server-supplied API base comes first and the default path second. baseProven
                // stays false, so the first sync still has to confirm which base really answers.
                s.apiBase = resolveApiBases(url, data).get(0);
                s.candidateBases = resolveApiBases(url, data);
                return s;
            }
            // JSON without a token on a non-last path that returned 404 falls through to the next
            // path. Otherwise the login counts as rejected, and the diagnostics include the
            // redacted server message.
            if (res.code != 404 || isLast) {
                StringBuilder diag = new StringBuilder();
                diag.append("فشل في خطوة تسجيل الدخول. تأكد من اسم المستخدم وكلمة السر، أو قد تطلب البوابة تحققاً يدوياً (كابتشا) من صفحتها.\n")
                        .append(diagnostics(path, res));
                throw new LoginRejectedException(diag.toString());
            }
        }
        throw new Exception("فشل في خطوة تسجيل الدخول.");
    }

    /**
     * Pulls subscribers together with online sessions, finance, cards and profiles.
     * force=true ignores the 30s finance/cards throttle.
     */
    static SyncResult fetchSubscribers(String portal, String username, String password) throws Exception {
        return fetchSubscribers(login(portal, username, password));
    }

    static SyncResult fetchSubscribers(Session s) throws Exception {
        return fetchSubscribers(s, false);
    }

    /**
     * For example, with financeAtMs 20s old and force false, finance is skipped this round. A
     * stamp reset to 0 by mergeExtras always triggers a fetch.
     */
    static SyncResult fetchSubscribers(Session s, boolean force) throws Exception {
        long now = System.currentTimeMillis();

        boolean wantFinance = force || now - s.financeAtMs > 30_000;
        boolean wantCards = force || now - s.cardsAtMs > 30_000;
        // 300_000 ms is five minutes. A null cache always triggers a fetch, whatever the stamp
        // says.
        boolean wantProfiles = s.profilesCache == null || now - s.profilesAtMs > 300_000;

        SyncResult result = new SyncResult();

        List<JSONObject> raw;
        Map<String, JSONObject> onlineByName;
        // Once a base is proven, the user list no longer has to succeed first, so all five reads
        // start at once.
        if (s.baseProven && s.apiBase != null) {
            String base = s.apiBase;
            // the base is proven: users, online, finance, cards and profiles all in parallel
            Future<List<JSONObject>> fRaw = parallel(() -> fetchUserRows(base, s));
            Future<Map<String, JSONObject>> fOn = parallel(() -> fetchOnlineByName(base, s));
            Future<SyncResult> fFinance = wantFinance ? parallel(() -> {
                SyncResult st = new SyncResult();
                // The throttle is stamped when the task starts, not when it finishes. This stops a
                // second sync inside 30s from starting a duplicate fetch.
                s.financeAtMs = System.currentTimeMillis();
                fetchFinance(base, s, st);
                return st;
            }) : null;
            Future<SyncResult> fCards = wantCards ? parallel(() -> {
                SyncResult st = new SyncResult();
                s.cardsAtMs = System.currentTimeMillis();
                fetchCardsSummary(base, s, st);
                return st;
            }) : null;
            // fetchProfiles reads s.apiBase itself rather than the captured base. In both branches
            // they are equal by the time the task starts.
            Future<List<Profile>> fProf = wantProfiles ? parallel(() -> fetchProfiles(s)) : null;
            // The user list is awaited with no timeout and its failure aborts the sync. The online
            // sessions are secondary, and only auth failures from them propagate.
            raw = await(fRaw);
            onlineByName = awaitOnline(fOn);
            // Finance and cards share one 6s deadline, and profiles then get up to a further 12s.
            mergeExtras(s, result, fFinance, fCards);
            mergeProfiles(s, result, fProf);
        } else {
            // the base is not proven yet: find it by fetching the users from each candidate in turn
            raw = null;
            String best = null;
            Exception lastErr = null;
            // Without a candidate list, the single current apiBase is the only one probed.
            List<String> cands = s.candidateBases != null ? s.candidateBases : Collections.singletonList(s.apiBase);
            for (String b : cands) {
                try { raw = fetchUserRows(b, s); best = b; break; }
                catch (SessionExpiredException | CaptchaException e) { throw e; }
                catch (Exception e) {
                    lastErr = e;
                    // A network failure stops the probing at once. Only server-side failures move
                    // on to the next candidate.
                    if (isTransientNetwork(lastErr)) {
                        throw new NetworkException("فشل في خطوة جلب المشتركين: تعذّر الاتصال بالبوابة ("
                                + lastErr.getClass().getSimpleName() + ") — index/user",
                                "• index/user — " + lastErr.getClass().getSimpleName());
                    }
                    // server-side failure — next base
                }
            }
            // No candidate gave a user list. The message of the last server-side error is shown
            // when it has one.
            if (raw == null)
                throw new Exception("فشل في خطوة جلب المشتركين: " + (lastErr != null && lastErr.getMessage() != null ? lastErr.getMessage() : "تعذّر جلب البيانات من الساس."));
            // Records the base that answered, so the next sync takes the fully parallel branch.
            s.apiBase = best;
            s.baseProven = true;
            String base = best;
            Future<Map<String, JSONObject>> fOn = parallel(() -> fetchOnlineByName(base, s));
            Future<SyncResult> fFinance = wantFinance ? parallel(() -> {
                SyncResult st = new SyncResult();
                s.financeAtMs = System.currentTimeMillis();
                fetchFinance(base, s, st);
                return st;
            }) : null;
            Future<SyncResult> fCards = wantCards ? parallel(() -> {
                SyncResult st = new SyncResult();
                s.cardsAtMs = System.currentTimeMillis();
                fetchCardsSummary(base, s, st);
                return st;
            }) : null;
            Future<List<Profile>> fProf = wantProfiles ? parallel(() -> fetchProfiles(s)) : null;
            onlineByName = awaitOnline(fOn);
            mergeExtras(s, result, fFinance, fCards);
            mergeProfiles(s, result, fProf);
        }
        List<MainActivity.Subscriber> out = new ArrayList<>();
        // Joins each user row with its online session by username. The row order of the user list
        // is kept.
        for (JSONObject row : raw) {
            MainActivity.Subscriber sub = mapRow(row);
            // Rows without a username are dropped, because they cannot be matched or shown.
            if (sub.username.isEmpty()) continue;
            // The online map keys are lower-cased, so the lookup lower-cases too. ALI and ali
            // match.
            JSONObject on = onlineByName.get(sub.username.toLowerCase(Locale.ROOT));
            if (on != null) {
                sub.online = true;
                // Each value is taken from the first non-empty of several key spellings, because
                // the online rows may use any of them.
                sub.sessionIp = firstNonEmpty(on.optString("framedipaddress"), on.optString("ip_address"), on.optString("ip"));
                sub.mac = firstNonEmpty(on.optString("callingstationid"), on.optString("mac"));
                sub.sessionSeconds = on.optLong("acctsessiontime", 0);
                sub.trafficUpBytes = on.optLong("acctinputoctets", 0);
                sub.trafficDownBytes = on.optLong("acctoutputoctets", 0);
                // lastIp is only set from a non-empty session IP, so an online row without an
                // address leaves it untouched.
                if (!sub.sessionIp.isEmpty()) sub.lastIp = sub.sessionIp;
            }
            out.add(sub);
        }
        result.subscribers = out;
        // Stamped only after the whole sync succeeded, so it marks the session as confirmed alive.
        s.lastOkAtMs = System.currentTimeMillis();
        return result;
    }

    /** الأونلاين معلومة ثانوية: فشل المصادقة يُرفع، والبقية تُبتلع. */
    private static Map<String, JSONObject> awaitOnline(Future<Map<String, JSONObject>> f) throws Exception {
        // Failed online data degrades to an empty map, so everyone simply shows as offline, except
        // for auth failures, which are rethrown.
        try {
            Map<String, JSONObject> on = await(f);
            return on == null ? new HashMap<>() : on;
        } catch (SessionExpiredException | CaptchaException e) {
            throw e;
        } catch (Exception ignored) {
            return new HashMap<>();
        }
    }

    /**
     * Copies the finance and cards results that finished within a shared 6s deadline;
     * a missing result resets its throttle so the next sync retries it.
     */
    private static void mergeExtras(Session s, SyncResult r,
                                    Future<SyncResult> fFinance, Future<SyncResult> fCards) {
        // One deadline for both waits. If finance takes 4s, cards get at most 2s. Math.max turns
        // an overdue deadline into a zero wait, which only picks up an already finished result.
        long deadline = System.currentTimeMillis() + 6000;
        if (fFinance != null) {
            SyncResult st = awaitOrNull(fFinance, Math.max(0, deadline - System.currentTimeMillis()));
            if (st != null) {
                r.balance = st.balance;
                r.rewardPoints = st.rewardPoints;
                r.outstandingDebts = st.outstandingDebts;
                r.financeSource = st.financeSource;
                r.financeDiag = st.financeDiag;
            } else {
                // Resetting the stamp to 0 makes the next sync fetch finance again, whatever the
                // 30s throttle says.
                s.financeAtMs = 0;
            }
        }
        if (fCards != null) {
            SyncResult st = awaitOrNull(fCards, Math.max(0, deadline - System.currentTimeMillis()));
            if (st != null) {
                r.cardsUnusedCount = st.cardsUnusedCount;
                r.cardsUnusedValue = st.cardsUnusedValue;
                r.cardSeries = st.cardSeries;
            } else {
                s.cardsAtMs = 0;
            }
        }
    }

    private static void mergeProfiles(Session s, SyncResult r, Future<List<Profile>> fProf) throws Exception {
        if (fProf == null) return;
        List<Profile> profs;
        try {
            // An auth failure in the profile task comes out of awaitOrNull as ParallelAuthFailure.
            // A timeout or any other failure gives null.
            profs = awaitOrNull(fProf, 12000);
        } catch (ParallelAuthFailure pf) {
            throw pf.cause; // فشل المصادقة ليس ثانوياً
        }
        // An empty or missing list leaves the old cache and its stamp alone, so r.profiles stays
        // null and a stale cache is retried on the next sync.
        if (profs != null && !profs.isEmpty()) {
            s.profilesCache = profs;
            s.profilesAtMs = System.currentTimeMillis();
            r.profiles = profs;
        }
    }

    private static List<JSONObject> fetchUserRows(String base, Session s) throws Exception {
        // Three column sets, from widest to narrowest. A server that rejects an unknown column may
        // still accept a smaller set.
        JSONArray fullColumns = new JSONArray()
                .put("id").put("username").put("firstname").put("lastname")
                .put("expiration").put("parent_username").put("name").put("loan_balance")
                .put("remaining_days").put("phone").put("last_online").put("created_at")
                .put("address").put("debt_days");
        JSONArray legacyColumns = new JSONArray()
                .put("id").put("username").put("firstname").put("lastname")
                .put("expiration").put("parent_username").put("name").put("loan_balance")
                .put("remaining_days").put("phone").put("created_at");
        JSONArray minimalColumns = new JSONArray()
                .put("id").put("username").put("firstname").put("lastname")
                .put("expiration").put("loan_balance");

        Exception lastErr = null;
        for (JSONArray columns : new JSONArray[]{fullColumns, legacyColumns, minimalColumns}) {
            try {
                // Each attempt pages through the whole user list sorted by username, with the
                // default 20s read timeout.
                return fetchAllPages(base, "index/user", columns, s, "username", "asc");
            } catch (SessionExpiredException | CaptchaException e) {
                throw e;
            } catch (Exception e) {
                lastErr = e;
                // A network failure is not fixed by fewer columns: report it as is.
                if (isTransientNetwork(lastErr)) throw lastErr;
            }
        }
        // The last server-side error is rethrown, so the caller sees why the narrowest set also
        // failed.
        throw lastErr == null ? new Exception("تعذّر جلب البيانات من الساس.") : lastErr;
    }

    /** Online sessions keyed by lower-case username, trying narrower column sets on server errors. */
    private static Map<String, JSONObject> fetchOnlineByName(String base, Session s) throws Exception {
        // A later row with the same lower-cased username overwrites an earlier one.
        Map<String, JSONObject> out = new HashMap<>();
        JSONArray fullColumns = new JSONArray()
                .put("username").put("framedipaddress").put("callingstationid")
                .put("acctsessiontime").put("user_profile_name").put("expiration")
                .put("acctinputoctets").put("acctoutputoctets");
        JSONArray onlineColumns = new JSONArray()
                .put("username").put("framedipaddress").put("callingstationid")
                .put("acctsessiontime").put("user_profile_name").put("expiration");
        JSONArray safeColumns = new JSONArray()
                .put("username").put("framedipaddress").put("callingstationid");
        JSONArray minimalColumns = new JSONArray().put("username");
        for (JSONArray columns : new JSONArray[]{fullColumns, onlineColumns, safeColumns, minimalColumns}) {
            try {
                for (JSONObject row : fetchAllPages(base, "index/online", columns, s, "username", "asc")) {
                    String name = clean(row.optString("username")).toLowerCase(Locale.ROOT);
                    if (!name.isEmpty()) out.put(name, row);
                }
                // The first column set that succeeds ends the loop. Narrower sets are tried only
                // after a server-side failure.
                break;
            } catch (SessionExpiredException | CaptchaException e) {
                throw e;
            } catch (Exception e) {
                // network failure: keep what we have; otherwise try fewer columns
                if (isTransientNetwork(e)) break;
            }
        }
        return out;
    }

    /**
     * Balance from advancedDashboard/finance, falling back to auth (client.balance)
     * and then widgetData/internal/wd_balance; records which endpoints answered how.
     */
    private static void fetchFinance(String base, Session s, SyncResult r) {
        // Never throws. Each endpoint gets a 6s read timeout, and each one's outcome is added to
        // diag whether it succeeds or fails.
        StringBuilder diag = new StringBuilder();
        try {
            HttpResult f = getJson(base + "advancedDashboard/finance", s, 6000);
            JSONObject data = f.json == null ? null : f.json.optJSONObject("data");
            diag.append("finance[HTTP ").append(f.code)
                    .append(" keys:").append(keysOf(data)).append("]");
            // A reply without a status field counts as 200. Only a numeric balance marks the
            // source.
            if (data != null && f.json.optInt("status", 200) == 200) {
                r.balance = numberOrNull(data, "balance");
                r.rewardPoints = numberOrNull(data, "reward_points");
                r.outstandingDebts = numberOrNull(data, "outstanding_debts");
                if (r.balance != null) r.financeSource = "advancedDashboard/finance";
            }
        } catch (Exception e) { diag.append("finance[err]"); }
        // Tried only while no balance has been found, and only client.balance is read from it.
        if (r.balance == null) {
            try {
                HttpResult a = getJson(base + "auth", s, 6000);
                JSONObject client = a.json == null ? null : a.json.optJSONObject("client");
                diag.append(" auth[HTTP ").append(a.code)
                        .append(" clientKeys:").append(keysOf(client)).append("]");
                if (client != null && a.json.optInt("status", 200) == 200) {
                    r.balance = numberOrNull(client, "balance");
                    if (r.balance != null) r.financeSource = "auth";
                }
            } catch (Exception e) { diag.append(" auth[err]"); }
        }
        // The last fallback. Its data may be a bare number, text or a wrapped object, so
        // scalarOrNull parses it.
        if (r.balance == null) {
            try {
                HttpResult w = getJson(base + "widgetData/internal/wd_balance", s, 6000);
                JSONObject wd = w.json;
                diag.append(" wd_balance[HTTP ").append(w.code)
                        .append(" keys:").append(keysOf(wd)).append("]");
                if (wd != null && wd.optInt("status", 200) == 200 && wd.has("data")) {
                    r.balance = scalarOrNull(wd.opt("data"));
                    if (r.balance != null) r.financeSource = "widgetData/internal/wd_balance";
                }
            } catch (Exception e) { diag.append(" wd_balance[err]"); }
        }
        // Stored even when every endpoint failed, so the UI can show which endpoints were reached
        // and how they answered.
        r.financeDiag = diag.toString();
    }

    /**
     * Joins the key names with commas and stops once the text passes 160 characters. For example,
     * balance and reward_points give "balance,reward_points", and a null or empty object gives
     * "-".
     */
    private static String keysOf(JSONObject o) {
        if (o == null) return "-";
        StringBuilder k = new StringBuilder();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            if (k.length() > 0) k.append(",");
            k.append(it.next());
            if (k.length() > 160) { k.append("…"); break; }
        }
        return k.length() > 0 ? k.toString() : "-";
    }

    private static Double numberOrNull(JSONObject o, String key) {
        // A missing key and an explicit JSON null both give null. Any other value goes through
        // scalarOrNull.
        return o == null || !o.has(key) || o.isNull(key) ? null : scalarOrNull(o.opt(key));
    }

    /**
     * محلل قيمة: رقم / كائن مُغلَّف ({"value": …} أو {"balance": …}) / نص
     * بأرقام عربية أو فارسية وفواصل آلاف.
     */
    private static Double scalarOrNull(Object v) {
        // Numbers pass through as they are. A wrapped object is read from value first, then from
        // balance, each recursively.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Double x = numberOrNull(o, "value");
            return x != null ? x : numberOrNull(o, "balance");
        }
        if (v == null) return null;
        // نص: تحويل الأرقام العربية والفارسية وحذف فواصل الآلاف
        String text = String.valueOf(v);
        StringBuilder clean = new StringBuilder();
        for (char ch : text.toCharArray()) {
            // Arabic-Indic and Persian digits map to 0-9, the Arabic decimal mark becomes a dot,
            // and Arabic and ASCII thousands separators are dropped. For example, "١٬٢٣٤٫٥"
            // becomes "1234.5".
            if (ch >= '٠' && ch <= '٩') clean.append((char) ('0' + (ch - '٠')));
            else if (ch >= '۰' && ch <= '۹') clean.append((char) ('0' + (ch - '۰')));
            else if (ch == '٫') clean.append('.');
            else if (ch == '٬' || ch == ',') { /* فاصل آلاف */ }
            else clean.append(ch);
        }
        // Takes the first signed decimal in the text. For example, "balance -1,250.75 due" gives
        // -1250.75, while text with no digits gives null.
        Matcher m = Pattern
                .compile("-?\\d+(?:\\.\\d+)?").matcher(clean.toString());
        if (!m.find()) return null;
        try { return Double.parseDouble(m.group()); } catch (Exception e) { return null; }
    }

    /** Count and value of unused cards in usable one-time (type 0) series. */
    private static void fetchCardsSummary(String base, Session s, SyncResult r) {
        // Only one-time series (type 0) that are usable count. For example, qty 100, used 40 and
        // value 5000 add 60 cards worth 300000. A failure leaves all three fields null.
        try {
            List<CardSeries> all = fetchCardSeries(base, s, 8000);
            int cnt = 0; double val = 0;
            for (CardSeries sv : all) if (sv.type == 0 && sv.usable()) {
                cnt += sv.unused(); val += sv.unused() * sv.value;
            }
            r.cardSeries = all;
            r.cardsUnusedCount = cnt;
            r.cardsUnusedValue = val;
        } catch (Exception ignored) { /* ملخص ثانوي */ }
    }

    /**
     * Uses the session's current apiBase and a 20s read timeout per page.
     */
    static List<CardSeries> fetchCardSeries(Session s) throws Exception {
        return fetchCardSeries(s.apiBase, s);
    }

    private static List<CardSeries> fetchCardSeries(String base, Session s) throws Exception {
        return fetchCardSeries(base, s, 20000);
    }

    private static List<CardSeries> fetchCardSeries(String base, Session s, int timeoutMs) throws Exception {
        // All series, newest series_date first, with every page fetched. The timeout applies to
        // each page request.
        List<JSONObject> rows = fetchAllPages(base, "index/series",
                new JSONArray()
                        .put("series").put("type").put("value").put("qty").put("used")
                        .put("expiration").put("suspended").put("series_date"),
                s, "series_date", "desc", timeoutMs);
        List<CardSeries> out = new ArrayList<>();
        for (JSONObject o : rows) {
            CardSeries sv = new CardSeries();
            sv.series = MainActivity.Subscriber.cleanText(o.optString("series"));
            // A row without a series name is skipped, because the cards endpoint is addressed by
            // that name.
            if (sv.series.isEmpty()) continue;
            // A missing or unparseable number becomes 0, so an unknown type counts as type 0.
            sv.type = (int) firstNumber(o, "type");
            sv.value = firstNumber(o, "value");
            sv.qty = (int) firstNumber(o, "qty");
            sv.used = (int) firstNumber(o, "used");
            sv.expiration = MainActivity.Subscriber.cleanText(o.optString("expiration"));
            sv.expirationMs = parseDate(sv.expiration);
            // Any non-zero suspended value, including text that parses to a number, marks the
            // series as suspended.
            sv.suspended = firstNumber(o, "suspended") != 0;
            sv.seriesDate = MainActivity.Subscriber.cleanText(o.optString("series_date"));
            JSONObject prof = o.optJSONObject("profile_details");
            if (prof != null) sv.profile = MainActivity.Subscriber.cleanText(prof.optString("name"));
            // The owner is the first non-empty value in this order: the nested manager, owner and
            // parent usernames, then the flat manager_username and owner_username.
            sv.owner = firstNonEmpty(
                    nestedUsername(o, "manager_details"),
                    nestedUsername(o, "owner_details"),
                    nestedUsername(o, "parent_details"),
                    MainActivity.Subscriber.cleanText(o.optString("manager_username")),
                    MainActivity.Subscriber.cleanText(o.optString("owner_username")));
            sv.creator = firstNonEmpty(
                    nestedUsername(o, "creator_details"),
                    nestedUsername(o, "created_by_details"),
                    nestedUsername(o, "generated_by_details"),
                    MainActivity.Subscriber.cleanText(o.optString("creator_username")),
                    MainActivity.Subscriber.cleanText(o.optString("created_by")));
            out.add(sv);
        }
        return out;
    }

    /**
     * Gives "" when the detail object is missing, so it can feed firstNonEmpty directly.
     */
    private static String nestedUsername(JSONObject row, String detailsKey) {
        JSONObject d = row.optJSONObject(detailsKey);
        return d == null ? "" : MainActivity.Subscriber.cleanText(d.optString("username"));
    }

    /** Cards of one series, at most 3000, unused first then by id. */
    static List<SasCard> fetchCardsForSeries(Session s, CardSeries series) throws Exception {
        JSONArray columns = new JSONArray()
                .put("id").put("serialnumber").put("pin").put("used_at");
        // Every page of the series is fetched before the 3000 cap applies, so the cap limits the
        // result, not the requests.
        List<JSONObject> rows = fetchAllPages(s.apiBase, "index/card/" + series.series,
                columns, s, "id", "asc");

        List<SasCard> out = new ArrayList<>();
        for (JSONObject o : rows) {
            SasCard c = new SasCard();
            c.id = o.optLong("id", 0);
            c.series = series.series;
            c.type = series.type;
            c.value = series.value;
            c.profile = series.profile;
            c.expiration = series.expiration;

            c.serial = MainActivity.Subscriber.cleanText(o.optString("serialnumber"));
            c.pin = MainActivity.Subscriber.cleanText(o.optString("pin"));
            c.usedAt = MainActivity.Subscriber.cleanText(o.optString("used_at"));
            c.usedBy = firstNonEmpty(nestedUsername(o, "user_details"),
                    nestedUsername(o, "manager_details"));
            out.add(c);
            if (out.size() >= 3000) break;
        }
        // Unused cards come first, then cards in ascending id order within each group.
        out.sort((a, b) -> {
            if (a.used() != b.used()) return a.used() ? 1 : -1;  // غير المستخدم أولاً
            return Long.compare(a.id, b.id);                     // ثم الأقدم أولاً
        });
        return out;
    }

    /**
     * Cards of up to 50 series (most unused first), at most 3000 in total.
     * A failing series is skipped; the last error is thrown only when nothing was fetched.
     */
    static List<SasCard> fetchCards(Session s, List<CardSeries> serieses) throws Exception {
        // Sorts a copy by unused count, largest first, so the caller's list keeps its order and
        // the series with the most unused cards are fetched first.
        List<CardSeries> sorted = new ArrayList<>(serieses);
        sorted.sort((a, b) -> Integer.compare(b.unused(), a.unused()));
        List<SasCard> out = new ArrayList<>();
        JSONArray columns = new JSONArray()
                .put("id").put("serialnumber").put("pin").put("used_at");
        Exception lastErr = null;
        int tried = 0;
        for (CardSeries series : sorted) {
            // Stops once 3000 cards have been gathered or 50 series have been tried. A series that
            // failed still counts toward the 50.
            if (out.size() >= 3000 || tried >= 50) break;
            tried++;
            try {
                for (JSONObject o : fetchAllPages(s.apiBase,
                        "index/card/" + series.series, columns, s, "id", "asc")) {
                    SasCard c = new SasCard();
                    c.id = o.optLong("id", 0);
                    c.series = series.series;
                    c.type = series.type;
                    c.value = series.value;
                    c.profile = series.profile;
                    c.expiration = series.expiration;
                    c.serial = MainActivity.Subscriber.cleanText(o.optString("serialnumber"));
                    c.pin = MainActivity.Subscriber.cleanText(o.optString("pin"));
                    c.usedAt = MainActivity.Subscriber.cleanText(o.optString("used_at"));
                    JSONObject user = o.optJSONObject("user_details");
                    if (user != null) c.usedBy = MainActivity.Subscriber.cleanText(user.optString("username"));
                    // If no user_details username exists, the manager_details username stands in
                    // as the card's user.
                    if (c.usedBy.isEmpty()) {
                        JSONObject mgr = o.optJSONObject("manager_details");
                        if (mgr != null) c.usedBy = MainActivity.Subscriber.cleanText(mgr.optString("username"));
                    }
                    out.add(c);
                    if (out.size() >= 3000) break;
                }
            } catch (SessionExpiredException | CaptchaException e) {
                throw e;
            } catch (Exception e) {
                lastErr = e;
            }
        }
        // A partial result is returned even if some series failed. An error is thrown only when
        // nothing at all was gathered.
        if (out.isEmpty() && lastErr != null) throw lastErr;
        // Unused cards come first, then higher card values within each group. This differs from
        // the id order that fetchCardsForSeries uses.
        out.sort((a, b) -> {
            if (a.used() != b.used()) return a.used() ? 1 : -1;  // غير المستخدم أولاً
            return Double.compare(b.value, a.value);              // ثم الأغلى أولاً
        });
        return out;
    }

    /**
     * Maps one index/user row to a Subscriber, trying several key spellings for most fields.
     * Online state is filled in afterward by fetchSubscribers.
     */
    private static MainActivity.Subscriber mapRow(JSONObject o) {
        MainActivity.Subscriber s = new MainActivity.Subscriber();
        s.id = o.optLong("id", 0);
        s.username = MainActivity.Subscriber.cleanText(o.optString("username"));
        s.firstname = MainActivity.Subscriber.cleanText(o.optString("firstname"));
        s.lastname = MainActivity.Subscriber.cleanText(o.optString("lastname"));
        // For example, firstname "Ali" with an empty lastname gives "Ali". If both are empty, the
        // username is used as the name.
        s.name = (s.firstname + " " + s.lastname).trim();
        if (s.name.isEmpty()) s.name = s.username;

        JSONObject profile = o.optJSONObject("profile_details");
        if (profile != null) s.profile = MainActivity.Subscriber.cleanText(profile.optString("name"));
        if (s.profile.isEmpty()) s.profile = MainActivity.Subscriber.cleanText(o.optString("profile_name"));
        if (s.profile.isEmpty()) s.profile = MainActivity.Subscriber.cleanText(o.optString("user_profile_name"));
        // The plain name column is used as the profile only when the row has a firstname.
        if (s.profile.isEmpty() && !s.firstname.isEmpty()) {
            s.profile = MainActivity.Subscriber.cleanText(o.optString("name"));
        }

        s.expiryRaw = firstNonEmpty(o.optString("expiration"), o.optString("expirationdate"),
                o.optString("expiry"));
        s.expiryMs = parseDate(s.expiryRaw);
        // Debt is the first present, parseable key of loan_balance, debt, loan and debt_amount, or
        // 0.
        s.debt = firstNumber(o, "loan_balance", "debt", "loan", "debt_amount");
        s.phone = firstNonEmpty(o.optString("phone"),
                o.optString("mobile"));
        s.parent = firstNonEmpty(o.optString("parent_username"),
                o.optString("parent_name"), o.optString("manager_name"), o.optString("parent"));

        s.lastOnline = firstNonEmpty(o.optString("last_online"), o.optString("last_connection"),
                o.optString("lastonline"), o.optString("last_seen"));
        s.createdAt = firstNonEmpty(o.optString("created_at"), o.optString("creation_date"),
                o.optString("createdat"), o.optString("date_created"), o.optString("created"));
        s.address = MainActivity.Subscriber.cleanText(o.optString("address"));
        // Only the first present, non-null product-debt key is read. If it does not parse,
        // productDebt becomes 0.
        for (String k : new String[]{"product_debt", "products_debt", "product_loan", "products_loan_balance"}) {
            if (o.has(k) && !o.isNull(k)) { s.productDebt = firstNumber(o, k); break; }
        }

        s.enabled = parseEnabled(o);
        s.online = parseOnline(o);
        return s;
    }

    private static boolean parseEnabled(JSONObject o) {
        // enabled is preferred over enable. A value that is neither boolean, number nor a
        // recognised "0", "1", "true" or "false" falls through to the status check.
        String key = o.has("enabled") ? "enabled" : (o.has("enable") ? "enable" : null);
        if (key != null) {
            Object v = o.opt(key);
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            String s = String.valueOf(v).trim();
            if (s.equals("0") || s.equalsIgnoreCase("false")) return false;
            if (s.equals("1") || s.equalsIgnoreCase("true")) return true;
        }
        // Fall back to the `status` field: nested boolean, code 3 or a "disabled" label.
        Object status = o.opt("status");
        // Only a nested boolean status, the number 3 or a label containing "disabl" or the local
        // word for stopped mean disabled. For example, status 3 gives false, and everything
        // unrecognised gives true.
        if (status instanceof JSONObject) {
            Object st = ((JSONObject) status).opt("status");
            if (st instanceof Boolean) return (Boolean) st;
        } else if (status instanceof Number) {
            int code = ((Number) status).intValue();
            if (code == 3) return false;
        } else if (status instanceof String) {
            String s = ((String) status).toLowerCase(Locale.ROOT);
            if (s.contains("disabl") || s.contains("متوقف")) return false;
        }
        return true;
    }

    private static boolean parseOnline(JSONObject o) {
        // Keys are checked in order. A present but unrecognised string, such as "yes", does not
        // decide the result, and the next key is checked.
        for (String k : new String[]{"online_status", "online", "is_online"}) {
            if (o.has(k)) {
                Object v = o.opt(k);
                if (v instanceof Boolean) return (Boolean) v;
                if (v instanceof Number) return ((Number) v).intValue() != 0;
                String s = String.valueOf(v).trim();
                if (s.equals("1") || s.equalsIgnoreCase("true")) return true;
            }
        }
        return false; // unknown ≠ online
    }

    /**
     * Commas are stripped before parsing, so "1,500" gives 1500. An unparseable value moves on to
     * the next key, and the result is 0.0 when no key works.
     */
    private static double firstNumber(JSONObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) {
                Object v = o.opt(k);
                if (v instanceof Number) return ((Number) v).doubleValue();
                try {
                    String s = String.valueOf(v).replace(",", "").trim();
                    return Double.parseDouble(s);
                } catch (Exception ignored) { /* next */ }
            }
        }
        return 0.0;
    }

    /**
     * Returns epoch milliseconds for the first pattern that parses the whole value strictly, read
     * as Baghdad local time. Blank or unparseable input gives 0, which callers treat as unknown.
     */
    static long parseDate(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        String v = value.trim();
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
                "dd-MM-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"
        };
        for (String p : patterns) {
            try {
                // A new formatter for each attempt, because SimpleDateFormat instances are not
                // thread-safe and this runs on the sync pool threads. Non-lenient parsing rejects
                // values such as a 13th month instead of rolling them over.
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("Asia/Baghdad"));
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date d = f.parse(v, pos);
                if (d != null && pos.getIndex() == v.length()) return d.getTime();
            } catch (Exception ignored) { /* try next */ }
        }
        // Fallback: ISO-ish with 'T' separator trimmed to seconds.
        try {
            // Handles ISO-like text: the T separator becomes a space, and anything after the first
            // 19 characters, such as fractional seconds or a zone suffix, is cut off.
            String t = v.replace('T', ' ');
            if (t.length() > 19) t = t.substring(0, 19);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Baghdad"));
            return f.parse(t).getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static List<JSONObject> fetchAllPages(String base, String path, JSONArray columns,
                                                  Session s, String sortBy, String direction) throws Exception {
        // The default 20s read timeout per page.
        return fetchAllPages(base, path, columns, s, sortBy, direction, 20000);
    }

    private static List<JSONObject> fetchAllPages(String base, String path, JSONArray columns,
                                                  Session s, String sortBy, String direction,
                                                  int timeoutMs) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // At most 100 pages of 500 rows, which caps any list at 50,000 rows.
        for (int page = 1; page <= 100; page++) {
            JSONObject body = new JSONObject();
            body.put("page", page);
            body.put("count", 500);
            body.put("direction", direction);
            body.put("sortBy", sortBy);
            body.put("search", "");
            body.put("columns", columns);

            HttpResult res = postJson(base + path, body, s, true, timeoutMs);
            JSONObject data = res.json;
            JSONArray arr = data.optJSONArray("data");
            // -1 marks a missing status field. A status of 0 or -1 is accepted as long as data is
            // an array.
            int status = data.has("status") ? data.optInt("status", 0) : -1;
            if (arr == null || (status > 0 && status != 200)) {
                // Both the HTTP code and the JSON status are checked for 401 and 403, because the
                // server may report auth failure either way.
                if (res.code == 401 || res.code == 403 || status == 401 || status == 403) {
                    throw new SessionExpiredException("انتهت جلسة الساس.\n"
                            + diagnostics(path, res));
                }
                throw new Exception("تعذّر جلب البيانات من الساس.\n"
                        + diagnostics(path, res));
            }
            // An empty page ends the listing.
            if (arr.length() == 0) break;

            // a page identical to an earlier one means the server ignores paging
            JSONObject first = arr.optJSONObject(0);
            JSONObject last = arr.optJSONObject(arr.length() - 1);
            String signature = "";
            if (first != null) {
                signature = firstNonEmpty(first.optString("username"), first.optString("series"),
                        first.optString("id"))
                        + "|" + (last == null ? "" : firstNonEmpty(last.optString("username"),
                        last.optString("series"), last.optString("id")))
                        + "|" + arr.length();
            }
            if (!seen.add(signature)) break;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row != null) out.add(row);
            }
            // A missing total defaults to the rows gathered so far, so such replies stop after
            // their first page.
            int total = data.optInt("total", out.size());
            // For example, with total 1200, pages 1 and 2 bring 1000 rows, and page 3 brings 200
            // rows and ends the loop.
            if (out.size() >= total || arr.length() < 500) break;
        }
        return out;
    }

    /** Safe diagnostic: endpoint, HTTP status, JSON keys and the server's message. */
    private static String diagnostics(String path, HttpResult res) {
        // Omits the method and the sent fields, for read calls.
        return diagnostics(null, path, null, res);
    }

    /** Like the above, plus the method and the names (not values) of the sent fields. */
    private static String diagnostics(String method, String path,
                                      Map<String, Object> fields, HttpResult res) {
        StringBuilder out = new StringBuilder();
        out.append("تفاصيل تقنية: ");
        if (method != null && !method.isEmpty()) out.append(method).append(' ');
        out.append(path).append("، HTTP ").append(res.code);
        // Only the key names of the sent body are listed, so values such as passwords or PINs
        // never reach the message.
        if (fields != null) {
            out.append("، الحقول المرسلة: ").append(String.join(", ", fields.keySet()));
        }
        if (res.json != null) {
            out.append("، status=")
                    .append(res.json.has("status") ? String.valueOf(res.json.optInt("status", 0)) : "غير موجود");
            StringBuilder keys = new StringBuilder();
            Iterator<String> it = res.json.keys();
            while (it.hasNext()) {
                if (keys.length() > 0) keys.append(", ");
                keys.append(it.next());
                // The key list is cut once it passes 120 characters, so a huge reply keeps the
                // message short.
                if (keys.length() > 120) break;
            }
            out.append("، مفاتيح الرد: ").append(keys);
            String message = serverMessage(res.json);
            if (!message.isEmpty()) out.append("\nرسالة السيرفر: ").append(message);
        }
        return out.toString();
    }

    /**
     * نص رسالة السيرفر من message/error/errors (أو من data)، مع إخفاء
     * قيم حقول كلمة المرور والرموز الطويلة، وبحد 500 حرف.
     */
    static String serverMessage(JSONObject o) {
        // Only the first non-empty source is used, in this order: message, error, errors, then
        // data.message and data.errors. The result is cut at 500 characters.
        if (o == null) return "";
        StringBuilder out = new StringBuilder();
        appendServerMessage(out, o.opt("message"), "");
        if (out.length() == 0) appendServerMessage(out, o.opt("error"), "");
        if (out.length() == 0) appendServerMessage(out, o.opt("errors"), "");
        JSONObject data = o.optJSONObject("data");
        if (out.length() == 0 && data != null) {
            appendServerMessage(out, data.opt("message"), "");
            if (out.length() == 0) appendServerMessage(out, data.opt("errors"), "");
        }
        String s = out.toString().trim();
        return s.length() > 500 ? s.substring(0, 500) + "…" : s;
    }

    private static void appendServerMessage(StringBuilder out, Object value, String key) {
        // Stops adding once the text passes 500 characters. A JSON null adds nothing.
        if (value == null || value == JSONObject.NULL || out.length() > 500) return;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String child = it.next();
                appendServerMessage(out, object.opt(child), child);
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) appendServerMessage(out, array.opt(i), key);
            return;
        }
        // The value is passed through cleanText first, so empty text adds nothing and no separator
        // is written.
        String text = MainActivity.Subscriber.cleanText(String.valueOf(value));
        if (text.isEmpty()) return;
        if (out.length() > 0) out.append("؛ ");
        // Field-level errors are labelled with their key, for example "email: invalid". The
        // generic message and error keys get no label.
        if (key != null && !key.isEmpty() && !"message".equals(key) && !"error".equals(key)) {
            out.append(key).append(": ");
            String normalizedKey = key.toLowerCase(Locale.ROOT);
            // The value of any key containing "password" is replaced by a hidden-value marker,
            // even when it is only a validation text.
            if (normalizedKey.contains("password")) {
                out.append("(قيمة مخفية)");
                return;
            }
        }
        out.append(redact(text));
    }

    private static String redact(String s) {
        // رموز طويلة تشبه الأسرار تُحذف
        String masked = s.replaceAll("[A-Za-z0-9_\\-\\.]{24,}", "<محذوف>");
        return masked.length() > 300 ? masked.substring(0, 300) + "…" : masked;
    }

    /**
     * GETs always send the bearer token and use the 20s read timeout unless one is given.
     */
    private static HttpResult getJson(String url, Session s) throws Exception {
        return requestJson("GET", url, null, s, true, false, 20000);
    }

    private static HttpResult getJson(String url, Session s, int timeoutMs) throws Exception {
        return requestJson("GET", url, null, s, true, false, timeoutMs);
    }

    /**
     * Whether the token is sent is up to the caller. Only login sends false.
     */
    private static HttpResult postJson(String url, JSONObject payload, Session s, boolean auth) throws Exception {
        return requestJson("POST", url, payload, s, auth, false, 20000);
    }

    private static HttpResult postJson(String url, JSONObject payload, Session s, boolean auth,
                                       int timeoutMs) throws Exception {
        return requestJson("POST", url, payload, s, auth, false, timeoutMs);
    }

    private static HttpResult requestJson(String method, String rawUrl, JSONObject payload, Session s,
                                          boolean auth, boolean throwUnknownOnFailure,
                                          int timeoutMs) throws Exception {
        URL url = new URL(rawUrl);
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        // Refuses anything that is not https, or whose host PortalUrl.isAllowedTokenHost rejects
        // for the session portal's host, before any connection is opened. This is why the Session
        // must have portal set.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !PortalUrl.isAllowedTokenHost(PortalUrl.hostOf(s.portal), host)) {
            throw new Exception("رفض الربط: العنوان ليس https ضمن نطاق رابط الساس المدخل لهذه الصفحة");
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // 10s to connect. The read timeout comes from the caller and bounds each blocking read.
        c.setConnectTimeout(10000);
        c.setReadTimeout(timeoutMs);
        // Do not forward the bearer token to a server-supplied redirect target.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json, text/plain, */*");
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
        // Origin and Referer are built from the session portal, so the portal must have no
        // trailing slash to give a single-slash Referer.
        c.setRequestProperty("Origin", s.portal);
        c.setRequestProperty("Referer", s.portal + "/index.php");
        c.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        if (!s.cookieHeader.isEmpty()) c.setRequestProperty("Cookie", s.cookieHeader);
        // The token is attached only when auth is true and a token exists.
        if (auth && s.token != null && !s.token.isEmpty()) {
            c.setRequestProperty("authorization", "Bearer " + s.token);
        }
        try {
            // GET calls pass no payload, so nothing is written and no Content-Type is set.
            if (payload != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                JSONObject enc = new JSONObject();
                enc.put("payload", SasCrypto.encryptPayload(payload.toString()));
                byte[] bytes = enc.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(bytes);
                }
            }

            // Sends the request and reads the status. A connect or read failure surfaces here or
            // earlier as an IOException.
            int code = c.getResponseCode();
            StringBuilder setCookie = new StringBuilder();
            // Collects every Set-Cookie value, joined by newlines, for cookieHeaderFrom. The
            // status line appears under a null key and is skipped.
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")
                        && header.getValue() != null) {
                    for (String value : header.getValue()) {
                        if (setCookie.length() > 0) setCookie.append("\n");
                        setCookie.append(value);
                    }
                }
            }
            // Error replies are read from the error stream, so a 401 or 403 with a JSON body is
            // still parsed and callers can inspect it. A missing stream gives an empty body.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = is == null ? "" : MainActivity.readAll(is);
            HttpResult out = new HttpResult();
            out.code = code;
            out.setCookie = setCookie.toString();
            String text = body.trim();
            // Only text starting with { counts as JSON, so empty bodies, HTML pages and top-level
            // arrays all take the non-JSON path.
            if (!text.startsWith("{")) {
                // Report only the path and status, never the response body.
                String path = url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "");
                // A captcha page is reported as its own exception type, whatever the status, and
                // its body is never shown.
                if (text.toLowerCase(Locale.ROOT).contains("captcha")) {
                    throw new CaptchaException("البوابة تطلب تحقق كابتشا. سجّل الدخول من صفحة البوابة أولاً ثم أعد المحاولة.\nتفاصيل تقنية: " + path + "، HTTP " + code);
                }
                // For writes, a non-JSON reply means the change may or may not have been applied,
                // so it is reported as an unknown result.
                if (throwUnknownOnFailure) {
                    throw new UnknownResultException("رد غير متوقع من السيرفر (HTTP " + code + ") — المسار: " + path);
                }
                throw new HttpStatusException(code, path);
            }
            // A JSON reply is returned whatever its HTTP code, and callers decide from code and
            // status.
            out.json = new JSONObject(text);
            return out;
        } catch (IOException error) {
            // A dropped connection during a write is reported as an unknown result. For reads, the
            // raw IOException propagates and counts as transient.
            if (throwUnknownOnFailure) {
                throw new UnknownResultException("انقطع الاتصال أثناء التنفيذ (" + error.getClass().getSimpleName() + ")");
            }
            throw error;
        } finally {
            // Runs for every outcome, including the thrown ones.
            c.disconnect();
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie line and joins them with "; ". For
     * example, "a=1; Path=/; HttpOnly" and "b=2" give "a=1; b=2", and a line without = is skipped.
     */
    private static String cookieHeaderFrom(String multiHeader) {
        if (multiHeader == null || multiHeader.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String line : multiHeader.split("\n")) {
            String first = line.split(";", 2)[0].trim();
            if (!first.contains("=")) continue;
            if (out.length() > 0) out.append("; ");
            out.append(first);
        }
        return out.toString();
    }

    /**
     * A one-unit activation paid by credit, with no PIN and no invoice. transactionId should come
     * fresh from newTransactionId for each attempt.
     */
    static Map<String, Object> activatePayload(long userId, String transactionId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("method", "credit");
        p.put("pin", "");
        p.put("user_id", userId);
        p.put("units", 1);
        p.put("issue_invoice", 0);
        p.put("transaction_id", transactionId);
        return p;
    }

    /**
     * A one-unit card activation: the PIN goes in pin, money_collected is 1 and comments are
     * empty.
     */
    static Map<String, Object> activateCardPayload(long userId, String pin, Object userPrice, String transactionId) {
        return activateFormPayload("card", pin, userId, 1, userPrice, "", 1, transactionId);
    }

    /**
     * A null pin, comment or price is sent as an empty string rather than null. units is sent
     * twice, under units and activation_units.
     */
    static Map<String, Object> activateFormPayload(String method, String pin, long userId, int units,
                                                   Object userPrice, String comments, int moneyCollected,
                                                   String transactionId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("method", method);
        p.put("pin", pin == null ? "" : pin);
        p.put("user_id", userId);
        p.put("units", units);
        p.put("money_collected", moneyCollected);
        p.put("comments", comments == null ? "" : comments);
        p.put("user_price", userPrice == null ? "" : userPrice);
        p.put("issue_invoice", 0);
        p.put("transaction_id", transactionId);
        p.put("activation_units", units);
        return p;
    }

    /**
     * The single id becomes a one-element JSON array when toJsonObject converts the list.
     */
    static Map<String, Object> enablePayload(long userId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("user_ids", Collections.singletonList(userId));
        return p;
    }

    static Map<String, Object> expirationPayload(long userId, String expiration) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("expiration", expiration);
        p.put("id", userId);
        return p;
    }

    static Map<String, Object> changeProfilePayload(long userId, long profileId, String changeType) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("user_id", userId);
        p.put("profile_id", profileId);
        p.put("change_type", changeType);
        return p;
    }

    static Map<String, Object> editPayload(String firstname, String lastname, String phone, String address) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("firstname", firstname);
        p.put("lastname", lastname);
        p.put("phone", phone);
        p.put("address", address);
        return p;
    }

    /**
     * Full user update built on the current record: fields present in the record are kept,
     * the edited ones replace them. Refuses to build it without username, profile or parent.
     */
    static Map<String, Object> fullUpdateUserPayload(Map<String, Object> record, String username, String password,
                                                     String firstname, String lastname, String phone,
                                                     Long parentId, long fallbackProfileId, long fallbackParentId,
                                                     boolean enabled, String address) {
        // A null record counts as empty, so every kept field is skipped and only the arguments and
        // fallbacks are used.
        Map<String, Object> current = record == null ? new LinkedHashMap<>() : record;
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("اسم المستخدم مفقود؛ لم يُرسل التعديل.");
        }
        // For example, record profile_id "7" gives 7. A missing, zero or unparseable value falls
        // back to fallbackProfileId, and the build fails if that is not positive either.
        long profileId = positiveId(current.get("profile_id"));
        if (profileId <= 0) profileId = fallbackProfileId;
        if (profileId <= 0) {
            throw new IllegalArgumentException("تعذّر تحديد باقة المشترك الحالية؛ لم يُرسل التعديل.");
        }
        // An explicit positive parentId wins, then the record's parent_id, then fallbackParentId.
        // For example, parentId null, record 0 and fallback 3 give 3.
        long parent = parentId != null && parentId > 0 ? parentId : positiveId(current.get("parent_id"));
        if (parent <= 0) parent = fallbackParentId;
        if (parent <= 0) {
            throw new IllegalArgumentException("تعذّر تحديد مدير المشترك الحالي؛ لم يُرسل التعديل.");
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username.trim());
        int enabledValue = enabled ? 1 : 0;
        // When the record has enabled, its own value is sent if it can be read as a switch, and
        // the enabled argument is used only when it cannot. Without the key, the argument decides.
        p.put("enabled", current.containsKey("enabled") ? switchValue(current.get("enabled"), enabledValue) : enabledValue);
        // The password pair is included only when a new password is given, so an edit otherwise
        // leaves the password alone.
        if (password != null && !password.isEmpty()) {
            p.put("password", password);
            p.put("confirm_password", password);
        }
        p.put("profile_id", profileId);
        p.put("parent_id", parent);
        if (current.containsKey("site_id")) {
            p.put("site_id", nullableId(current.get("site_id")));
        }
        if (current.containsKey("mac_auth")) {
            p.put("mac_auth", switchValue(current.get("mac_auth"), 0));
        }
        // The portal password is kept only when the separate-portal-password switch reads as 1 and
        // the stored value is not blank. Otherwise it is sent as null.
        int separatePortalPassword = current.containsKey("use_separate_portal_password")
                ? switchValue(current.get("use_separate_portal_password"), 0) : 0;
        if (current.containsKey("use_separate_portal_password")) {
            p.put("use_separate_portal_password", separatePortalPassword);
        }
        if (current.containsKey("portal_password")) {
            Object portalPassword = current.get("portal_password");
            p.put("portal_password", separatePortalPassword == 1 && portalPassword != null
                    && !clean(String.valueOf(portalPassword)).isEmpty() ? String.valueOf(portalPassword) : null);
        }
        if (current.containsKey("group_id")) {
            p.put("group_id", nullableId(current.get("group_id")));
        }
        // Name and phone always come from the arguments, and a blank value is sent as null.
        p.put("firstname", emptyToNull(firstname));
        p.put("lastname", emptyToNull(lastname));
        putRecordText(p, current, "company");
        putRecordText(p, current, "email");
        p.put("phone", emptyToNull(phone));
        putRecordText(p, current, "city");
        // An address in the record always wins. The address argument is used only when the record
        // has no address key.
        if (current.containsKey("address")) {
            putRecordText(p, current, "address");
        } else if (address != null && !address.trim().isEmpty()) {
            p.put("address", address.trim());
        }
        putRecordText(p, current, "apartment");
        putRecordText(p, current, "street");
        putRecordText(p, current, "contract_id");
        putRecordText(p, current, "national_id");
        putRecordText(p, current, "notes");
        if (current.containsKey("auto_renew")) {
            p.put("auto_renew", switchValue(current.get("auto_renew"), 0));
        }
        return p;
    }

    /**
     * Copies the key only when the record has it, so fields the server never sent are not added.
     * Blank text becomes null.
     */
    private static void putRecordText(Map<String, Object> target, Map<String, Object> record, String key) {
        if (!record.containsKey(key)) return;
        Object value = record.get(key);
        target.put(key, value == null ? null : emptyToNull(clean(String.valueOf(value))));
    }

    /**
     * Accepts numbers and numeric text. For example, "12" gives 12, while "-4", "abc", 0 and null
     * all give 0.
     */
    private static long positiveId(Object value) {
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id > 0 ? id : 0;
        }
        if (value != null) {
            try {
                long id = Long.parseLong(clean(String.valueOf(value)));
                return id > 0 ? id : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Turns a non-positive or unreadable id into null, which toJsonObject sends as JSON null.
     */
    private static Object nullableId(Object value) {
        long id = positiveId(value);
        return id > 0 ? Long.valueOf(id) : null;
    }

    /**
     * true, a non-zero number, "1", "yes" and "true" give 1. Their opposites give 0. Anything
     * else, such as "maybe" or null, gives the fallback.
     */
    private static int switchValue(Object value, int fallback) {
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof Number) return ((Number) value).intValue() == 0 ? 0 : 1;
        if (value != null) {
            String s = clean(String.valueOf(value)).toLowerCase(Locale.ROOT);
            if (s.equals("1") || s.equals("true") || s.equals("yes")) return 1;
            if (s.equals("0") || s.equals("false") || s.equals("no")) return 0;
        }
        return fallback;
    }

    /** Current user record (form keys only, without passwords), verified to match the requested user. */
    static Map<String, Object> fetchUserRecord(Session s, long userId, String username) throws Exception {
        // Reads the user through the 20s default GET, then accepts the reply only if both the HTTP
        // status and the JSON status say it succeeded.
        HttpResult res = getJson(s.apiBase + "user/" + userId, s);
        // A missing status field counts as 0, and that is accepted next to 200.
        int status = res.json != null && res.json.has("status") ? res.json.optInt("status", 0) : 0;
        if (res.code != 200 || (status != 0 && status != 200)) {
            throw new Exception("تعذّر جلب سجل المشترك الحالي من الساس، فلم يُرسل أي تعديل.\n"
                    + diagnostics("GET", "user/{id}", null, res));
        }
        JSONObject user = unwrapUserRecord(res.json);
        if (user == null) {
            throw new Exception("رد الساس لا يحتوي سجل المشترك، فلم يُرسل أي تعديل.\n"
                    + diagnostics("GET", "user/{id}", null, res));
        }
        long rowId = user.optLong("id", 0);
        String rowUsername = clean(user.optString("username"));
        // The returned record must not belong to another user. A positive id must equal userId,
        // and a non-empty username must match ignoring case. Either missing value skips its own
        // check.
        if ((rowId > 0 && rowId != userId)
                || (username != null && !username.isEmpty() && !rowUsername.isEmpty()
                && !username.equalsIgnoreCase(rowUsername))) {
            throw new Exception("سجل المشترك الراجع من الساس لا يطابق المشترك المطلوب، فلم يُرسل أي تعديل.\n"
                    + diagnostics("GET", "user/{id}", null, res));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // Keeps only the edit-form keys, and turns JSON null into a Java null so that containsKey
        // still sees the key.
        for (String key : USER_FORM_KEYS) {
            if (!user.has(key)) continue;
            Object value = user.opt(key);
            if (value == JSONObject.NULL) value = null;
            out.put(key, value);
        }
        // Stored passwords are never carried over, so fullUpdateUserPayload only sends a password
        // that was typed in.
        out.remove("password");
        out.remove("confirm_password");
        return out;
    }

    private static JSONObject unwrapUserRecord(JSONObject body) {
        if (body == null) return null;
        JSONObject data = body.optJSONObject("data");
        // Candidates are checked in this order: data, data.user, a top-level user, then the body
        // itself. The first one that has a username, profile_id or firstname is the record.
        JSONObject[] candidates = {
                data,
                data != null ? data.optJSONObject("user") : null,
                body.optJSONObject("user"),
                body
        };
        for (JSONObject candidate : candidates) {
            if (candidate != null && (candidate.has("username") || candidate.has("profile_id")
                    || candidate.has("firstname"))) {
                return candidate;
            }
        }
        // When no candidate looks like a user record, data is returned. It may be null, and
        // fetchUserRecord reports that.
        return data;
    }

    /** Adds whole days to the later of the current expiry and now, formatted in Baghdad time. */
    static String extendedExpiration(long expiryMs, int days, long nowMs) {
        // The days are added to whichever is later, the expiry or now. For example, an expiry 10
        // days ahead plus 30 days ends 40 days ahead, while an expired account gets now plus 30.
        // 24L keeps the arithmetic in long.
        long target = Math.max(nowMs, expiryMs) + days * 24L * 3600L * 1000L;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Baghdad"));
        return f.format(new Date(target));
    }

    /**
     * Formats in the same Baghdad-time pattern that parseDate reads first, so the two round-trip.
     */
    static String formatExpiration(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Baghdad"));
        return f.format(new Date(ms));
    }

    private static JSONObject toJsonObject(Map<String, Object> map) throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Lists become JSONArray, for example the user_ids list built by enablePayload.
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) array.put(item);
                out.put(entry.getKey(), array);
                continue;
            }
            // null is stored as JSONObject.NULL, because org.json's put with a null value removes
            // the key, and the server would then never see those fields at all.
            out.put(entry.getKey(), value == null ? JSONObject.NULL : value);
        }
        return out;
    }

    /** Result type for a write whose outcome is unknown (non-JSON reply or dropped connection). */
    static final class UnknownResultException extends Exception {
        UnknownResultException(String message) { super(message); }
    }

    /** يجرب الأسس المرشحة بطلب auth ويعتمد أول أساس يرد status 200. */
    static void resolveWorkingBase(Session s) throws Exception {
        // Probes the candidates in order with a GET to auth, using the 20s default. The first base
        // that answers status 200 is recorded as proven.
        Exception last = null;
        List<String> cands = s.candidateBases != null
                ? s.candidateBases : Collections.singletonList(s.apiBase);
        for (String base : cands) {
            try {
                HttpResult r = getJson(base + "auth", s);
                if (r.json != null && r.json.optInt("status", 0) == 200) {
                    s.apiBase = base;
                    s.baseProven = true;
                    s.lastOkAtMs = System.currentTimeMillis();
                    return;
                }
                // This SessionExpiredException is caught by the surrounding catch, so a 401 on one
                // candidate is only remembered while the next candidate is still tried. It
                // surfaces only if it is the last failure.
                if (r.code == 401 || (r.json != null && r.json.optInt("status", 0) == 401)) {
                    throw new SessionExpiredException("انتهت جلسة الساس.\n"
                            + diagnostics("auth", r));
                }
                last = new Exception(diagnostics("auth", r));
            } catch (Exception e) {
                last = e;
            }
        }
        throw last == null ? new Exception("تعذّر الاتصال بواجهة الساس.") : last;
    }

    /** يتحقق أن الجلسة حية: 200 = حية، 401/403 = منتهية، وغير ذلك خطأ عام. */
    static void sessionAlive(Session s) throws Exception {
        // A single auth check against the current apiBase with an 8s read timeout.
        HttpResult r = getJson(s.apiBase + "auth", s, 8000);
        if (r.json != null && r.json.optInt("status", 0) == 200) {
            s.baseProven = true;
            s.lastOkAtMs = System.currentTimeMillis();
            return;
        }
        // Both the HTTP code and the JSON status are checked for 401 and 403. Any other non-200
        // answer gives a general Exception carrying the diagnostics.
        if (r.code == 401 || r.code == 403
                || (r.json != null && (r.json.optInt("status", 0) == 401 || r.json.optInt("status", 0) == 403))) {
            throw new SessionExpiredException("انتهت جلسة الساس.\n"
                    + diagnostics("auth", r));
        }
        throw new Exception(diagnostics("auth", r));
    }

    /** Sends a write request; anything but status 200 is reported as a rejection. */
    static String executeWrite(Session s, String method, String path, Map<String, Object> body) throws Exception {
        // A null body sends no payload, for example on a GET. The 30s read timeout and the
        // unknown-result flag make a non-JSON reply or a dropped connection raise
        // UnknownResultException instead of a plain failure.
        JSONObject payload = body == null ? null : toJsonObject(body);
        HttpResult res = requestJson(method, s.apiBase + path, payload, s, true, true, 30000);
        // A reply without a status field counts as 0 and is therefore a rejection.
        int status = res.json.has("status") ? res.json.optInt("status", 0) : 0;
        if (status != 200) {
            StringBuilder message = new StringBuilder();
            message.append("رفض الساس التنفيذ.\n")
                    .append(diagnostics(method, diagnosticPath(path), body, res));
            throw new Exception(message.toString());
        }
        // The server's own message is returned when it has one. Otherwise a fixed success text is
        // returned.
        return firstNonEmpty(res.json.optString("message"), "تم التنفيذ بنجاح");
    }

    private static String diagnosticPath(String path) {
        // Replaces numeric path segments with {id}. For example, "user/123/edit" becomes
        // "user/{id}/edit", while "user/activate" stays unchanged.
        return path == null ? "" : path.replaceAll("/[0-9]+(?=/|$)", "/{id}");
    }

    /** The data object of user/activationData/{id}. */
    static JSONObject fetchActivationData(Session s, long userId) throws Exception {
        // res.json is never null here, because requestJson either throws or sets it. The data
        // object must exist and the JSON status must be exactly 200.
        HttpResult res = getJson(s.apiBase + "user/activationData/" + userId, s);
        JSONObject data = res.json.optJSONObject("data");
        if (data == null || res.json.optInt("status", 0) != 200) {
            throw new Exception("تعذّر جلب بيانات التفعيل.\n"
                    + diagnostics("user/activationData", res));
        }
        return data;
    }

    /** قائمة الباقات {id, name}. */
    static List<Profile> fetchProfiles(Session s) throws Exception {
        return fetchProfiles(s, "list/profile/0");
    }

    /**
     * Rows without a positive id or a name are dropped.
     */
    static List<Profile> fetchProfiles(Session s, String path) throws Exception {
        HttpResult res = getJson(s.apiBase + path, s);
        JSONArray data = res.json.optJSONArray("data");
        if (data == null) {
            throw new Exception("تعذّر جلب قائمة الباقات.\n"
                    + diagnostics(path, res));
        }
        List<Profile> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            Profile p = new Profile();
            p.id = o.optLong("id", 0);
            p.name = MainActivity.Subscriber.cleanText(o.optString("name"));
            if (p.id > 0 && !p.name.isEmpty()) out.add(p);
        }
        return out;
    }

    /** قائمة التابعين {id, username} من index/manager. */
    static List<Profile> fetchManagers(Session s) throws Exception {
        // Reuses Profile, with the manager username stored in name.
        HttpResult res = getJson(s.apiBase + "index/manager", s);
        JSONArray data = res.json.optJSONArray("data");
        if (data == null) {
            throw new Exception("تعذّر جلب قائمة التابعين.\n"
                    + diagnostics("index/manager", res));
        }
        List<Profile> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            Profile p = new Profile();
            p.id = o.optLong("id", 0);
            p.name = MainActivity.Subscriber.cleanText(o.optString("username"));
            if (p.id > 0 && !p.name.isEmpty()) out.add(p);
        }
        return out;
    }

    /** Payload for creating a user; optional personal fields are sent as null when empty. */
    static Map<String, Object> createUserPayload(String username, String password,
                                                 long profileId, long parentId,
                                                 String firstname, String lastname,
                                                 String phone, String notes) {
        // Every form key is present. The unused ones are sent as JSON null through toJsonObject,
        // and the switches start at 0 except enabled.
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("enabled", 1);
        p.put("password", password);
        p.put("confirm_password", password);
        p.put("profile_id", profileId);
        p.put("parent_id", parentId);
        p.put("site_id", null);
        p.put("mac_auth", 0);
        p.put("use_separate_portal_password", 0);
        p.put("portal_password", null);
        p.put("group_id", null);
        p.put("firstname", emptyToNull(firstname));
        p.put("lastname", emptyToNull(lastname));
        p.put("company", null);
        p.put("email", null);
        p.put("phone", emptyToNull(phone));
        p.put("city", null);
        p.put("address", null);
        p.put("apartment", null);
        p.put("street", null);
        p.put("contract_id", null);
        p.put("national_id", null);
        p.put("notes", emptyToNull(notes));
        p.put("auto_renew", 0);
        return p;
    }

    /**
     * A blank string becomes null. Any other string is returned trimmed.
     */
    private static Object emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** index/user search body that asks for the password column. */
    static JSONObject subscriberPasswordSearchPayload(String username) throws Exception {
        // A single small search page (count 10) asking only for id, username and password. An
        // empty username searches for everything.
        JSONObject body = new JSONObject();
        body.put("page", 1);
        body.put("count", 10);
        body.put("direction", "asc");
        body.put("sortBy", "username");
        body.put("search", username == null ? "" : username);
        JSONArray columns = new JSONArray();
        for (String column : subscriberPasswordSearchColumns()) columns.put(column);
        body.put("columns", columns);
        return body;
    }

    static List<String> subscriberPasswordSearchColumns() {
        return Arrays.asList("id", "username", "password");
    }

    /**
     * Looks for a non-empty password on the object itself, then inside user, then inside data, for
     * both JSON objects and maps. Any other value gives "".
     */
    static String extractSubscriberPassword(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String direct = MainActivity.Subscriber.cleanText(object.optString("password"));
            if (!direct.isEmpty()) return direct;
            String nested = extractSubscriberPassword(object.opt("user"));
            if (!nested.isEmpty()) return nested;
            return extractSubscriberPassword(object.opt("data"));
        }
        if (value instanceof Map) {
            Map<?, ?> object = (Map<?, ?>) value;
            Object directValue = object.get("password");
            String direct = directValue == null ? ""
                    : MainActivity.Subscriber.cleanText(String.valueOf(directValue));
            if (!direct.isEmpty()) return direct;
            String nested = extractSubscriberPassword(object.get("user"));
            if (!nested.isEmpty()) return nested;
            return extractSubscriberPassword(object.get("data"));
        }
        return "";
    }

    private static boolean matchesSubscriber(JSONObject row, long userId, String username) {
        if (row == null) return false;
        long rowId = row.optLong("id", 0);
        String rowUsername = MainActivity.Subscriber.cleanText(row.optString("username"));
        // When both ids are positive, only the ids decide. Otherwise the username must match
        // ignoring case, and an empty username never matches.
        if (userId > 0 && rowId > 0) return rowId == userId;
        return username != null && !username.isEmpty()
                && username.equalsIgnoreCase(rowUsername);
    }

    // فارغ أو مكوّن فقط من * • x X = كلمة مرور مخفية
    private static boolean isMaskedPassword(String p) {
        // An empty string counts as masked, so callers never return a blank password. For example,
        // "****" is masked and "x1x" is not.
        if (p.isEmpty()) return true;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c != '*' && c != '•' && c != 'x' && c != 'X') return false;
        }
        return true;
    }

    /** يبحث عن أول حقل password غير مخفي في الرد، حتى عمق 6. */
    static String extractSubscriberPasswordDeep(Object value, int depth) {
        // Depth-first search. The first unmasked password found, in key order, wins. Values nested
        // deeper than 6 levels are never examined.
        if (value == null || depth > 6) return "";
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            String direct = MainActivity.Subscriber.cleanText(o.optString("password"));
            if (!isMaskedPassword(direct)) return direct;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String found = extractSubscriberPasswordDeep(o.opt(it.next()), depth + 1);
                if (!found.isEmpty()) return found;
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                String found = extractSubscriberPasswordDeep(arr.opt(i), depth + 1);
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    /**
     * Gives one of four labels: missing, empty, masked or present. It is used only in diagnostics
     * and never exposes the value.
     */
    private static String passwordFieldState(JSONObject o) {
        if (o == null || !o.has("password")) return "غير موجود";
        String p = MainActivity.Subscriber.cleanText(o.optString("password"));
        if (p.isEmpty()) return "فارغ";
        return isMaskedPassword(p) ? "مخفي بنجوم" : "موجود";
    }

    /**
     * كلمة مرور المشترك: أولاً user/{id} وuser/overview/{id}، ثم البحث في
     * index/user (بحث باليوزر ثم القائمة الكاملة)، مع تشخيص لكل محاولة.
     */
    static PasswordResult fetchSubscriberPassword(Session s, long userId, String username) throws Exception {
        // Checks the direct user endpoints first, then a narrow username search, then a full paged
        // scan. Each probe adds a line to probes, and the first readable password ends the search.
        PasswordResult out = new PasswordResult();
        StringBuilder probes = new StringBuilder();

        // The direct endpoints need an id, so a userId of zero or less goes straight to the
        // searches.
        if (userId > 0) {
            String[] directPaths = new String[]{"user/" + userId, "user/overview/" + userId};
            for (String path : directPaths) {
                // The id is replaced by {id} so the diagnostic does not show the subscriber's id.
                String shown = path.replace("/" + userId, "/{id}");
                try {
                    HttpResult r = getJson(s.apiBase + path, s);
                    // Only 401 is treated as an expired session here. A 403 passes on as an
                    // ordinary probe.
                    if (r.code == 401 || (r.json != null && r.json.optInt("status", 0) == 401)) {
                        throw new SessionExpiredException("انتهت جلسة الساس (HTTP 401) — " + shown);
                    }
                    JSONObject data = r.json == null ? null : r.json.optJSONObject("data");
                    if (data == null) data = r.json;
                    // The whole reply is searched, not only data, so a password nested elsewhere
                    // is still found.
                    String deep = extractSubscriberPasswordDeep(r.json, 0);
                    probes.append("\n• ").append(shown).append(" — HTTP ").append(r.code)
                            .append("، حقل كلمة المرور: ").append(passwordFieldState(data))
                            .append("، مفاتيح: ").append(keysOf(data));
                    if (!deep.isEmpty()) {
                        out.password = deep;
                        out.diagnostic = probes.toString().trim();
                        return out;
                    }
                } catch (SessionExpiredException | CaptchaException e) {
                    throw e;
                } catch (Exception e) {
                    probes.append("\n• ").append(shown).append(" — ").append(e.getClass().getSimpleName())
                            .append(e instanceof HttpStatusException ? " HTTP " + ((HttpStatusException) e).code : "");
                    if (isTransientNetwork(e)) {
                        throw new NetworkException("تعذّر الاتصال بالساس ("
                                + e.getClass().getSimpleName() + ") — " + shown,
                                probes.toString().trim());
                    }
                }
            }
        }

        // First a narrow search with the username (one page of 10), then the full list (pages of
        // 500).
        boolean[] searchModes = new boolean[]{true, false};
        for (boolean narrowSearch : searchModes) {
            String path = narrowSearch ? "index/user (بحث باليوزر)" : "index/user (قائمة كاملة)";
            String[] rowKeys = new String[]{""};
            String[] verdict = new String[]{"غير موجود"};
            int page = 1;
            int scanned = 0;
            boolean found = false;
            int[] lastCode = new int[]{0};
            try {
                // At most 20 pages. In full mode that covers up to 10,000 users.
                while (page <= 20) {
                    JSONObject payload = subscriberPasswordSearchPayload(narrowSearch ? username : "");
                    payload.put("page", page);
                    payload.put("count", narrowSearch ? 10 : 500);
                    HttpResult r = postJson(s.apiBase + "index/user", payload, s, true);
                    lastCode[0] = r.code;
                    if (r.code == 401 || (r.json != null && r.json.optInt("status", 0) == 401)) {
                        throw new SessionExpiredException("انتهت جلسة الساس (HTTP 401) — " + path);
                    }
                    JSONArray data = r.json == null ? null : r.json.optJSONArray("data");
                    if (data == null || data.length() == 0) break;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.optJSONObject(i);
                        // Rows that do not match are skipped. A matching row whose password is
                        // masked or missing records its state and keys for the diagnostic.
                        if (!matchesSubscriber(row, userId, username)) continue;
                        verdict[0] = passwordFieldState(row);
                        rowKeys[0] = keysOf(row);
                        String password = extractSubscriberPasswordDeep(row, 0);
                        if (!password.isEmpty()) {
                            probes.append("\n• ").append(path).append(" — HTTP ").append(r.code)
                                    .append("، الصف موجود، حقل كلمة المرور: موجود");
                            out.password = password;
                            out.diagnostic = probes.toString().trim();
                            return out;
                        }
                        found = true;
                    }
                    scanned += data.length();
                    int total = r.json.optInt("total", scanned);
                    // Narrow mode stops after its single page. Full mode stops at the reported
                    // total or on a short page.
                    if (narrowSearch || scanned >= total || data.length() < 500) break;
                    page++;
                }
                // One summary line per search mode: the last HTTP code and whether the row was
                // seen.
                probes.append("\n• ").append(path).append(" — HTTP ").append(lastCode[0])
                        .append(found ? "، الصف موجود، حقل كلمة المرور: " + verdict[0]
                        + "، مفاتيح الصف: " + rowKeys[0]
                        : "، الصف غير موجود بالرد");
            } catch (SessionExpiredException | CaptchaException e) {
                throw e;
            } catch (Exception e) {
                probes.append("\n• ").append(path).append(" — ").append(e.getClass().getSimpleName())
                        .append(e instanceof HttpStatusException ? " HTTP " + ((HttpStatusException) e).code : "");
                if (isTransientNetwork(e)) {
                    throw new NetworkException("تعذّر الاتصال بالساس ("
                            + e.getClass().getSimpleName() + ") — " + path,
                            probes.toString().trim());
                }
            }
        }
        // Reaching this point means nothing was found. password stays null and the probe trail
        // explains why.
        out.diagnostic = probes.toString().trim();
        return out;
    }

    /**
     * Only the newest 100 journal entries for the user, with no paging.
     */
    static List<JSONObject> fetchJournal(Session s, long userId) throws Exception {
        JSONArray columns = new JSONArray()
                .put("created_at").put("cr").put("dr").put("amount").put("balance")
                .put("operation").put("description");
        JSONObject payload = new JSONObject();
        payload.put("page", 1);
        payload.put("count", 100);
        payload.put("direction", "desc");
        payload.put("sortBy", "created_at");
        payload.put("search", "");
        payload.put("columns", columns);
        HttpResult res = postJson(s.apiBase + "index/UserJournal/" + userId, payload, s, true);
        // res.json is never null here, because requestJson guarantees it. Only 401 is treated as
        // an expired session.
        if (res.code == 401 || res.json.optInt("status", 0) == 401) {
            throw new SessionExpiredException("انتهت جلسة الساس (HTTP 401) — index/UserJournal");
        }
        JSONArray data = res.json.optJSONArray("data");
        if (data == null) {
            throw new Exception("تعذّر جلب سجل الدفعات.\n"
                    + diagnostics("index/UserJournal", res));
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /**
     * A random UUID, so each write attempt carries a distinct transaction id.
     */
    static String newTransactionId() {
        return UUID.randomUUID().toString();
    }

    /** HTTP status + parsed body + Set-Cookie headers. */
    private static final class HttpResult {
        /**
         * The HTTP status even when it is 400 or higher. json is never null on a returned result.
         */
        int code;
        JSONObject json;
        String setCookie = ""; // Set-Cookie headers joined by \n
    }

    static final class PasswordResult {
        /**
         * Stays null when nothing was found. Callers must check it before use.
         */
        String password;   // null when not found
        String diagnostic = "";
    }

    static final class SyncResult {
        /**
         * Null means not fetched in this sync, which is different from an empty list.
         */
        List<MainActivity.Subscriber> subscribers;
        /**
         * Null when finance was throttled, timed out or no endpoint gave a number.
         */
        Double balance;
        Double rewardPoints;
        Double outstandingDebts;
        List<Profile> profiles;
        String financeSource = "";   // endpoint that supplied the balance
        String financeDiag = "";     // per-endpoint finance diagnostics
        List<CardSeries> cardSeries;
        /**
         * Null unless the cards task finished within the deadline and its fetch succeeded.
         */
        Integer cardsUnusedCount;
        Double cardsUnusedValue;
    }

    static final class CardSeries {
        String series = "";
        int type = 0;
        double value = 0;
        int qty = 0;
        int used = 0;
        String profile = "";
        String expiration = "";
        long expirationMs = 0;
        boolean suspended = false;
        String owner = "";
        String creator = "";
        String seriesDate = "";

        /**
         * Clamped at zero. For example, qty 10 with used 12 gives 0, not -2.
         */
        int unused() { return Math.max(0, qty - used); }

        /** Not suspended, has unused cards and not expired. */
        boolean usable() {
            // An expirationMs of 0 or less means no known expiry, so the series counts as
            // unexpired.
            return !suspended && unused() > 0
                    && (expirationMs <= 0 || expirationMs > System.currentTimeMillis());
        }
    }

    static final class SasCard {
        long id = 0L;
        String series = "";
        int type = 0;
        double value = 0;
        String profile = "";
        String expiration = "";
        String serial = "";
        String pin = "";
        String usedAt = "";
        String usedBy = "";

        /**
         * A card counts as used if it has either a use time or a user.
         */
        boolean used() { return !usedAt.isEmpty() || !usedBy.isEmpty(); }

        String pinLast4() {
            // For example, "12345678" gives "5678". A PIN of four characters or fewer is returned
            // whole.
            return pin.length() <= 4 ? pin : pin.substring(pin.length() - 4);
        }
    }

    /**
     * A short alias for cleanText, used in the payload builders.
     */
    static String clean(String s) {
        return MainActivity.Subscriber.cleanText(s);
    }

    /**
     * Runs each value through cleanText and returns the first result that is not empty, or "" when
     * there is none.
     */
    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            String clean = MainActivity.Subscriber.cleanText(v);
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    private static String normalizePortal(String raw) throws Exception {
        return PortalUrl.normalizePortal(raw);
    }

    /**
     * The server-supplied api_url comes first when PortalUrl.apiBaseFrom gives one, then the
     * portal's default API path. The LinkedHashSet drops a duplicate when both are the same.
     */
    private static List<String> resolveApiBases(String portal, JSONObject result) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        JSONObject server = result.optJSONObject("successful_server");
        String serverApi = PortalUrl.apiBaseFrom(portal,
                server == null ? "" : MainActivity.Subscriber.cleanText(server.optString("api_url")));
        if (serverApi != null) out.add(serverApi);
        // the default api path on the portal itself as fallback
        out.add(portal + "/admin/api/index.php/api/");
        return new ArrayList<>(out);
    }
}
