/*
 * Turns raw text from several wireless scan tools into neighbor access points (center frequency,
 * channel width, signal in dBm), then scores candidate carriers by how much neighbor energy falls
 * on them. parseAny sends iw-style output to parseIwScan. Otherwise it takes parseWlanconfig's
 * table reading if that finds anything, and falls back to parseIwlist. parseIwlist and
 * parseWlanconfig both rely on parseCell to pull out frequency, signal and width. The command
 * lists and the interface helpers build the shell commands whose output feeds these parsers. rank
 * sweeps the band from candidateBand in 5 MHz steps, and forFrequency, busyFrequencies and
 * scoreWord summarize the ranked result.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses wireless scan command output into an interference model for
 * channel planning.
 */
final class FreqScan {

    /**
     * One foreign access point read from scan output. parseWlanconfig treats a signalDbm still at
     * -95 as "no signal read yet".
     */
    static final class Neighbor {
        int freqMhz;
        int widthMhz = 20;
        int signalDbm = -95;          // default if absent
    }

    /**
     * One carrier in the swept band. strongestDbm starts at -999, so the first overlapping
     * neighbor replaces it, and it stays -999 when nothing overlaps.
     */
    static final class Candidate {
        int freqMhz;
        int widthMhz;
        double score;                 // total interference
        /**
         * Counts only neighbors whose interference on this carrier came out above zero.
         */
        int overlappingAps;
        int strongestDbm = -999;
        int rank;                     // 1 = best
    }

    /**
     * Holds the parsed neighbors and counters. diagCells counts blocks or rows examined, and
     * essidCount counts SSID lines (or accepted rows, for wlanconfig tables).
     */
    static final class Result {
        final List<Neighbor> neighbors = new ArrayList<>();
        int diagCells;
        int essidCount;
        long scannedAtMs;
        String commandUsed = "";
        String diagCommands = "";
        String diagLengths = "";
        String diagLines = "";

        boolean hasData() { return !neighbors.isEmpty(); }
    }

    private FreqScan() {}

    // ─── Parsers ────────────────────────────────────────────────────────────

    private static final Pattern CELL = Pattern.compile("(?im)^\\s*Cell\\s+\\d+\\s*-");
    /**
     * Matches text such as "Frequency:5.18 GHz", which parseCell scales by 1000 and rounds to
     * 5180.
     */
    private static final Pattern FREQ_GHZ = Pattern.compile("(?i)Frequency[:=]\\s*(\\d+(?:\\.\\d+)?)\\s*GHz");
    /**
     * Requires exactly four digits, so "Channel 36" does not match but "Channel 5180" does.
     */
    private static final Pattern FREQ_MHZ = Pattern.compile("(?i)(?:Frequency|Freq|Channel)[:= ]\\s*(\\d{4})\\s*(?:MHz)?\\b");
    private static final Pattern SIGNAL = Pattern.compile("(?i)Signal level[:=]\\s*(-?\\d+)\\s*dBm");

    /**
     * Splitting on the CELL header puts any text before the first "Cell NN -" into blocks[0]. The
     * loop skips that block.
     */
    static Result parseIwlist(String raw) {
        Result r = new Result();
        if (raw == null || raw.trim().isEmpty()) return r;
        // ESSID lines are counted over the whole text, whether or not any cell yields a neighbor.
        Matcher m = ESSID.matcher(raw);
        while (m.find()) r.essidCount++;

        // Primary: Cell-based blocks
        String[] blocks = CELL.split(raw);
        for (int i = 1; i < blocks.length; i++) {
            r.diagCells++;
            Neighbor n = parseCell(blocks[i]);
            if (n != null) r.neighbors.add(n);
        }
        // Fallback: when no cell yielded a neighbor, parse each line that carries
        // both a frequency and a "signal/rssi" token.
        if (r.neighbors.isEmpty()) {
            // Fallback lines must also match SIGNAL_ALT, which needs "signal" or "rssi" directly
            // followed by a separator and a negative number. A line whose only signal is "Signal
            // level=-60 dBm" is therefore not added here.
            for (String line : raw.split("\\r?\\n")) {
                Neighbor n = parseCell(line);
                if (n != null && SIGNAL_ALT.matcher(line).find()) r.neighbors.add(n);
            }
        }
        return r;
    }

    private static final Pattern ESSID = Pattern.compile("(?im)^\\s*ESSID[:=]");

    /**
     * Each "BSS " line starts a block, and the preamble in blocks[0] is skipped. A block without a
     * four-digit "freq:" line is passed over.
     */
    static Result parseIwScan(String raw) {
        Result r = new Result();
        if (raw == null || raw.trim().isEmpty()) return r;
        Matcher m = Pattern.compile("(?im)^\\s*SSID:").matcher(raw);
        while (m.find()) r.essidCount++;
        String[] blocks = Pattern.compile("(?m)^BSS\\s+").split(raw);
        Pattern freq = Pattern.compile("(?im)^\\s*freq:\\s*(\\d{4})\\b");
        Pattern sig = Pattern.compile("(?im)^\\s*signal:\\s*(-?\\d+(?:\\.\\d+)?)\\s*dBm");
        Pattern width = Pattern.compile("(?i)channel width:\\s*(\\d+)\\s*MHz");
        for (int i = 1; i < blocks.length; i++) {
            r.diagCells++;
            Matcher mf = freq.matcher(blocks[i]);
            if (!mf.find()) continue;
            int mhz = Integer.parseInt(mf.group(1));
            // Frequencies outside 2000–7000 MHz are dropped, with diagCells already incremented.
            if (mhz < 2000 || mhz > 7000) continue;
            Neighbor n = new Neighbor();
            n.freqMhz = mhz;
            Matcher ms = sig.matcher(blocks[i]);
            if (ms.find()) {
                // iw prints fractional dBm such as "-67.00 dBm", which rounds to -67. Values
                // outside -120..0 leave the -95 default.
                int s = (int) Math.round(Double.parseDouble(ms.group(1)));
                if (s >= -120 && s <= 0) n.signalDbm = s;
            }
            Matcher mw = width.matcher(blocks[i]);
            if (mw.find()) {
                int w = Integer.parseInt(mw.group(1));
                // Only these widths are accepted, and 160 is capped at 80. An unlisted width such
                // as 70 keeps the default 20.
                if (w == 10 || w == 20 || w == 30 || w == 40 || w == 50 || w == 60
                        || w == 80 || w == 160) n.widthMhz = Math.min(w, 80);
            } else {
                // With no width line, a secondary channel offset above or below the primary means
                // a 40 MHz neighbor.
                String lo = blocks[i].toLowerCase(Locale.ROOT);
                if (lo.contains("secondary channel offset: above")
                        || lo.contains("secondary channel offset: below")) n.widthMhz = 40;
            }
            r.neighbors.add(n);
        }
        return r;
    }

    /**
     * The value must be negative with two or three digits, such as -7 failing and -67 matching.
     */
    private static final Pattern SIGNAL_ALT = Pattern.compile("(?i)(?:signal|rssi)[:= ]\\s*(-\\d{2,3})\\b");
    private static final Pattern WIDTH = Pattern.compile("(?i)(?:channel width|chanbw|chwidth|bandwidth)[:= ]\\s*(\\d+)\\s*(?:MHz)?");
    /**
     * Six colon-separated hex pairs; parseWlanconfig skips any row without one.
     */
    private static final Pattern MAC = Pattern.compile("[0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5}");
    /**
     * Matches a whole token "X:Y", each side up to three digits and optionally negative.
     */
    private static final Pattern SN = Pattern.compile("^(-?\\d{1,3}):(-?\\d{1,3})$");

    /** Channel number → center frequency (2.4/5 GHz standard plans). */
    static int channelToMhz(int ch) {
        // Values already in the MHz range pass through unchanged.
        if (ch >= 2000 && ch <= 7000) return ch; // already MHz
        // Example: channel 6 gives 2407 + 30 = 2437.
        if (ch >= 1 && ch <= 13) return 2407 + ch * 5;
        if (ch == 14) return 2484;
        // Example: channel 36 gives 5180 and channel 149 gives 5745. Any other number returns 0,
        // which callers treat as no frequency.
        if (ch >= 32 && ch <= 177) return 5000 + ch * 5;
        return 0;
    }

    /**
     * Reads one row per line. The text after the MAC address (tail) carries signal pairs and
     * possibly a channel, and the text before it (head) may carry a leading channel.
     */
    static Result parseWlanconfig(String raw) {
        Result r = new Result();
        if (raw == null || raw.trim().isEmpty()) return r;
        for (String line : raw.split("\\r?\\n")) {
            Matcher ma = MAC.matcher(line);
            if (!ma.find()) continue;
            String tail = line.substring(ma.end()).trim();
            String head = line.substring(0, ma.start()).trim();
            Neighbor n = new Neighbor();
            boolean ok = false;

            // Prefer frequency and width from the generic cell parser.
            Neighbor cell = parseCell(line);
            // A frequency found by parseCell sets ok, which stops the channel-token and head
            // lookups below from overriding it.
            if (cell != null) {
                n.freqMhz = cell.freqMhz;
                n.widthMhz = cell.widthMhz;
                ok = true;
            }

            // Walk tail tokens: X:Y pairs give the signal (a later pair overrides an
            // earlier one); the first token after the address may be the channel.
            String[] tokens = tail.isEmpty() ? new String[0] : tail.split("\\s+");
            for (int ti = 0; ti < tokens.length; ti++) {
                String tk = tokens[ti];
                Matcher msn = SN.matcher(tk);
                if (msn.matches()) {
                    int x = Integer.parseInt(msn.group(1));
                    // Example: "-62:-95" gives -62, and "40:12" gives 40 - 95 = -55. A first
                    // component of 0 or one out of range is ignored.
                    if (x < 0 && x >= -120) n.signalDbm = x;          // negative: dBm
                    else if (x > 0 && x <= 100) n.signalDbm = Math.max(-120, x - 95); // positive: relative to -95 dBm
                } else if (!ok && ti == 0 && tk.matches("\\d{1,4}[+-]?")) {
                    int ch = Integer.parseInt(tk.replaceAll("[^0-9]", ""));
                    int f = channelToMhz(ch);
                    if (f > 0) { n.freqMhz = f; if (tk.endsWith("+") || tk.endsWith("-")) n.widthMhz = 40; ok = true; }
                }
            }
            // Channel number may sit at the line start instead of after the MAC.
            if (!ok) {
                // The pattern is anchored to the start of head without multiline mode, so only a
                // number leading the row counts.
                Matcher mc = Pattern.compile("^(\\d{1,4})\\b").matcher(head);
                if (mc.find()) {
                    int f = channelToMhz(Integer.parseInt(mc.group(1)));
                    if (f > 0) { n.freqMhz = f; ok = true; }
                }
            }
            // Rows with no usable frequency are dropped without touching the counters.
            if (!ok) continue;
            // The retry also runs when a real -95 was read, since that value cannot be told apart
            // from the default.
            if (n.signalDbm == -95) {
                // Percent-only tables: percent → dBm (S% ≈ 2*(S_dBm+100)).
                Matcher mp = Pattern.compile("(\\d{1,3})\\s*%").matcher(line);
                // The lookarounds reject digits or colons on either side, so the X:Y pairs already
                // handled are not read again as plain dBm.
                Matcher md = Pattern.compile("(?<![0-9:])(-\\d{2,3})(?![0-9:])").matcher(tail);
                // Example: 70% gives 35 - 100 = -65. A percent above 100 is ignored, and the dBm
                // search is then skipped.
                if (mp.find()) { int pct = Integer.parseInt(mp.group(1)); if (pct <= 100) n.signalDbm = pct / 2 - 100; }
                else if (md.find()) { int dbm = Integer.parseInt(md.group(1)); if (dbm >= -120) n.signalDbm = dbm; }
            }
            // Each accepted row counts as both a cell and an SSID.
            r.diagCells++;
            r.essidCount++;
            r.neighbors.add(n);
        }
        return r;
    }

    static Result parseAny(String raw) {
        // Output containing both "BSS " and "freq:" is taken as iw output and gets no other
        // parser.
        if (raw != null && raw.contains("BSS ") && raw.contains("freq:")) return parseIwScan(raw);
        Result w = parseWlanconfig(raw);
        if (w.hasData()) return w;
        Result il = parseIwlist(raw);
        // This point is reached only when wlanconfig found nothing, so the iwlist parse (possibly
        // empty) is returned.
        return il.neighbors.size() >= w.neighbors.size() ? il : w;
    }

    // ─── Command ladder ─────────────────────────────────────────────────────

    static List<String> initialCommands() {
        // Read-only listing commands, grouped by the ath0, wifi0 and wlan0 interface names.
        List<String> c = new ArrayList<>();
        c.add("iwlist ath0 scan");
        c.add("wlanconfig ath0 list scan");
        c.add("iwlist ath0 scanning");
        c.add("wlanconfig ath0 list ap");
        c.add("iwpriv ath0 get_site_survey");
        c.add("iwlist ath0 ap");
        c.add("iwlist wifi0 scan");
        c.add("wlanconfig wifi0 list scan");
        c.add("iwlist wifi0 scanning");
        c.add("wlanconfig wifi0 list ap");
        c.add("iwpriv wifi0 get_site_survey");
        c.add("iwlist wlan0 scan");
        c.add("wlanconfig wlan0 list scan");
        c.add("iwlist wlan0 scanning");
        return c;
    }

    static List<String> triggerCommands() {
        // Commands that start a new scan rather than print one; relistCommands reads the results
        // afterwards.
        List<String> c = new ArrayList<>();
        c.add("iwpriv ath0 scan");
        c.add("wlanconfig ath0 scan");
        c.add("iwpriv ath0 site_survey");
        c.add("iwpriv wifi0 scan");
        c.add("wlanconfig wifi0 scan");
        return c;
    }

    /** Commands that read the scan results again after a trigger. */
    static List<String> relistCommands() {
        List<String> c = new ArrayList<>();
        c.add("wlanconfig ath0 list scan");
        c.add("wlanconfig ath0 list ap");
        c.add("iwpriv ath0 get_site_survey");
        c.add("iwlist ath0 scan");
        c.add("wlanconfig wifi0 list scan");
        c.add("iwlist wifi0 scan");
        return c;
    }

    /** Radio interface names found in an interface listing (e.g. ath0). */
    static List<String> interfacesFrom(String printOut) {
        // "Interface NAME" lines are collected first, then rows that begin with a bare name
        // followed by "IEEE" or "802.11". Order is first appearance, with duplicates removed.
        ArrayList<String> out = new ArrayList<>();
        if (printOut == null) return out;
        Matcher m = Pattern.compile("(?m)^\\s*Interface\\s+(\\S+)").matcher(printOut);
        while (m.find()) addIface(out, m.group(1));
        // Rows that start with the bare interface name, then "IEEE ..." / "802.11".
        Matcher ma = Pattern.compile("(?m)^(\\w[\\w.-]*)\\s+(?:IEEE|802\\.11)").matcher(printOut);
        while (ma.find()) addIface(out, ma.group(1));
        return out;
    }

    private static void addIface(List<String> out, String name) {
        if (name == null) return;
        name = name.trim();
        String lo = name.toLowerCase(Locale.ROOT);
        // Only names with these prefixes are kept. For example, "wlan0" and "ath1" pass, "eth0" is
        // dropped, and an exact repeat is ignored.
        boolean rad = lo.startsWith("ath") || lo.startsWith("wifi") || lo.startsWith("wlan")
                || lo.startsWith("ra") || lo.startsWith("ap");
        if (rad && !out.contains(name)) out.add(name);
    }

    /** Scan commands for each interface, skipping those already attempted. */
    static List<String> commandsForInterfaces(List<String> interfaces, Set<String> alreadyAttempted) {
        // Builds six commands per interface in a fixed order. Commands already attempted or
        // already in the output list are left out, so the result never repeats an entry.
        List<String> c = new ArrayList<>();
        for (String iface : interfaces) {
            String[] cand = {
                    "iw dev " + iface + " scan",
                    "wlanconfig " + iface + " list scan",
                    "wlanconfig " + iface + " list ap",
                    "iwpriv " + iface + " get_site_survey",
                    "iwlist " + iface + " scan",
                    "iwlist " + iface + " scanning"
            };
            for (String x : cand) {
                if (alreadyAttempted.contains(x) || c.contains(x)) continue;
                c.add(x);
            }
        }
        return c;
    }

    /**
     * Looks for a frequency in order: a GHz value, then a four-digit MHz keyword value, then four
     * digits leading the block. It returns null when none lands in 2000–7000 MHz.
     */
    private static Neighbor parseCell(String block) {
        if (block == null) return null;
        Integer freq = null;
        Matcher g = FREQ_GHZ.matcher(block);
        if (g.find()) {
            try { freq = (int) Math.round(Double.parseDouble(g.group(1)) * 1000.0); }
            catch (NumberFormatException ignored) {}
        }
        if (freq == null) {
            Matcher f = FREQ_MHZ.matcher(block);
            if (f.find()) {
                int v = Integer.parseInt(f.group(1));
                if (v >= 2000 && v <= 7000) freq = v;
            }
        }
        // Rows that start with the center frequency; used only when nothing
        // else named a frequency.
        if (freq == null) {
            // Without multiline mode, the "^" anchors only to the start of the block or line
            // passed in.
            Matcher lead = Pattern.compile("^\\s*(\\d{4})\\b").matcher(block);
            if (lead.find()) {
                int v = Integer.parseInt(lead.group(1));
                if (v >= 2000 && v <= 7000) freq = v;
            }
        }
        if (freq == null || freq < 2000 || freq > 7000) return null;
        Neighbor n = new Neighbor();
        n.freqMhz = freq;
        // Tries the "Signal level=… dBm" form first, then the signal/rssi form.
        Matcher s = SIGNAL.matcher(block);
        if (!s.find()) {
            s = SIGNAL_ALT.matcher(block);
            if (!s.find()) s = null;
        }
        if (s != null) {
            int v = Integer.parseInt(s.group(1));
            if (v >= -120 && v <= 0) n.signalDbm = v;
        }
        Matcher w = WIDTH.matcher(block);
        if (w.find()) {
            int v = Integer.parseInt(w.group(1));
            // Unlike parseIwScan, 160 is not accepted here, so such a row stays at 20 unless a
            // marker below raises it.
            if (v == 10 || v == 20 || v == 30 || v == 40 || v == 50 || v == 60
                    || v == 80) n.widthMhz = v;
        }
        String lo = block.toLowerCase(Locale.ROOT);
        // A secondary channel offset or HT40 marker means 40 MHz when no wider width was read.
        if (n.widthMhz == 20
                && (lo.contains("secondary channel offset: above")
                || lo.contains("secondary channel offset: below")
                || lo.contains("ht40"))) n.widthMhz = 40;
        return n;
    }

    // ─── Math ───────────────────────────────────────────────────────────────

    /** Swept band: neighbors and current frequency with a 20 MHz guard, clamped to 4900–6100 MHz. */
    static int[] candidateBand(Result r, Integer currentMhz) {
        // Takes the lowest and highest neighbor frequency, widened to include the current carrier
        // when one is given.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (Neighbor n : r.neighbors) {
            min = Math.min(min, n.freqMhz);
            max = Math.max(max, n.freqMhz);
        }
        if (currentMhz != null && currentMhz > 0) {
            min = Math.min(min, currentMhz);
            max = Math.max(max, currentMhz);
        }
        // With no neighbors and no current frequency, the default band is 5180–5825.
        if (min == Integer.MAX_VALUE) return new int[]{5180, 5825};
        // Example: neighbors at 5180 and 5200 give 5160–5220. That span of 60 is under 100, so the
        // band widens around mid 5190 to 5090–5290.
        min = Math.max(4900, min - 20);
        max = Math.min(6100, max + 20);
        if (max - min < 100) {
            int mid = (min + max) / 2;
            min = Math.max(4900, mid - 100);
            max = Math.min(6100, mid + 100);
        }
        return new int[]{min, max};
    }

    /** Foreign energy on the candidate center: signal × carrier-overlap fraction. */
    static double interference(Neighbor n, int centerMhz, int candidateWidthMhz) {
        // Example: a 20 MHz neighbor at 5180 and -65 dBm scored against a 20 MHz candidate at 5180
        // overlaps 20 MHz. That gives fraction 1 times 10^(30/15) = 100. At 5190 the overlap is 10
        // MHz, giving 50, and at -95 dBm full overlap gives 1.
        double overlap = overlapMhz(n.freqMhz, n.widthMhz, centerMhz, candidateWidthMhz);
        if (overlap <= 0) return 0;
        double fraction = overlap / candidateWidthMhz;
        return fraction * Math.pow(10.0, (n.signalDbm + 95) / 15.0);
    }

    static double overlapMhz(int freqA, int wA, int freqB, int wB) {
        // Treats each carrier as a span of its width centered on its frequency. Spans that only
        // touch at an edge overlap by 0.
        double aLo = freqA - wA / 2.0, aHi = freqA + wA / 2.0;
        double bLo = freqB - wB / 2.0, bHi = freqB + wB / 2.0;
        double lo = Math.max(aLo, bLo), hi = Math.min(aHi, bHi);
        return Math.max(0, hi - lo);
    }

    /** Rank every carrier in the swept band (step 5 MHz), lowest score first. */
    static List<Candidate> rank(Result r, Integer currentMhz, int candidateWidthMhz) {
        int[] band = candidateBand(r, currentMhz);
        List<Candidate> out = new ArrayList<>();
        // Starts at the first multiple of 5 whose span stays inside the band. Example: band
        // 5090–5290 at width 40 gives first 5110 and last 5270, and a start of 5093 would round up
        // to 5095.
        int first = (int) (Math.ceil((band[0] + candidateWidthMhz / 2) / 5.0) * 5.0);
        int last = band[1] - candidateWidthMhz / 2;
        // When the band is narrower than the candidate width, first exceeds last and the list is
        // empty.
        for (int f = first; f <= last; f += 5) {
            Candidate c = new Candidate();
            c.freqMhz = f;
            c.widthMhz = candidateWidthMhz;
            for (Neighbor n : r.neighbors) {
                double v = interference(n, f, candidateWidthMhz);
                if (v > 0) {
                    c.score += v;
                    c.overlappingAps++;
                    c.strongestDbm = Math.max(c.strongestDbm, n.signalDbm);
                }
            }
            out.add(c);
        }
        // Lowest total interference comes first, and equal scores fall back to the lower
        // frequency.
        Collections.sort(out, new Comparator<Candidate>() {
            @Override public int compare(Candidate a, Candidate b) {
                int cmp = Double.compare(a.score, b.score);
                return cmp != 0 ? cmp : Integer.compare(a.freqMhz, b.freqMhz);
            }
        });
        // Ranks run from 1 in sorted order.
        for (int i = 0; i < out.size(); i++) out.get(i).rank = i + 1;
        return out;
    }

    /** Score for the current carrier (or the swept-band candidate nearest to it). */
    static Candidate forFrequency(List<Candidate> ranked, int mhz) {
        // The strict "<" keeps the earlier, lower-scored candidate when two are equally near. An
        // empty list returns null.
        Candidate best = null;
        for (Candidate c : ranked) {
            if (best == null || Math.abs(c.freqMhz - mhz) < Math.abs(best.freqMhz - mhz)) best = c;
        }
        return best;
    }

    /** Distinct foreign carriers, strongest first: [freq, apCount, strongestDbm]. */
    static List<int[]> busyFrequencies(Result r) {
        // Groups neighbors by exact center frequency. Each row holds frequency, count and
        // strongest signal, with the signal seeded at -999 so the first neighbor replaces it.
        LinkedHashMap<Integer, int[]> byFreq = new LinkedHashMap<>();
        for (Neighbor n : r.neighbors) {
            int[] row = byFreq.get(n.freqMhz);
            if (row == null) {
                row = new int[]{n.freqMhz, 0, -999};
                byFreq.put(n.freqMhz, row);
            }
            row[1]++;
            row[2] = Math.max(row[2], n.signalDbm);
        }
        List<int[]> out = new ArrayList<>(byFreq.values());
        Collections.sort(out, new Comparator<int[]>() {
            @Override public int compare(int[] a, int[] b) {
                // Sorts strongest signal first, then more APs first. Collections.sort is stable,
                // so remaining ties keep first-seen order.
                int cmp = Integer.compare(b[2], a[2]);
                return cmp != 0 ? cmp : Integer.compare(b[1], a[1]);
            }
        });
        return out;
    }

    static String scoreWord(double score) {
        // Five labels with thresholds at 0.01, 2, 10 and 40. One -95 dBm neighbor fully
        // overlapping scores 1 and gets the second label, while one at -65 dBm scores 100 and gets
        // the last.
        if (score <= 0.01) return "نظيف جداً";
        if (score < 2) return "نظيف";
        if (score < 10) return "مقبول";
        if (score < 40) return "مزدحم";
        return "مزدحم جداً";
    }
}
