/*
 * Turns raw Firestore REST documents from the serviceRequests collection into normalized Request
 * objects, gives them Arabic labels for display, and writes status changes back. list() pages
 * through the collection with the session's ID token, normalizes each document's fields, drops
 * those with an invalid ID and sorts the rest. updateStatus and updateStatusAndReason send a PATCH
 * whose updateMask limits which fields are written. Each network method first calls
 * CloudAuth.ensureFresh on the session, and each HTTP failure surfaces as a
 * CloudAuth.CloudException with a code and an Arabic message.
 */
package iq.kader.tower.subscribers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the service requests stored in the Firestore collection
 * {@code serviceRequests}: normalizing untrusted documents, Arabic labels,
 * listing the collection and PATCHing a request's status (and reason).
 */
final class ServiceRequests {

    private ServiceRequests() {
        // Utility class — not instantiable.
    }

    /** Stored request type values. */
    static final String TYPE_ACTIVATION = "activation";
    static final String TYPE_MAINTENANCE = "maintenance";
    static final String TYPE_REBOOT = "reboot";

    /** Status values. {@code new} is the default for unknown values. */
    static final String STATUS_NEW = "new";
    static final String STATUS_DONE = "done";
    static final String STATUS_FAILED = "failed";
    static final String STATUS_EXPIRED = "expired";
    /**
     * Details longer than this are cut to their first 500 characters by normalize.
     */
    static final int MAX_DETAILS = 500;

    /**
     * Together with MAX_PAGES this caps a listing at 20 pages of 100, so at most 2,000 documents;
     * anything beyond is not fetched and no error is raised.
     */
    private static final int PAGE_SIZE = 100;
    private static final int MAX_PAGES = 20;

    /** Arabic label for a request type; unknown types fall back to a generic label. */
    static String typeLabel(String type) {
        // Exact, case-sensitive match; normalize only trims the type, so "Reboot" falls through to
        // the generic label.
        if (TYPE_ACTIVATION.equals(type)) return "طلب تفعيل";
        if (TYPE_MAINTENANCE.equals(type)) return "طلب صيانة";
        if (TYPE_REBOOT.equals(type)) return "إعادة تشغيل الصحن";
        return "طلب خدمة";
    }

    /** Arabic label for a stored status. */
    static String statusLabel(String status) {
        // Any other status, including null, shows the label for new, which agrees with
        // cleanStatus.
        if (STATUS_DONE.equals(status)) return "تمت المعالجة";
        if (STATUS_FAILED.equals(status)) return "فشلت";
        if (STATUS_EXPIRED.equals(status)) return "انتهت صلاحيتها";
        return "جديد";
    }

    /** Allowed status values only; anything else becomes {@code new}. */
    static String cleanStatus(String status) {
        // Only trimmed, not lower-cased, so " done " is kept as "done" but "DONE" becomes new.
        String value = status == null ? "" : status.trim();
        if (STATUS_DONE.equals(value) || STATUS_FAILED.equals(value)
                || STATUS_EXPIRED.equals(value)) {
            return value;
        }
        return STATUS_NEW;
    }

    /** Reason keys accepted on a request; anything else collapses to "". */
    static String cleanReason(String reason) {
        String value = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
        // Lower-cased first, so " Busy_Line " becomes "busy_line". Digits, hyphens, spaces or more
        // than 32 characters give "". Because the result can hold only a-z and underscore, it can
        // go into the JSON bodies without escaping.
        return value.matches("[a-z_]{1,32}") ? value : "";
    }

    static boolean isValidViewId(String viewId) {
        // Exactly 64 lowercase hex characters. normalize lower-cases viewId, so uppercase hex
        // stored in Firestore still passes after normalization.
        return viewId != null && viewId.matches("[0-9a-f]{64}");
    }

    static boolean isValidDocId(String id) {
        // Allows only characters that URL encoding leaves unchanged and no slash, so an ID cannot
        // alter the request path.
        return id != null && id.matches("[A-Za-z0-9_-]{1,128}");
    }

    /** Normalize one untrusted Firestore document fields map. */
    static Request normalize(String id, String viewId, String type, String details,
            long createdAtMillis, String status) {
        // Delegates with an empty reason.
        return normalize(id, viewId, type, details, createdAtMillis, status, "");
    }

    static Request normalize(String id, String viewId, String type, String details,
            long createdAtMillis, String status, String reason) {
        // An invalid ID is the only reason for rejection; every other field is coerced to a
        // default instead.
        if (!isValidDocId(id)) return null;
        Request request = new Request();
        request.id = id;
        // Not validated here; an invalid viewId is kept, and identityFor never matches it.
        request.viewId = viewId == null ? "" : viewId.trim().toLowerCase(Locale.ROOT);
        request.type = type == null ? "" : type.trim();
        String clean = details == null ? "" : details.trim();
        request.details = clean.length() > MAX_DETAILS ? clean.substring(0, MAX_DETAILS) : clean;
        // Negative timestamps become 0, which sorts as the oldest.
        request.createdAtMillis = Math.max(0L, createdAtMillis);
        request.status = cleanStatus(status);
        request.reason = cleanReason(reason);
        return request;
    }

    /** Newest first; new requests above handled/expired ones. */
    static void sort(List<Request> requests) {
        if (requests == null) return;
        requests.sort((a, b) -> {
            // New requests come first regardless of their age.
            if (a.isNew() != b.isNew()) return a.isNew() ? -1 : 1;
            // Comparing b to a gives descending time, and ties fall back to ascending ID so the
            // order is fully determined. Example: two new requests at 5000 and 9000 sort as 9000,
            // then 5000.
            int compare = Long.compare(b.createdAtMillis, a.createdAtMillis);
            return compare != 0 ? compare : a.id.compareTo(b.id);
        });
    }

    static int countNew(List<Request> requests) {
        int c = 0;
        if (requests != null) {
            // Null entries are skipped.
            for (Request r : requests) if (r != null && r.isNew()) c++;
        }
        return c;
    }

    /** Identity looked up by exact viewId. */
    static final class Identity {
        String name = "";
        String username = "";
        String phone = "";
        String pageName = "";

        /**
         * Nulls become empty strings so that displayName can trim without null checks.
         */
        Identity(String name, String username, String phone, String pageName) {
            this.name = name == null ? "" : name;
            this.username = username == null ? "" : username;
            this.phone = phone == null ? "" : phone;
            this.pageName = pageName == null ? "" : pageName;
        }
    }

    static Identity identityFor(Request request, Map<String, Identity> identities) {
        // A request whose viewId is not a valid 64-hex value never matches, even if the map holds
        // that key.
        if (request == null || identities == null || !isValidViewId(request.viewId)) {
            return null;
        }
        return identities.get(request.viewId);
    }

    /** Name, else username, from the identity when one exists, otherwise a generic label. */
    static String displayName(Request request, Map<String, Identity> identities) {
        Identity identity = identityFor(request, identities);
        if (identity == null) return "مشترك";
        // A blank name after trimming falls through to the username; if both are blank the generic
        // label is used.
        if (!identity.name.trim().isEmpty()) return identity.name.trim();
        return identity.username.trim().isEmpty() ? "مشترك"
                : identity.username.trim();
    }

    /** PATCH body for a status-only update. */
    static String statusBody(String status) {
        // Built by concatenation; cleanStatus limits the value to four fixed words, so no escaping
        // is needed.
        return "{\"fields\":{\"status\":{\"stringValue\":\"" + cleanStatus(status) + "\"}}}";
    }

    /** PATCH body for a status with the operator's reason key. */
    static String statusReasonBody(String status, String reason) {
        // If cleanReason returns "", an empty stringValue is written, replacing any earlier
        // reason.
        return "{\"fields\":{\"status\":{\"stringValue\":\"" + cleanStatus(status)
                + "\"},\"reason\":{\"stringValue\":\"" + cleanReason(reason) + "\"}}}";
    }

    static String collectionUrl(String pageToken) {
        String url = docsBase() + "/serviceRequests?pageSize=" + PAGE_SIZE;
        if (pageToken != null && !pageToken.isEmpty()) {
            // The token from the previous page's nextPageToken is URL-encoded before it is
            // appended.
            url += "&pageToken=" + enc(pageToken);
        }
        return url;
    }

    static String docUrl(String docId) {
        // Checked before the URL is built. This unchecked IllegalArgumentException is not a
        // CloudException, so callers of updateStatus receive it directly.
        if (!isValidDocId(docId)) throw new IllegalArgumentException("bad doc id");
        // updateMask so a PATCH can only ever write the status field.
        return docsBase() + "/serviceRequests/" + enc(docId)
                + "?updateMask.fieldPaths=status";
    }

    /** Status+reason PATCH endpoint. */
    static String docOutcomeUrl(String docId) {
        if (!isValidDocId(docId)) throw new IllegalArgumentException("bad doc id");
        // Both fields are in the mask, so the PATCH writes status and reason and leaves every
        // other field as it was.
        return docsBase() + "/serviceRequests/" + enc(docId)
                + "?updateMask.fieldPaths=status&updateMask.fieldPaths=reason";
    }

    private static String docsBase() {
        return "https://firestore.googleapis.com/v1/projects/"
                + enc("YOUR_PROJECT_ID") + "/databases/(default)/documents";
    }

    private static String enc(String value) {
        try {
            // Form-style encoding, so a space becomes '+'; if encoding throws, an empty string is
            // returned.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }

    /** List service requests, following page tokens for at most MAX_PAGES pages. */
    static List<Request> list(CloudAuth.Session session) throws CloudAuth.CloudException {
        // The token is refreshed once before paging, and every page of a long listing reuses it.
        CloudAuth.ensureFresh(session);
        List<Request> out = new ArrayList<>();
        // An empty token means the first page, and collectionUrl then omits the parameter.
        String pageToken = "";
        for (int page = 0; page < MAX_PAGES; page++) {
            String body = request("GET", collectionUrl(pageToken), null, session.idToken);
            try {
                // An empty body is treated as an empty result rather than as a parse error.
                JSONObject root = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                JSONArray docs = root.optJSONArray("documents");
                if (docs != null) {
                    for (int i = 0; i < docs.length(); i++) {
                        JSONObject doc = docs.optJSONObject(i);
                        if (doc == null) continue;
                        String name = doc.optString("name", "");
                        int slash = name.lastIndexOf('/');
                        // Firestore names are full resource paths and only the last segment is the
                        // document ID: ".../documents/serviceRequests/abc123" gives "abc123".
                        if (slash >= 0) name = name.substring(slash + 1);
                        JSONObject fields = doc.optJSONObject("fields");
                        // Missing fields read as "" or 0 through fieldString and fieldLong.
                        Request normalized = normalize(name,
                                fieldString(fields, "viewId"),
                                fieldString(fields, "type"),
                                fieldString(fields, "details"),
                                fieldLong(fields, "createdAtMillis"),
                                fieldString(fields, "status"),
                                fieldString(fields, "reason"));
                        if (normalized != null) out.add(normalized);
                    }
                }
                // Read inside the try, so a malformed page aborts the whole listing with
                // BAD_RESPONSE and the pages already read are dropped.
                pageToken = root.optString("nextPageToken", "");
            } catch (Exception e) {
                throw new CloudAuth.CloudException("BAD_RESPONSE",
                        "رد غير متوقع من السيرفر، حاول مرة ثانية");
            }
            // No token means this was the last page; after MAX_PAGES the loop ends even if the
            // server offers more.
            if (pageToken.isEmpty()) break;
        }
        sort(out);
        return out;
    }

    /**
     * Update just the status of one request document via an updateMask PATCH.
     */
    static void updateStatus(CloudAuth.Session session, String docId, String status)
            throws CloudAuth.CloudException {
        CloudAuth.ensureFresh(session);
        byte[] bytes = statusBody(status).getBytes(StandardCharsets.UTF_8);
        // The returned body is not used; only a non-2xx status matters, and it arrives as an
        // exception.
        request("PATCH", docUrl(docId), bytes, session.idToken);
    }

    static void updateStatusAndReason(CloudAuth.Session session, String docId,
            String status, String reason) throws CloudAuth.CloudException {
        CloudAuth.ensureFresh(session);
        byte[] bytes = statusReasonBody(status, reason).getBytes(StandardCharsets.UTF_8);
        request("PATCH", docOutcomeUrl(docId), bytes, session.idToken);
    }

    private static String fieldString(JSONObject fields, String key) {
        if (fields == null) return "";
        JSONObject value = fields.optJSONObject(key);
        // Only stringValue is read, so a field stored as any other Firestore type reads as "".
        return value == null ? "" : value.optString("stringValue", "");
    }

    private static long fieldLong(JSONObject fields, String key) {
        if (fields == null) return 0L;
        JSONObject value = fields.optJSONObject(key);
        if (value == null) return 0L;
        try {
            // The Firestore REST API sends 64-bit integers as decimal strings in integerValue. A
            // missing or malformed value gives 0, and so does a field stored as doubleValue or
            // timestampValue.
            return Long.parseLong(value.optString("integerValue", "0"));
        } catch (Exception e) {
            return 0L;
        }
    }

    private static String request(String method, String url, byte[] body, String idToken)
            throws CloudAuth.CloudException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection has no PATCH; Firestore takes it as a POST with X-HTTP-Method-Override.
            conn.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            if ("PATCH".equals(method)) conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            // 15 seconds to connect and 20 seconds for each read.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + idToken);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            int code = conn.getResponseCode();
            // Error responses are read from the error stream, which may be null, giving an empty
            // body.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String out = in == null ? "" : readAll(in);
            if (code < 200 || code >= 300) {
                String upper = out.toUpperCase(Locale.ROOT);
                // Either the status code or the error text selects the code, so a 400 whose body
                // mentions PERMISSION_DENIED is still reported as PERMISSION_DENIED.
                if (upper.contains("PERMISSION_DENIED") || code == 403) {
                    throw new CloudAuth.CloudException("PERMISSION_DENIED",
                            "فعّل قواعد طلبات الخدمة في Firebase", code);
                }
                if (upper.contains("NOT_FOUND") || code == 404) {
                    throw new CloudAuth.CloudException("NOT_FOUND", "الطلب غير موجود", code);
                }
                // Any other non-2xx code keeps its number, so 500 becomes "HTTP_500".
                throw new CloudAuth.CloudException("HTTP_" + code,
                        "حدث خطأ بالسيرفر (" + code + ")، حاول مرة ثانية", code);
            }
            return out;
        } catch (CloudAuth.CloudException ce) {
            // Rethrown unchanged so that the generic catch below does not turn it into NETWORK.
            throw ce;
        } catch (Exception e) {
            // Every other failure, including timeouts, malformed URLs and the oversize read, is
            // reported as NETWORK.
            throw new CloudAuth.CloudException("NETWORK",
                    "تعذّر الاتصال بالإنترنت، تأكد من الشبكة وحاول مرة ثانية");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) != -1) {
                sb.append(buf, 0, n);
                // Stops once more than 4,194,304 characters have been read. The check runs after
                // each chunk, so up to one extra 8192-char buffer can be appended before it fires.
                if (sb.length() > 4_194_304) throw new IOException("response too large");
            }
        }
        return sb.toString();
    }

    /** One normalized service request snapshot (untrusted, display-only). */
    static final class Request {
        String id = "";
        String viewId = "";
        String type = "";
        String details = "";
        long createdAtMillis = 0L;
        /**
         * These defaults match what normalize produces for missing input.
         */
        String status = STATUS_NEW;
        String reason = "";

        /**
         * Only the exact value "new" counts; normalize maps every unrecognized status to it.
         */
        boolean isNew() {
            return STATUS_NEW.equals(status);
        }
    }
}
