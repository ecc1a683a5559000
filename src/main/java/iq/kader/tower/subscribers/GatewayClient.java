/*
 * Wraps a messaging gateway's HTTP endpoints as static calls. Each call builds a JSON body, passes
 * it through one shared request helper, and maps the reply into a small holder (Status, QrResult
 * or LinkResult). request opens a new HttpURLConnection per call and adds a bearer header when a
 * key is given. It turns network failures, auth refusals, non-2xx codes and non-JSON bodies into a
 * GatewayException tagged with a kind string and an HTTP code. Reply fields are read through
 * firstString, which tries several alternative key names in turn. No state is kept between calls.
 */
package iq.kader.tower.subscribers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * ======================================================================
 *  GatewayClient.java — عميل HTTP صغير يتكلّم مع سيرفر بوابة الواتساب.
 * ======================================================================
 *
 *  الطلبات:
 *  ─ POST /link  { phone, method:'pairing' } ← { pairingCode }   (أو { qr })
 *  ─ POST /link  { method:'qr', phone? }     ← { qr | qrPng, expiresAt, refreshAfterMs }
 *  ─ GET  /status                            ← { state, connected, linked,
 *            phone|phoneMasked, queued, sentToday, dailyCap,
 *            remainingToday, qrAvailable }
 *  ─ POST /send        { to, text, idempotencyKey }
 *  ─ POST /test-message { to, text }
 *  ─ POST /unlink
 *  ─ GET  /qr                                       ← { qr, qrPng }
 *  ─ GET  /health
 *  نقرأ مفاتيح مرنة (أكثر من اسم لنفس الحقل) حتى نتحمّل اختلاف شكل الرد.
 * ======================================================================
 */
final class GatewayClient {

    /**
     * Never instantiated; every member is reached statically.
     */
    private GatewayClient() {}

    /**
     * Fields keep these defaults when the reply lacks them, so remainingToday stays -1 for an
     * absent key, which differs from a reported 0.
     */
    static final class Status {
        boolean connected = false, linked = false;
        String phone = "";
        int queued = 0, sentToday = 0, dailyCap = 0, remainingToday = -1;
        boolean qrAvailable = false;
        String state = "";
    }

    /**
     * parseQr only returns an instance where at least one of qr and qrPng is non-empty.
     */
    static final class QrResult {
        String qr = "", qrPng = "";
        long expiresAtMs = 0;          // وقت انتهاء صلاحية الـ QR (0 = مجهول)
        long refreshAfterMs = 0;       // من السيرفر: بعد كم ms نجيب QR جديد (0 = غير محدد)
    }

    /**
     * link only returns an instance where at least one of the two fields is non-empty.
     */
    static final class LinkResult {
        String pairingCode = "", qr = "";   // نتيجة الربط: كود اقتران، أو QR
    }

    /** استثناء يحمل نوع العطل وكود HTTP حتى نعرض رسالة بشرية دقيقة. */
    static final class GatewayException extends Exception {
        final String kind;       // unreachable | timeout | auth | http | bad_response | already_connected
        final int httpCode;
        /**
         * httpCode is 0 when no HTTP reply was obtained (timeout, unreachable), and 200 when a 2xx
         * reply came back but was unusable.
         */
        GatewayException(String kind, int httpCode, String msg) {
            super(msg); this.kind = kind; this.httpCode = httpCode;
        }
    }

    // ── /health: يرجّع زمن الرد بالـ ms ──
    static long health(String base) throws GatewayException {
        // The timing covers connect, send and reading the whole body, and the body itself is
        // discarded. No key is sent, and any failure throws instead of returning a duration.
        long t0 = System.currentTimeMillis();
        request("GET", base + "/health", null, null, 8000);
        return System.currentTimeMillis() - t0;
    }

    /** يقرأ الـ QR وصلاحيته وموعد تحديثه من الرد. مصادر الصلاحية (بالأولوية):
     *  expiresAt/expires_at ← expiresIn/expires_in/ttlSeconds بالثواني. */
    private static QrResult parseQr(JSONObject o) throws GatewayException {
        QrResult r = new QrResult();
        r.qr    = firstString(o, "qr", "qrCode", "qr_code", "payload");
        r.qrPng = firstString(o, "qrPngDataUrl", "qrPng", "qr_png", "qrImage", "qr_image", "image", "png");

        long now = System.currentTimeMillis();
        long expiresAt = 0;
        Object v = o.opt("expiresAt");
        if (v == null) v = o.opt("expires_at");
        // A numeric expiresAt reaches the parser as the text of a double, so values of 10^7 or
        // more arrive in exponent form, e.g. 1700000000000 becomes "1.7E12".
        if (v instanceof Number) expiresAt = GatewayLogic.parseExpiresAtMs(String.valueOf(((Number) v).doubleValue()), now);
        else if (v instanceof String) expiresAt = GatewayLogic.parseExpiresAtMs((String) v, now);
        // Relative seconds are used only when the absolute expiry is missing or parsed to 0.
        // expiresIn wins over expires_in, which wins over ttlSeconds. For example, expiresIn 60
        // gives now + 60000. A value outside (0, 86400] leaves the expiry at 0.
        if (expiresAt == 0) {
            // بديل: expiresIn (ثواني)
            double s = o.optDouble("expiresIn", o.optDouble("expires_in", o.optDouble("ttlSeconds", 0)));
            if (s > 0 && s <= 86400) expiresAt = now + (long) (s * 1000);
        }
        r.expiresAtMs = expiresAt;

        long refreshIn = o.optLong("refreshAfterMs", o.optLong("refresh_after_ms", 0));
        // A negative server value is clamped to 0, meaning unspecified.
        r.refreshAfterMs = Math.max(0, refreshIn);

        // The state and connected flags are only checked when no QR came back, so a reply carrying
        // both a QR and connected=true still returns the QR.
        if (r.qr.isEmpty() && r.qrPng.isEmpty()) {
            // ما فيه QR بالرد — يا السيرفر مربوط أصلاً، يا الشكل ما تطابق
            boolean alreadyUp = GatewayLogic.isConnectedState(o.optString("state", ""))
                    || o.optBoolean("connected", false);
            if (alreadyUp) throw new GatewayException("already_connected", 200, "الواتساب مربوط أصلاً ✓");
            throw new GatewayException("bad_response", 200, "السيرفر رد بدون باركود QR، حاول مرة ثانية");
        }
        return r;
    }

    // ── /link (method=qr): نبدأ ربط بـ QR ──
    static QrResult startQrLink(String base, String key, String normPhone) throws GatewayException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("method", "qr");
            // نمرّر الرقم لو متوفّر
            if (normPhone != null && !normPhone.isEmpty()) payload.put("phone", normPhone);
        } catch (Exception ignored) {}
        // A failure of the request itself propagates straight out; only the parse below is
        // retried.
        JSONObject o = request("POST", base + "/link", payload, key, 30000);
        // لو /link رجّع الـ QR مباشرة بالرد نستعمله، ولو ما رجّعه نجلبه من /qr.
        try {
            return parseQr(o);
        } catch (GatewayException embedded) {
            // Only bad_response leads to a second call to GET /qr, and that call's own parse may
            // throw bad_response again to the caller.
            if ("bad_response".equals(embedded.kind)) return fetchQr(base, key);
            throw embedded;   // already_connected وغيرها: نرميها للمستدعي
        }
    }

    // ── /qr: نجلب الـ QR المخزّن عند السيرفر ──
    static QrResult fetchQr(String base, String key) throws GatewayException {
        return parseQr(request("GET", base + "/qr", null, key, 20000));
    }

    // ── /link (pairing): نطلب كود ربط يربط به الواتساب ──
    static LinkResult link(String base, String key, String normPhone) throws GatewayException {
        JSONObject body = new JSONObject();
        try { body.put("phone", normPhone); body.put("method", "pairing"); } catch (Exception ignored) {}
        // مهلة أطول لأن السيرفر يحتاج وقت حتى يولّد الكود.
        JSONObject o = request("POST", base + "/link", body, key, 45000);
        LinkResult r = new LinkResult();
        r.pairingCode = firstString(o, "pairingCode", "code", "pairing_code");
        r.qr = firstString(o, "qr", "qrCode", "qr_code");   // لو السيرفر رجّع QR لأي سبب
        // If both fields are present, both are kept, and the caller decides which to use.
        if (r.pairingCode.isEmpty() && r.qr.isEmpty())
            throw new GatewayException("bad_response", 200, "السيرفر رد بدون كود ربط، حاول مرة ثانية");
        return r;
    }

    // ── /status ──
    static Status status(String base, String key) throws GatewayException {
        JSONObject o = request("GET", base + "/status", null, key, 10000);

        Status s = new Status();
        s.state = o.optString("state", "");
        // The literal text "null" is treated as no state.
        if ("null".equals(s.state)) s.state = "";
        s.linked    = o.optBoolean("linked", false);
        // connected: حقل صريح إذا موجود، ولّا الاشتقاق من الحالة
        s.connected = o.optBoolean("connected", false) || GatewayLogic.isConnectedState(s.state);
        // الرقم: المقنّع أولاً؛ لو جا بصيغة jid نشيل الجزء من @ وبعده
        String ph = firstString(o, "phoneMasked", "numberMasked", "phone_masked", "maskedNumber", "phone", "number", "jid");
        int at = ph.indexOf('@');
        // at > 0 leaves a value that starts with '@' unchanged, while "12345@host" becomes
        // "12345".
        if (at > 0) ph = ph.substring(0, at);
        s.phone = ph;
        // Negative counts from the server are clamped to 0.
        s.queued         = Math.max(0, o.optInt("queued", 0));
        s.sentToday      = Math.max(0, o.optInt("sentToday", o.optInt("sent_today", 0)));
        s.dailyCap       = Math.max(0, o.optInt("dailyCap", 0));
        // A key that is present but not numeric yields 0, not -1.
        s.remainingToday = o.has("remainingToday")
                ? Math.max(0, o.optInt("remainingToday", 0))
                : -1;   // -1 = مجهول
        // qrAvailable: مؤشّر من السيرفر إن فيه QR جاهز
        s.qrAvailable = o.optBoolean("qrAvailable", false);
        return s;
    }

    // ── /send ── (الإرجاع يُرمى عند الخطأ فقط؛ 2xx = نجاح)
    static void send(String base, String key, String to, String text, String idKey) throws GatewayException {
        JSONObject body = new JSONObject();
        try { body.put("to", to); body.put("text", text); body.put("idempotencyKey", idKey); } catch (Exception ignored) {}
        // Success is signalled only by not throwing. The reply is parsed and discarded, so a 2xx
        // reply with a non-JSON body still throws bad_response.
        request("POST", base + "/send", body, key, 15000);
    }

    // ── /test-message ──
    static void test(String base, String key, String to) throws GatewayException {
        JSONObject body = new JSONObject();
        try { body.put("to", to); body.put("text", "رسالة تجريبية من TowerLink ✓"); } catch (Exception ignored) {}
        request("POST", base + "/test-message", body, key, 20000);
    }

    // ── /unlink ──
    static void unlink(String base, String key) throws GatewayException {
        // An empty object, not null, is passed, so request still writes a "{}" body with a JSON
        // Content-Type.
        request("POST", base + "/unlink", new JSONObject(), key, 15000);
    }

    // ── مساعدات داخلية ──
    /** أول قيمة غير فارغة من قائمة مفاتيح محتملة (تحمي من تغيّر شكل الرد). */
    private static String firstString(JSONObject o, String... keys) {
        // Keys are tried in the given order. Values are trimmed, and blank or literal "null"
        // values are skipped. For example, {"code":" ","pairing_code":"AB12"} with keys code,
        // pairing_code yields "AB12".
        for (String k : keys) {
            String v = o.optString(k, "");
            if (v != null && !v.trim().isEmpty() && !"null".equals(v.trim())) return v.trim();
        }
        return "";
    }

    /**
     * يرسل طلب JSON ويرجّع JSON الرد (أو {} لو الجسم فاضي).
     * يرمي GatewayException مصنّف:
     *   unreachable (ما يوصل/رفض اتصال) · timeout · auth (401/403) · http (غير 2xx) · bad_response (جسم مو JSON).
     * الأخطاء تحمل رسالة عربية جاهزة.
     */
    private static JSONObject request(String method, String url, JSONObject body, String key, int timeoutMs)
            throws GatewayException {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod(method);
            // The connect timeout is fixed at 8 s; timeoutMs bounds only reads.
            c.setConnectTimeout(8000);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            // The Authorization header is omitted for a null or empty key.
            if (key != null && !key.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + key);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The exact UTF-8 byte count is declared, which can exceed the character count for
                // Arabic or emoji text.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            }
            int code = c.getResponseCode();
            // For codes of 400 and above the error stream is read so the server's message can be
            // shown. That stream may be null, which readBody handles.
            InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            String text = readBody(is);

            // Auth codes are tested before the generic range check so they get their own kind;
            // their body is ignored.
            if (code == 401 || code == 403) {
                throw new GatewayException("auth", code, "السيرفر رفض تسجيل الدخول (" + code + ") — تأكد إن حسابك مسجل دخول بالبرنامج وإن السيرفر يقبل حسابك");
            }
            // 1xx and 3xx codes also land here as http errors.
            if (code < 200 || code >= 300) {
                String srv = serverMessage(text);
                throw new GatewayException("http", code, "السيرفر رد بخطأ " + code + (srv.isEmpty() ? "" : ": " + srv));
            }
            // An empty 2xx body becomes an empty object, so callers see every field as missing;
            // link, for example, then throws bad_response.
            if (text == null || text.trim().isEmpty()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (Exception notJson) {
                throw new GatewayException("bad_response", code, "رد السيرفر غير مفهوم — تأكد إن الرابط هو رابط بوابة الواتساب الصحيح");
            }
        } catch (GatewayException ge) {
            // Re-thrown as is, so the catch-all below does not rewrap a classified error as
            // unreachable.
            throw ge;
        } catch (SocketTimeoutException to) {
            throw new GatewayException("timeout", 0, "انتهت مهلة الاتصال بالسيرفر (timeout) — تأكد إن السيرفر شغال والرابط صحيح");
        } catch (UnknownHostException | ConnectException nc) {
            throw new GatewayException("unreachable", 0, "ما كدرت أوصل للسيرفر — تأكد من الرابط وإن السيرفر شغال ومتصل بالإنترنت");
        } catch (Exception any) {
            // رفض اتصال نصّي (Cleartext HTTP) أو عطل شبكة مجهول ⇒ رسالة unreachable مناسبة.
            String em = any.getMessage() != null ? any.getMessage() : "";
            // Any other exception is classified by its message text alone.
            if (em.contains("CLEARTEXT"))
                throw new GatewayException("unreachable", 0, "الاتصال بدون تشفير (http) مرفوض لهذا العنوان — استخدم https أو عنوان شبكة محلية");
            throw new GatewayException("unreachable", 0, "تعذر الاتصال بسيرفر البوابة — تأكد من الرابط والإنترنت وحاول مرة ثانية");
        } finally {
            // Runs on every path, including the early throws after a response was received.
            if (c != null) c.disconnect();
        }
    }

    /** يقرأ جسم الرد كنصّ UTF-8 (حتى للأخطاء)، بحد أقصى 2,000,000 حرف. */
    private static String readBody(InputStream is) {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            int r;
            // لا تفيض الذاكرة بجسم ضخم
            while ((r = br.read(buf)) != -1 && sb.length() < 2_000_000) {
                sb.append(buf, 0, Math.min(r, 2_000_000 - sb.length()));
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /** يستخرج رسالة خطأ قصيرة من جسم JSON لو فيه. */
    private static String serverMessage(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        try {
            JSONObject o = new JSONObject(text);
            String m = firstString(o, "error", "message");
            // error is preferred over message, and the result is cut to 160 characters.
            return m.length() > 160 ? m.substring(0, 160) : m;   // قصّ يمنع عرض محتوى كبير
        } catch (Exception notJson) {
            return "";   // جسم مو JSON ما نعرضه
        }
    }
}
