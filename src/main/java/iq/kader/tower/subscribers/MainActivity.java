/*
 * The app's start: builds the main screen in code and hosts the static handlers that the
 * click (…Click) and result (…Run) classes forward to.
 */
package iq.kader.tower.subscribers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import de.blinkt.openvpn.VpnProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all the app's state: the SAS session, the synced subscribers, the settings and the cloud
 * session. Background work runs on IO, and its results reach the views only through ui.post. The
 * static handlers take the activity as their first argument.
 */
public class MainActivity extends Activity {
    /**
     * A single thread runs every background job one at a time, in the order submitted: syncs,
     * panel writes, gateway, cloud and tower calls. A slow device call therefore delays a sync
     * queued after it, and a job that queues another job runs to its end first.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every result computed on IO is handed back through it before it
     * touches a view.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole in applySync on the main thread; the list rows, the reminders and the
     * assistant all read it.
     */
    final List<Subscriber> subscribers = new ArrayList<>();
    SharedPreferences prefs;
    /**
     * Null until a sync logs in. It is set back to null when the settings are saved or the panel
     * reports SessionExpiredException, so the next sync logs in again.
     */
    SasClient.Session session;
    LinearLayout root;
    TextView status;
    LinearLayout list;
    LinearLayout nav;
    LinearLayout screen;
    /**
     * Each sync takes ++syncRequest, and applySync drops any result whose number is not the
     * newest. If sync 3 starts and then sync 4, the result of 3 arrives with 3 != 4 and is
     * ignored.
     */
    int syncRequest;
    /** The sync's finance figures and time, which the assistant answers from. */
    Double balance, rewardPoints;
    /**
     * Like balance and rewardPoints, this stays null until a sync reports it; the assistant
     * receives these values as they stand.
     */
    Integer cardsCount;
    /**
     * Set when a sync is applied; 0 means no sync has been applied yet.
     */
    long lastSyncMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All kept settings live in this one private file: portal, username, prices, devices,
        // local debts, reminder keys and view mappings. SecureStore is also given these prefs for
        // its stored secrets.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText(prefs.getString("portal", "").isEmpty() ? "Sign in to the SAS panel" : "Ready");
        root.addView(status);
        // The settings form adds its fields straight to root, so they come before nav, screen and
        // list, which are added after it.
        showSettingsForm();
        nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        root.addView(nav);
        // nav: subscribers
        navButton("Subscribers", this::showSubscribers);
        navButton("Cards", this::showCards);
        // The sync result comes back through ui.post, which runs only after onCreate returns, so
        // list, created further down, exists by the time showList runs.
        if (prefs.getBoolean("autoSync", false) && SecureStore.hasSaved(prefs)) sync(false, null);
        // the kept cloud sign-in: CloudAuth.ensureFresh gets the session's ID token from the refresh token on first use
        if (SecureStore.hasCloudToken(prefs)) cloudSession = new CloudAuth.Session(prefs.getString("cloudKey", ""), "", "", SecureStore.loadCloudToken(prefs), 0);
        // end nav: subscribers

        // nav: messaging
        navButton("Prices", this::showPrices);
        navButton("Debt import", this::showDebtImport);
        navButton("Reminders", this::showReminders);
        navButton("Gateway", this::showGateway);
        navButton("Assistant", this::showAssistant);
        // end nav: messaging

        // nav: cloud
        navButton("Cloud sign-in", this::showCloudSignIn);
        navButton("Service requests", this::showServiceRequests);
        navButton("Subscriber view", this::showSubscriberView);
        // end nav: cloud

        // nav: towers
        navButton("Towers", this::showTowers);
        // end nav: towers

        // nav: vpn
        navButton("VPN", this::showVpnScreen);
        // end nav: vpn

        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        root.addView(screen);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // root is wrapped in a ScrollView because the settings form, the menu and the open screen
        // together are taller than the display.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /** Adds a button to the screen menu that opens one screen. */
    void navButton(String title, Runnable open) {
        Button b = new Button(this);
        b.setText(title);
        // The Runnable is a method reference such as showSubscribers, so each tap rebuilds that
        // screen from scratch.
        b.setOnClickListener(v -> open.run());
        nav.addView(b);
    }

    /** Clears the screen area and gives it a title; the screen's views go below it. */
    LinearLayout openScreen(String title) {
        // The live-traffic thread loops only while liveRate is its own view, so opening any screen
        // ends that loop after its current sample.
        liveRate = null; // a live-traffic view that was open is left
        // The previous screen's views and listeners are dropped; their background jobs still run
        // and post into views that are no longer shown.
        screen.removeAllViews();
        TextView t = new TextView(this);
        t.setText(title);
        screen.addView(t);
        return screen;
    }

    /** A text field added to the given layout. */
    EditText field(LinearLayout parent, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        parent.addView(e);
        return e;
    }

    /** A button added to the given layout. */
    Button button(LinearLayout parent, String title, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(title);
        b.setOnClickListener(click);
        parent.addView(b);
        return b;
    }

    /** A text view added to the given layout. */
    TextView text(LinearLayout parent, String value) {
        TextView t = new TextView(this);
        t.setText(value);
        parent.addView(t);
        return t;
    }

    /**
     * This variant adds to root itself; only the settings form uses it, which puts its fields
     * above the menu.
     */
    EditText field(String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        root.addView(e);
        return e;
    }

    /** The SAS sign-in and settings form. */
    void showSettingsForm() {
        // The portal and username come back from prefs, but the password field starts empty; the
        // kept password is read only by sync.
        EditText portal = field("portal", prefs.getString("portal", ""));
        EditText user = field("username", prefs.getString("username", ""));
        EditText pass = field("password", "");
        EditText gateway = field("gateway URL", prefs.getString("gateway", ""));
        Switch autoSync = new Switch(this);
        autoSync.setText("sync on start");
        autoSync.setChecked(prefs.getBoolean("autoSync", false));
        root.addView(autoSync);
        // The key field is left empty and only its hint tells whether a key is already kept, so a
        // blank field on save keeps the old key.
        EditText gatewayKey = field(SecureStore.hasGatewaySecret(prefs, "gatewayKey") ? "gateway key (kept)" : "gateway key", "");
        EditText phone = field("WhatsApp phone", prefs.getString("phone", ""));
        EditText cloudProject = field("cloud project", prefs.getString("cloudProject", ""));
        EditText cloudKey = field("cloud API key", prefs.getString("cloudKey", ""));
        Button save = new Button(this);
        save.setText("Sign in");
        save.setOnClickListener(new SettingsSaveClick(this, portal, user, pass, gateway, autoSync, gatewayKey, phone, cloudProject, cloudKey));
        root.addView(save);
    }

    /** Settings form save: keeps the settings, the password in SecureStore, then signs in and syncs. */
    static void onSettingsSave(MainActivity a, EditText portal, EditText user, EditText pass, EditText gateway, Switch autoSync, EditText gatewayKey, EditText phone, EditText cloudProject, EditText cloudKey, View v) {
        // The portal and username are trimmed, while the password is taken exactly as typed.
        String p = portal.getText().toString().trim(), u = user.getText().toString().trim();
        String pw = pass.getText().toString();
        if (p.isEmpty() || u.isEmpty() || pw.isEmpty()) {
            a.status.setText("Portal, username and password are required");
            return;
        }
        // The plain settings are written first, with apply writing them in the background; if
        // keeping the password then fails, these stay saved.
        a.prefs.edit().putString("portal", p).putString("username", u)
                .putString("gateway", gateway.getText().toString().trim())
                .putBoolean("autoSync", autoSync.isChecked())
                .putString("phone", phone.getText().toString().trim())
                .putString("cloudProject", cloudProject.getText().toString().trim())
                .putString("cloudKey", cloudKey.getText().toString().trim()).apply();
        try {
            // The gateway key is kept for the gateway URL just saved, which gatewayKey reads back
            // with the same URL.
            SecureStore.save(a.prefs, pw);
            if (!gatewayKey.getText().toString().isEmpty()) {
                SecureStore.saveGatewaySecret(a.prefs, "gatewayKey", a.prefs.getString("gateway", ""), gatewayKey.getText().toString());
            }
        } catch (Exception e) {
            a.status.setText("Could not keep the password: " + e.getMessage());
            return;
        }
        a.status.setText("Signing in…");
        // Clearing the session makes the sync below log in with the new portal and credentials
        // instead of reusing the old login.
        a.session = null;
        a.sync(false, null);
    }

    /** Signs in when needed and fetches the subscribers off the main thread. */
    void sync(boolean force, Runnable onDone) {
        // The number is taken on the main thread before the job is queued, so applySync can
        // compare it with any sync started later.
        int request = ++syncRequest;
        String portal = prefs.getString("portal", ""), user = prefs.getString("username", "");
        // The settings and the password are read here, on the calling thread, before the work
        // moves to IO.
        String password = SecureStore.load(prefs);
        IO.execute(() -> {
            SasClient.SyncResult result = null;
            String error = null;
            try {
                // A session from an earlier sync is reused; only the first sync, or one after a
                // reset, logs in.
                if (session == null) session = SasClient.login(portal, user, password);
                result = SasClient.fetchSubscribers(session, force);
            } catch (Exception e) {
                // Only SessionExpiredException clears the session; other failures keep it for the
                // next try. A null message falls back to the exception's toString.
                if (e instanceof SasClient.SessionExpiredException) session = null;
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // The result is posted as a runnable that brings applySync back on the main thread,
            // together with a copy of the current list.
            ui.post(new SyncResultRun(this, request, onDone, force, error, result, portal, user, false, new ArrayList<>(subscribers)));
        });
    }

    /** Applies a sync on the main thread; a result of an older request than the newest is dropped. */
    static void applySync(MainActivity a, int request, Runnable onDone, boolean force, String error, SasClient.SyncResult result, String portal, String user, boolean retry, List previous) {
        // A result from an older request is dropped whole, and its onDone callback does not run.
        if (request != a.syncRequest) return;
        // On failure the subscriber list stays as it was, and onDone still runs below.
        if (error != null || result == null) {
            a.status.setText("Sign-in or sync failed: " + error);
        } else if (result.subscribers != null) {
            // the finance figures are throttled: a sync without them keeps the last ones
            if (result.balance != null) a.balance = result.balance;
            // Each figure is replaced only when the sync reported it, so a null leaves the last
            // known value.
            if (result.rewardPoints != null) a.rewardPoints = result.rewardPoints;
            if (result.cardsUnusedCount != null) a.cardsCount = result.cardsUnusedCount;
            a.lastSyncMs = System.currentTimeMillis();
            a.subscribers.clear();
            a.subscribers.addAll(result.subscribers);
            // The list itself is passed, so the order it leaves behind is the one that showList,
            // the row indices and the reminders see.
            SubscriberListLogic.expiredLast(a.subscribers);
            a.status.setText(a.subscribers.size() + " subscribers");
            a.showList();
        }
        if (onDone != null) onDone.run();
    }

    /**
     * names and labels are built once and shared by all row handlers; each handler keeps only its
     * own index into them.
     */
    void showList() {
        list.removeAllViews();
        String[] names = new String[subscribers.size()];
        String[] labels = new String[subscribers.size()];
        for (int i = 0; i < names.length; i++) {
            Subscriber s = subscribers.get(i);
            names[i] = s.username;
            labels[i] = s.name + " · " + s.profile + " · " + (s.expired() ? "expired " : "") + s.expiryRaw;
            TextView row = new TextView(this);
            row.setText(labels[i]);
            // Each handler gets the live list and a copy made now; onSubscriberRowClick reads from
            // the copy, so a later sync that refills the live list does not change which
            // subscriber a row opens.
            row.setOnClickListener(new SubscriberRowClick(this, names, labels, i, subscribers, new ArrayList<>(subscribers)));
            list.addView(row);
        }
    }

    /** A row of the subscriber list was tapped: shows that subscriber's details and actions. */
    static void onSubscriberRowClick(MainActivity a, String[] names, String[] labels, int index, List current, List shown, View v) {
        // An index outside the list given to the handler is ignored rather than thrown.
        if (index < 0 || index >= shown.size()) return;
        Subscriber s = (Subscriber) shown.get(index);
        a.status.setText(names[index] + "\n" + labels[index] + "\n" + s.phone);
        a.showSubscriber(s);
    }

    /** Sends one reminder's result back to the screen: counts the sent ones and lists each outcome. */
    static void showReminderResult(MainActivity a, String name, List results, AtomicInteger sent, int total, String error, Subscriber s) {
        // Each send posts its own result here, so the count grows one at a time: with 5 targets
        // and a second success the status reads "Reminders sent 2/5".
        if (error == null) sent.incrementAndGet();
        results.add(name + ": " + (error == null ? "sent" : error));
        a.status.setText("Reminders sent " + sent.get() + "/" + total + "\n" + String.join("\n", results));
    }

    /** Shows the outcome of one panel write (activate, extend, profile change, edit, create). */
    static void showWriteResult(MainActivity a, String result, int attempt, Subscriber s, List log, Prepared prepared, String error, String path, String title) {
        // For a create, s is the bare record built in createSubscriber, so only its username is
        // shown.
        String line = title + " " + (s == null ? "" : s.username) + ": " + (error == null ? "done" : error);
        log.add(line);
        a.status.setText(line);
        // after the resync the outcome stays on screen, the subscriber's details show the new state,
        // and an activation or extension is told to the subscriber over WhatsApp
        String notice = "user/activate".equals(path) ? WhatsAppLogic.ACTIVATION : "user/expiration".equals(path) ? WhatsAppLogic.EXTEND : null;
        // Only a successful write forces a resync; its callback runs after applySync has refilled
        // subscribers, so the match below finds the refreshed record.
        if (error == null) a.sync(true, () -> {
            a.status.setText(line + "\n" + a.status.getText());
            // Records are matched by id rather than by reference, because the sync replaced every
            // Subscriber object.
            for (Subscriber x : a.subscribers) if (s != null && x.id == s.id) {
                a.showSubscriber(x);
                if (notice == null) continue;
                Map<String, String> extra = new HashMap<>();
                // The price is taken from the write's own body; when it has no user_price, the
                // notice goes out without that value.
                Object price = prepared.body.get("user_price");
                if (price != null) extra.put("سعر-الاشتراك", price instanceof Number ? PackagePrices.formatIqd(((Number) price).doubleValue()) : String.valueOf(price));
                a.sendNotice(x, notice, extra, a.status);
            }
        });
    }

    /** A prepared panel write: its method, path and body. */
    static void runWrite(MainActivity a, Subscriber s, Prepared prepared, String title) {
        // A new log per write; showWriteResult adds the single outcome line to it.
        List<String> log = new ArrayList<>();
        IO.execute(() -> {
            String result = null, error = null;
            try {
                // The write runs on IO with whatever session the last sync left.
                result = SasClient.executeWrite(a.session, prepared.method, prepared.path, prepared.body);
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // The attempt count passed on is 1.
            a.ui.post(new WriteResultRun(a, result, 1, s, log, prepared, error, prepared.path, title));
        });
    }

    /** Subscriber action form submit: activates by the card PIN, or extends the expiry by the typed number of days. */
    static void onActivateOrExtend(MainActivity a, EditText pin, TextView out, double price, Subscriber s, EditText days, String[] labels, long[] ids, Switch byCard, View v) {
        Prepared w = new Prepared();
        w.method = "POST";
        // The switch decides the path: by card needs a PIN, otherwise the days field must hold a
        // positive whole number.
        if (byCard.isChecked()) {
            String code = pin.getText().toString().trim();
            if (code.isEmpty()) { out.setText("Enter the card PIN"); return; }
            w.path = "user/activate";
            w.body = SasClient.activateCardPayload(s.id, code, price, SasClient.newTransactionId());
        } else {
            int n;
            // Text that is not a number counts as 0, so "abc", "0" and "-3" are all refused as
            // invalid days.
            try { n = Integer.parseInt(days.getText().toString().trim()); } catch (NumberFormatException e) { n = 0; }
            if (n <= 0) { out.setText("Invalid number of days"); return; }
            w.path = "user/expiration";
            // The new expiry is computed from the current expiry, the days and now; a 30 in the
            // field extends by 30 days.
            w.body = SasClient.expirationPayload(s.id, SasClient.extendedExpiration(s.expiryMs, n, System.currentTimeMillis()));
        }
        // The title follows the switch as it is at submit time, which matches the path chosen
        // above.
        runWrite(a, s, w, byCard.isChecked() ? "Activate" : "Extend");
    }

    /** Edit form submit: sends the subscriber's current record with the new name, phone and address. */
    static void onEditSave(MainActivity a, EditText username, TextView out, String[] labels, EditText first, EditText last, EditText phone, EditText address, int[] picked, View v) {
        String u = username.getText().toString().trim();
        Subscriber target = null;
        // The loop does not stop at the first match, so the last subscriber with that exact
        // username is used.
        for (Subscriber s : a.subscribers) if (s.username.equals(u)) target = s;
        if (target == null) { out.setText("No subscriber named " + u); return; }
        Subscriber t = target;
        String f = first.getText().toString().trim(), l = last.getText().toString().trim();
        String p = phone.getText().toString().trim(), ad = address.getText().toString().trim();
        // The current record is fetched on IO; runWrite, called from this job, queues the write as
        // a further IO job, which runs after this one ends.
        IO.execute(() -> {
            Prepared w = new Prepared();
            w.method = "PUT";
            w.path = "user/" + t.id;
            try {
                Map<String, Object> record = SasClient.fetchUserRecord(a.session, t.id, t.username);
                record.put("address", ad); // the record's address wins in the full update, so the typed one goes into it
                w.body = SasClient.fullUpdateUserPayload(record, t.username, null, f, l, p, null, 0, 0, t.enabled, ad);
            } catch (Exception e) {
                // A failed fetch only shows its message; no write is queued.
                a.ui.post(() -> out.setText(e.getMessage()));
                return;
            }
            runWrite(a, t, w, "Edit");
        });
    }

    /** Tower device dialog save: checks the address and keeps the device in the settings. */
    static void onDeviceSave(MainActivity a, EditText name, EditText ip, TowerDevices.Device device, AlertDialog dialog, String[] types, EditText sshUser, EditText notes, String[] protocols, EditText snmpPort, int[] choices, EditText password, EditText snmpVersion, View v) {
        // Returns the address in its checked form, or null when it is not a valid IPv4; only the
        // checked form is stored.
        String valid = TowerDevices.validIpv4(ip.getText().toString());
        if (valid == null) { ip.setError("Invalid IP address"); return; }
        device.name = name.getText().toString().trim();
        device.ip = valid;
        // deviceDialog passes one-element type and protocol arrays and choices {0, 0}, so these
        // reads take the text put into the arrays just before the click.
        device.type = TowerDevices.normalizeType(types[choices[0]]);
        device.protocol = TowerDevices.normalizeProtocol(protocols[choices[1]]);
        device.sshUser = sshUser.getText().toString().trim();
        device.notes = notes.getText().toString().trim();
        // A port field that is not a number falls back to 161.
        try { device.snmpPort = Integer.parseInt(snmpPort.getText().toString().trim()); } catch (NumberFormatException e) { device.snmpPort = 161; }
        // Only "1" selects version 1; any other text gives 2.
        device.snmpVersion = "1".equals(snmpVersion.getText().toString().trim()) ? 1 : 2;
        // The device object is changed in place before the save, so if the save below throws, the
        // object holds the new values while prefs keep the old ones.
        device.updatedAtMs = System.currentTimeMillis();
        try {
            // The secret is replaced only when a password is typed, so a blank field keeps the
            // kept one.
            if (!password.getText().toString().isEmpty()) SecureStore.saveDeviceSecret(a.prefs, "device_" + device.id, password.getText().toString());
            List<TowerDevices.Device> all = TowerDevices.parseArray(new JSONArray(a.prefs.getString("devices", "[]")));
            // Removing by id and then adding replaces an edited device, which moves to the end of
            // the list, and appends a new one.
            all.removeIf(d -> d.id.equals(device.id));
            all.add(device);
            a.saveDevices(all);
        } catch (Exception e) {
            a.status.setText("Could not save the device: " + e.getMessage());
            return;
        }
        a.status.setText("Saved " + device.name + " (" + device.ip + ")");
        // Dismissing runs the dialog's dismiss listener, which rebuilds the Towers screen; after
        // an invalid IP the method returns above and the dialog stays open.
        dialog.dismiss();
    }

    /** Gateway screen: reads the gateway's status and shows it. */
    static void showGatewayStatus(MainActivity a, Button link, Button unlink, EditText phone, TextView state, TextView queue, TextView qr) {
        // The URL and key are read on the main thread before the job is queued.
        String base = a.prefs.getString("gateway", ""), key = a.gatewayKey();
        IO.execute(() -> {
            String text, counts = "";
            boolean connected = false;
            try {
                GatewayClient.Status st = GatewayClient.status(base, key);
                connected = st.connected;
                text = (st.connected ? "Connected " : "Not connected ") + st.phone;
                counts = "queued " + st.queued + ", sent today " + st.sentToday;
            } catch (Exception e) {
                text = e.getMessage();
            }
            // Effectively final copies for the lambda; on failure the counts stay "" and connected
            // stays false.
            String shown = text, shownCounts = counts;
            boolean on = connected;
            a.ui.post(() -> {
                state.setText(shown);
                queue.setText(shownCounts);
                // Link is enabled only while not connected and Unlink only while connected, so
                // after an error Link is on and Unlink off.
                link.setEnabled(!on);
                unlink.setEnabled(on);
            });
        });
    }

    /** Gateway screen: starts a QR link for the typed phone and shows the QR text. */
    static void startGatewayLink(MainActivity a, Button link, Button unlink, EditText phone, TextView state, TextView queue, TextView qr) {
        String base = a.prefs.getString("gateway", ""), key = a.gatewayKey();
        String number = phone.getText().toString().trim();
        // An empty number stops here, before any network call.
        if (number.isEmpty()) { state.setText("Enter the phone number"); return; }
        IO.execute(() -> {
            String text;
            try {
                GatewayClient.QrResult r = GatewayClient.startQrLink(base, key, number);
                text = r.qr;
            } catch (Exception e) {
                text = e.getMessage();
            }
            String shown = text;
            // Only the QR view is updated; a failure message also lands in that view.
            a.ui.post(() -> qr.setText(shown));
        });
    }

    /** Shows a subscriber's package price and fee. */
    static void showPrice(MainActivity a, TextView total, TextView count, Subscriber s, Double price, TextView priceView, Double fee, int rank) {
        // A null price is shown as missing for the subscriber's profile rather than as a number.
        priceView.setText(price == null ? "no price for " + s.profile : s.profile + ": " + PackagePrices.formatIqd(price));
        // Null values count as 0, so price 25000 with no fee shows "25000.0", as String.valueOf
        // prints a double.
        double sum = (price == null ? 0 : price) + (fee == null ? 0 : fee);
        total.setText(String.valueOf(sum));
        count.setText(String.valueOf(rank));
    }

    /** Reads a whole response body as UTF-8. */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1; the stream is not closed here.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        // The bytes are decoded once at the end, so a multi-byte character split across two reads
        // comes out whole.
        return out.toString(StandardCharsets.UTF_8.name());
    }

    // ==== screens: subscribers ====
    static final int VOICE_REQUEST = 7101;
    /**
     * The search field that the next speech result is written into; it is set when Speak is
     * tapped.
     */
    EditText voiceTarget;

    /** Subscribers screen: sync, search by typed or spoken text, create a subscriber. */
    void showSubscribers() {
        LinearLayout s = openScreen("Subscribers");
        // A forced sync from this screen; its result replaces the list the search works on.
        button(s, "Sync", v -> { status.setText("Syncing…"); sync(true, null); });
        EditText query = field(s, "search", "");
        button(s, "Search", v -> showMatches(query.getText().toString()));
        EditText heard = field(s, "spoken text", "");
        // The text in the spoken-text field goes through the same cleaning as recognized speech
        // before the search.
        button(s, "Voice search", v -> voiceSearch(query, heard.getText().toString()));
        button(s, "Speak", v -> {
            // The target is set before the recognizer starts, because the answer arrives later in
            // onActivityResult.
            voiceTarget = query;
            try {
                startActivityForResult(speechIntent(), VOICE_REQUEST);
            } catch (ActivityNotFoundException e) {
                status.setText("No speech recognizer on this device");
            }
        });
        text(s, "New subscriber");
        EditText user = field(s, "new username", ""), pass = field(s, "new password", "");
        EditText first = field(s, "first name", ""), last = field(s, "last name", "");
        EditText phone = field(s, "phone", ""), profile = field(s, "profile (empty: the first)", "");
        TextView out = text(s, "");
        button(s, "Create", v -> createSubscriber(user, pass, first, last, phone, profile, out));
    }

    /** The speech recognizer's request: free-form Iraqi Arabic, for the search and the assistant. */
    static Intent speechIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-IQ");
    }

    /** The speech recognizer's answer (onActivityResult hands it here): searches for the first recognized text. */
    void voiceResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult forwards every result to both voice handlers, so the request code picks
        // the one that asked.
        if (requestCode != VOICE_REQUEST || resultCode != RESULT_OK || data == null || voiceTarget == null) return;
        List<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the recognizer's first guess is used.
        if (heard != null && !heard.isEmpty()) voiceSearch(voiceTarget, heard.get(0));
    }

    /** Turns recognized speech into the search text and searches. */
    void voiceSearch(EditText query, String heard) {
        // The cleaned text is written into the search field, so the field shows what was actually
        // searched.
        String q = VoiceQuery.clean(heard);
        query.setText(q);
        showMatches(q);
    }

    /** Lists the subscribers whose name, username or phone match the query, expired last. */
    void showMatches(String query) {
        List<Subscriber> shown = new ArrayList<>();
        // A subscriber is kept when SearchText.matches accepts the query for its name with
        // username and its phone.
        for (Subscriber x : subscribers) if (SearchText.matches(x.name + " " + x.username, x.phone, x.phone, query)) shown.add(x);
        list.removeAllViews();
        String[] names = new String[shown.size()], labels = new String[shown.size()];
        for (int i = 0; i < names.length; i++) {
            Subscriber x = shown.get(i);
            names[i] = x.username;
            labels[i] = x.name + " · " + x.profile + " · " + (x.expired() ? "expired " : "") + x.expiryRaw;
            TextView row = text(list, labels[i]);
            // Row handlers read from shown, so an index refers to the filtered list, not to the
            // full one.
            row.setOnClickListener(new SubscriberRowClick(this, names, labels, i, subscribers, shown));
        }
        // The status counts the matches against all synced subscribers, e.g. "3 of 120 match".
        status.setText(shown.size() + " of " + subscribers.size() + " match \"" + query.trim() + "\"");
    }

    /** One subscriber's details and actions. */
    void showSubscriber(Subscriber s) {
        LinearLayout d = openScreen(s.name + " (" + s.username + ")");
        // The debt line is added only when the total is not 0.
        double debt = debtOf(s);
        text(d, s.profile + " · " + (s.expired() ? "expired " : "expires ") + s.expiryRaw + "\n" + s.phone + " · " + s.address
                + (s.online ? "\nonline " + s.sessionIp + " · " + SubscriberListLogic.sessionDurationLabel(s.sessionSeconds) : "") + (debt != 0 ? "\ndebt " + PackagePrices.formatIqd(debt) : ""));
        TextView out = text(d, "");
        // Created now but added only at the end, so the journal appears below the fields and
        // buttons.
        TextView journal = new TextView(this);
        // Added now while empty, so the action form, built later on the main thread, appears right
        // under out.
        LinearLayout act = new LinearLayout(this);
        act.setOrientation(LinearLayout.VERTICAL);
        d.addView(act);
        TextView priceView = new TextView(this), total = new TextView(this), units = new TextView(this);
        // One IO job fetches the activation data, posts the price and the form, then fetches the
        // journal; the journal waits for the activation fetch.
        IO.execute(() -> {
            Double price = null;
            try {
                JSONObject data = SasClient.fetchActivationData(session, s.id);
                if (data.has("price")) price = data.optDouble("price");
            } catch (Exception e) {
                String m = e.getMessage();
                ui.post(() -> out.setText(m));
            }
            // the activation's price is the price book's sale price when one is set, else the panel's
            Double chosen = PackagePrices.activationDefaultPrice(PackagePrices.salePrice(prices(), s.profile), price);
            ui.post(new PriceShowRun(this, total, units, s, chosen, priceView, null, 1));
            // A null price becomes 0 for the form, so a renewal then costs 0 per unit.
            double p = chosen == null ? 0 : chosen;
            // Posted after PriceShowRun, so priceView already has its text when actionForm adds
            // it.
            ui.post(() -> actionForm(act, out, s, p, priceView));
            StringBuilder j = new StringBuilder("Journal");
            try {
                for (JSONObject e : SasClient.fetchJournal(session, s.id))
                    j.append('\n').append(e.optString("created_at")).append(" · ").append(e.optString("operation")).append(" · ").append(e.optString("description"));
            } catch (Exception e) {
                j.append(": ").append(e.getMessage());
            }
            ui.post(() -> journal.setText(j));
        });
        // Profile buttons appear only when a sync has filled the profile cache.
        if (session != null && session.profilesCache != null) {
            for (SasClient.Profile p : session.profilesCache) {
                // No button is made for the profile the subscriber already has.
                if (p.name.equals(s.profile)) continue;
                button(d, "Change profile to " + p.name, v -> {
                    Prepared w = new Prepared();
                    w.method = "POST";
                    w.path = "user/changeProfile";
                    w.body = SasClient.changeProfilePayload(s.id, p.id, "immediate");
                    runWrite(this, s, w, "Change profile");
                });
            }
        }
        EditText user = field(d, "username", s.username);
        // Disabled because onEditSave finds the subscriber by this field's text.
        user.setEnabled(false);
        EditText first = field(d, "first name", s.firstname), last = field(d, "last name", s.lastname);
        EditText phone = field(d, "phone", s.phone), address = field(d, "address", s.address);
        // The labels and picked arrays are made here just for this handler.
        button(d, "Save", new EditSaveClick(this, user, out, new String[]{s.username}, first, last, phone, address, new int[]{0}));
        button(d, "Show password", v -> {
            out.setText("Looking up the password…");
            IO.execute(() -> {
                String t;
                try {
                    // A lookup that finds no password returns its diagnostic text instead, which
                    // is shown in its place.
                    SasClient.PasswordResult r = SasClient.fetchSubscriberPassword(session, s.id, s.username);
                    t = r.password != null ? "Password: " + r.password : "Password not found\n" + r.diagnostic;
                } catch (Exception e) {
                    t = e.getMessage();
                }
                String shown = t;
                ui.post(() -> out.setText(shown));
            });
        });
        d.addView(journal);
    }

    /** Activation by card PIN, extension by days, and renewal from the balance at the panel's price. */
    void actionForm(LinearLayout act, TextView out, Subscriber s, double price, TextView priceView) {
        // This is the view that PriceShowRun fills, so the form shows the price it will use.
        act.addView(priceView);
        Switch byCard = new Switch(this);
        byCard.setText("by card");
        act.addView(byCard);
        EditText pin = field(act, "card PIN", ""), days = field(act, "days (extend) or units (renew)", "");
        // The price is fixed when the form is built; a later price change needs the subscriber
        // opened again.
        button(act, "Activate / extend", new ActivateClick(this, pin, out, price, s, days, new String[0], new long[]{s.id}, byCard));
        button(act, "Renew from balance", v -> {
            int n;
            // The days field doubles as the unit count here; the amount is price times units, so
            // 25,000 for 2 units sends 50,000.
            try { n = Integer.parseInt(days.getText().toString().trim()); } catch (NumberFormatException e) { n = 0; }
            if (n <= 0) { out.setText("Invalid number of units"); return; }
            Prepared w = new Prepared();
            w.method = "POST";
            w.path = "user/activate";
            w.body = SasClient.activateFormPayload("credit", "", s.id, n, price * n, "", 1, SasClient.newTransactionId());
            runWrite(this, s, w, "Renew");
        });
    }

    /** Creates a subscriber under the signed-in manager with the named (or the first) profile. */
    void createSubscriber(EditText user, EditText pass, EditText first, EditText last, EditText phone, EditText profile, TextView out) {
        // The password is taken as typed; the other fields are trimmed.
        String u = user.getText().toString().trim(), pw = pass.getText().toString(), wanted = profile.getText().toString().trim();
        if (u.isEmpty() || pw.isEmpty()) { out.setText("Username and password are required"); return; }
        // The session is checked at tap time; the IO job below uses the field as it then stands.
        if (session == null) { out.setText("Sign in first"); return; }
        // The texts are read on the main thread before the job runs.
        String f = first.getText().toString(), l = last.getText().toString(), ph = phone.getText().toString(), me = prefs.getString("username", "");
        IO.execute(() -> {
            try {
                long profileId = 0, parentId = 0;
                for (SasClient.Profile p : SasClient.fetchProfiles(session)) {
                    // With no profile named, the first profile with a non-zero id is taken and
                    // later ones are skipped; with a name, the last case-insensitive match wins.
                    if (wanted.isEmpty() ? profileId == 0 : p.name.equalsIgnoreCase(wanted)) profileId = p.id;
                }
                for (SasClient.Profile m : SasClient.fetchManagers(session)) {
                    // The first manager is taken, then replaced by any whose name equals the
                    // signed-in username ignoring case.
                    if (parentId == 0 || m.name.equalsIgnoreCase(me)) parentId = m.id;
                }
                // A missing profile is reported through the catch below; a parentId of 0 is not
                // checked.
                if (profileId == 0) throw new Exception("No profile named " + wanted);
                Prepared w = new Prepared();
                w.method = "POST";
                w.path = "user";
                w.body = SasClient.createUserPayload(u, pw, profileId, parentId, f, l, ph, "");
                // A bare record carrying only the username, so the outcome line and the resync
                // callback have a subscriber to name.
                Subscriber created = new Subscriber();
                created.username = u;
                runWrite(this, created, w, "Create");
            } catch (Exception e) {
                String m = e.getMessage();
                ui.post(() -> out.setText(m));
            }
        });
    }

    /** Card series and their cards: unused first, with PINs. */
    void showCards() {
        LinearLayout c = openScreen("Card series and cards");
        TextView out = text(c, session == null ? "Sign in first" : "Loading…");
        // Without a session the screen shows the sign-in message and stops.
        if (session == null) return;
        IO.execute(() -> {
            StringBuilder b = new StringBuilder();
            try {
                List<SasClient.CardSeries> series = SasClient.fetchCardSeries(session);
                for (SasClient.CardSeries v : series) {
                    // One line per series: name, profile, value, unused count out of quantity, and
                    // a flag when the series cannot be used.
                    b.append(v.series).append(" · ").append(v.profile).append(" · ").append(PackagePrices.formatIqd(v.value))
                            .append(" · unused ").append(v.unused()).append('/').append(v.qty).append(v.usable() ? "" : " · not usable").append('\n');
                }
                // The cards are fetched for the series just listed.
                for (SasClient.SasCard k : SasClient.fetchCards(session, series)) {
                    b.append(k.serial).append(" · PIN ").append(k.pin).append(k.used() ? " · used by " + k.usedBy + " " + k.usedAt : "").append('\n');
                }
            } catch (Exception e) {
                b.append(e.getMessage());
            }
            // trim drops the trailing newline of the last line.
            ui.post(() -> out.setText(b.toString().trim()));
        });
    }
    // ==== end subscribers ====

    // ==== screens: messaging ====
    /** The price book: PackagePrices' entries kept in the settings. */
    Map<String, PackagePrices.Entry> prices() {
        // Any failure, a corrupt entry included, gives an empty price book rather than an
        // exception.
        try { return PackagePrices.decode(jsonMap(new JSONObject(prefs.getString("prices", "{}")))); }
        catch (Exception e) { return new LinkedHashMap<>(); }
    }

    /** Package prices: an alias, a cost and a sale price per panel profile, kept in the settings through PackagePrices. */
    void showPrices() {
        LinearLayout p = openScreen("Prices");
        Map<String, PackagePrices.Entry> saved = prices();
        TextView out = text(p, "");
        List<String> names = new ArrayList<>();
        if (session != null && session.profilesCache != null) for (SasClient.Profile pr : session.profilesCache) names.add(pr.name);
        // Without profiles from a sync there is nothing to price, so the form is not built.
        if (names.isEmpty()) { out.setText("Sync the subscribers first to load the profiles"); return; }
        List<EditText> fields = new ArrayList<>(), costs = new ArrayList<>(), aliases = new ArrayList<>();
        StringBuilder shown = new StringBuilder();
        for (String n : names) {
            Double sale = PackagePrices.salePrice(saved, n), cost = PackagePrices.costPrice(saved, n);
            PackagePrices.Entry entry = PackagePrices.find(saved, n);
            Double profit = PackagePrices.profit(entry);
            aliases.add(field(p, "alias for " + n, entry == null ? "" : entry.alias));
            // The formatted value has its commas removed so the field holds a plain number: 25,000
            // is shown as 25000.
            costs.add(field(p, "cost price for " + n, cost == null ? "" : PackagePrices.formatIqd(cost).replace(",", "")));
            fields.add(field(p, "sale price for " + n, sale == null ? "" : PackagePrices.formatIqd(sale).replace(",", "")));
            shown.append(PackagePrices.displayName(saved, n)).append(": ").append(sale == null ? "no price" : PackagePrices.formatIqd(sale) + " IQD")
                    .append(profit == null ? "" : " · profit " + PackagePrices.formatIqd(profit)).append('\n');
        }
        out.setText(shown.toString().trim());
        button(p, "Save prices", v -> {
            // A bad field stops the save before anything is written to prefs; entries earlier in
            // the loop have been changed in memory only.
            for (int i = 0; i < names.size(); i++) {
                PackagePrices.Parsed r = PackagePrices.parseInput(fields.get(i).getText().toString());
                PackagePrices.Parsed c = PackagePrices.parseInput(costs.get(i).getText().toString());
                if (!r.ok || !c.ok) { out.setText("Invalid price for " + names.get(i)); return; }
                PackagePrices.Entry e = PackagePrices.find(saved, names.get(i));
                // A profile without an entry gets one under PackagePrices.key of its name.
                if (e == null) { e = new PackagePrices.Entry(); e.official = names.get(i); saved.put(PackagePrices.key(names.get(i)), e); }
                e.sale = r.value;
                e.cost = c.value;
                e.alias = aliases.get(i).getText().toString().trim();
            }
            prefs.edit().putString("prices", new JSONObject(PackagePrices.encode(saved)).toString()).apply();
            // Rebuilding the screen reads the saved book back, so the summary shows the stored
            // values.
            showPrices();
        });
    }

    /**
     * Nested objects are converted recursively and JSONObject.NULL becomes null; arrays stay
     * JSONArray. Key order follows the JSON object's key iteration.
     */
    static Map<String, Object> jsonMap(JSONObject o) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Iterator<String> i = o.keys(); i.hasNext(); ) {
            String k = i.next();
            Object v = o.get(k);
            m.put(k, v instanceof JSONObject ? jsonMap((JSONObject) v) : v == JSONObject.NULL ? null : v);
        }
        return m;
    }

    /** Debt import: pasted "name amount" lines matched to the synced subscribers. */
    void showDebtImport() {
        LinearLayout p = openScreen("Debt import");
        EditText pasted = field(p, "pasted debts (name amount per line)", "");
        pasted.setSingleLine(false);
        pasted.setMinLines(4);
        TextView out = text(p, "");
        // A one-element holder shared by the two lambdas: Import uses the last Match result, not
        // whatever text is in the field at that moment.
        DebtImport.Result[] matched = new DebtImport.Result[1];
        button(p, "Match", v -> {
            List<DebtImport.Candidate> cands = new ArrayList<>();
            Map<String, List<Double>> local = localDebts();
            // Each candidate carries its current local outstanding debt, which existingWarnings
            // can report.
            for (Subscriber s : subscribers) cands.add(new DebtImport.Candidate(s.username, s.name, s.firstname, s.lastname, DebtImport.outstanding(local, s.username)));
            DebtImport.Result r = DebtImport.analyze(pasted.getText().toString(), cands);
            matched[0] = r;
            StringBuilder b = new StringBuilder("Matched " + r.count(DebtImport.Status.MATCHED) + " of " + r.lines.size()
                    + ", total " + PackagePrices.formatIqd(r.matchedTotal()));
            for (DebtImport.Line l : r.lines)
                b.append('\n').append(l.lineNo).append(". ").append(l.name).append(" ").append(l.amount == null ? "" : PackagePrices.formatIqd(l.amount))
                        .append(" → ").append(l.matched != null ? l.matched.username : l.status + (l.reason.isEmpty() ? "" : " (" + l.reason + ")"));
            for (Map.Entry<String, Double> w : DebtImport.existingWarnings(r).entrySet())
                b.append('\n').append(w.getKey()).append(" already owes ").append(PackagePrices.formatIqd(w.getValue()));
            out.setText(b.toString());
        });
        button(p, "Import", v -> {
            DebtImport.Result r = matched[0];
            if (r == null || r.count(DebtImport.Status.MATCHED) == 0) { out.setText("Match a paste first"); return; }
            // A copy, because the set that prefs returns must not be changed in place.
            Set<String> imported = new HashSet<>(prefs.getStringSet("debtImports", new HashSet<>()));
            // add returns false when the paste's fingerprint is already there, so the same paste
            // cannot be imported twice.
            if (!imported.add(r.fingerprint())) { out.setText("This paste was already imported"); return; }
            Map<String, List<Double>> local = localDebts();
            // The matched amounts are added to the local debts, and the fingerprint is recorded
            // only after they are saved.
            int n = DebtImport.applyMatched(local, r);
            saveLocalDebts(local);
            prefs.edit().putStringSet("debtImports", imported).apply();
            out.setText("Imported " + n + " debts, total " + PackagePrices.formatIqd(r.matchedTotal()));
        });
    }

    /** The locally kept debts: DebtImport's amounts per lowercased username, kept in the settings. */
    Map<String, List<Double>> localDebts() {
        // A parse error part-way returns the users read so far.
        Map<String, List<Double>> m = new HashMap<>();
        try {
            JSONObject o = new JSONObject(prefs.getString("localDebts", "{}"));
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String u = k.next();
                List<Double> amounts = new ArrayList<>();
                for (int i = 0; i < o.getJSONArray(u).length(); i++) amounts.add(o.getJSONArray(u).getDouble(i));
                m.put(u, amounts);
            }
        } catch (JSONException ignored) { }
        return m;
    }

    /**
     * Each user becomes a JSON array of amounts; the whole map replaces the "localDebts" entry.
     */
    void saveLocalDebts(Map<String, List<Double>> m) {
        JSONObject o = new JSONObject();
        try { for (Map.Entry<String, List<Double>> e : m.entrySet()) o.put(e.getKey(), new JSONArray(e.getValue())); }
        catch (JSONException ignored) { }
        prefs.edit().putString("localDebts", o.toString()).apply();
    }

    /** A subscriber's debt: the panel's loan balance and the locally kept debt. */
    double debtOf(Subscriber s) {
        return debtOf(s, localDebts());
    }

    /** The same, with the locally kept debts already read (a loop over the subscribers reads them once). */
    double debtOf(Subscriber s, Map<String, List<Double>> local) {
        // The panel's debt plus the local outstanding amount, so a local collect lowers the total
        // shown.
        return s.debt + DebtImport.outstanding(local, s.username);
    }

    /** Reminders: expiring/expired and debt reminders sent over the messaging gateway. */
    void showReminders() {
        LinearLayout p = openScreen("Reminders");
        long now = System.currentTimeMillis();
        List<ExpiryReminders.Sub> subs = new ArrayList<>();
        for (Subscriber s : subscribers) subs.add(new ExpiryReminders.Sub(s.username, s.expiryMs, s.enabled));
        // A copy of the sent keys; ExpiryReminders.due uses it to skip reminders already sent.
        Set<String> sentKeys = new HashSet<>(prefs.getStringSet("reminderKeys", new HashSet<>()));
        List<ExpiryReminders.Event> due = ExpiryReminders.due(subs, now, sentKeys, true, true);
        List<Subscriber> targets = new ArrayList<>();
        List<String> messages = new ArrayList<>(), keys = new ArrayList<>();
        for (ExpiryReminders.Event e : due)
            for (Subscriber s : subscribers) if (s.username.equalsIgnoreCase(e.username)) {
                targets.add(s);
                keys.add(e.key);
                messages.add(reminderText(e.type == ExpiryReminders.EXPIRED ? WhatsAppLogic.EXPIRED : WhatsAppLogic.PRE_EXPIRY, s, now));
            }
        Map<String, List<Double>> local = localDebts();
        for (Subscriber s : subscribers) {
            double debt = debtOf(s, local);
            // A debt reminder is added only when due for that user and the user is not already a
            // target; its key is null.
            if (debt > 0 && WhatsAppLogic.debtReminderDue(debt, prefs.getLong("debtReminder_" + s.username, 0), now, 7) && !targets.contains(s)) {
                targets.add(s);
                keys.add(null);
                messages.add(reminderText(WhatsAppLogic.DEBT_REMINDER, s, now));
            }
        }
        StringBuilder b = new StringBuilder(targets.size() + " reminders due");
        for (int i = 0; i < targets.size(); i++) b.append('\n').append(targets.get(i).username).append(" (").append(targets.get(i).phone).append(")");
        text(p, b.toString());
        button(p, "Send reminders", v -> {
            // Disabled to stop a second send of the same batch; it stays disabled until the screen
            // is rebuilt.
            v.setEnabled(false);
            List<String> results = new ArrayList<>();
            AtomicInteger sent = new AtomicInteger();
            int total = targets.size();
            for (int i = 0; i < total; i++) {
                Subscriber s = targets.get(i);
                String msg = messages.get(i), sentKey = keys.get(i);
                // Each reminder is its own IO job, so they run one after another and each posts
                // its own result.
                IO.execute(() -> {
                    String error = null;
                    try {
                        // The message id is built from username, expiry and the message's hash.
                        sendWhatsApp(s, msg, s.username + "|" + s.expiryMs + "|" + msg.hashCode());
                        // a sent reminder is recorded so that it is not due again; a failed one stays due
                        if (sentKey == null) prefs.edit().putLong("debtReminder_" + s.username, System.currentTimeMillis()).apply();
                        else {
                            // The keys are read again from prefs inside each job, so keys recorded
                            // by earlier jobs of the same batch are kept; prune then drops old
                            // ones.
                            Set<String> recorded = ExpiryReminders.prune(prefs.getStringSet("reminderKeys", new HashSet<>()), System.currentTimeMillis());
                            recorded.add(sentKey);
                            prefs.edit().putStringSet("reminderKeys", recorded).apply();
                        }
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                    ui.post(new ReminderResultRun(this, s.username, results, sent, total, error, s));
                });
            }
        });
    }

    String reminderText(String type, Subscriber s, long now) {
        return reminderText(type, s, now, new HashMap<>());
    }

    /** A WhatsApp message of the given type (WhatsAppLogic's template) with the subscriber's values and the given extra ones. */
    String reminderText(String type, Subscriber s, long now, Map<String, String> extra) {
        // Every key of the sample values starts as "", so a placeholder without a real value
        // renders empty instead of showing sample text.
        Map<String, String> vals = WhatsAppLogic.sampleValues();
        Map<String, String> mine = new HashMap<>();
        for (String k : vals.keySet()) mine.put(k, "");
        // The raw expiry is split at spaces: the first part is the date and the second the time;
        // without a space the time is "".
        String[] expiry = s.expiryRaw.split(" ");
        mine.put("الاسم", s.name.isEmpty() ? s.username : s.name);
        // The English alias key takes the same value as the Arabic name key.
        mine.put("name", mine.get("الاسم"));
        mine.put("يوزرنيم", s.username);
        mine.put("نوع-الاشتراك", s.profile);
        mine.put("تاريخ-انتهاء-الاشتراك", expiry[0]);
        mine.put("ساعة-انتهاء-الاشتراك", expiry.length > 1 ? expiry[1] : "");
        mine.put("الديون-الكلية", PackagePrices.formatIqd(debtOf(s)));
        mine.put("الدين", mine.get("الديون-الكلية"));
        mine.put("التاريخ", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)));
        mine.put("العملة", "IQD");
        // Extra values go in last, so they override the subscriber's own values.
        mine.putAll(extra);
        return WhatsAppLogic.render(WhatsAppLogic.defaultTemplate(type), mine);
    }

    /** Sends the subscriber one WhatsApp message of the given type through the gateway, off the main thread; the outcome is added to out. */
    void sendNotice(Subscriber s, String type, Map<String, String> extra, TextView out) {
        IO.execute(() -> {
            long now = System.currentTimeMillis();
            String shown;
            try {
                // The message id is built from the type, username and now.
                sendWhatsApp(s, reminderText(type, s, now, extra), WhatsAppLogic.expiryKey(type, s.username, now));
                shown = s.username + ": " + WhatsAppLogic.typeLabel(type) + " sent";
            } catch (Exception e) {
                shown = s.username + ": " + WhatsAppLogic.typeLabel(type) + ": " + e.getMessage();
            }
            String line = shown;
            // The outcome is appended to out as a new line, keeping what was there.
            ui.post(() -> out.setText(out.getText() + "\n" + line));
        });
    }

    /** Sends one WhatsApp message to the subscriber's phone through the gateway of the settings (off the main thread). */
    void sendWhatsApp(Subscriber s, String msg, String idKey) throws Exception {
        // A phone that normalizePhone cannot use stops here, before the gateway is called.
        String to = WhatsAppLogic.normalizePhone(s.phone);
        if (to == null || to.isEmpty()) throw new Exception("no valid phone");
        GatewayClient.send(prefs.getString("gateway", ""), gatewayKey(), to, msg, idKey);
    }

    /** The gateway's key, kept by SecureStore for the gateway URL of the settings. */
    String gatewayKey() {
        // The key is looked up for the gateway URL now in the settings, so changing the URL
        // without typing a new key finds no key.
        return SecureStore.loadGatewaySecret(prefs, "gatewayKey", prefs.getString("gateway", ""));
    }

    /** Messaging gateway: health, QR link, status, test message, unlink. */
    void showGateway() {
        LinearLayout p = openScreen("Gateway");
        EditText phone = field(p, "phone", prefs.getString("phone", ""));
        TextView state = text(p, "URL and key: the settings form"), queue = text(p, ""), qr = text(p, "");
        // Holds the Link and Unlink buttons so the status runnables can reach both, though Unlink
        // is made after Link's handler.
        Button[] b = new Button[2];
        button(p, "Health", v -> {
            String base = prefs.getString("gateway", "");
            IO.execute(() -> {
                String r;
                try { r = "Gateway up (" + GatewayClient.health(base) + " ms)"; } catch (Exception e) { r = e.getMessage(); }
                String shown = r;
                ui.post(() -> state.setText(shown));
            });
        });
        // Run directly on the main thread; startGatewayLink hands the network call to IO itself.
        b[0] = button(p, "Link", v -> new GatewayLinkRun(this, b[0], b[1], phone, state, queue, qr).run());
        button(p, "Link by code", v -> {
            String base = prefs.getString("gateway", ""), k = gatewayKey(), number = WhatsAppLogic.normalizePhone(phone.getText().toString());
            if (number == null || number.isEmpty()) { state.setText("Enter the phone number"); return; }
            IO.execute(() -> {
                String r;
                try {
                    GatewayClient.LinkResult l = GatewayClient.link(base, k, number);
                    // A pairing code, when the gateway gives one, is shown instead of the QR text.
                    r = l.pairingCode.isEmpty() ? l.qr : "Pairing code: " + l.pairingCode;
                } catch (Exception e) {
                    r = e.getMessage();
                }
                String shown = r;
                ui.post(() -> qr.setText(shown));
            });
        });
        button(p, "Status", v -> new GatewayStatusRun(this, b[0], b[1], phone, state, queue, qr).run());
        button(p, "Test message", v -> {
            String base = prefs.getString("gateway", ""), k = gatewayKey();
            String to = WhatsAppLogic.normalizePhone(phone.getText().toString());
            if (to == null || to.isEmpty()) { state.setText("Enter the phone number"); return; }
            IO.execute(() -> {
                String r;
                try { GatewayClient.test(base, k, to); r = "Test message sent to " + to; } catch (Exception e) { r = e.getMessage(); }
                String shown = r;
                ui.post(() -> state.setText(shown));
            });
        });
        b[1] = button(p, "Unlink", v -> {
            String base = prefs.getString("gateway", ""), k = gatewayKey();
            IO.execute(() -> {
                String r = null;
                try { GatewayClient.unlink(base, k); } catch (Exception e) { r = e.getMessage(); }
                String err = r;
                // After a successful unlink the status is read again, which updates the buttons.
                ui.post(() -> { if (err != null) state.setText(err); else new GatewayStatusRun(this, b[0], b[1], phone, state, queue, qr).run(); });
            });
        });
    }

    /** Assistant: typed or spoken questions about the synced subscribers. */
    static final int ASSISTANT_VOICE_REQUEST = 7102;
    /**
     * The field that shows the recognized question, filled by assistantVoiceResult.
     */
    EditText assistantSpoken;
    TextView assistantOut;

    void showAssistant() {
        LinearLayout p = openScreen("Assistant");
        EditText q = field(p, "question", "");
        // Replaced each time the screen opens; commands and notices write their results into it.
        assistantOut = text(p, "");
        button(p, "Ask", v -> askAssistant(q.getText().toString()));
        assistantSpoken = field(p, "spoken question", "");
        button(p, "Speak", v -> {
            try {
                startActivityForResult(speechIntent(), ASSISTANT_VOICE_REQUEST);
            } catch (Exception e) {
                assistantOut.setText("No speech recognizer: " + e.getMessage());
            }
        });
    }

    void assistantVoiceResult(int requestCode, int resultCode, Intent data) {
        // Same request check as voiceResult, since both handlers get every result.
        if (requestCode != ASSISTANT_VOICE_REQUEST || resultCode != RESULT_OK || data == null || assistantSpoken == null) return;
        List<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (heard == null || heard.isEmpty()) return;
        assistantSpoken.setText(heard.get(0));
        askAssistant(heard.get(0));
    }

    void askAssistant(String question) {
        if (question.trim().isEmpty()) { assistantOut.setText("Type or say a question"); return; }
        // Commands are checked first; only text that parses as no command is treated as a
        // question.
        AssistantCommands.Command c = AssistantCommands.parse(question, assistantContext != null);
        if (c.type != AssistantCommands.Type.NONE) { assistantOut.setText(assistantCommand(c)); return; }
        AssistantLogic.Context ctx = new AssistantLogic.Context();
        Map<String, List<Double>> local = localDebts();
        // The answer works on a snapshot built here from the subscribers, local debts and dish
        // readings.
        for (Subscriber s : subscribers) {
            AssistantLogic.Sub a = new AssistantLogic.Sub();
            a.username = s.username; a.name = s.name; a.profile = s.profile; a.phone = s.phone;
            a.expiryMs = s.expiryMs; a.enabled = s.enabled; a.online = s.online; a.sessionSeconds = s.sessionSeconds;
            a.debt = debtOf(s, local); a.trafficDownBytes = s.trafficDownBytes; a.trafficUpBytes = s.trafficUpBytes;
            // The dish fields are set only for subscribers read in the last dish alerts run.
            DeviceMonitor.Metrics m = dishReadings.get(s.username);
            if (m != null) { a.signalDbm = m.signalDbm; a.ccqPercent = m.ccqPercent; a.lanMbps = m.lanMbps; a.readingAtMs = dishReadAtMs; }
            ctx.subs.add(a);
        }
        ctx.balance = balance;
        ctx.points = rewardPoints;
        ctx.cardsCount = cardsCount;
        ctx.lastSyncMs = lastSyncMs;
        AssistantLogic.Answer a = AssistantLogic.ask(ctx, question);
        StringBuilder b = new StringBuilder(a.text);
        for (AssistantLogic.Sub s : a.cards) {
            b.append('\n').append(AssistantLogic.subscriberText(ctx, s));
            // Each listed card sets the context, so the last card listed becomes the subject of a
            // following command.
            for (Subscriber x : subscribers) if (x.username.equals(s.username)) assistantContext = x;
        }
        assistantOut.setText(b);
    }

    /** The subscriber the assistant last showed or acted on, and the command that waits for a confirmation. */
    Subscriber assistantContext, pendingTarget;
    /**
     * Holds at most one command; a new write command replaces one still waiting.
     */
    AssistantCommands.Command pendingCommand;

    /** A spoken or typed command: resolves its subscriber, then a write waits for a confirmation. */
    String assistantCommand(AssistantCommands.Command c) {
        // Both confirm and cancel clear the waiting command, whichever they are.
        if (c.type == AssistantCommands.Type.CONFIRM || c.type == AssistantCommands.Type.CANCEL) {
            AssistantCommands.Command p = pendingCommand;
            pendingCommand = null;
            if (p == null) return "Nothing waits for a confirmation";
            return c.type == AssistantCommands.Type.CANCEL ? "Cancelled: " + p.type + " " + pendingTarget.username : runCommand(p, pendingTarget);
        }
        if (c.type == AssistantCommands.Type.DELETE_FORBIDDEN) return "Deleting a subscriber is not allowed from the assistant";
        Subscriber s = assistantContext;
        if (!c.usesContext) {
            List<String> names = new ArrayList<>(), aliases = new ArrayList<>();
            for (Subscriber x : subscribers) { names.add(x.name); aliases.add(x.username); }
            // The returned rows are indices into subscribers, in the same order as names and
            // aliases.
            List<Integer> rows = AssistantCommands.resolve(c.nameQuery, names, aliases);
            if (rows.isEmpty()) return "No subscriber matches \"" + c.nameQuery + "\"";
            // More than one match lists the candidates and sets no context, so the user can repeat
            // the command with a fuller name.
            if (rows.size() > 1) {
                StringBuilder b = new StringBuilder("Which one?");
                for (int i : rows) b.append('\n').append(names.get(i)).append(" (").append(aliases.get(i)).append(')');
                return b.toString();
            }
            s = subscribers.get(rows.get(0));
        }
        // The resolved subscriber becomes the context, even when the command is then refused
        // below.
        assistantContext = s;
        if (c.type == AssistantCommands.Type.OPEN) { showSubscriber(s); return "Opened " + s.username; }
        // Money commands need a valid amount before they can wait for confirmation.
        if ((c.type == AssistantCommands.Type.COLLECT || c.type == AssistantCommands.Type.ADD_DEBT) && (c.amount == null || c.amountInvalid))
            return "Say the amount for " + s.username;
        pendingCommand = c;
        pendingTarget = s;
        return "Confirm " + c.type + " " + s.name + " (" + s.username + ")" + (c.amount == null ? "" : " " + PackagePrices.formatIqd(c.amount)) + "? نعم / لا";
    }

    /** Carries out a confirmed command: panel writes through runWrite, debts on the locally kept debts, a reminder through the gateway. */
    String runCommand(AssistantCommands.Command c, Subscriber s) {
        // Every panel write here is a POST; only the path and the body differ.
        Prepared w = new Prepared();
        w.method = "POST";
        switch (c.type) {
            case ACTIVATE:
                w.path = "user/activate";
                w.body = SasClient.activatePayload(s.id, SasClient.newTransactionId());
                break;
            case EXTEND:
                w.path = "user/expiration";
                // An assistant extension adds 1 day from the current expiry.
                w.body = SasClient.expirationPayload(s.id, SasClient.extendedExpiration(s.expiryMs, 1, System.currentTimeMillis()));
                break;
            case ENABLE:
            case DISABLE:
                w.path = c.type == AssistantCommands.Type.ENABLE ? "user/enable" : "user/disable";
                // Enable and disable send the same body and differ only in the path.
                w.body = SasClient.enablePayload(s.id);
                break;
            case COLLECT:
            case ADD_DEBT:
                Map<String, List<Double>> local = localDebts();
                // Local debts are keyed by lower-cased username; a collect is stored as a negative
                // amount and a new debt as a positive one.
                local.computeIfAbsent(s.username.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                        .add(c.type == AssistantCommands.Type.COLLECT ? -c.amount : c.amount);
                saveLocalDebts(local);
                if (c.type == AssistantCommands.Type.COLLECT) {
                    Map<String, String> paid = new HashMap<>();
                    paid.put("المبلغ-المدفوع", PackagePrices.formatIqd(c.amount));
                    // The remaining amount is computed from the map just updated, so it already
                    // includes this payment.
                    paid.put("المبلغ-المتبقي", PackagePrices.formatIqd(debtOf(s, local)));
                    sendNotice(s, WhatsAppLogic.DEBT_PAID, paid, assistantOut);
                }
                return (c.type == AssistantCommands.Type.COLLECT ? "Collected " : "Debt added ") + PackagePrices.formatIqd(c.amount)
                        + " · " + s.username + " owes " + PackagePrices.formatIqd(debtOf(s, local));
            case WA_REMINDER:
                // An open debt takes precedence over expiry; an expired subscriber gets the
                // expired notice, and anyone else the pre-expiry one.
                sendNotice(s, debtOf(s) > 0 ? WhatsAppLogic.DEBT_REMINDER : s.expired() ? WhatsAppLogic.EXPIRED : WhatsAppLogic.PRE_EXPIRY,
                        new HashMap<>(), assistantOut);
                return "Reminder to " + s.username + ":";
            default:
                // Types without a case here produce an empty reply.
                return "";
        }
        // The enum name becomes the title: ACTIVATE gives "Activate".
        String title = c.type.name().charAt(0) + c.type.name().substring(1).toLowerCase(Locale.ROOT);
        runWrite(this, s, w, title);
        return title + " " + s.username + "…";
    }
    // ==== end messaging ====

    // ==== screens: cloud ====

    CloudAuth.Session cloudSession;

    /** Cloud sign-in: email and password; the API key comes from the settings form. */
    void showCloudSignIn() {
        LinearLayout s = openScreen("Cloud sign-in");
        TextView out = text(s, "");
        EditText email = field(s, "cloud email", "");
        EditText pass = field(s, "cloud password", "");
        button(s, "Cloud sign in", v -> {
            // The key is read at tap time, so a key saved in the settings since the screen opened
            // is used.
            String key = prefs.getString("cloudKey", ""), e = email.getText().toString(), p = pass.getText().toString();
            IO.execute(() -> {
                try {
                    CloudAuth.Session session = CloudAuth.signIn(key, e, p);
                    // The refresh token is kept before the session is put into place on the main
                    // thread.
                    SecureStore.saveCloudToken(prefs, session.refreshToken); // the sign-in is kept for the next start
                    // cloudSession is assigned on the main thread, where the screens read it.
                    ui.post(() -> { cloudSession = session; out.setText("Signed in to the cloud"); });
                } catch (Exception ex) {
                    ui.post(() -> out.setText(ex.getMessage()));
                }
            });
        });
    }

    /** Service requests: the list, and a request's new status and reason. */
    void showServiceRequests() {
        LinearLayout s = openScreen("Service requests");
        TextView out = text(s, ""), reboots = text(s, "");
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        s.addView(rows);
        // A copy for the background job, so a sync that refills subscribers meanwhile does not
        // change what it reads.
        List<Subscriber> subs = new ArrayList<>(subscribers);
        IO.execute(() -> {
            try {
                List<ServiceRequests.Request> all = ServiceRequests.list(cloudSession);
                // The reboot queue runs before the list is drawn, and it changes the requests'
                // status and reason, so the rows show the updated values.
                String handled = rebootQueue(all, subs);
                ui.post(() -> {
                    reboots.setText(handled);
                    out.setText(all.size() + " requests, " + ServiceRequests.countNew(all) + " new");
                    for (ServiceRequests.Request r : all) {
                        text(rows, r.id + ": " + ServiceRequests.typeLabel(r.type) + " - " + r.details
                                + " [" + ServiceRequests.statusLabel(r.status) + "]"
                                + (r.reason.isEmpty() ? "" : " (" + r.reason + ")"));
                        EditText st = field(rows, "status " + r.id, r.status);
                        EditText reason = field(rows, "reason " + r.id, r.reason);
                        button(rows, "Save " + r.id, v -> {
                            String status = st.getText().toString().trim(), why = reason.getText().toString();
                            // A status is accepted only if cleanStatus leaves it unchanged.
                            if (!status.equals(ServiceRequests.cleanStatus(status))) {
                                out.setText("Status must be new, done, failed or expired");
                                return;
                            }
                            // A blank reason is allowed and updates the status alone; a non-blank
                            // one has to survive cleanReason.
                            if (!why.trim().isEmpty() && ServiceRequests.cleanReason(why).isEmpty()) {
                                out.setText("Reason: letters a-z and _ only");
                                return;
                            }
                            IO.execute(() -> {
                                try {
                                    if (why.trim().isEmpty()) ServiceRequests.updateStatus(cloudSession, r.id, status);
                                    else ServiceRequests.updateStatusAndReason(cloudSession, r.id, status, why);
                                    // The screen is rebuilt after a save, which lists the requests
                                    // again and runs the reboot queue once more.
                                    ui.post(this::showServiceRequests);
                                } catch (CloudAuth.CloudException ex) {
                                    ui.post(() -> out.setText(ex.getMessage()));
                                }
                            });
                        });
                    }
                });
            } catch (CloudAuth.CloudException ex) {
                ui.post(() -> out.setText(ex.getMessage()));
            }
        });
    }

    /** The reboot requests decided in this run of the app: each is decided once. */
    final Set<String> handledReboots = new HashSet<>();

    /**
     * The subscribers' reboot requests: RebootGuard decides each new one for the subscriber whose published view
     * (SubscriberView.docId) sent it; EXECUTE reboots that subscriber's dish at its session address with the saved devices'
     * credentials, and the request gets the outcome's status and reason (in the cloud and in the list). Returns a line per decided request.
     */
    String rebootQueue(List<ServiceRequests.Request> all, List<Subscriber> subs) throws CloudAuth.CloudException {
        long now = System.currentTimeMillis();
        Map<String, Long> last = new HashMap<>();
        try {
            // The last reboot time per username, from prefs; a parse error keeps the entries read
            // so far.
            JSONObject saved = new JSONObject(prefs.getString("subscriberReboots", "{}"));
            for (Iterator<String> k = saved.keys(); k.hasNext(); ) { String u = k.next(); last.put(u, saved.getLong(u)); }
        } catch (JSONException ignored) { }
        // Times older than the cooldown are dropped, so only recent reboots count against the next
        // decision.
        RebootGuard.pruneOlderThan(last, now - RebootGuard.COOLDOWN_MS);
        List<DeviceMonitor.Cred> creds = new ArrayList<>();
        boolean logins = false;
        for (TowerDevices.Device d : devices())
            for (DeviceMonitor.Cred c : deviceCreds(d)) { creds.add(c); logins |= c.password != null && !c.password.isEmpty(); }
        StringBuilder b = new StringBuilder();
        for (ServiceRequests.Request r : all) {
            if (!RebootGuard.isRebootRequest(r.type, r.status)) continue;
            Subscriber s = null;
            // The view id maps back to the username saved when the view was published.
            String viewOf = prefs.getString("view_" + r.viewId, null);
            for (Subscriber x : subs) if (x.username.equals(viewOf)) s = x;
            Long at = s == null ? null : last.get(s.username);
            // handledReboots.add returns false for an id already seen in this run of the app,
            // which tells decide the request was already handled.
            int decision = RebootGuard.decide(now, r.createdAtMillis, !handledReboots.add(r.id), false, s != null,
                    s != null && s.online, logins, at == null ? 0 : at);
            if (decision == RebootGuard.SKIP_HANDLED) continue;
            String status = RebootGuard.statusFor(decision), reason = RebootGuard.reasonFor(decision);
            if (decision == RebootGuard.EXECUTE) {
                try {
                    // The dish is read first to learn its source, which the reboot call needs.
                    DeviceMonitor.reboot(s.sessionIp, creds, DeviceMonitor.fetch(s.sessionIp, creds).source);
                    status = "done";
                    // The reboot time is recorded only after a successful reboot.
                    last.put(s.username, now);
                } catch (DeviceMonitor.MonitorException e) {
                    status = "failed";
                    reason = RebootGuard.reasonForSshCategory(e.category);
                }
            }
            ServiceRequests.updateStatusAndReason(cloudSession, r.id, status, reason);
            // The in-memory request is updated too, so the list drawn afterwards matches the
            // cloud.
            r.status = status; // the listed request shows what the cloud now holds
            r.reason = reason;
            b.append(r.id).append(": ").append(s == null ? "?" : s.username).append(" · ").append(RebootGuard.outcomeLabel(status, reason)).append('\n');
        }
        // The pruned and updated times are written back for the next run.
        prefs.edit().putString("subscriberReboots", new JSONObject(last).toString()).apply();
        return b.toString().trim();
    }

    /** Subscriber view: publish/delete a subscriber's view and the office payment QR. */
    void showSubscriberView() {
        LinearLayout s = openScreen("Subscriber view");
        TextView out = text(s, "");
        EditText user = field(s, "subscriber username", "");
        // The field starts with a new grouped code; the user can type another one.
        EditText code = field(s, "activation code", SubscriberView.groupCode(SubscriberView.generateCode()));
        button(s, "Publish view", v -> cloudViewWrite(out, user.getText().toString(), code.getText().toString(), true));
        button(s, "Delete view", v -> cloudViewWrite(out, user.getText().toString(), code.getText().toString(), false));
        EditText qr = field(s, "payment QR (base64)", "");
        EditText account = field(s, "account name", "");
        EditText note = field(s, "payment note", "");
        button(s, "Publish payment QR", v -> cloudRun(out, "Payment QR published", () ->
                SubscriberView.publishPayment(cloudSession, qr.getText().toString().trim(),
                        account.getText().toString(), note.getText().toString(), System.currentTimeMillis())));
        button(s, "Delete payment QR", v -> cloudRun(out, "Payment QR deleted", () -> SubscriberView.deletePayment(cloudSession)));
    }

    /**
     * Lets lambdas throw the checked CloudException, which cloudRun catches and shows.
     */
    interface CloudCall { void run() throws CloudAuth.CloudException; }

    /**
     * Only CloudException is caught; the success text is shown only after the whole call finished.
     */
    void cloudRun(TextView out, String done, CloudCall call) {
        IO.execute(() -> {
            try {
                call.run();
                ui.post(() -> out.setText(done));
            } catch (CloudAuth.CloudException ex) {
                ui.post(() -> out.setText(ex.getMessage()));
            }
        });
    }

    /** The views published in this session, by username, which a changed dish reading republishes. */
    final Map<String, SubscriberView.Snapshot> publishedViews = new HashMap<>();
    /**
     * The document id per username, which dishAlerts needs to republish the view.
     */
    final Map<String, String> publishedViewIds = new HashMap<>();

    /** The subscriber's latest dish reading as the published view shows it, or null when none was read. */
    SubscriberView.Dish dishOf(String username, long readAtMs) {
        DeviceMonitor.Metrics m = dishReadings.get(username);
        if (m == null) return null;
        SubscriberView.Dish d = new SubscriberView.Dish();
        d.signal = m.signalDbm;
        d.ccq = m.ccqPercent;
        d.lan = m.lanMbps;
        d.sector = dishSectors.get(username);
        // A negative uptime means none was read, and it is published as null.
        d.uptimeSeconds = m.uptimeSeconds < 0 ? null : m.uptimeSeconds;
        d.ts = readAtMs;
        return d;
    }

    void cloudViewWrite(TextView out, String username, String rawCode, boolean publish) {
        Subscriber found = null;
        // Matched ignoring case against the trimmed text; the last match wins.
        for (Subscriber x : subscribers) if (x.username.equalsIgnoreCase(username.trim())) found = x;
        // The code is normalized before it is checked and before it goes into the document id.
        String code = SubscriberView.normalizeCode(rawCode);
        if (found == null || !SubscriberView.isValidCode(code)) {
            out.setText(found == null ? "No such subscriber (sync first)" : "Bad activation code");
            return;
        }
        Subscriber sub = found;
        // The document id is built from the subscriber's phone and the code.
        String id = SubscriberView.docId(sub.phone, code);
        if (!publish) {
            cloudRun(out, "View deleted: " + id, () -> {
                SubscriberView.delete(cloudSession, id);
                // The view's mapping is removed only after the cloud delete succeeded, since it
                // sits inside the same call.
                prefs.edit().remove("view_" + id).apply();
            });
            return;
        }
        SubscriberView.Snapshot snap = new SubscriberView.Snapshot();
        snap.name = sub.name;
        snap.username = sub.username;
        snap.packageName = sub.profile;
        snap.status = sub.enabled ? "active" : "disabled";
        snap.online = sub.online;
        snap.expiryMillis = sub.expiryMs;
        // The debt total is rounded to a whole number.
        snap.debtTotal = Math.round(debtOf(sub));
        snap.updatedAtMillis = System.currentTimeMillis();
        snap.dish = dishOf(sub.username, dishReadAtMs);
        // The snapshot is kept before the upload, so dishAlerts can republish it even if this
        // upload fails.
        publishedViews.put(sub.username, snap);
        publishedViewIds.put(sub.username, id);
        cloudRun(out, "View published: " + id + " " + SubscriberView.qrPayload(sub.phone, code),
                () -> {
                    SubscriberView.publish(cloudSession, id, snap);
                    prefs.edit().putString("view_" + id, sub.username).apply(); // a reboot request names its view
                });
    }
    // ==== end cloud ====

    // ==== screens: towers ====
    /** Tower devices: the saved devices, add/edit through the device dialog, delete, merge a pasted device list, probe, monitor and SNMP link. */
    void showTowers() {
        LinearLayout s = openScreen("Towers");
        TextView out = text(s, "");
        // A new device has an empty id, and deviceDialog gives it a random UUID.
        button(s, "Add device", v -> deviceDialog(new TowerDevices.Device()));
        EditText pasted = field(s, "device list (JSON) to merge", "");
        button(s, "Merge devices", v -> {
            try {
                // A pasted list that is not JSON is reported below and nothing is saved.
                List<TowerDevices.Device> merged = TowerDevices.merge(devices(), TowerDevices.parseArray(new JSONArray(pasted.getText().toString())));
                saveDevices(merged);
                showTowers();
            } catch (JSONException e) {
                out.setText("Not a device list: " + e.getMessage());
            }
        });
        // The device list is read once, and each button holds its own device.
        List<TowerDevices.Device> all = devices();
        button(s, "Dish alerts", v -> dishAlerts(out, all));
        for (TowerDevices.Device d : all) {
            text(s, d.name + " (" + d.ip + ") " + TowerDevices.typeLabel(d.type) + " " + TowerDevices.protocolLabel(d.protocol));
            button(s, "Edit " + d.name, v -> deviceDialog(d));
            button(s, "Delete " + d.name, v -> {
                // Read again from prefs at click time, so a device saved in between is not lost.
                List<TowerDevices.Device> left = devices();
                left.removeIf(x -> x.id.equals(d.id));
                saveDevices(left);
                showTowers();
            });
            button(s, "Probe " + d.name, v -> towerRun(out, () -> {
                // An SNMP device is probed with its kept secret as the community, "" when none is
                // kept.
                if (TowerDevices.PROTO_SNMP.equals(d.protocol)) {
                    String secret = SecureStore.loadDeviceSecret(prefs, "device_" + d.id);
                    return d.name + ": " + new SnmpClient(d.ip, d.snmpPort, d.snmpVersion, secret == null ? "" : secret).testConnection();
                }
                TowerDevices.Probe pr = TowerDevices.probe(d.ip);
                return d.name + (pr.online ? ": online " + pr.latencyMs + " ms" : ": offline");
            }));
            button(s, "Monitor " + d.name, v -> {
                // a sector's clients are linked to the synced subscribers by their session's MAC, else its address
                List<SectorMatch.ClientEntry> index = new ArrayList<>();
                Map<String, String> names = new HashMap<>();
                for (Subscriber x : subscribers) {
                    index.add(new SectorMatch.ClientEntry(x.username, x.mac, x.sessionIp));
                    names.put(x.username, x.name);
                }
                towerRun(out, () -> {
                    if (TowerDevices.TYPE_SECTOR.equals(d.type)) {
                        DeviceMonitor.SectorSnapshot x = DeviceMonitor.fetchSector(d.ip, deviceCreds(d));
                        StringBuilder b = new StringBuilder(d.name + " · " + x.essid + " · " + x.freqMhz + " MHz, width " + x.channelWidthMhz
                                + " · clients " + x.clientCount() + " · uptime " + DeviceMonitor.formatUptime(x.uptimeSeconds));
                        for (DeviceMonitor.Station st : x.stations) {
                            // An empty key means the station matched no synced subscriber.
                            String key = SectorMatch.matchClientKey(st.mac, st.lastIp, index);
                            b.append('\n').append(st.displayName()).append(' ').append(st.lastIp).append(key.isEmpty() ? "" : " → " + names.get(key) + " (" + key + ")")
                                    .append(" · signal ").append(st.signalDbm).append(" dBm · CCQ ").append(st.ccqPercent).append('%');
                        }
                        return b.toString();
                    }
                    if (TowerDevices.TYPE_SWITCH.equals(d.type)) {
                        DeviceMonitor.SwitchSnapshot x = DeviceMonitor.fetchSwitch(d.ip, deviceCreds(d));
                        StringBuilder b = new StringBuilder(d.name + " · " + x.platform + " · uptime " + DeviceMonitor.formatUptime(x.uptimeSeconds));
                        // A port without a speed shows "?"; only an explicit FALSE in running
                        // shows no link.
                        for (DeviceMonitor.Iface p : x.ports) b.append('\n').append(p.name).append(" · ").append(p.speedMbps == null ? "?" : p.speedMbps + " Mbps")
                                .append(Boolean.FALSE.equals(p.running) ? " · no link" : "");
                        return b.toString();
                    }
                    DeviceMonitor.Metrics m = DeviceMonitor.fetch(d.ip, deviceCreds(d));
                    return d.name + " · " + m.deviceName + " · signal " + m.signalDbm + " dBm"
                            + (m.signalDbm == null ? "" : " (" + DeviceMonitor.signalQualityWord(m.signalDbm) + ")") + " · CCQ " + m.ccqPercent
                            + "% · LAN " + m.lanMbps + " · uptime " + m.uptimeSeconds + " s" + (m.firmware.isEmpty() ? "" : " · " + DeviceMonitor.shortFirmware(m.firmware));
                });
            });
            button(s, "Live " + d.name, v -> showLive(d));
            button(s, "SNMP " + d.name, v -> towerRun(out, () -> {
                String secret = SecureStore.loadDeviceSecret(prefs, "device_" + d.id);
                SnmpClient.LinkSnapshot l = new SnmpClient(d.ip, d.snmpPort, d.snmpVersion, secret == null ? "" : secret).fetchLink();
                return d.name + " · " + l.model + " · RX " + l.rxPowerDbm + " dBm · SNR " + l.snrDb + " dB · "
                        + l.channelWidthMhz + " MHz @ " + l.centerFreqMhz + " · uptime " + l.uptimeSeconds + " s";
            }));
            button(s, "Scan " + d.name, v -> towerRun(out, () -> {
                FreqScan.Result r = DeviceMonitor.scanFrequencies(d.ip, deviceCreds(d));
                // Without neighbouring access points there is nothing to rank, so the sector
                // itself is not read.
                if (!r.hasData()) return d.name + ": no neighbouring access points heard";
                DeviceMonitor.SectorSnapshot now = DeviceMonitor.fetchSector(d.ip, deviceCreds(d));
                // A missing channel width is ranked as 20 MHz.
                List<FreqScan.Candidate> ranked = FreqScan.rank(r, now.freqMhz, now.channelWidthMhz == null ? 20 : now.channelWidthMhz);
                StringBuilder b = new StringBuilder(d.name + ": " + r.neighbors.size() + " neighbouring access points");
                // Each entry holds the frequency in MHz, the number of access points and the
                // strongest signal in dBm.
                for (int[] f : FreqScan.busyFrequencies(r)) b.append("\nbusy ").append(f[0]).append(" MHz · ").append(f[1]).append(" APs · strongest ").append(f[2]).append(" dBm");
                FreqScan.Candidate current = now.freqMhz == null ? null : FreqScan.forFrequency(ranked, now.freqMhz);
                if (current != null) b.append("\ncurrent ").append(now.freqMhz).append(" MHz: rank ").append(current.rank).append(" of ").append(ranked.size()).append(" · ").append(FreqScan.scoreWord(current.score));
                // At most the top three ranked frequencies are listed.
                for (int i = 0; i < Math.min(3, ranked.size()); i++) b.append("\nbest ").append(i + 1).append(": ").append(ranked.get(i).freqMhz).append(" MHz · ").append(FreqScan.scoreWord(ranked.get(i).score));
                return b.toString();
            }));
            button(s, "Reboot " + d.name, v -> {
                // now and the last reboot time are read at tap time, before the job is queued.
                long now = System.currentTimeMillis(), last = prefs.getLong("lastReboot_" + d.id, 0);
                String secret = SecureStore.loadDeviceSecret(prefs, "device_" + d.id);
                List<DeviceMonitor.Cred> creds = deviceCreds(d);
                towerRun(out, () -> {
                    // The device's reachability is probed on IO, and the kept secret decides
                    // whether a login is available.
                    int decision = RebootGuard.decide(now, now, false, false, true, TowerDevices.probe(d.ip).online,
                            secret != null && !secret.isEmpty(), last);
                    if (decision != RebootGuard.EXECUTE) return d.name + ": " + RebootGuard.outcomeLabel(RebootGuard.statusFor(decision), RebootGuard.reasonFor(decision));
                    try {
                        DeviceMonitor.reboot(d.ip, creds, DeviceMonitor.fetch(d.ip, creds).source);
                    } catch (DeviceMonitor.MonitorException e) {
                        return d.name + ": " + RebootGuard.outcomeLabel("failed", RebootGuard.reasonForSshCategory(e.category));
                    }
                    // The reboot time is kept only after a successful reboot, so a failure leaves
                    // the cooldown unchanged.
                    prefs.edit().putLong("lastReboot_" + d.id, now).apply();
                    return d.name + ": " + RebootGuard.outcomeLabel("done", "");
                });
            });
        }
    }

    /** The rate text of the open live-traffic view; null once the screen is left. */
    volatile TextView liveRate;

    /** A device's live traffic: a pooled SSH session (DeviceMonitor.LiveConnection) sampled every second while the view is open. */
    void showLive(TowerDevices.Device d) {
        LinearLayout s = openScreen("Live traffic · " + d.name);
        TextView rate = text(s, "Connecting…");
        button(s, "Back", v -> showTowers());
        // Set after openScreen cleared it, so this view becomes the live one.
        liveRate = rate;
        List<DeviceMonitor.Cred> creds = deviceCreds(d);
        // A thread of its own rather than IO, because the loop runs until the view is left and
        // would block every other job on the single executor.
        new Thread(() -> {
            DeviceMonitor.LiveConnection c = null;
            try {
                c = DeviceMonitor.LiveConnection.open(d.ip, creds);
                DeviceMonitor.LiveReading prev = null;
                long prevAt = 0;
                // Compared by identity: a new live view or any openScreen call ends this loop.
                while (liveRate == rate) {
                    DeviceMonitor.LiveReading r = c.sample();
                    long at = System.currentTimeMillis();
                    // Direct rates are used when the device reports them; otherwise the rate comes
                    // from counter deltas, so the first sample only shows "Measuring…".
                    String shown = r.directDownMbps != null
                            ? "Download " + DeviceMonitor.formatLiveRate(r.directDownMbps) + " · upload " + DeviceMonitor.formatLiveRate(r.directUpMbps)
                            : prev == null ? "Measuring…"
                            : "Download " + DeviceMonitor.formatLiveRate(DeviceMonitor.deltaMbps(prev.counters.downBytes, r.counters.downBytes, at - prevAt))
                            + " · upload " + DeviceMonitor.formatLiveRate(DeviceMonitor.deltaMbps(prev.counters.upBytes, r.counters.upBytes, at - prevAt));
                    ui.post(() -> rate.setText(shown));
                    prev = r;
                    prevAt = at;
                    // About one sample a second, plus the time the sample itself takes.
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                ui.post(() -> rate.setText(e.getMessage()));
            } finally {
                // The connection is closed when the loop ends or fails.
                if (c != null) c.close();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Ends the live loop before the pool is closed.
        liveRate = null;
        DeviceMonitor.closePool(); // ends the pooled device sessions
        super.onDestroy();
    }

    List<TowerDevices.Device> devices() {
        // A corrupt device list reads as empty.
        try { return TowerDevices.parseArray(new JSONArray(prefs.getString("devices", "[]"))); }
        catch (JSONException e) { return new ArrayList<>(); }
    }

    void saveDevices(List<TowerDevices.Device> all) {
        prefs.edit().putString("devices", TowerDevices.toArray(all).toString()).apply();
    }

    List<DeviceMonitor.Cred> deviceCreds(TowerDevices.Device d) {
        // One credential per device: its SSH user and kept secret, which may be null.
        return Collections.singletonList(new DeviceMonitor.Cred(d.sshUser, SecureStore.loadDeviceSecret(prefs, "device_" + d.id)));
    }

    /** Signal at or below minus this many dBm raises a dish alert; the assistant's weak-dish cutoff. */
    static final int DISH_SIGNAL_THRESHOLD = 70;
    /** CCQ below this percent is a poor link for the subscriber's dish notice (WhatsAppLogic's lowest threshold). */
    static final int DISH_CCQ_THRESHOLD = 50;
    /** The latest dish reading per subscriber, from the dish alerts run; the assistant and the published view show it. */
    final Map<String, DeviceMonitor.Metrics> dishReadings = new HashMap<>();
    /**
     * The sector name per username from the last dish alerts run.
     */
    final Map<String, String> dishSectors = new HashMap<>();
    /**
     * The time of the last dish alerts run, published as the readings' time.
     */
    long dishReadAtMs;

    /**
     * Dish alerts: reads each online subscriber's dish at its session address with the saved devices'
     * credentials, raises DishAlerts' events, names the sector that SectorMatch links the dish's access point to,
     * and republishes a published subscriber view whose dish reading changed (DishPublishLogic).
     */
    void dishAlerts(TextView out, List<TowerDevices.Device> all) {
        if (subscribers.isEmpty()) { out.setText("Sync subscribers first"); return; }
        // A copy for the background job, so a sync meanwhile does not change the list being read.
        List<Subscriber> subs = new ArrayList<>(subscribers);
        towerRun(out, () -> {
            // The credentials of every saved device are pooled, and each dish is tried with all of
            // them.
            List<DeviceMonitor.Cred> creds = new ArrayList<>();
            List<SectorMatch.Identity> sectors = new ArrayList<>();
            for (TowerDevices.Device d : all) {
                creds.addAll(deviceCreds(d));
                if (!TowerDevices.TYPE_SECTOR.equals(d.type)) continue;
                try {
                    // A sector that cannot be read is left out of the matching.
                    DeviceMonitor.SectorSnapshot id = DeviceMonitor.fetchSectorIdentity(d.ip, deviceCreds(d));
                    if (id != null) sectors.add(new SectorMatch.Identity(d.id, d.name, id.essid, id.wirelessMac));
                } catch (DeviceMonitor.MonitorException ignored) { }
            }
            Map<String, DishAlerts.State> states = new HashMap<>();
            // A broken saved state throws JSONException, which towerRun shows as the result.
            JSONObject saved = new JSONObject(prefs.getString("dishAlertStates", "{}"));
            for (Iterator<String> k = saved.keys(); k.hasNext(); ) {
                String key = k.next();
                DishAlerts.State st = new DishAlerts.State();
                // Each saved state is a two-element array: active, then the last notice time.
                st.active = saved.getJSONArray(key).getBoolean(0);
                st.notifiedAtMs = saved.getJSONArray(key).getLong(1);
                states.put(key, st);
            }
            long now = System.currentTimeMillis();
            StringBuilder b = new StringBuilder();
            int read = 0;
            for (Subscriber sub : subs) {
                // Only online subscribers with a private IPv4 session address are read.
                if (!sub.online || !DeviceMonitor.isPrivateIpv4(sub.sessionIp)) continue;
                DeviceMonitor.Metrics m;
                try { m = DeviceMonitor.fetch(sub.sessionIp, creds); }
                catch (DeviceMonitor.MonitorException e) { b.append(sub.username).append(": ").append(e.getMessage()).append('\n'); continue; }
                read++;
                String sector = SectorMatch.displayName(SectorMatch.match(m.apMac, m.apEssid, sectors), m.apEssid);
                // The reading is kept even when it raises no alert, for the assistant and the
                // published view.
                dishReadings.put(sub.username, m);
                dishSectors.put(sub.username, sector);
                DishAlerts.Reading r = new DishAlerts.Reading();
                r.signalDbm = m.signalDbm;
                r.lanMbps = m.lanMbps;
                r.lanPlugged = m.lanPlugged;
                for (DishAlerts.Event e : DishAlerts.evaluate(sub.username, r, states, now, DISH_SIGNAL_THRESHOLD, true, true)) {
                    b.append(e.username).append(" on ").append(sector).append(": ").append(e.problem == DishAlerts.SIGNAL ? "weak signal " + e.signalDbm + " dBm"
                            : e.problem == DishAlerts.LAN10 ? "LAN at 10 Mbps" : "LAN disconnected").append('\n');
                }
                // the subscriber is told of a dish problem once per WhatsAppLogic's cooldown; several at once ask for maintenance
                boolean cable = WhatsAppLogic.cableAlert(m.lanMbps), weak = WhatsAppLogic.signalAlert(m.signalDbm, DISH_SIGNAL_THRESHOLD),
                        poor = WhatsAppLogic.ccqAlert(m.ccqPercent, DISH_CCQ_THRESHOLD);
                // More than one problem at once sends the maintenance notice: a cable alert and
                // weak signal together count 2.
                int problems = (cable ? 1 : 0) + (weak ? 1 : 0) + (poor ? 1 : 0);
                String notice = problems > 1 ? WhatsAppLogic.MAINTENANCE : cable ? WhatsAppLogic.CABLE : weak ? WhatsAppLogic.SIGNAL : poor ? WhatsAppLogic.CCQ : null;
                // The cooldown key depends on the notice type, so each type has its own cooldown
                // per subscriber.
                String noticeKey = notice == null ? "" : "notice|" + WhatsAppLogic.cooldownKey(notice, sub.username);
                if (notice != null && WhatsAppLogic.deviceAlertDue(prefs.getLong(noticeKey, 0), true, now)) {
                    Map<String, String> readings = new HashMap<>();
                    readings.put("سرعة-الكيبل", String.valueOf(m.lanMbps));
                    readings.put("اشارة-الصحن", String.valueOf(m.signalDbm));
                    readings.put("signal", String.valueOf(m.signalDbm));
                    readings.put("lan", String.valueOf(m.lanMbps));
                    readings.put("ccq", String.valueOf(m.ccqPercent));
                    b.append(sub.username).append(": ").append(WhatsAppLogic.typeLabel(notice));
                    try {
                        sendWhatsApp(sub, reminderText(notice, sub, now, readings), WhatsAppLogic.expiryKey(notice, sub.username, now));
                        // The notice time is kept only after a successful send, so a failed send
                        // is retried on the next run.
                        prefs.edit().putLong(noticeKey, now).apply();
                        b.append(" sent\n");
                    } catch (Exception e) {
                        b.append(": ").append(e.getMessage()).append('\n');
                    }
                }
                SubscriberView.Snapshot view = publishedViews.get(sub.username);
                SubscriberView.Dish dish = dishOf(sub.username, now);
                // A view is republished only when it was published in this session, a cloud
                // session exists, and DishPublishLogic accepts the change.
                if (view != null && cloudSession != null && DishPublishLogic.shouldPublish(view.dish, dish, view.updatedAtMillis, now, false)) {
                    view.dish = dish;
                    view.updatedAtMillis = now;
                    try { SubscriberView.publish(cloudSession, publishedViewIds.get(sub.username), view); b.append(sub.username).append(": view republished\n"); }
                    catch (CloudAuth.CloudException e) { b.append(sub.username).append(": ").append(e.getMessage()).append('\n'); }
                }
            }
            // Set after the loop, so the published readings all carry the time of this run.
            dishReadAtMs = now;
            JSONObject keep = new JSONObject();
            // The pruned states are the ones written back.
            for (Map.Entry<String, DishAlerts.State> e : DishAlerts.prune(states, now).entrySet()) {
                keep.put(e.getKey(), new JSONArray().put(e.getValue().active).put(e.getValue().notifiedAtMs));
            }
            prefs.edit().putString("dishAlertStates", keep.toString()).apply();
            // Each problem line ends with a newline, so the count stands on its own line.
            return b + "" + read + " dishes read";
        });
    }

    interface TowerCall { String run() throws Exception; }

    void towerRun(TextView out, TowerCall call) {
        // The placeholder shows at once; the result replaces it when the job ends.
        out.setText("…");
        IO.execute(() -> {
            String t;
            try { t = call.run(); } catch (Exception e) { t = e.getMessage(); }
            String shown = t;
            ui.post(() -> out.setText(shown));
        });
    }

    /** The device dialog; its save (DeviceSaveClick) checks the address and keeps the device. */
    void deviceDialog(TowerDevices.Device d) {
        // A new device gets its id before the dialog, so saving it and its secret use the same id.
        if (d.id.isEmpty()) d.id = UUID.randomUUID().toString();
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        EditText name = field(f, "device name", d.name), ip = field(f, "device IP", d.ip);
        EditText type = field(f, "type (sector, link, switch, other)", d.type), protocol = field(f, "protocol (ssh, snmp, icmp)", d.protocol);
        EditText user = field(f, "SSH user", d.sshUser), password = field(f, "password or SNMP community", "");
        EditText port = field(f, "SNMP port", String.valueOf(d.snmpPort)), version = field(f, "SNMP version", String.valueOf(d.snmpVersion));
        EditText notes = field(f, "notes", d.notes);
        // The positive button gets a null listener here and its real handler after show, since
        // getButton returns the button only once the dialog is shown; that handler does not
        // dismiss the dialog by itself, so an invalid IP keeps it open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Tower device").setView(f)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        // Any dismiss, save or cancel, rebuilds the Towers screen.
        dialog.setOnDismissListener(x -> showTowers());
        dialog.show();
        // One-element arrays filled with the typed texts right before each save click.
        String[] types = new String[1], protocols = new String[1];
        DeviceSaveClick save = new DeviceSaveClick(this, name, ip, d, dialog, types, user, notes, protocols, port, new int[]{0, 0}, password, version);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            types[0] = type.getText().toString().trim();
            protocols[0] = protocol.getText().toString().trim();
            save.onClick(v);
        });
    }
    // ==== end towers ====

    // ==== screens: vpn ====
    TextView vpnState, vpnLog;
    LinearLayout vpnProfiles;
    VpnProfile vpnPending;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        voiceResult(requestCode, resultCode, data);
        assistantVoiceResult(requestCode, resultCode, data);
        // The VPN consent result connects the waiting profile, and the waiting profile is cleared
        // whatever the outcome.
        if (requestCode == 19 && vpnPending != null) {
            if (resultCode == RESULT_OK) VpnManager.connect(this, vpnPending);
            else vpnState.setText("VPN permission refused");
            vpnPending = null;
        }
    }

    /** VPN screen: import an .ovpn text, the saved profiles, connect/disconnect, state and log. */
    void showVpnScreen() {
        LinearLayout s = openScreen("VPN");
        EditText name = field(s, "profile name", "");
        EditText config = field(s, ".ovpn file text", "");
        EditText user = field(s, "VPN username", "");
        EditText pass = field(s, "VPN password", "");
        TextView out = text(s, "");
        button(s, "Import", v -> {
            String cfg = config.getText().toString();
            if (cfg.trim().isEmpty()) { out.setText("Paste the .ovpn file first"); return; }
            try {
                String n = name.getText().toString().trim();
                VpnManager.ImportResult r = VpnManager.parseImport(
                        new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8)), n.isEmpty() ? "VPN" : n);
                // The typed username and password are stored only for profiles that use password
                // authentication.
                if (r.profile.isUserPWAuth()) {
                    r.profile.mUsername = user.getText().toString().trim();
                    r.profile.mPassword = pass.getText().toString();
                }
                VpnManager.save(this, r.profile);
                out.setText("Imported " + r.profile.mName);
            } catch (OvpnImportNormalizer.ImportException e) {
                out.setText(e.getMessage() + "\n" + e.diagnostics);
            } catch (Exception e) {
                out.setText(e.getMessage());
            }
            // The profile list is redrawn even after a failed import.
            showVpnProfiles();
        });
        button(s, "Disconnect", v -> { VpnManager.disconnect(this); vpnState.setText(VpnManager.statusText()); });
        vpnState = text(s, VpnManager.statusText());
        vpnProfiles = new LinearLayout(this);
        vpnProfiles.setOrientation(LinearLayout.VERTICAL);
        s.addView(vpnProfiles);
        vpnLog = text(s, VpnManager.safeLogText());
        // The listener posts to the main thread and returns early while vpnState is still null.
        VpnManager.setListener(() -> ui.post(() -> {
            if (vpnState == null) return;
            vpnState.setText(VpnManager.statusText());
            vpnLog.setText(VpnManager.safeLogText());
        }));
        showVpnProfiles();
    }

    void showVpnProfiles() {
        vpnProfiles.removeAllViews();
        for (VpnProfile p : VpnManager.profiles(this)) {
            text(vpnProfiles, p.mName);
            button(vpnProfiles, "Connect " + p.mName, v -> {
                Intent consent = VpnManager.prepareIntent(this);
                // A non-null consent intent means permission is still needed, so the profile waits
                // for onActivityResult.
                if (consent != null) { vpnPending = p; startActivityForResult(consent, 19); return; }
                VpnManager.connect(this, p);
            });
            // The list is redrawn after a delete.
            button(vpnProfiles, "Delete " + p.mName, v -> { VpnManager.delete(this, p); showVpnProfiles(); });
        }
    }
    // ==== end vpn ====


    public static final class Subscriber {
        /**
         * The panel id; showWriteResult matches refreshed records by it.
         */
        public long id;
        /**
         * Text fields start as "" rather than null, so labels and messages can concatenate them
         * directly.
         */
        public String username = "", firstname = "", lastname = "", name = "", profile = "";
        public String expiryRaw = "", phone = "", parent = "", lastOnline = "", createdAt = "";
        public String address = "", mac = "", sessionIp = "", lastIp = "";
        /**
         * An expiryMs of 0 means no expiry is known.
         */
        public long expiryMs, sessionSeconds, trafficUpBytes, trafficDownBytes;
        public double debt, productDebt;
        /**
         * enabled starts true and online false.
         */
        public boolean enabled = true, online;

        /** Trims the text and drops control characters; null gives "". */
        public static String cleanText(String s) {
            // The literal text "null" is also treated as empty.
            if (s == null || s.equals("null")) return "";
            StringBuilder b = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Control characters are dropped anywhere in the text, then the result is trimmed:
                // a tab, then a name, then a newline gives just the name.
                if (!Character.isISOControl(c)) b.append(c);
            }
            return b.toString().trim();
        }

        public boolean expired() {
            return expired(System.currentTimeMillis());
        }

        public boolean expired(long nowMs) {
            // An expiry of 0 or less never counts as expired; otherwise the subscriber is expired
            // once expiryMs is before nowMs.
            return expiryMs > 0 && expiryMs < nowMs;
        }
    }

    /**
     * A panel write as runWrite sends it: the HTTP method, the path under the panel and the body
     * map.
     */
    public static final class Prepared {
        String method, path;
        Map<String, Object> body;
    }
}
