/*
 * Talks SNMP v1/v2c to a radio over UDP with hand-built BER, then turns the replies into a
 * LinkSnapshot of device, RF, throughput and interface data. Requests go from get or walk through
 * buildRequest, which nests varbinds, PDU and message as TLVs. They then go to request, which
 * sends the packet with up to three growing timeouts and hands the matching reply to
 * parseResponse, where Reader and decodeValue turn it back into VarBinds with typed Values.
 * fetchLink reads a fixed set of scalars first, walks the chain, stream and channel tables only
 * for a recognised device, and falls back to interface counters when either traffic figure is
 * missing. A client holds only host, port, version and community, and each attempt inside request
 * opens its own socket.
 */
package iq.kader.tower.subscribers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * عميل SNMP خفيف لأجهزة Mimosa — SNMP v1/v2c بترميز BER يدوي فوق UDP
 * (بدون مكتبات خارجية).
 */
final class SnmpClient {

    /** نتيجة SNMP مفسَّرة بالكامل إلى نوع صريح. */
    static final class Value {
        /**
         * Raw BER tag of the value; it decides which of the other fields decodeValue filled, and
         * NULL (0x05) or an unknown tag leaves them all at their defaults.
         */
        int tag = 0;
        /**
         * Filled for INTEGER, read signed, and for the other tags accepted by isNumber, read
         * unsigned; stays 0 otherwise.
         */
        long longValue = 0;
        /**
         * Text of an OCTET STRING decoded as UTF-8, or an IpAddress (tag 0x40) shown as four
         * dotted decimals when it is exactly four bytes long.
         */
        String stringValue = null;
        int[] oidValue = null;

        /** النوع عدد صريح (مع الأنواع الشبكية Counter/Gauge/TimeTicks). */
        boolean isNumber() {
            // 0x02 is INTEGER and 0x41, 0x42, 0x43, 0x46 are the SNMP application types Counter32,
            // Gauge32, TimeTicks and Counter64; only these make longValue meaningful, which is why
            // scaled and the fetchers check this first.
            return tag == 0x02 || tag == 0x41 || tag == 0x42 || tag == 0x43
                    || tag == 0x46;
        }

        /**
         * True for the SNMPv2 noSuchObject, noSuchInstance and endOfMibView markers that stand in
         * for a value in a varbind; collect drops such entries and walk stops on them.
         */
        boolean isException() {
            return tag == 0x80 || tag == 0x81 || tag == 0x82;
        }
    }

    /**
     * One OID/value pair from a response; oid is the full instance OID, so a table row carries its
     * column and index in its last two arcs.
     */
    static final class VarBind {
        int[] oid;
        Value value;
    }

    /**
     * Decoded GetResponse PDU: request compares requestId with the id it sent, get reacts to a
     * non-zero errorStatus, and varbinds keep the order they arrived in.
     */
    static final class Response {
        int errorStatus;
        int errorIndex;
        int requestId;
        final List<VarBind> varbinds = new ArrayList<>();
    }

    /** إشارة RF لسلسلة واحدة. */
    static final class Chain {
        /**
         * index is the last arc of the chain-table row OID; each reading stays null unless
         * fetchChains saw a value that passed its range check.
         */
        int index;
        Double txPowerDbm, rxPowerDbm, rxNoiseDbm, snrDb;
        Integer centerFreqMhz;
    }

    /** لقطة شاملة لإشارة/مسار اللاسلكي على الجهاز. */
    static final class LinkSnapshot {
        /**
         * Double and Integer fields stay null and the long fields stay -1 when the device did not
         * supply them, so callers must test for absence rather than for zero.
         */
        long fetchedAtMs = 0;
        boolean mimosa = false;
        String sysDescr = "", sysName = "";
        /** اسم الجهاز (تسمية الإدارة). */
        String deviceName = "";
        /** الموديل المستخرج من sysDescr (A5/A6/B6/C5c/C6 ...). */
        String model = "";
        String firmware = "";
        String ssid = "";
        // إشارة RF (الأهم)
        final List<Chain> chains = new ArrayList<>();
        Double targetDbm;        // هدف الإشارة
        Double snrDb;            // SNR المتوسط
        Double rxPowerDbm;       // استقبال هذا الجهاز
        Double txPowerDbm;       // إرسال هذا الجهاز
        // السرعة الفعلية
        Double trafficUpMbps;    // إرسال فعلي الآن
        Double trafficDownMbps;  // استقبال فعلي الآن
        Double phyTxMbps;        // معدل PHY
        Double phyRxMbps;
        Double perTxPercent;
        Double perRxPercent;
        // حالة
        Double tempC;
        Integer antennaGainDbi;
        String mode = "";        // AP/Station
        long uptimeSeconds = -1;
        long linkUptimeSeconds = -1;
        Integer channelWidthMhz;
        Integer centerFreqMhz;
        // عدادات واجهة الشبكة (احتياطي عند عدم وجود سرعة رادي)
        long ifRxBytes = -1, ifTxBytes = -1;

        /**
         * Reports whether the fetch learned anything: a recognised device, a description, an RX
         * level, at least one chain, or an uptime.
         */
        boolean hasAny() {
            return mimosa || !sysDescr.isEmpty()
                    || rxPowerDbm != null || !chains.isEmpty()
                    || uptimeSeconds >= 0;
        }
    }

    /**
     * Carries a message meant for display; request throws it when the host can't be resolved or no
     * reply arrives, and Reader throws it on truncated or malformed BER.
     */
    static final class SnmpException extends Exception {
        SnmpException(String m) {
            super(m);
        }
    }

    // OIDs من MIB أجهزة Mimosa (Chain/Chan/Link/Sys/Perf)
    private static final String OID_SYS_DESCR = "1.3.6.1.2.1.1.1.0";   // موديل الجهاز
    private static final String OID_SYS_UPTIME = "1.3.6.1.2.1.1.3.0";  // uptime الجهاز
    private static final String OID_SYS_NAME = "1.3.6.1.2.1.1.5.0";    // اسم الجهاز

    private static final String OID_DEVICE_NAME = "1.3.6.1.4.1.43356.2.1.2.1.1.0";
    // تسمية الإدارة
    private static final String OID_FIRMWARE = "1.3.6.1.4.1.43356.2.1.2.1.3.0";
    private static final String OID_TEMP = "1.3.6.1.4.1.43356.2.1.2.1.8.0"; // /10
    private static final String OID_SSID = "1.3.6.1.4.1.43356.2.1.2.3.1.0";
    private static final String OID_WAN_UPTIME = "1.3.6.1.4.1.43356.2.1.2.3.4.0"; // cs
    private static final String OID_WIRELESS_MODE = "1.3.6.1.4.1.43356.2.1.2.4.1.0";
    private static final String OID_ANTENNA_GAIN = "1.3.6.1.4.1.43356.2.1.2.6.4.0";
    // === جداول السلاسل/التيارات/القناة ===
    private static final String OID_CHAIN_TABLE = "1.3.6.1.4.1.43356.2.1.2.6.1.1";
    private static final String OID_STREAM_TABLE = "1.3.6.1.4.1.43356.2.1.2.6.2.1";
    private static final String OID_CHANNEL_TABLE = "1.3.6.1.4.1.43356.2.1.2.6.3.1";

    private static final String OID_TARGET = "1.3.6.1.4.1.43356.2.1.2.6.7.0";   // dBm *10

    private static final String OID_TOTAL_TX = "1.3.6.1.4.1.43356.2.1.2.6.5.0"; // dBm *10
    private static final String OID_TOTAL_RX = "1.3.6.1.4.1.43356.2.1.2.6.6.0";

    private static final String OID_PERF_TX = "1.3.6.1.4.1.43356.2.1.2.7.1.0";
    private static final String OID_PERF_RX = "1.3.6.1.4.1.43356.2.1.2.7.2.0";
    private static final String OID_PER_TX = "1.3.6.1.4.1.43356.2.1.2.7.3.0";  // *100
    private static final String OID_PER_RX = "1.3.6.1.4.1.43356.2.1.2.7.4.0";
    /**
     * Context-class constructed tags of the SNMP GetRequest, GetNextRequest and GetResponse PDUs;
     * parseResponse accepts only 0xA2.
     */
    static final int PDU_GET = 0xA0, PDU_GETNEXT = 0xA1, PDU_RESPONSE = 0xA2;

    /**
     * GetBulkRequest exists only from v2c on, so walk uses it only when version is 2.
     */
    static final int PDU_GETBULK = 0xA5;
    private final String host;
    private final int port;
    private final int version;

    private final String community;

    /**
     * A port of zero or less becomes 161, any version other than 1 is treated as v2c, and a null
     * community becomes empty.
     */
    SnmpClient(String host, int port, int version, String community) {
        this.host = host;
        this.port = port > 0 ? port : 161;
        this.version = version == 1 ? 1 : 2;
        this.community = community == null ? "" : community;
    }

    // ===== ترميز BER =====
    static byte[] encodeLength(int len) {
        // Short form for lengths under 128; otherwise a first byte 0x80|n followed by n big-endian
        // length bytes. Example: 300 is 0x012C, so n is 2 and the output is 0x82 0x01 0x2C.
        if (len < 0x80)
            return new byte[]{(byte) len};
        int n = 0, v = len;
        while (v > 0) {
            n++;
            v >>= 8;
        }
        byte[] out = new byte[1 + n];
        out[0] = (byte) (0x80 | n);
        for (int i = n; i >= 1; i--) {
            out[i] = (byte) (len & 0xFF);
            len >>= 8;
        }
        return out;
    }

    /**
     * Wraps content as tag, encoded length, content; every element this class sends, nested
     * sequences and PDUs included, is built with it.
     */
    static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(tag);
        byte[] len = encodeLength(content.length);
        bos.write(len, 0, len.length);
        bos.write(content, 0, content.length);
        return bos.toByteArray();
    }

    /**
     * Grows the byte count until the value fits that many bytes in two's complement, then writes
     * it big-endian. Example: 127 fits one byte (0x7F), but 128 needs 0x00 0x80 so the sign bit
     * stays clear; -1 stays one byte, 0xFF.
     */
    static byte[] encodeInteger(long value) {
        int bytes = 1;
        while (true) {
            long max = (1L << (bytes * 8 - 1)) - 1;
            long min = -(1L << (bytes * 8 - 1));
            if (value >= min && value <= max)
                break;
            bytes++;
        }
        byte[] out = new byte[bytes];
        long v = value;
        for (int i = bytes - 1; i >= 0; i--) {
            out[i] = (byte) (v & 0xFF);
            v >>= 8;
        }
        return tlv(0x02, out);
    }

    static byte[] encodeOid(int[] oid) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(40 * oid[0] + oid[1]);
        for (int i = 2; i < oid.length; i++) {
            // Masking to unsigned lets arcs above Integer.MAX_VALUE, held as negative ints, encode
            // as their unsigned values.
            long v = oid[i] & 0xFFFFFFFFL;
            // Zero would produce no groups in the loop below, so it is written as a single 0x00
            // byte.
            if (v == 0) {
                bos.write(0);
                continue;
            }
            // Counts 7-bit groups rather than bits; for example 300 needs two groups, 2 and 44,
            // which come out as 0x82 0x2C.
            int bitLen = 0;
            long t = v;
            while (t > 0) {
                bitLen++;
                t >>= 7;
            }
            // مجموعات من 7 بتات، الأعلى أولاً، وبت الاستمرار على كل ما عدا الأخيرة
            for (int s = bitLen - 1; s >= 0; s--) {
                int b = (int) ((v >> (s * 7)) & 0x7F);
                if (s != 0)
                    b |= 0x80;
                bos.write(b);
            }
        }
        return tlv(0x06, bos.toByteArray());
    }

    /**
     * Each arc is parsed as a long before narrowing, so arcs up to 4294967295 keep their unsigned
     * bit pattern; a non-numeric arc throws NumberFormatException.
     */
    static int[] parseOid(String dotted) {
        String[] p = dotted.trim().split("\\.");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++)
            r[i] = (int) Long.parseLong(p[i]);
        return r;
    }

    /**
     * Prints every arc unsigned so the text round-trips with parseOid; collect keys results by
     * this string, so a caller finds them under the same dotted form it asked for.
     */
    static String oidString(int[] oid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < oid.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(oid[i] & 0xFFFFFFFFL);
        }
        return sb.toString();
    }

    /**
     * walk uses this to stop once a returned OID leaves the requested subtree; an OID equal to the
     * prefix also counts as inside.
     */
    static boolean oidStartsWith(int[] a, int[] prefix) {
        if (a.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if (a[i] != prefix[i])
                return false;
        return true;
    }

    /**
     * Lexicographic order on unsigned arcs, with an OID ranking before any longer OID it prefixes;
     * walk uses it to demand strictly increasing OIDs.
     */
    static int oidCompare(int[] a, int[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Subtracting as longs keeps the difference exact for any pair of unsigned 32-bit
            // arcs.
            long d = (a[i] & 0xFFFFFFFFL) - (b[i] & 0xFFFFFFFFL);
            if (d != 0)
                return d < 0 ? -1 : 1;
        }
        return Integer.compare(a.length, b.length);
    }

    /**
     * Builds SEQUENCE{version, community, PDU{requestId, int, int, varbind list}} from the inside
     * out. For GET and GETNEXT the two middle integers fill the error-status and error-index
     * slots, so callers pass 0, 0; for GETBULK they are non-repeaters and max-repetitions.
     */
    static byte[] buildRequest(int version, String community, int pduTag,
                               int requestId,
                               int nonRepeaters, int maxRepetitions,
                               List<int[]> oids) {
        // قائمة المتغيرات
        ByteArrayOutputStream vbl = new ByteArrayOutputStream();
        for (int[] oid : oids) {
            ByteArrayOutputStream vb = new ByteArrayOutputStream();
            byte[] eo = encodeOid(oid);
            vb.write(eo, 0, eo.length);
            // A request only names each OID, so every varbind carries a NULL value, 0x05 0x00.
            vb.write(0x05);
            vb.write(0x00); // NULL
            byte[] vbTlv = tlv(0x30, vb.toByteArray());
            vbl.write(vbTlv, 0, vbTlv.length);
        }

        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] rid = encodeInteger(requestId);
        pdu.write(rid, 0, rid.length);
        byte[] nonRepeatersBytes = encodeInteger(nonRepeaters);
        pdu.write(nonRepeatersBytes, 0, nonRepeatersBytes.length);
        byte[] maxRepetitionsBytes = encodeInteger(maxRepetitions);
        pdu.write(maxRepetitionsBytes, 0, maxRepetitionsBytes.length);
        byte[] vblTlv = tlv(0x30, vbl.toByteArray());
        pdu.write(vblTlv, 0, vblTlv.length);

        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // SNMP puts the version on the wire as 0 for v1 and 1 for v2c.
        byte[] ver = encodeInteger(version == 1 ? 0 : 1);
        msg.write(ver, 0, ver.length);
        byte[] comm = tlv(0x04, community == null ? new byte[0]
                : community.getBytes(StandardCharsets.UTF_8));
        msg.write(comm, 0, comm.length);
        byte[] pduT = tlv(pduTag, pdu.toByteArray());
        msg.write(pduT, 0, pduT.length);

        return tlv(0x30, msg.toByteArray());
    }

    // ===== فك الترميز =====
    static Response parseResponse(byte[] data, int length) throws SnmpException {
        // Copies only the received length, so Reader's bounds checks stop at the end of the
        // datagram rather than at the end of the larger receive buffer.
        byte[] trimmed = new byte[length];
        System.arraycopy(data, 0, trimmed, 0, length);
        Reader top = new Reader(trimmed);
        int[] tag = new int[1];
        byte[] msg = top.readTlv(tag);
        if (tag[0] != 0x30)
            throw new SnmpException("رد SNMP غير صالح");
        Reader mr = new Reader(msg);
        // Version and community are read only to step past them; their contents are not checked.
        mr.readTlv(tag);      // version
        mr.readTlv(tag);      // community
        byte[] pdu = mr.readTlv(tag);
        if (tag[0] != PDU_RESPONSE)
            throw new SnmpException("رد SNMP غير متوقع");
        Reader pr = new Reader(pdu);
        Response resp = new Response();
        byte[] rid = pr.readTlv(tag);
        // The three header fields are signed INTEGERs narrowed to int.
        resp.requestId = (int) decodeIntegerBytes(rid, true);
        byte[] es = pr.readTlv(tag);
        resp.errorStatus = (int) decodeIntegerBytes(es, true);
        byte[] ei = pr.readTlv(tag);
        resp.errorIndex = (int) decodeIntegerBytes(ei, true);
        byte[] vbl = pr.readTlv(tag);
        Reader vr = new Reader(vbl);
        // Reads varbind sequences until the list is used up; each holds an OID followed by one
        // value of any tag.
        while (vr.pos < vbl.length) {
            byte[] vb = vr.readTlv(tag);
            Reader vbr = new Reader(vb);
            byte[] oidB = vbr.readTlv(tag);
            VarBind vbObj = new VarBind();
            vbObj.oid = decodeOidBytes(oidB);
            byte[] val = vbr.readTlv(tag);
            vbObj.value = decodeValue(tag[0], val);
            resp.varbinds.add(vbObj);
        }
        return resp;
    }

    /**
     * Reads the bytes big-endian, then for a signed value with its top bit set subtracts
     * 2^(8*len). Example: 0xFF gives 255 - 256 = -1, while 0x00 0xFF gives 255. At eight bytes the
     * shifts have already left the sign in place, so no correction is applied.
     */
    static long decodeIntegerBytes(byte[] b, boolean signed) {
        long v = 0;
        for (int i = 0; i < b.length; i++)
            v = (v << 8) | (b[i] & 0xFFL);
        if (signed && b.length > 0 && (b[0] & 0x80) != 0 && b.length < 8) {
            long mod = 1L << (b.length * 8);
            v -= mod;
        }
        return v;
    }

    /**
     * Reverses encodeOid: the first byte becomes the first two arcs, then the base-128 groups are
     * gathered, each arc ending at a byte whose high bit is clear. Example: 0x2B 0x06 0x01 gives
     * 1.3.6.1.
     */
    static int[] decodeOidBytes(byte[] b) {
        List<Integer> parts = new ArrayList<>();
        if (b.length == 0)
            return new int[0];
        int first = b[0] & 0xFF;
        // The first arc is capped at 2 and the rest of the byte goes into the second arc; e.g.
        // 0x58 (88) becomes 2.8.
        parts.add(Math.min(first / 40, 2));
        parts.add(first - 40 * parts.get(0));
        long val = 0;
        // البايت الأول يحمل أول رقمين من OID، فالبقية تبدأ من الفهرس 1
        for (int i = 1; i < b.length; i++) {
            int c = b[i] & 0xFF;
            val = (val << 7) | (c & 0x7F);
            if ((c & 0x80) == 0) {
                parts.add((int) val);
                val = 0;
            }
        }
        int[] arr = new int[parts.size()];
        for (int i = 0; i < arr.length; i++)
            arr[i] = parts.get(i);
        return arr;
    }

    /**
     * Fills one field per known tag, with INTEGER read signed and the counter, gauge and ticks
     * types read unsigned. Exception markers and NULL keep only their tag, which isException and
     * collect test.
     */
    static Value decodeValue(int tag, byte[] b) {
        Value v = new Value();
        v.tag = tag;
        switch (tag) {
            case 0x02:
                v.longValue = decodeIntegerBytes(b, true);
                break;
            case 0x40:
                if (b.length == 4)
                    v.stringValue = (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF);
                break;
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x46:
                v.longValue = decodeIntegerBytes(b, false);
                break;
            case 0x04:
                v.stringValue = new String(b, StandardCharsets.UTF_8);
                break;
            case 0x06:
                v.oidValue = decodeOidBytes(b);
                break;
            default:
                break;
            // 0x05 NULL يبقى tag خام فقط
        }
        return v;
    }

    // ===== إرسال/استقبال =====
    Response request(int pduTag, int nonRepeaters, int maxRepetitions, List<int[]> oids) throws SnmpException {
        // A random non-zero id for each call lets the receive loop skip stray replies that carry
        // another id.
        int requestId = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        byte[] packet = buildRequest(version, community, pduTag, requestId, nonRepeaters, maxRepetitions, oids);
        InetAddress addr;
        try {
            addr = InetAddress.getByName(host);
        } catch (Exception err) {
            throw new SnmpException("آي بي الجهاز غير صالح");
        }
        // Three attempts, each with a fresh socket and a longer wait. A timeout or I/O error moves
        // on to the next attempt, and the caller gets an exception only when all three fail.
        int[] timeouts = {1500, 2000, 2500};
        for (int attempt = 0; attempt < timeouts.length; attempt++) {
            try (DatagramSocket sock = new DatagramSocket()) {
                sock.setSoTimeout(timeouts[attempt]);
                sock.send(new DatagramPacket(packet, packet.length, addr, port));
                byte[] buf = new byte[16384];
                // The deadline bounds the time spent skipping datagrams from other senders or with
                // other ids, and each receive also blocks at most the socket timeout.
                long deadline = System.currentTimeMillis() + timeouts[attempt];
                while (System.currentTimeMillis() < deadline) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    sock.receive(in);
                    if (!addr.equals(in.getAddress()))
                        continue;
                    // A reply from the right host that fails to parse raises SnmpException, which
                    // the catch below rethrows at once without retrying.
                    Response resp = parseResponse(in.getData(), in.getLength());
                    if (resp.requestId != requestId)
                        continue;
                    return resp;
                }
            } catch (SnmpException err) {
                throw err;
            } catch (Exception err) {
                // مهلة أو خطأ شبكة: المحاولة التالية بمهلة أطول
            }
        }
        throw new SnmpException("ما رد الجهاز على SNMP — تأكد من تفعيل SNMP والمنفذ وكلمة المجتمع");
    }

    /**
     * Sends the OIDs as GETs in batches of 16 and merges every usable binding into one
     * insertion-ordered map. An error status on a batch triggers one GET per OID of that batch, so
     * a single unsupported OID doesn't cost the rest; OIDs that still fail are just absent from
     * the map. A network failure that outlasts the retries propagates as SnmpException.
     */
    Map<String, Value> get(String... oids) throws SnmpException {
        List<int[]> reqs = new ArrayList<>();
        for (String oid : oids)
            reqs.add(parseOid(oid));
        Map<String, Value> found = new LinkedHashMap<>();
        int chunk = 16; // عدد المتغيرات في الطلب الواحد

        for (int i = 0; i < reqs.size(); i += chunk) {
            // The last batch may be short; e.g. 17 OIDs give batches of 16 and 1.
            List<int[]> sub = reqs.subList(i, Math.min(reqs.size(), i + chunk));
            Response resp = request(PDU_GET, 0, 0, sub);
            if (resp.errorStatus != 0) {
                // عند الخطأ نعيد الكتلة واحداً واحداً بدل خسارة البيانات
                for (int[] one : sub) {
                    List<int[]> single = new ArrayList<>();
                    single.add(one);
                    Response r1 = request(PDU_GET, 0, 0, single);
                    if (r1.errorStatus == 0) {
                        collect(found, r1);
                    }
                }
                continue;
            }
            collect(found, resp);
        }
        return found;
    }

    /**
     * Skips bindings whose value is missing, an exception marker or NULL, so presence in the map
     * means the device returned real data; a repeated OID overwrites the earlier entry.
     */
    private static void collect(Map<String, Value> found, Response resp) {
        for (VarBind vb : resp.varbinds) {
            if (vb.value != null && !vb.value.isException() && vb.value.tag != 0x05)
                found.put(oidString(vb.oid), vb.value);
        }
    }

    /**
     * Collects up to limit bindings under root, each round asking for the successors of the last
     * OID seen: GETBULK for up to 20 on v2c, one GETNEXT on v1. It ends on an empty reply, an
     * exception marker, an OID outside root, an OID not greater than the cursor, or on reaching
     * limit; request failures propagate.
     */
    List<VarBind> walk(String rootDotted, int limit) throws SnmpException {
        int[] root = parseOid(rootDotted);
        int[] cursor = root;
        List<VarBind> out = new ArrayList<>();
        while (out.size() < limit) {
            List<int[]> one = new ArrayList<>();
            one.add(cursor);
            // SNMP v1 لا يعرف GETBULK — نستعمل GETNEXT
            Response resp = (version == 2)
                    ? request(PDU_GETBULK, 0, 20, one)
                    : request(PDU_GETNEXT, 0, 0, one);
            if (resp.varbinds.isEmpty())
                break;
            boolean progressed = false;
            for (VarBind vb : resp.varbinds) {
                if (vb.value == null || vb.value.isException())
                    return out; // endOfMibView/NoSuchObject
                if (!oidStartsWith(vb.oid, root))
                    return out;
                // Stops if the agent returns the same or an earlier OID, which would otherwise
                // repeat the same request until limit.
                if (oidCompare(vb.oid, cursor) <= 0)
                    return out; // حلقة لا نهائية
                out.add(vb);
                cursor = vb.oid;
                progressed = true;
                if (out.size() >= limit)
                    break;
            }
            if (!progressed)
                return out;
        }
        return out;
    }

    // ===== مساعدات =====

    private static Double scaled(Map<String, Value> v, String oid, double div) {
        // Returns the raw number divided by div, or null when the OID is absent or not numeric.
        // Example: -523 with div 10 gives -52.3.
        Value x = v.get(oid);
        return (x != null && x.isNumber()) ? x.longValue / div : null;
    }

    /**
     * Absent, non-string or literal "null" values become an empty string, so callers can test with
     * isEmpty instead of null.
     */
    private static String stringOf(Map<String, Value> v, String oid) {
        Value x = v.get(oid);
        if (x == null || x.stringValue == null)
            return "";
        String s = x.stringValue.trim();
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    /**
     * يستخرج اسم الموديل من نص sysDescr (مثل "Mimosa B6 SW: 20.x").
     */
    private static final Pattern MODEL_PATTERN =
            Pattern.compile("(?i)\\b(C5c|C5x|C5|A5c|A5x|A5|B5c|B5-Lite|B5|B11|B24|C6x|C6|A6|B6x|B6)\\b");

    /**
     * Returns the first model name from the pattern found as a whole word, upper-cased, so "c5c"
     * comes back as "C5C"; a null or unmatched description gives an empty string.
     */
    static String modelFromDescr(String descr) {
        if (descr == null)
            return "";
        Matcher m = MODEL_PATTERN.matcher(descr);
        return m.find() ? m.group(1).toUpperCase() : "";
    }

    // ===== لقطة الإشارة الكاملة =====

    /**
     * يجلب لقطة كاملة: معلومات الجهاز + إشارة RF + السلاسل + سرعة +
     * عدادات واجهة عند الحاجة
     */
    LinkSnapshot fetchLink() throws SnmpException {
        // Fills the snapshot in a fixed order: scalars, then tables for a recognised device, then
        // interface counters as a traffic fallback, then an SNR average from chains. Only the
        // first get can throw; the table and counter fetchers swallow SNMP failures and leave
        // their fields unset.
        LinkSnapshot s = new LinkSnapshot();
        s.fetchedAtMs = System.currentTimeMillis();

        Map<String, Value> values = get(
                OID_SYS_DESCR,   // sysDescr: موديل الجهاز
                OID_SYS_UPTIME,   // sysUpTime
                OID_SYS_NAME,   // sysName: اسم الجهاز
                OID_DEVICE_NAME,   // تسمية الإدارة
                OID_FIRMWARE,   // إصدار الفيرموير
                OID_TEMP,   // حرارة الجهاز (/10)
                OID_SSID,   // SSID
                OID_WAN_UPTIME,   // مدة اتصال الرابط
                OID_WIRELESS_MODE,   // وضع اللاسلكي
                OID_ANTENNA_GAIN,   // كسب الهوائي
                OID_TOTAL_TX,   // إرسال الجهاز الكلي *10
                OID_TOTAL_RX,   // استقبال الجهاز الكلي *10
                OID_TARGET,   // الهدف *10
                OID_PERF_TX,   // Perf Tx
                OID_PERF_RX,   // Perf Rx
                OID_PER_TX,   // PER Tx /100
                OID_PER_RX);  // PER Rx /100
        s.sysDescr = stringOf(values, OID_SYS_DESCR);
        s.sysName = stringOf(values, OID_SYS_NAME);
        s.deviceName = stringOf(values, OID_DEVICE_NAME);
        s.firmware = stringOf(values, OID_FIRMWARE);
        s.ssid = stringOf(values, OID_SSID);

        // هل هو ميموسا؟ (ردّت OIDs الميموسا أو ذكرها sysDescr)
        s.mimosa = values.containsKey(OID_DEVICE_NAME)
                || values.containsKey(OID_TOTAL_RX)
                || s.sysDescr.toLowerCase().contains("mimosa");
        // الموديل من sysDescr فقط
        s.model = modelFromDescr(s.sysDescr);
        // The device counts as recognised when either of two vendor-subtree OIDs answered or the
        // description names the vendor in any case; a recognised device whose description holds no
        // known model still gets a generic label.
        if (s.model.isEmpty() && s.mimosa)
            s.model = "Mimosa";

        s.tempC = scaled(values, OID_TEMP, 10.0);
        s.rxPowerDbm = scaled(values, OID_TOTAL_RX, 10.0);
        s.txPowerDbm = scaled(values, OID_TOTAL_TX, 10.0);
        s.targetDbm = scaled(values, OID_TARGET, 10.0);
        // Traffic is divided by 100 here and by 1000 below; e.g. a raw 1234500 becomes 12345.0 and
        // then 12.345.
        Double perfTx = scaled(values, OID_PERF_TX, 100.0);
        Double perfRx = scaled(values, OID_PERF_RX, 100.0);
        if (perfTx != null)
            s.trafficUpMbps = perfTx / 1000.0;
        if (perfRx != null)
            s.trafficDownMbps = perfRx / 1000.0;
        s.perTxPercent = scaled(values, OID_PER_TX, 100.0);
        s.perRxPercent = scaled(values, OID_PER_RX, 100.0);

        Value gv = values.get(OID_ANTENNA_GAIN);
        if (gv != null && gv.isNumber())
            s.antennaGainDbi = (int) gv.longValue;
        Value mv = values.get(OID_WIRELESS_MODE);
        // Mode 1 maps to AP and 2 to Station; any other number is shown as a mode label followed
        // by that number.
        if (mv != null && mv.isNumber())
            s.mode = mv.longValue == 1 ? "AP" : (mv.longValue == 2 ? "Station" : "وضع " + mv.longValue);
        Value up = values.get(OID_SYS_UPTIME);
        // TimeTicks count hundredths of a second, so 360000 becomes 3600 seconds; integer division
        // drops the remainder.
        if (up != null && up.isNumber())
            s.uptimeSeconds = up.longValue / 100; // centiseconds
        Value lup = values.get(OID_WAN_UPTIME);
        if (lup != null && lup.isNumber())
            s.linkUptimeSeconds = lup.longValue / 100;

        // Without recognition, chains stay empty and the PHY rates, channel width and table
        // frequency stay null.
        if (s.mimosa) {
            // جداول السلاسل والتيارات والقناة
            fetchChains(s);
            fetchStreams(s);
            fetchChannel(s);
        }

        // عدادات الواجهة كاحتياطي للسرعة إن غابت الأرقام الرادية
        if (s.trafficDownMbps == null || s.trafficUpMbps == null)
            fetchInterfaceCounters(s);

        // SNR الإجمالي من السلاسل إن وُجد
        if (s.snrDb == null && !s.chains.isEmpty()) {
            // Averages only chains that have an SNR; e.g. 20.0 and 24.0 give 22.0, and when none
            // has one the field stays null.
            double sum = 0;
            int n = 0;
            for (Chain ch : s.chains) if (ch.snrDb != null) { sum += ch.snrDb; n++; }
            if (n > 0)
                s.snrDb = sum / n;
        }
        return s;
    }

    /**
     * Row OIDs end in column.index, so rows are grouped by index into Chain objects and each
     * column fills one field after a range check on the raw tenths value. Example: -523 in column
     * 3 of row 2 gives chain 2 an RX of -52.3. Chains with neither RX nor SNR are dropped, the
     * rest are added in index order, and a failed walk adds none.
     */
    private void fetchChains(LinkSnapshot s) {
        try {
            Map<Integer, Chain> chains = new LinkedHashMap<>();
            List<VarBind> rows = walk(OID_CHAIN_TABLE, 64);
            for (VarBind vb : rows) {
                int[] oid = vb.oid;
                if (oid.length < 2 || !vb.value.isNumber())
                    continue;
                int col = oid[oid.length - 2];
                int idx = oid[oid.length - 1];
                Chain ch = chains.get(idx);
                if (ch == null) {
                    ch = new Chain();
                    ch.index = idx;
                    chains.put(idx, ch);
                }
                final long v = vb.value.longValue;
                // تُهمل القيم غير الصالحة
                switch (col) {
                    case 2:
                        // The cut-off is on the raw value, so only TX readings above -8.0 are
                        // kept.
                        if (v > -80)
                            ch.txPowerDbm = v / 10.0;
                        break;
                    case 3:
                        if (v > -999)
                            ch.rxPowerDbm = v / 10.0;
                        break;
                    case 4:
                        ch.rxNoiseDbm = v / 10.0;
                        break;
                    case 5:
                        // SNR: يكون -999 عندما لا توجد إشارة
                        if (v > -999)
                            ch.snrDb = v / 10.0;
                        break;
                    case 6:
                        if (v > 0)
                            ch.centerFreqMhz = (int) v;
                        break;
                    default:
                        break;
                }
            }
            // إسقاط السلاسل الفارغة (لا استقبال ولا SNR صالحين)
            for (Chain ch : chains.values())
                if (ch.rxPowerDbm != null || ch.snrDb != null)
                    s.chains.add(ch);
            // Index order makes chains.get(0) the lowest-numbered chain, which fetchChannel uses
            // as its frequency fallback.
            s.chains.sort((x, y) -> Integer.compare(x.index, y.index));
        } catch (SnmpException ignored) {
        }
    }

    /**
     * Sums the positive values of column 2 into phyTxMbps and of column 5 into phyRxMbps across
     * all stream rows; e.g. column-2 values 300 and 250 give 550.0. A column with no positive
     * value leaves its field null, and a failed walk leaves both null.
     */
    private void fetchStreams(LinkSnapshot s) {
        try {
            List<VarBind> rows = walk(OID_STREAM_TABLE, 64);
            double txSum = 0;
            boolean txSeen = false;
            double rxSum = 0;
            boolean rxSeen = false;
            for (VarBind vb : rows) {
                int[] oid = vb.oid;
                if (oid.length < 2 || !vb.value.isNumber())
                    continue;
                int col = oid[oid.length - 2];
                final long v = vb.value.longValue;
                if (col == 2 && v > 0) {
                    txSum += v;
                    txSeen = true;
                }
                else if (col == 5 && v > 0) {
                    rxSum += v;
                    rxSeen = true;
                }
            }
            // مجموع القيم الموجبة لكل عمود
            if (txSeen)
                s.phyTxMbps = txSum;
            if (rxSeen)
                s.phyRxMbps = rxSum;
        } catch (SnmpException ignored) {
        }
    }

    /**
     * Takes the first positive width (column 3) and centre frequency (column 5) from the channel
     * table. When no frequency was found it borrows the first chain's, which may itself be null,
     * so it must run after fetchChains.
     */
    private void fetchChannel(LinkSnapshot s) {
        try {
            List<VarBind> rows = walk(OID_CHANNEL_TABLE, 32);
            for (VarBind vb : rows) {
                int[] oid = vb.oid;
                if (oid.length < 2 || !vb.value.isNumber())
                    continue;
                int col = oid[oid.length - 2];
                long v = vb.value.longValue;
                if (col == 3 && v > 0 && s.channelWidthMhz == null)
                    s.channelWidthMhz = (int) v;
                else if (col == 5 && v > 0 && s.centerFreqMhz == null)
                    s.centerFreqMhz = (int) v;
            }
            if (s.centerFreqMhz == null && !s.chains.isEmpty())
                s.centerFreqMhz = s.chains.get(0).centerFreqMhz;
        } catch (SnmpException ignored) {
        }
    }

    /**
     * عدادات واجهة الشبكة — كاحتياط على الأجهزة عند غياب
     * السرعة الرادية
     */
    private void fetchInterfaceCounters(LinkSnapshot s) {
        // Sums the 64-bit in and out octet counters over all interfaces except those whose name
        // starts with "lo"; rows with no known name are still counted. The sums are cumulative
        // byte counts, so a rate needs two snapshots. Both fields are set if either walk gave a
        // number, and a failure in any walk leaves both at -1.
        try {
            // خريطة ifIndex→اسم لاستبعاد عدادات واجهة loopback
            Map<Integer, String> ifName = new LinkedHashMap<>();
            List<VarBind> names = walk("1.3.6.1.2.1.2.2.1.2", 64);
            for (VarBind vb : names) {
                // The row index is the last arc of the column OID, matching the index at the end
                // of the counter OIDs below.
                int idx = vb.oid[vb.oid.length - 1];
                if (vb.value.stringValue != null)
                    ifName.put(idx, vb.value.stringValue);
            }
            List<VarBind> rows = walk("1.3.6.1.2.1.31.1.1.1.6", 64); // ifHCInOctets
            long rx = 0;
            boolean got = false;
            for (VarBind vb : rows) {
                String name = ifName.get(vb.oid[vb.oid.length - 1]);
                if (name != null && name.startsWith("lo"))
                    continue; // عداد loopback
                if (vb.value.isNumber()) {
                    rx += vb.value.longValue;
                    got = true;
                }
            }
            rows = walk("1.3.6.1.2.1.31.1.1.1.10", 64);              // ifHCOutOctets
            long tx = 0;
            for (VarBind vb : rows) {
                String name = ifName.get(vb.oid[vb.oid.length - 1]);
                if (name != null && name.startsWith("lo"))
                    continue;
                if (vb.value.isNumber()) {
                    tx += vb.value.longValue;
                    got = true;
                }
            }
            if (got) {
                s.ifRxBytes = rx;
                s.ifTxBytes = tx;
            }
        } catch (SnmpException ignored) {
        }
    }

    /**
     * يقرأ شيئاً خفيفاً (وصف النظام + الاسم + استقبال الجهاز) لاختبار
     * الاتصال. يُرجع نص حالة جاهز للعرض.
     */
    String testConnection() throws SnmpException {
        // Reads description, uptime, device name and RX level in one batch and builds a status
        // line from them. An unreachable device throws from get, while a device that answers with
        // none of these still yields the bare status text.
        Map<String, Value> values = get(
                OID_SYS_DESCR,
                OID_SYS_UPTIME,
                OID_DEVICE_NAME,
                OID_TOTAL_RX);
        String descr = stringOf(values, OID_SYS_DESCR);
        String name = stringOf(values, OID_DEVICE_NAME);
        Double rx = scaled(values, OID_TOTAL_RX, 10.0);

        StringBuilder sb = new StringBuilder("رد الجهاز على SNMP");
        // first, add device name
        if (!name.isEmpty()) {
            sb.append(" • ").append(name);
        } else if (!descr.isEmpty()) {
            // Fallback to descr if no name, cut to 60 characters
            sb.append(" • ").append(descr.length() > 60 ? descr.substring(0, 60) + "…" : descr);
        }
        // Locale.US keeps the decimal point a dot; e.g. -52.3 becomes " • RX -52.3 dBm".
        if (rx != null)
            sb.append(" • RX ").append(String.format(Locale.US, "%.1f dBm", rx));
        return sb.toString();
    }

    /**
     * قارئ TLV بسيط لترميز BER.
     */
    static final class Reader {
        /**
         * Sequential cursor over one TLV level; nested contents are read by building a new Reader
         * on the returned bytes, as parseResponse does.
         */
        final byte[] data;
        int pos = 0;

        Reader(byte[] d) {
            data = d;
        }

        /**
         * Reading past the end throws, so any truncated message ends in SnmpException.
         */
        int readByte() throws SnmpException {
            if (pos >= data.length)
                throw new SnmpException("رد SNMP ناقص");
            return data[pos++] & 0xFF;
        }

        /**
         * Accepts the short form and the long form with one to four length bytes; n of 0 is the
         * indefinite form and is rejected. Example: 0x82 0x01 0x2C yields 300.
         */
        int readLength() throws SnmpException {
            int b = readByte();
            if (b < 0x80)
                return b;
            int n = b & 0x7F;
            if (n == 0 || n > 4)
                throw new SnmpException("رد SNMP غير صالح");
            int len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | readByte();
            return len;
        }

        /**
         * Copies the value bytes, writes the tag into tagOut[0] and moves past the element.
         * High-number tags (low five bits all set) are rejected, as is a length that runs past the
         * data or comes out negative from four length bytes.
         */
        byte[] readTlv(int[] tagOut) throws SnmpException {
            int tag = readByte();
            if ((tag & 0x1F) == 0x1F)
                throw new SnmpException("رد SNMP غير صالح");
            int len = readLength();
            if (len < 0 || pos + len > data.length)
                throw new SnmpException("رد SNMP ناقص");
            byte[] val = new byte[len];
            System.arraycopy(data, pos, val, 0, len);
            pos += len;
            tagOut[0] = tag;
            return val;
        }
    }
}
