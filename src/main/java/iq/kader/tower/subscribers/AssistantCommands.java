/*
 * Turns a transcribed spoken request into a Command and maps a spoken name to roster rows. parse
 * normalises the text and checks the whole-reply confirm and cancel sets. It then finds a verb
 * phrase by exact or ه-suffixed match, or failing that by a one-edit fuzzy match, and only after
 * that pulls out an amount and strips fillers to leave the name query. extractAmount turns number
 * words or digits into a value plus the leftover text, which cleanName reduces to the name.
 * resolve matches such a query against parallel name and alias lists, and all tables are static
 * and filled once at class load.
 */
package iq.kader.tower.subscribers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses Arabic spoken commands into actions and resolves spoken names to
 * subscribers.
 */
final class AssistantCommands {

    /**
     * NONE means nothing was recognised and is also what every rejected parse returns. CONFIRM and
     * CANCEL come only from a whole reply matching the confirm or cancel sets. DELETE_FORBIDDEN
     * comes only from an exact or ه-suffixed phrase match, never from the fuzzy pass.
     */
    enum Type { NONE, ACTIVATE, EXTEND, ENABLE, DISABLE, COLLECT, ADD_DEBT, OPEN,
        WA_REMINDER, DELETE_FORBIDDEN, CONFIRM, CANCEL }

    /** A parsed command: an action + optional name query + optional amount. */
    static final class Command {
        Type type = Type.NONE;
        String nameQuery = "";
        /**
         * Null when no amount was found; only COLLECT and ADD_DEBT commands ever get one, either
         * from text after the verb or from a bare amount.
         */
        Double amount;
        boolean amountInvalid = false;
        /**
         * Set when the name query is empty and the caller passed allowBareAmount, so the action
         * targets the subscriber already in context.
         */
        boolean usesContext = false;
        /**
         * True only for a COLLECT built from a bare amount with no verb at all.
         */
        boolean inferred = false;
    }

    /** verb phrase → type; longer phrases are tried first. */
    private static final Object[][] VERBS = {
            // delete intents: recognised, but never matched fuzzily
            {"احذف", Type.DELETE_FORBIDDEN}, {"امسح المشترك", Type.DELETE_FORBIDDEN},
            {"حذف", Type.DELETE_FORBIDDEN},
            // explicit debt-settle phrasing (verb + "دين") → COLLECT
            {"سدد دين", Type.COLLECT},
            {"سد دين", Type.COLLECT}, {"تسديد دين", Type.COLLECT},
            {"استلم دين", Type.COLLECT},
            {"وصل حسابه", Type.COLLECT}, {"وصل حساب", Type.COLLECT},
            {"حسابه وصل", Type.COLLECT}, {"نزل من حسابه", Type.COLLECT},
            {"نقص من دينه", Type.COLLECT}, {"نقص دينه", Type.COLLECT},
            {"وصلني منه", Type.COLLECT}, {"وصلني", Type.COLLECT}, {"وصل منه", Type.COLLECT},
            {"استلمت منه", Type.COLLECT}, {"استلمت", Type.COLLECT},
            // collect verbs / shorthand
            {"انطاني", Type.COLLECT}, {"عطاني", Type.COLLECT}, {"طاني", Type.COLLECT},
            {"سلمني", Type.COLLECT},
            {"قبضت منه", Type.COLLECT}, {"قبضت", Type.COLLECT}, {"اخذت منه", Type.COLLECT},
            {"دفعلي", Type.COLLECT}, {"دفع لي", Type.COLLECT},
            {"حوللي", Type.COLLECT}, {"جابلي", Type.COLLECT},
            {"سدد حسابه", Type.COLLECT}, {"سدد حساب", Type.COLLECT},
            {"سدد", Type.COLLECT}, {"دفع", Type.COLLECT}, {"وصل", Type.COLLECT},
            {"حساب", Type.COLLECT}, {"استلم من", Type.COLLECT}, {"استلم", Type.COLLECT}, {"اخذ من", Type.COLLECT},
            // add debt
            {"ضيف دين على", Type.ADD_DEBT}, {"اضف دين على", Type.ADD_DEBT},
            {"ضيف دين", Type.ADD_DEBT}, {"اضافه دين", Type.ADD_DEBT},
            {"دين على", Type.ADD_DEBT},
            // WhatsApp reminder verbs
            {"دزله تذكير واتساب", Type.WA_REMINDER}, {"دزله تذكير", Type.WA_REMINDER},
            {"ذكره واتساب", Type.WA_REMINDER}, {"دز تذكير واتساب", Type.WA_REMINDER},
            {"ارسل تذكير واتساب", Type.WA_REMINDER},
            {"تذكير واتساب", Type.WA_REMINDER}, {"دز تذكير", Type.WA_REMINDER},
            {"ارسل تذكير", Type.WA_REMINDER}, {"ذكر واتساب", Type.WA_REMINDER},

            // activate / extend
            {"فعل", Type.ACTIVATE}, {"تفعيل", Type.ACTIVATE},
            {"جدد", Type.ACTIVATE}, {"تجديد", Type.ACTIVATE},
            {"مدد", Type.EXTEND}, {"تمديد", Type.EXTEND},
            // disable
            {"عطل", Type.DISABLE}, {"تعطيل", Type.DISABLE},
            {"وقف", Type.DISABLE}, {"ايقاف", Type.DISABLE},
            // enable
            {"شغل", Type.ENABLE}, {"تشغيل", Type.ENABLE},
            // open
            {"افتح", Type.OPEN}, {"اعرض", Type.OPEN},
            {"وريني", Type.OPEN},
            // more shorthand
            {"خلص حسابه", Type.COLLECT}, {"صفر دينه", Type.COLLECT},
            {"برا ذمته", Type.COLLECT}, {"دفع حسابه", Type.COLLECT},
            {"سد حسابه", Type.COLLECT}, {"وصلني حسابه", Type.COLLECT},
            {"حول حسابه", Type.COLLECT}, {"سجل دين على", Type.ADD_DEBT},
            {"اكتب عليه دين", Type.ADD_DEBT}, {"حط دين على", Type.ADD_DEBT},
            {"حمله دين", Type.ADD_DEBT}, {"نبهه واتساب", Type.WA_REMINDER},
            {"دزله رساله", Type.WA_REMINDER}, {"ذكره", Type.WA_REMINDER},
            {"فعل اشتراك", Type.ACTIVATE}, {"جدد اشتراك", Type.ACTIVATE},
            {"رجع اشتراك", Type.ACTIVATE}, {"زيدله يوم", Type.EXTEND},
            {"انطيه يوم", Type.EXTEND}, {"عطل اشتراك", Type.DISABLE},
            {"وقف اشتراك", Type.DISABLE}, {"شغل اشتراك", Type.ENABLE},
            {"جيبلي", Type.OPEN}, {"شوفلي", Type.OPEN}, {"طلعلي", Type.OPEN},
            {"سدد من حسابه", Type.COLLECT}, {"سدد من حساب", Type.COLLECT}, {"سدد من دينه", Type.COLLECT},
            {"سدد من دين", Type.COLLECT}, {"سدد عنه", Type.COLLECT}, {"سددلي", Type.COLLECT},
            {"سد من حسابه", Type.COLLECT}, {"سد من حساب", Type.COLLECT}, {"سد من دينه", Type.COLLECT},
            {"سد من دين", Type.COLLECT}, {"تسديد من حسابه", Type.COLLECT}, {"تسديد من حساب", Type.COLLECT},
            {"تسديد من دينه", Type.COLLECT}, {"تسديد من دين", Type.COLLECT}, {"تسديد حسابه", Type.COLLECT},
            {"تسديد حساب", Type.COLLECT}, {"تسديد", Type.COLLECT},
            {"نقص من حسابه", Type.COLLECT}, {"نقص من حساب", Type.COLLECT}, {"نقص من دين", Type.COLLECT}, {"نقص", Type.COLLECT},
            {"خصم من حسابه", Type.COLLECT}, {"خصم من حساب", Type.COLLECT}, {"خصم من دينه", Type.COLLECT}, {"خصم من دين", Type.COLLECT}, {"خصم", Type.COLLECT},
            {"نزل من حساب", Type.COLLECT}, {"نزل من دينه", Type.COLLECT}, {"نزل من دين", Type.COLLECT}, {"نزل", Type.COLLECT},
    };
    /**
     * Every word of every verb phrase, normalised; cleanName drops these so verb words left after
     * the matched phrase is removed do not become part of the name.
     */
    private static final Set<String> VERB_TOKENS = new HashSet<>();
    static {
        // Static initialisers run in textual order, so this block must stay below VERBS or the
        // array would still be null here.
        for (Object[] v : VERBS)
            for (String t : norm((String) v[0]).split(" "))
                if (!t.isEmpty()) VERB_TOKENS.add(t);
        // Removed after the loop, so although some verb phrases contribute this token, cleanName
        // never filters it out of a name.
        VERB_TOKENS.remove(norm("علي")); // keep "علي" usable as a name
    }

    /** Spoken filler words stripped from the extracted name. */
    private static final Set<String> FILLER = new HashSet<>(Arrays.asList(
            "المشترك", "مشترك", "حساب", "اشتراك", "اشتراكه", "للمشترك", "ل", "لـ", "يا", "هسه",
            "الان", "رجاء", "لو", "سمحت", "ممكن", "تكدر", "تقدر", "اريد", "اريدك",
            "سوي", "سويلي", "خلي", "يوم", "يوم واحد", "واحد يوم", "منه", "عنه", "اله",
            "له", "حسابه", "دينه", "اشتراكه", "هذا", "ذاك", "هو", "هي", "فلوس", "مبلغ"));

    /** Replies that confirm a pending command. */
    private static final Set<String> CONFIRM_WORDS = new HashSet<>(Arrays.asList(
            "نعم", "نفذ", "اكد", "تاكيد", "تمام نفذ", "اي نفذ", "نفذها", "موافق", "اوكي نفذ"));

    /** Replies that cancel a pending command. */
    private static final Set<String> CANCEL_WORDS = new HashSet<>(Arrays.asList(
            "لا", "الغاء", "الغي", "بطل", "لا تنفذ", "وقف التنفيذ"));

    private AssistantCommands() {}

    /** Normalise via SearchText, drop thousands separators and punctuation, collapse spaces. */
    private static String norm(String s) {
        // Null becomes an empty string, so every entry point tolerates null text. The separator
        // removals run before punctuation becomes spaces; otherwise '10,000' would split into
        // tokens '10' and '000', while '10.000' loses its dot because exactly three digits and
        // then a non-digit or the end follow.
        String folded = SearchText.normalize(s == null ? "" : s);
        // "10,000" / "10٬000" are thousands groups; a dot before exactly three digits is one too.
        folded = folded.replaceAll("(?<=\\d)[,٬](?=\\d)", "")
                .replaceAll("(?<=\\d)\\.(?=\\d{3}(\\D|$))", "");
        // Any remaining dot or listed punctuation becomes a space, so '1.5' ends up as tokens '1'
        // and '5'; collapsing spaces means a non-empty result never splits into empty tokens.
        return folded.replaceAll("[؟?!.،,؛:«»\"'()\\[\\]]", " ")
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * Both compare the whole normalised reply against the set, so a longer sentence merely
     * containing a confirm or cancel word does not count.
     */
    static boolean isConfirm(String text) { return CONFIRM_WORDS.contains(norm(text)); }
    static boolean isCancel(String text) { return CANCEL_WORDS.contains(norm(text)); }

    /**
     * Same as parse with allowBareAmount false: a bare amount never becomes a collect and an empty
     * name never means the subscriber in context.
     */
    static Command parse(String text) { return parse(text, false); }

    /**
     * allowBareAmount lets a reply that is only an amount, or a bare collect verb without a name,
     * apply to the subscriber in context. Every rejection returns a fresh Command, so callers see
     * NONE with no leftover amount or name.
     */
    static Command parse(String text, boolean allowBareAmount) {
        Command c = new Command();
        String t = norm(text);
        // Empty or punctuation-only input yields NONE.
        if (t.isEmpty()) return c;
        // Confirm and cancel are checked before verbs, so the reply 'وقف التنفيذ' cancels instead
        // of matching the DISABLE verb 'وقف'.
        if (isConfirm(t)) { c.type = Type.CONFIRM; return c; }
        if (isCancel(t)) { c.type = Type.CANCEL; return c; }

        // Match the longest verb phrase (exact token boundary first, then allowing a trailing "ه").
        List<Object[]> verbs = new ArrayList<>(Arrays.asList(VERBS));
        // Sorted by raw phrase length, longest first; the sort is stable, so equal lengths keep
        // table order. Because the first hit wins, 'سدد دين' is found before 'سدد' and the whole
        // phrase is later removed.
        verbs.sort((a, b) -> ((String) b[0]).length() - ((String) a[0]).length());
        String matched = null;
        // Pass 0 needs the phrase bounded by spaces; pass 1 also accepts it followed by ه, so any
        // exact phrase found in pass 0 beats a longer suffixed one.
        for (int pass = 0; pass < 2 && matched == null; pass++) {
            for (Object[] v : verbs) {
                String vt = norm((String) v[0]);
                boolean hit = pass == 0 ? containsExact(t, vt) : containsWords(t, vt);
                if (hit) { c.type = (Type) v[1]; matched = vt; break; }
            }
        }
        // Fuzzy single-word verb match (edit distance 1) for misheard letters;
        // delete intents are never accepted this way.
        if (c.type == Type.NONE) {
            Type fuzzyType = Type.NONE;
            String bestToken = null;
            // The first token in text order that is within one edit of a single-word verb wins,
            // and the first such verb in VERBS declaration order, not the sorted copy, sets the
            // type.
            for (String token : t.split(" ")) {
                // Tokens shorter than three letters are skipped so short names or particles do not
                // fuzzily become verbs.
                if (token.length() < 3) continue;
                for (Object[] v : VERBS) {
                    String vt = norm((String) v[0]);
                    if (vt.contains(" ") || vt.length() < 3) continue; // single words only
                    // A trailing ه is dropped only from tokens of four or more letters, so the
                    // compared stem keeps at least three.
                    String tk = (token.endsWith("ه") && token.length() > 3) ? token.substring(0, token.length() - 1) : token;
                    if (nearVerb(tk, vt) && bestToken == null) {
                        bestToken = token; fuzzyType = (Type) v[1];
                    }
                }
            }
            // If the first fuzzy hit is a delete verb, the whole fuzzy result is discarded and the
            // type stays NONE, even if another token would match a different verb.
            if (bestToken != null && fuzzyType != Type.DELETE_FORBIDDEN) {
                c.type = fuzzyType; matched = bestToken;
            }
        }
        if (c.type == Type.NONE) {
            if (allowBareAmount) {
                AmountHit direct = extractAmount(t);
                // With allowBareAmount, 'الف' alone gives amount 1000 with nothing left, so it
                // becomes a COLLECT on the context subscriber; a lone '500' yields no amount,
                // since plain digits under 1000 need a money word, and stays NONE.
                if (direct != null && cleanName(direct.rest, Type.COLLECT).isEmpty()) {
                    c.type = Type.COLLECT;
                    c.amount = direct.value;
                    c.usesContext = true;
                    c.inferred = true;
                }
            }
            return c;
        }

        // matched is the normalised phrase, or for a fuzzy hit the spoken token itself; both it
        // and its ه-suffixed form are removed.
        String rest = removeWords(t, matched);
        // Only money actions look for an amount, so digits in other commands stay in the text
        // handed to cleanName.
        if (c.type == Type.COLLECT || c.type == Type.ADD_DEBT) {
            AmountHit ah = extractAmount(rest);
            // A bare verb is also the money word before digits under 1000 ('وصل 500'), so those
            // are read from the text that still holds it, and the verb is removed afterwards.
            if (ah == null) {
                ah = extractAmount(t);
                if (ah != null) ah.rest = removeWords(ah.rest, matched);
            }
            if (ah != null) { c.amount = ah.value; rest = ah.rest; }
        }
        c.nameQuery = cleanName(rest, c.type);
        // "نقص/خصم/نزل" only count as a collect when an amount is given.
        boolean amountRequired = matched.equals("نقص") || matched.equals("خصم") || matched.equals("نزل");
        if (amountRequired && c.amount == null) return new Command();
        // The bare verbs "وصل/دفع/حساب" need an amount, except "وصل/دفع" on the subscriber in context.
        boolean bareVerb = matched.equals("وصل") || matched.equals("دفع") || matched.equals("حساب");
        // With no name, a bare 'وصل' or 'دفع' without an amount is accepted only when
        // allowBareAmount is set, and 'حساب' without an amount never is; with a name, all three
        // still need an amount, so 'وصل احمد' is rejected.
        if (c.nameQuery.isEmpty()) {
            c.usesContext = allowBareAmount;
            if (bareVerb && c.amount == null && !allowBareAmount) {
                return new Command();
            }
            if (matched.equals("حساب") && c.amount == null) {
                return new Command();
            }
        } else if (bareVerb && c.amount == null) {
            return new Command();
        }
        return c;
    }

    // ─── fuzzy verb matching (ASR-garble tolerance) ──────────────────────────

    /** ≤1 edit distance between a spoken token and a verb word. Equal length →
     *  ≤1 substitution; off-by-one length → ≤1 insert/delete; big gaps never match. */
    private static boolean nearVerb(String a, String b) {
        int la = a.length(), lb = b.length();
        if (Math.abs(la - lb) > 1) return false;
        int i = 0, j = 0, edits = 0;
        // Trace for 'abcd' against 'abd': a and b match, c differs so edits becomes 1 and only the
        // longer index advances, then d matches d with nothing left over, so it passes.
        while (i < la && j < lb) {
            if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
            edits++;
            if (edits > 1) return false;
            if (la > lb) i++;        // deletion in the longer token
            else if (lb > la) j++;   // insertion
            else { i++; j++; }       // substitution
        }
        // Characters left unconsumed in either string count as edits, so 'abc' against 'ab' ends
        // the loop with one leftover and still passes.
        return edits + (la - i) + (lb - j) <= 1;
    }

    // ─── matching helpers ────────────────────────────────────────────────────

    private static boolean containsExact(String text, String phrase) {
        // Padding both sides with spaces makes the match respect word boundaries at the very start
        // and end of the text too.
        return (" " + text + " ").contains(" " + phrase + " ");
    }
    private static boolean containsWords(String text, String phrase) {
        // The ه form lets a phrase match when the suffix is attached to its last word.
        return (" " + text + " ").contains(" " + phrase + " ")
                || (" " + text + " ").contains(" " + phrase + "ه ") || text.equals(phrase);
    }
    private static String removeWords(String text, String phrase) {
        // Removes space-bounded occurrences of the phrase and of its ه-suffixed form, then
        // re-collapses the spaces left behind.
        String r = (" " + text + " ").replace(" " + phrase + "ه ", " ").replace(" " + phrase + " ", " ");
        return r.replaceAll("\\s+", " ").trim();
    }

    /** Remove verbs / fillers / relational words; keep the spoken name. */
    private static String cleanName(String text, Type type) {
        List<String> out = new ArrayList<>();
        for (String tok : text.split(" ")) {
            if (tok.isEmpty()) continue;
            if (VERB_TOKENS.contains(tok)) continue;
            // Also drops a verb word carrying a ه suffix, but only when the token has four or more
            // letters.
            if (tok.endsWith("ه") && tok.length() > 3 && VERB_TOKENS.contains(tok.substring(0, tok.length() - 1))) continue;
            if (FILLER.contains(tok)) continue;
            // For money actions, relational words and words for the whole amount are dropped so
            // only the name remains.
            if ((type == Type.COLLECT || type == Type.ADD_DEBT)
                    && (tok.equals("دين") || tok.equals("ديون") || tok.equals("من") || tok.equals("على")
                        || tok.equals("كامل") || tok.equals("كله") || tok.equals("كاملا"))) continue;
            if (type == Type.WA_REMINDER
                    && (tok.equals("واتساب") || tok.equals("تذكير") || tok.equals("رساله") || tok.equals("الى"))) continue;
            // a spoken day count is not part of the name
            if (type == Type.EXTEND && (tok.equals("+1") || tok.equals("1"))) continue;
            out.add(tok);
        }
        return String.join(" ", out).trim();
    }

    // ─── amount extraction (Arabic words → number) ───────────────────────────

    private static final Map<String, Double> WORDS = new HashMap<>();
    static {
        // Parallel arrays: oneValues[i] is the value of ones[i], so both must keep the same length
        // and order.
        String[] ones = {"واحد","وحده","اثنين","اثنان","ثلاثه","ثلاث","اربعه","اربع","خمسه","خمس",
            "سته","ست","سبعه","سبع","ثمانيه","ثمان","تسعه","تسع",
            "عشره","عشر","احدعشر","اثنعشر","ثلاثطعش","اربعطعش","خمسطعش","ستطعش","سبعطعش","ثمنطعش","تسعطعش"};
        double[] oneValues = {1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,12,13,14,15,16,17,18,19};
        for (int i = 0; i < ones.length; i++) WORDS.put(ones[i], oneValues[i]);
        String[] tens = {"عشرين","ثلاثين","اربعين","خمسين","ستين","سبعين","ثمانين","تسعين"};
        double[] tenValues = {20,30,40,50,60,70,80,90};
        for (int i = 0; i < tens.length; i++) WORDS.put(tens[i], tenValues[i]);
        // Hundreds are recognised only as these whole single words.
        WORDS.put("ميه",100.0); WORDS.put("مائه",100.0); WORDS.put("مئه",100.0);
        WORDS.put("ميتين",200.0); WORDS.put("مائتين",200.0);
        WORDS.put("ثلاثميه",300.0); WORDS.put("اربعمية",400.0); WORDS.put("اربعميه",400.0);
        WORDS.put("خمسميه",500.0); WORDS.put("ستميه",600.0); WORDS.put("سبعميه",700.0); WORDS.put("ثمنميه",800.0); WORDS.put("تسعميه",900.0);
    }
    private static boolean isThousand(String w) { return w.equals("الف")||w.equals("الاف")||w.equals("ألف")||w.equals("آلاف"); }
    private static boolean isMillion(String w) { return w.equals("مليون")||w.equals("ملايين"); }
    /**
     * Accepts only ASCII digits once commas and Arabic thousands separators are removed; a sign,
     * decimal point or letter gives null, so any value returned is a non-negative whole number.
     */
    private static Double digitValue(String text) {
        String raw = text.replace(",", "").replace("٬", "");
        if (raw.isEmpty()) return null;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        try { return Double.parseDouble(raw); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Returns the value plus the text with the amount tokens removed, or null. The first million
     * token decides; failing that, the first thousand token; failing that, the first qualifying
     * digit token.
     */
    static AmountHit extractAmount(String text) {
        String[] toks = text.split(" ");
        for (int i = 0; i < toks.length; i++) {
            if (isMillion(toks[i])) {
                // 'نص مليون' gives 500000 and drops both tokens; a و-prefixed half word before the
                // million is not taken as half a million.
                if (i > 0 && isHalf(toks[i-1]) && !toks[i-1].startsWith("و"))
                    return hit(500000, toks, new int[]{i-1, i});
                Double d = (i > 0) ? numberToken(toks[i-1]) : null;
                // 'مليون ونص' gives 1500000 and drops both tokens; a count under 1000 before it
                // adds the half to that many millions, so '3 مليون ونص' gives 3500000.
                if (i + 1 < toks.length && isHalf(toks[i+1])) {
                    if (d != null && d < 1000) return hit((d + 0.5) * 1000000, toks, new int[]{i-1, i, i+1});
                    return hit(1500000, toks, new int[]{i, i+1});
                }
                // A count under 1000 before the word multiplies it, so '3 مليون' gives 3000000;
                // otherwise the amount is 1000000 and only the million word is dropped.
                if (d != null && d < 1000) return hit(d * 1000000, toks, new int[]{i-1, i});
                return hit(1000000, toks, new int[]{i});
            }
            // Tokens are scanned left to right, so whichever million form comes first decides.
            if (toks[i].equals("مليونين")) return hit(2000000, toks, new int[]{i});
        }
        for (int i = 0; i < toks.length; i++) {
            if (!isThousand(toks[i])) continue;
            // A thousand word at the start, or after a token that is not a number, counts as
            // exactly 1000 and only that word is dropped.
            if (i == 0) return hit(1000, toks, new int[]{i});
            String prev = toks[i-1];
            Double base = numberToken(prev);
            if (base == null) return hit(1000, toks, new int[]{i});
            double mult = base; int startIdx = i - 1;
            // A units word followed by a و-prefixed number adds up (e.g. "خمسه وعشرين الف").
            if (i >= 2 && prev.startsWith("و") && prev.length() > 1) {
                String withoutW = prev.substring(1);
                if (WORDS.containsKey(withoutW)) {
                    Double units = WORDS.get(toks[i-2]);
                    // The units word must map below 10 in WORDS, so a digit such as '5' before
                    // 'وعشرين الف' is not added: the result is 20000 and '5' stays in the text.
                    if (units != null && units < 10) {
                        // Trace for 'خمسه وعشرين الف': the base from 'وعشرين' is 20, units 5 are
                        // added to give 25, indices 0 to 2 are dropped, and the amount is 25000.
                        mult = units + WORDS.get(withoutW);
                        startIdx = i - 2;
                    }
                }
            }
            // Without a compound the multiplier is the one number before the word: '5 الف' gives
            // 5000, and 'وعشرين الف' gives 20000 since numberToken strips the و.
            return hit(mult * 1000, toks, range(startIdx, i));
        }
        // plain digits
        for (int i = 0; i < toks.length; i++) {
            Double digitAmount = digitValue(toks[i]);
            if (digitAmount != null) {
                // Digits under 1000 count only right after one of these money words, which is then
                // dropped too; 'وصل 500' gives 500 with nothing left, and digits of 1000 or more
                // need no such word.
                boolean prevMoney = i > 0 && (toks[i-1].equals("مبلغ") || toks[i-1].equals("بمبلغ")
                        || toks[i-1].equals("حساب") || toks[i-1].equals("وصل"));
                if (digitAmount >= 1000 || prevMoney) {
                    return hit(digitAmount, toks, prevMoney ? new int[]{i-1, i} : new int[]{i});
                }
            }
        }
        return null;
    }
    private static boolean isHalf(String w){ return w.equals("نص")||w.equals("نصف")||w.equals("ونص")||w.equals("ونصف"); }
    private static Double numberToken(String w) {
        // Tries plain digits, then a number word, then a number word with a leading و removed.
        Double direct = digitValue(w);
        if (direct != null) return direct; if (WORDS.containsKey(w)) return WORDS.get(w);
        if (w.startsWith("و") && w.length() > 1 && WORDS.containsKey(w.substring(1))) return WORDS.get(w.substring(1));
        return null;
    }
    /**
     * Inclusive index list from a to b; range(0, 2) gives 0, 1, 2.
     */
    private static int[] range(int a, int b) { int[] r = new int[b - a + 1]; for (int k = 0; k < r.length; k++) r[k] = a + k; return r; }
    /**
     * Indices outside the token array are ignored, and the remaining tokens keep their order.
     */
    private static AmountHit hit(double value, String[] toks, int[] drop) {
        Set<Integer> dr = new HashSet<>();
        for (int d : drop) if (d >= 0 && d < toks.length) dr.add(d);
        List<String> kept = new ArrayList<>();
        for (int k = 0; k < toks.length; k++) if (!dr.contains(k)) kept.add(toks[k]);
        AmountHit h = new AmountHit(); h.value = value; h.rest = String.join(" ", kept).trim(); return h;
    }
    /**
     * value is the parsed amount; rest is the input text with the amount's tokens removed.
     */
    private static final class AmountHit { double value; String rest; }

    // ─── identity resolution ─────────────────────────────────────────────────

    /**
     * Resolve a spoken name query against a roster (parallel name and alias lists).
     * Returns the 0-based rows that match: one = resolved, several = ambiguous,
     * none = not found.
     */
    static List<Integer> resolve(String query, List<String> names, List<String> aliases) {
        // names and aliases are read at the same index, so aliases must be at least as long as
        // names; null entries normalise to empty strings.
        String q = norm(query);
        List<Integer> strong = new ArrayList<>(); // exact full-name/alias match(es)
        List<Integer> weak = new ArrayList<>();   // every query token present
        if (q.isEmpty()) return strong;
        for (int i = 0; i < names.size(); i++) {
            String n = norm(names.get(i)), a = norm(aliases.get(i));
            // An exact full match skips the token test, so a row never lands in both lists.
            if (q.equals(n) || q.equals(a)) { strong.add(i); continue; }
            String hay = n + " " + a;
            boolean allPresent = true;
            for (String tk : q.split(" "))
                if (!tk.isEmpty() && !hay.contains(tk)) { allPresent = false; break; }
            if (allPresent) weak.add(i);
        }
        // Any exact match hides all partial ones.
        if (!strong.isEmpty()) return strong;
        if (!weak.isEmpty()) return weak;
        // Retry without a "علي" token (e.g. left over from "على").
        String[] qt = q.split(" ");
        if (qt.length > 1) {
            List<String> relaxed = new ArrayList<>(Arrays.asList(qt));
            // Only the first occurrence is removed, and only when the query has more than one
            // token, so a lone 'علي' still searches as a name.
            if (relaxed.remove(norm("علي"))) {
                // If the relaxed query still finds nothing, the ل-stripping step below runs on the
                // original tokens.
                List<Integer> hit = resolve(String.join(" ", relaxed), names, aliases);
                if (!hit.isEmpty()) return hit;
            }
        }
        // "لاحمد" → "احمد": strip a leading لام and retry.
        if (qt[0].length() > 2 && qt[0].startsWith("ل")) {
            qt[0] = qt[0].substring(1);
            return resolve(String.join(" ", qt), names, aliases);
        }
        // weak is empty here, so nothing matched.
        return weak;
    }
}
