/*
 * Builds a subscriber-facing view of account data and publishes it to Firestore through its REST
 * API. Phone and activation code are normalized and hashed by docId into a 64-hex document id, and
 * docUrl insists on that form before any request. publish and delete call CloudAuth.ensureFresh
 * and then send a bearer-token request. firestoreBody flattens a Snapshot into typed Firestore
 * fields, storing its entries, dish readings, notices and videos as hand-built JSON text in string
 * fields. A second, fixed-id document holds a payment QR image and follows the same
 * refresh-then-request order.
 */
package iq.kader.tower.subscribers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class SubscriberView {

    private SubscriberView() {
    }

    /**
     * Thirty-one symbols that leave out I, L, O, 0 and 1; isValidCode rejects any normalized
     * character outside this set.
     */
    static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    /**
     * Each of the 20 characters is drawn from the 31-symbol alphabet, and groupCode shows the code
     * as five groups of four.
     */
    static final int CODE_LENGTH = 20;

    /**
     * Caps that noticesJson and videosJson apply when writing their arrays.
     */
    static final int MAX_NOTICES = 20;
    static final int MAX_VIDEOS = 50;

    /**
     * Fixed id in the same subscriberViews collection; it is not 64 hex digits, so it is reached
     * through paymentDocUrl and not docUrl.
     */
    static final String PAYMENT_DOC_ID = "office-payment";

    /**
     * Keeps ASCII digits and maps Arabic-Indic (U+0660–0669) and Extended Arabic-Indic
     * (U+06F0–06F9) digits to ASCII, dropping everything else. Then "+964 770 123 4567" gives
     * 9647701234567 (13 digits starting 964) and becomes 07701234567, and a 10-digit number
     * starting with 7 gets a leading 0. Null gives an empty string, and other shapes come back as
     * bare digits.
     */
    static String normalizePhone(String phone) {
        if (phone == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c >= '\u0660' && c <= '\u0669') {
                digits.append((char) ('0' + (c - '\u0660')));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                digits.append((char) ('0' + (c - '\u06F0')));
            }
        }
        String n = digits.toString();
        if (n.startsWith("964") && n.length() >= 12) return "0" + n.substring(3);
        if (n.startsWith("7") && n.length() == 10) return "0" + n;
        return n;
    }

    /**
     * Uses a fresh SecureRandom; the overload lets a caller supply the generator.
     */
    static String generateCode() {
        return generateCode(new SecureRandom());
    }

    static String generateCode(SecureRandom rng) {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CODE_ALPHABET.charAt(rng.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    /**
     * Uppercases with Locale.ROOT so the default locale cannot change letters, then keeps only A–Z
     * and 0–9, so "abcd-efgh" becomes "ABCDEFGH". I, L, O, 0 and 1 survive here, and isValidCode
     * rejects them.
     */
    static String normalizeCode(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        String up = raw.toUpperCase(Locale.ROOT);
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) out.append(c);
        }
        return out.toString();
    }

    /**
     * A dash goes before every fourth character after the first, so 20 characters become
     * XXXX-XXXX-XXXX-XXXX-XXXX. Input is normalized first, so pasted dashes or spaces do not
     * double up.
     */
    static String groupCode(String code) {
        String n = normalizeCode(code);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            if (i > 0 && i % 4 == 0) out.append('-');
            out.append(n.charAt(i));
        }
        return out.toString();
    }

    /**
     * True only when the normalized length is exactly CODE_LENGTH and every character is in
     * CODE_ALPHABET; separators in the raw input are allowed because normalization strips them.
     */
    static boolean isValidCode(String code) {
        String n = normalizeCode(code);
        if (n.length() != CODE_LENGTH) return false;
        for (int i = 0; i < n.length(); i++) {
            if (CODE_ALPHABET.indexOf(n.charAt(i)) < 0) return false;
        }
        return true;
    }

    // Document id is the hex SHA-256 of "phone:code", both normalized.
    static String docId(String phone, String code) {
        String data = normalizePhone(phone) + ":" + normalizeCode(code);
        try {
            // Both parts pass through the same normalizers as qrPayload, so differently formatted
            // input for the same phone and code yields the same id.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Each byte becomes two lowercase hex digits, high nibble first, and masking with
                // 0xF undoes the sign extension of negative bytes. The 32-byte digest thus gives
                // the 64-character form docUrl accepts.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so reaching this wraps an unexpected
            // failure as an unchecked exception.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * No URL encoding is applied; the normalized phone is only digits and the normalized code only
     * A–Z and 0–9.
     */
    static String qrPayload(String phone, String code) {
        return "towerlink-user://activate?phone=" + normalizePhone(phone)
                + "&code=" + normalizeCode(code);
    }

    /**
     * Accepts only a trimmed string of at most 2048 characters with no space or control character
     * (anything at or below U+0020). It also needs an http or https scheme in any case, a host
     * containing a dot and no user-info part. Any URI parse error returns false.
     */
    static boolean isValidVideoUrl(String url) {
        if (url == null) return false;
        String u = url.trim();
        if (u.isEmpty() || u.length() > 2048) return false;
        for (int i = 0; i < u.length(); i++) {
            if (u.charAt(i) <= 0x20) return false;
        }
        try {
            URI uri = new URI(u);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
            String host = uri.getHost();
            // getHost is null when the authority cannot be parsed as a server host, which also
            // rejects such URLs.
            if (host == null || !host.contains(".")) return false;
            if (uri.getUserInfo() != null) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null rather than throwing when the trimmed title is empty or longer than 120
     * characters or the URL fails isValidVideoUrl; videosJson relies on this to skip bad entries.
     */
    static Video normalizeVideo(String title, String url, boolean live) {
        String t = title == null ? "" : title.trim();
        if (t.isEmpty() || t.length() > 120) return null;
        if (!isValidVideoUrl(url)) return null;
        return new Video(t, url.trim(), live);
    }

    static final class Video {
        String title = "";
        String url = "";
        boolean live;

        Video(String title, String url, boolean live) {
            this.title = title == null ? "" : title.trim();
            this.url = url == null ? "" : url.trim();
            this.live = live;
        }
    }

    static final class Entry {
        long ts;
        double amount;
        String type = "";
        String comment = "";

        Entry(long ts, double amount, String type, String comment) {
            this.ts = ts;
            this.amount = amount;
            this.type = type == null ? "" : type;
            this.comment = comment == null ? "" : comment;
        }
    }

    static final class Notice {
        long ts;
        String title = "";
        String body = "";

        Notice(long ts, String title, String body) {
            this.ts = ts;
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
        }
    }

    /**
     * Boxed fields let a missing reading stay null, so dishJson writes JSON null instead of zero.
     */
    static final class Dish {
        Integer signal;
        Double ccq;
        Integer lan;
        String sector;
        Long downBps;
        Long upBps;
        Long uptimeSeconds;
        Long ts;
    }

    /**
     * Mutable holder the caller fills and firestoreBody flattens; status starts as "active" and
     * the lists start empty, not null.
     */
    static final class Snapshot {
        String name = "";
        String username = "";
        String packageName = "";
        String packageSpeed = "";
        String status = "active";
        boolean online;
        long expiryMillis;
        List<Entry> entries = new ArrayList<>();
        long debtTotal;
        Dish dish;
        List<Notice> notices = new ArrayList<>();
        String ownerName = "";
        String ownerWhatsApp = "";
        List<Video> videos = new ArrayList<>();
        long updatedAtMillis;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order, and writes entries oldest first by ts; a
     * null list gives "[]".
     */
    static String entriesJson(List<Entry> entries) {
        List<Entry> sorted = new ArrayList<>();
        if (entries != null) sorted.addAll(entries);
        Collections.sort(sorted, (x, y) -> Long.compare(x.ts, y.ts));
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < sorted.size(); i++) {
            Entry e = sorted.get(i);
            if (i > 0) b.append(',');
            b.append("{\"ts\":").append(e.ts)
                    .append(",\"amount\":").append(number(e.amount))
                    .append(",\"type\":").append(quote(e.type))
                    .append(",\"comment\":").append(quote(e.comment))
                    .append('}');
        }
        return b.append(']').toString();
    }

    /**
     * A null dish gives "{}" instead of an object of nulls; a blank sector is written as null and
     * any other sector is trimmed.
     */
    static String dishJson(Dish d) {
        if (d == null) return "{}";
        StringBuilder b = new StringBuilder("{");
        b.append("\"signal\":").append(numOrNull(d.signal));
        b.append(",\"ccq\":").append(numOrNull(d.ccq));
        b.append(",\"lan\":").append(numOrNull(d.lan));
        b.append(",\"sector\":").append(d.sector == null || d.sector.trim().isEmpty() ? "null" : quote(d.sector.trim()));
        b.append(",\"downBps\":").append(numOrNull(d.downBps));
        b.append(",\"upBps\":").append(numOrNull(d.upBps));
        b.append(",\"uptimeSeconds\":").append(numOrNull(d.uptimeSeconds));
        b.append(",\"ts\":").append(numOrNull(d.ts));
        return b.append('}').toString();
    }

    static String noticesJson(List<Notice> notices) {
        List<Notice> sorted = new ArrayList<>();
        if (notices != null) sorted.addAll(notices);
        // Newest first, so the MAX_NOTICES cap keeps the latest: with 25 notices the 5 oldest are
        // dropped.
        Collections.sort(sorted, (x, y) -> Long.compare(y.ts, x.ts));
        StringBuilder b = new StringBuilder("[");
        int cap = Math.min(sorted.size(), MAX_NOTICES);
        for (int i = 0; i < cap; i++) {
            Notice n = sorted.get(i);
            if (i > 0) b.append(',');
            b.append("{\"ts\":").append(n.ts)
                    .append(",\"title\":").append(quote(n.title))
                    .append(",\"body\":").append(quote(n.body))
                    .append('}');
        }
        return b.append(']').toString();
    }

    /**
     * Keeps input order and re-checks each video through normalizeVideo. Null or invalid items are
     * skipped without counting, so MAX_VIDEOS limits videos written, not items read.
     */
    static String videosJson(List<Video> videos) {
        StringBuilder b = new StringBuilder("[");
        int kept = 0;
        if (videos != null) {
            for (Video in : videos) {
                if (kept >= MAX_VIDEOS) break;
                Video v = in == null ? null : normalizeVideo(in.title, in.url, in.live);
                if (v == null) continue;
                // The comma depends on kept, not the loop index, so a skipped first item cannot
                // leave a leading comma.
                if (kept > 0) b.append(',');
                b.append("{\"title\":").append(quote(v.title))
                        .append(",\"url\":").append(quote(v.url))
                        .append(",\"live\":").append(v.live)
                        .append('}');
                kept++;
            }
        }
        return b.append(']').toString();
    }

    /**
     * Produces the Firestore REST shape {"fields":{...}}, with each value wrapped in its type,
     * such as "name":{"stringValue":"..."}.
     */
    static String firestoreBody(Snapshot s) {
        StringBuilder f = new StringBuilder();
        stringField(f, "name", s.name);
        stringField(f, "username", s.username);
        stringField(f, "packageName", s.packageName);
        stringField(f, "packageSpeed", s.packageSpeed);
        stringField(f, "status", s.status);
        field(f, "online", "{\"booleanValue\":" + s.online + "}");
        integerField(f, "expiryMillis", s.expiryMillis);
        integerField(f, "debtTotal", s.debtTotal);
        stringField(f, "entriesJson", entriesJson(s.entries));
        stringField(f, "dishJson", dishJson(s.dish));
        stringField(f, "noticesJson", noticesJson(s.notices));
        stringField(f, "ownerName", s.ownerName);
        stringField(f, "ownerWhatsApp", s.ownerWhatsApp);
        stringField(f, "videosJson", videosJson(s.videos));
        integerField(f, "updatedAtMillis", s.updatedAtMillis);
        return "{\"fields\":{" + f + "}}";
    }

    private static void field(StringBuilder b, String name, String value) {
        // Puts a comma before every field except the first one in the builder.
        if (b.length() > 0) b.append(',');
        b.append(quote(name)).append(':').append(value);
    }

    private static void stringField(StringBuilder b, String name, String value) {
        field(b, name, "{\"stringValue\":" + quote(value == null ? "" : value) + "}");
    }

    private static void integerField(StringBuilder b, String name, long value) {
        // Firestore's JSON encoding carries integerValue as a quoted decimal string, so 5000 is
        // written as {"integerValue":"5000"}.
        field(b, name, "{\"integerValue\":\"" + value + "\"}");
    }

    private static String numOrNull(Number n) {
        return n == null ? "null" : number(n.doubleValue());
    }

    /**
     * NaN and infinities become "0" because JSON has no literal for them. Whole values below 9e15
     * print without a decimal point, so 2500.0 gives "2500". Others go through BigDecimal.valueOf
     * in plain notation without trailing zeros, so 1.5E-7 gives "0.00000015" and 1.0E20 gives
     * "100000000000000000000".
     */
    static String number(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return "0";
        if (d == Math.rint(d) && Math.abs(d) < 9e15) {
            return String.valueOf((long) d);
        }
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    static String quote(String value) {
        String v = value == null ? "" : value;
        StringBuilder out = new StringBuilder(v.length() + 2);
        out.append('"');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    private static String docUrl(String docId) {
        // Only exactly 64 lowercase hex digits, the form docId produces, can reach the URL path.
        if (docId == null || !docId.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("bad doc id");
        }
        return "https://firestore.googleapis.com/v1/projects/example-project"
                + "/databases/(default)/documents/subscriberViews/" + docId;
    }

    static void publish(CloudAuth.Session session, String docId, Snapshot snapshot)
            throws CloudAuth.CloudException {
        // The refresh must come first, because session.idToken is read for the request only after
        // ensureFresh returns.
        CloudAuth.ensureFresh(session);
        request("PATCH", docUrl(docId),
                firestoreBody(snapshot).getBytes(StandardCharsets.UTF_8), session.idToken);
    }

    static void delete(CloudAuth.Session session, String docId)
            throws CloudAuth.CloudException {
        CloudAuth.ensureFresh(session);
        request("DELETE", docUrl(docId), null, session.idToken);
    }

    static String paymentBody(String qrBase64, String accountName, String note, long updatedAtMillis) {
        StringBuilder f = new StringBuilder();
        stringField(f, "qrBase64", qrBase64);
        stringField(f, "accountName", PaymentQr.cleanText(accountName, 80));
        stringField(f, "note", PaymentQr.cleanText(note, 200));
        integerField(f, "updatedAtMillis", updatedAtMillis);
        return "{\"fields\":{" + f + "}}";
    }

    static void publishPayment(CloudAuth.Session session, String qrBase64, String accountName,
                               String note, long updatedAtMillis) throws CloudAuth.CloudException {
        // The QR is checked before any token refresh, so bad input fails without network traffic.
        if (!PaymentQr.isPlausibleBase64(qrBase64)) {
            throw new CloudAuth.CloudException("BAD_QR", "صورة الباركود غير صالحة أو كبيرة جداً");
        }
        CloudAuth.ensureFresh(session);
        request("PATCH", paymentDocUrl(),
                paymentBody(qrBase64, accountName, note, updatedAtMillis)
                        .getBytes(StandardCharsets.UTF_8), session.idToken);
    }

    static void deletePayment(CloudAuth.Session session) throws CloudAuth.CloudException {
        CloudAuth.ensureFresh(session);
        request("DELETE", paymentDocUrl(), null, session.idToken);
    }

    private static String paymentDocUrl() {
        return "https://firestore.googleapis.com/v1/projects/example-project"
                + "/databases/(default)/documents/subscriberViews/" + PAYMENT_DOC_ID;
    }

    /**
     * Connect timeout is 15 s and read timeout 20 s, and any 2xx status is success. A body or
     * status of permission denied (403) and of not found (404) map to their own codes, and every
     * other failure becomes HTTP_<code>. Errors while connecting, writing or reading become
     * NETWORK.
     */
    private static void request(String method, String url, byte[] body, String idToken)
            throws CloudAuth.CloudException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection has no PATCH; Firestore takes it as a POST with X-HTTP-Method-Override.
            c.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            if ("PATCH".equals(method)) c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + idToken);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            // getInputStream throws on error statuses, so the error stream is used then, and it
            // may be null when there is no body.
            InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String text = stream == null ? "" : readAll(stream);
            if (code >= 200 && code < 300) return;
            String upper = text.toUpperCase(Locale.ROOT);
            if (upper.contains("PERMISSION_DENIED") || code == 403) {
                throw new CloudAuth.CloudException("PERMISSION_DENIED",
                        "لا توجد صلاحية للنشر — انشر قواعد Firestore الجديدة أولاً", code);
            }
            if (upper.contains("NOT_FOUND") || code == 404) {
                throw new CloudAuth.CloudException("NOT_FOUND", "غير موجود", code);
            }
            throw new CloudAuth.CloudException("HTTP_" + code,
                    "حدث خطأ بالسيرفر (" + code + ")، حاول مرة ثانية", code);
        } catch (CloudAuth.CloudException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudAuth.CloudException("NETWORK",
                    "تعذّر الاتصال بالإنترنت، تأكد من الشبكة وحاول مرة ثانية");
        } finally {
            // Disconnects on every path, success or exception, to release the connection.
            if (c != null) c.disconnect();
        }
    }

    // Reads the response body, stopping once it grows past 256 KiB.
    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            int read;
            while ((read = r.read(buf)) != -1) {
                sb.append(buf, 0, read);
                // The size check runs after appending, so the result can pass 256 KiB by up to one
                // 4096-character buffer.
                if (sb.length() > 256 * 1024) break;
            }
        }
        return sb.toString();
    }
}
