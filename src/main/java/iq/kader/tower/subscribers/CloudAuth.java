/*
 * Signs in to the cloud's token service with an email and password and keeps the session's ID
 * token fresh. ServiceRequests and SubscriberView call ensureFresh before each request and then
 * read session.idToken; a token within a minute of expiry is swapped for a new one with the
 * refresh token. Every failure surfaces as a CloudException with a code and an Arabic message.
 */
package iq.kader.tower.subscribers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps no state of its own: each Session carries the tokens, and every request goes through post,
 * which turns HTTP errors, network failures and unreadable replies into a CloudException.
 */
final class CloudAuth {
    private static final String SIGN_IN_URL =
            "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=";
    private static final String REFRESH_URL = "https://securetoken.googleapis.com/v1/token?key=";
    /**
     * The refresh margin in ms. A token whose expiresAtMs is 1,000,000 is used until 939,999 and
     * refreshed from 940,000 on.
     */
    private static final long MARGIN_MS = 60_000L;

    private CloudAuth() {}

    /**
     * code is a short tag such as NO_KEY, BAD_CREDENTIALS or HTTP_500; httpCode stays 0 for
     * failures raised before a reply arrives and for network errors.
     */
    static final class CloudException extends Exception {
        final String code;
        final int httpCode;

        CloudException(String code, String message) {
            this(code, message, 0);
        }

        CloudException(String code, String message, int httpCode) {
            super(message);
            this.code = code;
            this.httpCode = httpCode;
        }
    }

    /**
     * After construction the three token fields are written only inside ensureFresh, under this
     * object's monitor; volatile lets another thread read the latest values.
     */
    static final class Session {
        final String apiKey;
        final String uid;
        volatile String idToken;
        volatile String refreshToken;
        volatile long expiresAtMs;

        Session(String apiKey, String uid, String idToken, String refreshToken, long expiresAtMs) {
            this.apiKey = apiKey;
            this.uid = uid;
            this.idToken = idToken;
            this.refreshToken = refreshToken;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Inputs are checked before any network call. The key is trimmed both in the URL and in the
     * kept session, and the email is trimmed, but the password is sent as typed.
     */
    static Session signIn(String apiKey, String email, String password) throws CloudException {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new CloudException("NO_KEY", "أدخل مفتاح المشروع أولاً");
        }
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new CloudException("NO_CREDENTIALS", "أدخل البريد وكلمة المرور");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("email", email.trim()).put("password", password).put("returnSecureToken", true);
        } catch (Exception e) {
            throw new CloudException("BAD_REQUEST", "بيانات غير صالحة");
        }
        // post rejects a 2xx reply without an ID token, so the returned session has a non-empty
        // idToken; a missing localId or refreshToken becomes "".
        JSONObject r = post(SIGN_IN_URL + enc(apiKey.trim()), "application/json",
                body.toString());
        return new Session(apiKey.trim(), r.optString("localId", ""), r.optString("idToken", ""),
                r.optString("refreshToken", ""), expiry(r.optString("expiresIn", "3600")));
    }

    /** Refreshes the ID token when it is missing or expires within a minute. */
    static void ensureFresh(Session session) throws CloudException {
        if (session == null) throw new CloudException("NOT_SIGNED_IN", "سجّل الدخول أولاً");
        // Concurrent callers queue here: the first one refreshes, and the rest then see the new
        // token and expiry and return without a second request.
        synchronized (session) {
            if (session.idToken != null && !session.idToken.isEmpty()
                    && System.currentTimeMillis() < session.expiresAtMs - MARGIN_MS) {
                return;
            }
            JSONObject r = post(REFRESH_URL + enc(session.apiKey),
                    "application/x-www-form-urlencoded",
                    "grant_type=refresh_token&refresh_token=" + enc(session.refreshToken));
            session.idToken = r.optString("id_token", "");
            String refresh = r.optString("refresh_token", "");
            // The refresh reply may omit a new refresh token; the old one is then kept.
            if (!refresh.isEmpty()) session.refreshToken = refresh;
            session.expiresAtMs = expiry(r.optString("expires_in", "3600"));
        }
    }

    /**
     * The lifetime arrives as text seconds, so "3600" gives now + 3,600,000 ms, and text that is
     * not a whole number also falls back to 3600 s.
     */
    private static long expiry(String seconds) {
        long s;
        try {
            s = Long.parseLong(seconds.trim());
        } catch (Exception e) {
            s = 3600;
        }
        return System.currentTimeMillis() + s * 1000L;
    }

    /**
     * Null is encoded as "", so a session without a refresh token sends an empty refresh_token
     * value.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject post(String url, String contentType, String body)
            throws CloudException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // On an error status the body comes from the error stream, which may be null; text is
            // then "", and the reply falls through to the HTTP_ code.
            InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String text = stream == null ? "" : MainActivity.readAll(stream);
            if (code >= 200 && code < 300) {
                JSONObject r = new JSONObject(text);
                // A sign-in reply names the token idToken and a refresh reply names it id_token,
                // so either is accepted.
                if (r.optString("idToken", r.optString("id_token", "")).isEmpty()) {
                    throw new CloudException("BAD_RESPONSE", "رد غير متوقع من السيرفر، حاول مرة ثانية");
                }
                return r;
            }
            // Error codes are searched for in the upper-cased body text, wherever they sit in the
            // JSON; the session codes are checked before the credential codes.
            String upper = text.toUpperCase(Locale.ROOT);
            if (upper.contains("TOKEN_EXPIRED") || upper.contains("INVALID_REFRESH_TOKEN")
                    || upper.contains("USER_DISABLED")) {
                throw new CloudException("SESSION_EXPIRED", "انتهت الجلسة، سجّل الدخول مرة ثانية", code);
            }
            if (upper.contains("INVALID_PASSWORD") || upper.contains("EMAIL_NOT_FOUND")
                    || upper.contains("INVALID_LOGIN_CREDENTIALS")) {
                throw new CloudException("BAD_CREDENTIALS", "البريد أو كلمة المرور غير صحيحة", code);
            }
            throw new CloudException("HTTP_" + code,
                    "حدث خطأ بالسيرفر (" + code + ")، حاول مرة ثانية", code);
        } catch (CloudException e) {
            // Rethrown as it is, so the generic catch below does not relabel it as NETWORK.
            throw e;
        } catch (Exception e) {
            // Any other exception, including a 2xx body that is not JSON, is reported as a
            // connection failure with httpCode 0.
            throw new CloudException("NETWORK",
                    "تعذّر الاتصال بالإنترنت، تأكد من الشبكة وحاول مرة ثانية");
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
