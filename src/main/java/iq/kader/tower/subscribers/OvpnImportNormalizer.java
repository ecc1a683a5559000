/*
 * Turns an uploaded OpenVPN client profile into a cleaned text profile and a diagnostics report,
 * or rejects it with a user-facing message plus that report. readAll caps the upload size, decode
 * picks a text encoding, and normalize walks the lines one at a time, using tokens, quote and join
 * to rebuild each kept directive. The only state carried between lines is the name of the inline
 * block being copied, plus flags for whether any directive and any remote line were seen. Every
 * counter, warning, fix and external reference lands in one Result, so an ImportException's report
 * shows whatever was collected up to the failing line.
 */
package iq.kader.tower.subscribers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Import-side OpenVPN normalizer. Runs once during import and produces a cleaned client
 * profile plus a diagnostics report.
 *
 * <p>File references are kept as written (backslashes turned into slashes) and recorded as
 * external references.</p>
 */
final class OvpnImportNormalizer {

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes; a file of exactly this size is accepted.
     */
    static final int MAX_BYTES = 5 * 1024 * 1024;

    /** Dropped on import; each dropped directive is recorded by name as a warning. */
    private static final Set<String> DROP = new LinkedHashSet<>(Arrays.asList(
            "script-security", "up", "down", "route-up", "route-pre-down", "ipchange",
            "client-connect", "client-disconnect", "learn-address", "auth-user-pass-verify",
            "tls-verify", "plugin",
            "management", "management-client", "management-hold", "management-query-remote",
            "management-query-passwords", "management-query-proxy", "management-external-key",
            "management-forget-disconnect", "management-signal", "management-log-cache",
            "management-up-down", "management-client-user", "management-client-group",
            "win-sys", "register-dns", "block-outside-dns", "dhcp-release", "dhcp-renew",
            "ip-win32", "show-net-up", "pause-exit", "tmp-dir", "status", "log", "log-append",
            "syslog", "daemon", "cd", "chroot", "user", "group", "auth-token",
            "static-challenge", "engine", "providers", "keying-material-exporter",
            "windows-driver", "vlan-tagging", "vlan-accept", "allow-recursive-routing",
            "preresolve", "machine-readable-output", "suppress-timestamps", "tap-sleep",
            "topology", "tun-ipv6", "ifconfig-nowarn", "socket-flags", "route-delay",
            "route-method", "route-metric", "route-gateway", "dh", "client-cert-not-required"));

    /** File-reference directives: the first token names a file; flagged as external ref. */
    private static final Set<String> FILE_REF = new LinkedHashSet<>(Arrays.asList(
            "ca", "cert", "key", "tls-auth", "tls-crypt", "tls-crypt-v2", "pkcs12",
            "crl-verify", "secret", "extra-certs", "peer-fingerprint"));

    /**
     * Matches a line that is only an opening tag such as <ca>. Tags with attributes or other text
     * on the line fall through to directive parsing.
     */
    private static final Pattern INLINE_OPEN = Pattern.compile("^<([A-Za-z0-9_-]+)>\\s*$");

    /** Import failure carrying a user-facing message and a diagnostics report. */
    static final class ImportException extends Exception {
        /**
         * The same text Result.diagnostics builds, carrying a failure code such as "tap-mode" or
         * "no-remote".
         */
        final String diagnostics;

        ImportException(String message, String diagnostics) {
            super(message);
            this.diagnostics = diagnostics;
        }
    }

    /**
     * Filled in by normalize as it scans. text is set and hasRemote becomes true only on success,
     * so a Result seen through an exception's report has text null.
     */
    static final class Result {
        String text;
        boolean hasRemote;
        boolean hasAuthUserPass; // auth-user-pass directive or <auth-user-pass> block
        /**
         * Count per normalized directive name, in order of first appearance. Dropped, warned and
         * rejected directives are counted too, because counting happens before those checks.
         */
        final Map<String, Integer> directives = new LinkedHashMap<>();
        final List<String> inlineBlocks = new ArrayList<>();
        final Set<String> warnings = new LinkedHashSet<>();       // named categories only
        final Set<String> fixes = new LinkedHashSet<>();           // directives that were rewritten
        final Set<String> externalRefs = new LinkedHashSet<>();
        long fileBytes;
        int lineCount;

        /**
         * Builds one "name: value" line per field, with "none" for empty collections. Directive
         * counts are written as the name, then 'x', then the count with no gap: dev once and
         * remote twice render as "directives: devx1 remotex2". A null or empty code leaves out the
         * reason line.
         */
        String diagnostics(String failureCode) {
            StringBuilder b = new StringBuilder();
            b.append("TowerLink VPN import diagnostics\n");
            if (failureCode != null && !failureCode.isEmpty()) b.append("reason: ").append(failureCode).append('\n');
            b.append("fileBytes: ").append(fileBytes).append('\n');
            b.append("lines: ").append(lineCount).append('\n');
            b.append("inlineBlocks: ").append(inlineBlocks.isEmpty() ? "none" : String.join(",", inlineBlocks)).append('\n');
            b.append("directives:");
            for (Map.Entry<String, Integer> e : directives.entrySet()) b.append(' ').append(e.getKey()).append('x').append(e.getValue());
            b.append('\n');
            b.append("warnings: ").append(warnings.isEmpty() ? "none" : String.join(",", warnings)).append('\n');
            b.append("fixes: ").append(fixes.isEmpty() ? "none" : String.join(",", fixes)).append('\n');
            b.append("externalRefs: ").append(externalRefs.isEmpty() ? "none" : String.join(",", externalRefs)).append('\n');
            return b.toString();
        }
    }

    private OvpnImportNormalizer() {}

    /** Reads the whole stream, failing once more than MAX_BYTES have been read. */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        // The size check runs after each chunk is written, so up to one buffer beyond MAX_BYTES
        // may be held before the exception. Reading continues until the stream returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BYTES) throw new java.io.IOException("file too large");
        }
        return out.toByteArray();
    }

    /** Detects UTF-16 LE/BE and UTF-8 BOMs and BOM-less UTF-16; otherwise decodes as UTF-8. */
    static String decode(byte[] b) {
        // Each BOM branch skips the BOM bytes, so the returned text starts at the first real
        // character.
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, b.length - 2, java.nio.charset.Charset.forName("UTF-16LE"));
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, java.nio.charset.Charset.forName("UTF-16BE"));
        }
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        // UTF-16 without BOM: ASCII content gains null bytes on one side.
        if (b.length >= 8) {
            // Looks at byte pairs within the first 512 bytes, which is at most 256 pairs. even
            // counts zero bytes at even offsets and odd counts zero bytes at odd offsets.
            int even = 0, odd = 0, sampled = 0;
            for (int i = 0; i + 1 < Math.min(b.length, 512); i += 2) {
                sampled++;
                if (b[i] == 0) even++;
                if (b[i + 1] == 0) odd++;
            }
            // More than three quarters of the pairs must have a zero in one position and none in
            // the other. For 8 ASCII bytes in little-endian order, sampled is 4 and odd is 4,
            // which beats 4*3/4 = 3, and even is 0, so UTF-16LE is chosen.
            if (sampled > 0 && odd > sampled * 3 / 4 && even == 0) {
                return new String(b, java.nio.charset.Charset.forName("UTF-16LE"));
            }
            if (sampled > 0 && even > sampled * 3 / 4 && odd == 0) {
                return new String(b, java.nio.charset.Charset.forName("UTF-16BE"));
            }
        }
        return new String(b, StandardCharsets.UTF_8); // malformed sequences -> U+FFFD
    }

    /** Splits a line into double-quoted, single-quoted or bare tokens; stops at a # / ; token. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        // Tried left to right at each position: a double-quoted run, a single-quoted run, then any
        // run of non-space characters. Quoted tokens come back without their quotes, and there is
        // no backslash escape handling.
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            String t;
            if (m.group(1) != null) t = m.group(1);      // double quoted
            else if (m.group(2) != null) t = m.group(2); // single quoted
            else t = m.group(3);
            // The check uses the token text after its quotes are removed. Everything from the
            // first such token to the end of the line is ignored.
            if (t.startsWith("#") || t.startsWith(";")) break; // standalone comment token
            out.add(t);
        }
        return out;
    }

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

    /** Quotes a token when it is empty or contains a space, #, ; or double quote. */
    private static String quote(String t) {
        // Backslashes are doubled and double quotes are escaped before wrapping, e.g. CN=My Server
        // becomes "CN=My Server". An empty token becomes "" so it is not lost when the line is
        // split again.
        if (t.isEmpty() || t.contains(" ") || t.contains("#") || t.contains(";") || t.contains("\"")) {
            return "\"" + t.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return t;
    }

    private static String join(List<String> tokens) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            if (i > 0) b.append(' ');
            // The directive name at index 0 is never quoted; only the arguments go through quote.
            b.append(i == 0 ? tokens.get(i) : quote(tokens.get(i)));
        }
        return b.toString();
    }

    static Result normalize(byte[] raw) throws ImportException {
        Result out = new Result();
        out.fileBytes = raw.length;
        // Both early rejects build a report from a Result holding only fileBytes.
        if (raw.length == 0) {
            throw new ImportException("الملف فارغ — اختر ملف .ovpn من الشركة.", out.diagnostics("empty-file"));
        }
        // Bytes 'P','K' at the start of a file of at least four bytes are treated as a ZIP
        // archive.
        if (raw.length >= 4 && raw[0] == 'P' && raw[1] == 'K') {
            throw new ImportException("هذا الملف أرشيف مضغوط (ZIP) مو ملف .ovpn — فك ضغطه واختر ملف الـ.ovpn اللي داخله.",
                    out.diagnostics("zip-archive"));
        }

        String text = decode(raw);
        // Removes a U+FEFF still left at the start after decoding, so the first line's key is read
        // cleanly.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // Accepts CRLF, lone CR and LF. The -1 limit keeps trailing empty strings, so "a\n" gives
        // two lines and both appear in lineCount.
        String[] lines = text.split("\r\n|\r|\n", -1);
        out.lineCount = lines.length;
        StringBuilder emitted = new StringBuilder();
        boolean sawKnownDirective = false;
        boolean hasRemoteSeen = false;
        String inlineTag = null;

        for (String line : lines) {
            String stripped = line.trim();
            // While a block is open, every line is copied and none is parsed as a directive; only
            // a <connection> block's lines are tokenized, to see its remote. This keeps key and
            // certificate material out of the tokenizer.
            if (inlineTag != null) {
                // The closing tag is compared case-insensitively against the lowercased opening
                // tag, so </CA> closes <ca>, and it is emitted lowercased as the opening tag is.
                if (stripped.equalsIgnoreCase("</" + inlineTag + ">")) {
                    emitted.append("</").append(inlineTag).append(">\n");
                    inlineTag = null;
                    continue;
                }
                // A remote inside a <connection> block is a remote of the profile.
                if (inlineTag.equals("connection")) {
                    List<String> inner = tokens(line);
                    if (!inner.isEmpty() && inner.get(0).equalsIgnoreCase("remote")) {
                        hasRemoteSeen = true;
                        sawKnownDirective = true;
                    }
                }
                // Inside an inline block: auth-user-pass and askpass lines are trimmed,
                // other blocks copy verbatim.
                if (inlineTag.equals("auth-user-pass") || inlineTag.equals("askpass")) {
                    emitted.append(line.trim()).append('\n');
                } else {
                    emitted.append(line).append('\n');
                }
                continue;
            }
            if (stripped.isEmpty() || stripped.startsWith("#") || stripped.startsWith(";")) {
                // Blank and comment lines are kept exactly as written.
                emitted.append(line).append('\n');
                continue;
            }
            Matcher open = INLINE_OPEN.matcher(stripped);
            if (open.matches()) {
                // The tag is lowercased before it is emitted, recorded and used for matching the
                // close. An <auth-user-pass> block also marks the profile as carrying credentials.
                String tag = open.group(1).toLowerCase(Locale.ROOT);
                inlineTag = tag;
                out.inlineBlocks.add(tag);
                if (tag.equals("auth-user-pass")) out.hasAuthUserPass = true;
                emitted.append('<').append(tag).append(">\n");
                continue;
            }
            // The original line is tokenized, not the trimmed copy. TOKEN skips whitespace, so the
            // result is the same.
            List<String> toks = tokens(line);
            // A line whose first token starts with '#' or ';' after its quotes are removed
            // produces no tokens and is dropped silently.
            if (toks.isEmpty()) {
                continue;
            }
            String key = toks.get(0).toLowerCase(Locale.ROOT);
            while (key.startsWith("-")) key = key.substring(1);
            // A key with characters outside this set is dropped from the output, and only the
            // category "nonstandard-line" is recorded, never the line itself.
            if (!key.matches("[a-z0-9_-]+")) {
                out.warnings.add("nonstandard-line");
                continue;
            }
            out.directives.merge(key, 1, Integer::sum);
            List<String> args = new ArrayList<>(toks.subList(1, toks.size()));
            sawKnownDirective = true;

            // Server-mode directives end the whole import, so nothing after them is read.
            if (key.equals("tls-server") || key.equals("server") || key.equals("server-bridge")) {
                throw new ImportException("هذا ملف إعدادات سيرفر (" + key + ") مو ملف عميل — اطلب من الشركة ملف .ovpn للعميل.",
                        out.diagnostics("server-profile:" + key));
            }
            if (key.equals("config")) {
                // Nested config files are not followed; the directive is dropped with a warning.
                out.warnings.add(key);
                continue;
            }
            // Dropped lines are not emitted; only the directive name goes to warnings, once
            // however often it repeats.
            if (DROP.contains(key)) {
                out.warnings.add(key);
                continue;
            }

            switch (key) {
                case "dev": {
                    // Only the first argument is checked, case-insensitively, so both "tap" and
                    // "tap0" reject. Other device names pass through unchanged.
                    if (!args.isEmpty() && args.get(0).toLowerCase(Locale.ROOT).startsWith("tap")) {
                        throw new ImportException("هذا الملف يستخدم وضع TAP، والأندرويد يدعم TUN بس — اطلب من الشركة ملف بوضع TUN.",
                                out.diagnostics("tap-mode"));
                    }
                    List<String> parts = new ArrayList<>();
                    parts.add(key);
                    parts.addAll(args);
                    emitted.append(join(parts)).append('\n');
                    break;
                }
                case "proto": {
                    // Worked through: "udp client" becomes udp-client and then udp; "tcp" becomes
                    // tcp-client; "tcp server" becomes tcp-server. The fix is recorded only when a
                    // client or server word was merged in. A bare "proto" emits "proto " with an
                    // empty value.
                    String p = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
                    if (args.size() >= 2) {
                        String role = args.get(1).toLowerCase(Locale.ROOT);
                        if (role.equals("client") || role.equals("server")) {
                            p = p + "-" + role;
                            out.fixes.add(key);
                        }
                    }
                    if (p.equals("tcp")) p = "tcp-client";
                    if (p.equals("udp-client") || p.equals("udp-server")) p = "udp";
                    emitted.append("proto ").append(p).append('\n');
                    break;
                }
                case "verify-x509-name": {
                    // More than two arguments means an unquoted name containing spaces was split.
                    // For example, CN=My Server name gives args [CN=My, Server, name], which is
                    // rebuilt as verify-x509-name "CN=My Server" name. Any other last word is
                    // joined into the name itself.
                    if (args.size() > 2) {
                        String last = args.get(args.size() - 1).toLowerCase(Locale.ROOT);
                        List<String> rewritten = new ArrayList<>();
                        rewritten.add(key);
                        if (last.equals("name") || last.equals("subject") || last.equals("name-prefix")) {
                            rewritten.add(String.join(" ", args.subList(0, args.size() - 1)));
                            rewritten.add(last);
                        } else {
                            rewritten.add(String.join(" ", args));
                        }
                        out.fixes.add(key);
                        emitted.append(join(rewritten)).append('\n');
                    } else {
                        List<String> parts = new ArrayList<>();
                        parts.add(key);
                        parts.addAll(args);
                        emitted.append(join(parts)).append('\n');
                    }
                    break;
                }
                case "remote": {
                    hasRemoteSeen = true;
                    // For example, "remote vpn.example 1194 tcp extra" first becomes tcp-client in
                    // place and then loses "extra" to the three-argument limit. Both changes
                    // record the same single fix.
                    if (args.size() >= 3 && args.get(2).toLowerCase(Locale.ROOT).equals("tcp")) {
                        args.set(2, "tcp-client");
                        out.fixes.add(key);
                    }
                    if (args.size() > 3) {
                        args = new ArrayList<>(args.subList(0, 3));
                        out.fixes.add(key);
                    }
                    List<String> parts = new ArrayList<>();
                    parts.add(key);
                    parts.addAll(args);
                    emitted.append(join(parts)).append('\n');
                    break;
                }
                case "route": {
                    if (args.size() > 3) {
                        args = new ArrayList<>(args.subList(0, 3));
                        out.fixes.add(key);
                    }
                    List<String> parts = new ArrayList<>();
                    parts.add(key);
                    parts.addAll(args);
                    emitted.append(join(parts)).append('\n');
                    break;
                }
                case "askpass":
                    // Arguments are dropped; only the bare directive is kept.
                    emitted.append("askpass\n");
                    break;
                case "auth-user-pass": {
                    out.hasAuthUserPass = true;
                    // A file argument other than [inline] is recorded under the directive name
                    // only. The path itself never reaches the output, which always emits the bare
                    // directive.
                    if (!args.isEmpty() && !args.get(0).equals("[inline]")) {
                        out.externalRefs.add(key);
                        out.warnings.add(key);
                    }
                    // Credential paths never reach diagnostics — only the name, at most once.
                    emitted.append("auth-user-pass\n");
                    break;
                }
                default: {
                    // For a file reference, only the first argument has its backslashes turned
                    // into slashes, and no fix is recorded. For example, tls-auth C:\keys\ta.key 1
                    // becomes tls-auth C:/keys/ta.key 1. An [inline] argument is left unchanged.
                    if (FILE_REF.contains(key) && !args.isEmpty() && !args.get(0).equals("[inline]")) {
                        out.externalRefs.add(key);
                        args.set(0, args.get(0).replace('\\', '/'));
                    }
                    // Windows separators in an ordinary (non-file-ref) directive's arguments.
                    for (int i = 0; i < args.size(); i++) {
                        String a = args.get(i);
                        if (a.contains("\\") && !FILE_REF.contains(key)) {
                            args.set(i, a.replace("\\", "/"));
                            out.fixes.add(key);
                        }
                    }
                    List<String> parts = new ArrayList<>();
                    parts.add(key);
                    parts.addAll(args);
                    emitted.append(join(parts)).append('\n');
                    break;
                }
            }
        }

        // A block still open at end of input means its closing tag never came, and the whole
        // import is rejected.
        if (inlineTag != null) {
            throw new ImportException("الملف ناقص: قسم <" + inlineTag + "> ما إله نهاية — اطلب نسخة كاملة من الشركة.",
                    out.diagnostics("unclosed-inline:" + inlineTag));
        }
        // A remote line implies a directive was seen, so in practice this fails whenever no remote
        // directive was kept. A remote line after a server or TAP rejection is never reached.
        if (!sawKnownDirective || !hasRemoteSeen) {
            throw new ImportException("الملف ما بيه إعدادات اتصال OpenVPN (ماكو سطر remote) — تأكد إنه ملف .ovpn من الشركة.",
                    out.diagnostics("no-remote"));
        }
        out.hasRemote = true;
        out.text = emitted.toString();
        return out;
    }
}
