/*
 * Checks and normalizes the SAS portal address the user types, and decides which hosts the
 * session may send its token to: https only, and only the portal's own host.
 */
package iq.kader.tower.subscribers;

import java.net.URI;
import java.util.Locale;

final class PortalUrl {
    private PortalUrl() {}

    /** Gives https://host[:port] with no path or trailing slash; a bare host gets https. */
    static String normalizePortal(String raw) throws Exception {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) throw new Exception("رابط الساس فارغ");
        if (!s.contains("://")) s = "https://" + s;
        URI u = new URI(s);
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null) {
            throw new Exception("رابط الساس يجب أن يكون https");
        }
        String host = u.getHost().toLowerCase(Locale.ROOT);
        return "https://" + host + (u.getPort() > 0 ? ":" + u.getPort() : "");
    }

    /** The lower-case host of a URL, or "" when it has none. */
    static String hostOf(String url) {
        try {
            String h = url == null ? null : new URI(url.trim()).getHost();
            return h == null ? "" : h.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /** A token may go only to the portal's own host. */
    static boolean isAllowedTokenHost(String portalHost, String host) {
        return portalHost != null && !portalHost.isEmpty() && portalHost.equalsIgnoreCase(host);
    }

    /** The server's api_url when it is https on the portal's host, ending in a slash; else null. */
    static String apiBaseFrom(String portal, String apiUrl) {
        if (apiUrl == null || apiUrl.isEmpty() || !apiUrl.toLowerCase(Locale.ROOT).startsWith("https://")
                || !isAllowedTokenHost(hostOf(portal), hostOf(apiUrl))) {
            return null;
        }
        return apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
    }
}
