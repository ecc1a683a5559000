/*
 * Tests the Towers screen against the local tower device and SNMP agent. It covers device
 * validation, merging pasted device lists, SSH monitoring by device type, SNMP reads and probes,
 * and frequency scans. It also covers reboots with their cooldown, dish alerts, the assistant,
 * published subscriber views and service requests. addDevice builds an activity only when none is
 * set, so a test may first take over the activity of a MessagingJobsTest or CloudJobsTest sign-in.
 * Reboot tests seed a boot file with 1000 and expect a larger number there after the restart.
 * Tower results are read from the screen's second child.
 */
package iq.kader.tower.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tower devices, monitoring, dish alerts, scans and reboots through MainActivity against the stand-in tower device (stubs/device.sh, stubs/snmp_agent.py). */
@RunWith(RobolectricTestRunner.class)
public class TowerJobsTest extends SubscriberJobsHelpers {
    /**
     * Shortcut for a sector named "Sector A" with user "ubnt", the name the tests then click by.
     */
    AlertDialog addDevice(String ip, String protocol, String password) {
        return addDevice("Sector A", "sector", ip, protocol, "ubnt", password);
    }

    AlertDialog addDevice(String name, String type, String ip, String protocol, String user, String password) {
        // Keeps an activity set by signIn or by a borrowed test; otherwise builds one with the
        // keystore provider installed.
        if (a == null) {
            standin.keystore.AndroidKeyStoreStandIn.install();
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        click("Towers");
        click("Add device");
        // The add button opens a dialog, and its fields are found by hint inside the dialog's
        // custom view.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.view.View f = d.findViewById(android.R.id.custom);
        find(f, EditText.class, "device name").setText(name);
        find(f, EditText.class, "type (sector, link, switch, other)").setText(type);
        find(f, EditText.class, "device IP").setText(ip);
        find(f, EditText.class, "protocol (ssh, snmp, icmp)").setText(protocol);
        find(f, EditText.class, "SSH user").setText(user);
        find(f, EditText.class, "password or SNMP community").setText(password);
        // The positive button is pressed and the looper idled so the dialog either closes or stays
        // open with a field error. The dialog is returned so callers can tell which happened.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return d;
    }

    String towerOut() { return ((TextView) a.screen.getChildAt(1)).getText().toString(); }

    @Test
    public void invalidAddressAndMissingCredentialsAreRefused() throws Exception {
        // The last part of the address exceeds 255, so the dialog must stay open with an error on
        // the IP field.
        AlertDialog d = addDevice("10.231.0.300", "ssh", "x");
        assertTrue(d.isShowing());
        assertEquals("Invalid IP address", String.valueOf(find(d.findViewById(android.R.id.custom), EditText.class, "device IP").getError()));
        d.dismiss();
        // A device with empty user and password is accepted. Monitoring it must then report
        // missing credentials instead of connecting.
        addDevice("No user", "link", "10.231.0.2", "ssh", "", "");
        click("Monitor No user");
        waitFor("no credentials", () -> towerOut().equals("ما مدخّل بيانات دخول الجهاز بعد"));
    }

    @Test
    public void pastedDeviceListMergesByTheNewerRecord() throws Exception {
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        // The stored device's id lets the pasted list name the same record.
        String id = a.devices().get(0).id;
        // The first entry reuses that id with an old name and updatedAt 1, so the stored record
        // must be kept. The second entry has a new id and must be added.
        type("device list (JSON) to merge", "[{\"id\":\"" + id + "\",\"name\":\"Old\",\"ip\":\"10.231.0.2\",\"updatedAt\":1},"
                + "{\"id\":\"d2\",\"name\":\"Dish Ali\",\"ip\":\"10.231.0.10\",\"type\":\"link\"}]");
        click("Merge devices");
        assertTrue(find(a.screen, Button.class, "Edit Sector A") != null && find(a.screen, Button.class, "Edit Dish Ali") != null
                && find(a.screen, Button.class, "Edit Old") == null);
        // updatedAt Long.MAX_VALUE is newer than any stored time, so this entry must replace the
        // record and its IP be taken. The other device must stay second.
        type("device list (JSON) to merge", "[{\"id\":\"" + id + "\",\"name\":\"Sector B\",\"ip\":\"10.231.0.3\",\"updatedAt\":" + Long.MAX_VALUE + "}]");
        click("Merge devices");
        assertEquals("10.231.0.3", a.devices().get(0).ip);
        assertEquals("Dish Ali", a.devices().get(1).name);
        // A JSON object instead of an array must be refused with "Not a device list: " followed by
        // the reason.
        type("device list (JSON) to merge", "{}");
        click("Merge devices");
        assertTrue(towerOut(), towerOut().startsWith("Not a device list: "));
    }

    @Test
    public void addedDevicesAreMonitoredOverSshByType() throws Exception {
        AlertDialog d = addDevice("10.231.0.2", "ssh", "ubnt-pass");
        // With valid input the dialog has closed.
        assertTrue(!d.isShowing());
        click("Monitor Sector A");
        // A sector's view must show its frequency, its client count and each client with its
        // address and signal.
        waitFor("sector", () -> find(a.screen, TextView.class, "Sector A · tower-sector*") != null);
        String shown = find(a.screen, TextView.class, "Sector A · tower-sector*").getText().toString();
        assertTrue(shown, shown.contains("5180 MHz") && shown.contains("clients 2") && shown.contains("dish-sara 10.231.0.11 · signal -82 dBm"));
        addDevice("Dish Ali", "link", "10.231.0.10", "ssh", "ubnt", "ubnt-pass");
        click("Monitor Dish Ali");
        waitFor("dish", () -> find(a.screen, TextView.class, "Dish Ali · dish-ali*") != null);
        shown = find(a.screen, TextView.class, "Dish Ali · dish-ali*").getText().toString();
        assertTrue(shown, shown.contains("signal -61 dBm") && shown.contains("LAN 1000"));
        // The same address added as a switch must be read for its ports, each with speed and "no
        // link" when down. The device type, not the address, chooses what is read.
        addDevice("Switch", "switch", "10.231.0.2", "ssh", "ubnt", "ubnt-pass");
        click("Monitor Switch");
        waitFor("switch", () -> find(a.screen, TextView.class, "Switch · *") != null);
        shown = find(a.screen, TextView.class, "Switch · *").getText().toString();
        assertTrue(shown, shown.contains("\nswp1 · 10000 Mbps\nswp2 · 10000 Mbps · no link"));
        // Deleting a device must remove its buttons from the screen.
        click("Delete Sector A");
        assertTrue(find(a.screen, Button.class, "Monitor Sector A") == null);
    }

    @Test
    public void mikrotikIsMonitoredAndRebootedThroughItsConsole() throws Exception {
        // The device at the second address with user admin must be read through its console for
        // each type: sector clients, switch ports and link radio.
        addDevice("MT", "sector", "10.231.0.3", "ssh", "admin", "admin-pass");
        click("Monitor MT");
        waitFor("sector", () -> towerOut().startsWith("MT · "));
        assertTrue(towerOut(), towerOut().startsWith("MT · mt-sector · 5300 MHz, width 20 · clients 2") && towerOut().contains("\ndish-noor  · signal -79 dBm · CCQ 52.0%"));
        addDevice("MT switch", "switch", "10.231.0.3", "ssh", "admin", "admin-pass");
        click("Monitor MT switch");
        waitFor("switch", () -> towerOut().startsWith("MT switch · "));
        assertTrue(towerOut(), towerOut().endsWith("\nether1 · 1000 Mbps\nether2 · 100 Mbps\nether3 · ? · no link"));
        addDevice("MT link", "link", "10.231.0.3", "ssh", "admin", "admin-pass");
        click("Monitor MT link");
        waitFor("link", () -> towerOut().startsWith("MT link · "));
        assertTrue(towerOut(), towerOut().startsWith("MT link · RB912UAG-5HPnD · signal -64 dBm (جيدة) · CCQ 88.0%"));
        // The boot file is shared with the device through a path relative to the working
        // directory. Seeding 1000 lets the test see the reboot write a larger number.
        java.nio.file.Path boot = java.nio.file.Paths.get("target/stubs/device/boot-mikrotik");
        java.nio.file.Files.write(boot, "1000".getBytes());
        click("Reboot MT");
        waitFor("reboot", () -> towerOut().equals("MT: تمت إعادة التشغيل"));
        assertTrue(Long.parseLong(new String(java.nio.file.Files.readAllBytes(boot)).trim()) > 1000);
    }

    @Test
    public void dishAlertsNameTheSectorOnceUntilTheRealertTime() throws Exception {
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        click("Dish alerts");
        // Dish alerts need synced subscribers, so before any sync only a prompt is shown.
        assertEquals("Sync subscribers first", towerOut());
        // The test takes over the activity MessagingJobsTest.linkedGateway leaves, and the sector
        // added above must still be named in the alerts.
        MessagingJobsTest messaging = new MessagingJobsTest();
        messaging.linkedGateway();
        a = messaging.a;
        click("Towers");
        click("Dish alerts");
        waitFor("alerts", () -> towerOut().endsWith("2 dishes read"));
        // Two dishes are read. One subscriber gets two alerts naming the sector, for weak signal
        // and for slow LAN, and one maintenance message is sent for it.
        assertEquals("sara on Sector A: weak signal -82 dBm\nsara on Sector A: LAN at 10 Mbps\nsara: "
                + WhatsAppLogic.typeLabel(WhatsAppLogic.MAINTENANCE) + " sent\n2 dishes read", towerOut());
        click("Dish alerts");
        // Run again at once, the check must send nothing new and show only the read count.
        waitFor("no repeat", () -> towerOut().equals("2 dishes read"));
        click("Assistant");
        type("question", "\u0635\u062d\u0648\u0646 \u0636\u0639\u064a\u0641\u0647");
        click("Ask");
        // The first question must bring an answer that names the affected subscriber.
        assertTrue(a.assistantOut.getText().toString(), a.assistantOut.getText().toString().contains("Sara"));
        // The word for "now" holds the LAN word, yet the question stays about weak signal.
        type("question", "\u0635\u062d\u0648\u0646 \u0636\u0639\u064a\u0641\u0647 \u0627\u0644\u0627\u0646");
        click("Ask");
        assertTrue(a.assistantOut.getText().toString(), a.assistantOut.getText().toString().startsWith("\u0635\u062d\u0648\u0646 \u062a\u062d\u062a\u0627\u062c"));
    }

    @Test
    public void publishedViewCarriesTheDishReadingAndItsSector() throws Exception {
        // The cloud sign-in supplies the activity and its session, and cloud.get reads the
        // published document back.
        CloudJobsTest cloud = new CloudJobsTest();
        cloud.cloudSignIn("cloud-pass");
        a = cloud.a;
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        click("Dish alerts");
        waitFor("alerts", () -> towerOut().endsWith("2 dishes read"));
        click("Subscriber view");
        type("subscriber username", "sara");
        click("Publish view");
        waitFor("publish", () -> towerOut().startsWith("View published: "));
        // The view id is the third space-separated word of the status. The document holds the
        // reading as JSON inside a string field, hence the escaped quotes.
        String view = cloud.get("subscriberViews/" + towerOut().split(" ")[2]);
        assertTrue(view, view.contains("\\\"signal\\\":-82") && view.contains("\\\"sector\\\":\\\"Sector A\\\""));
    }

    @Test
    public void frequencyScanRanksTheCarriers() throws Exception {
        DeviceMonitor.closePool(); // another test's session to the device would be reused
        // A wrong password must be refused before the correct device is scanned.
        addDevice("Wrong", "sector", "10.231.0.2", "ssh", "ubnt", "not-the-password");
        click("Scan Wrong");
        waitFor("refused", () -> towerOut().equals("بيانات دخول الجهاز مرفوضة"));
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        click("Scan Sector A");
        waitFor("scan", () -> find(a.screen, TextView.class, "Sector A: 4 neighbouring*") != null);
        String shown = find(a.screen, TextView.class, "Sector A: 4 neighbouring*").getText().toString();
        // The scan must list busy frequencies with AP count and strongest signal, then the current
        // frequency's rank and the best choice.
        assertTrue(shown, shown.contains("\nbusy 5200 MHz · 2 APs · strongest -60 dBm\nbusy 5220 MHz · 1 APs · strongest -72 dBm")
                && shown.contains("\ncurrent 5180 MHz: rank ") && shown.contains("\nbest 1: 5260 MHz"));
    }

    @Test
    public void snmpLinkShowsTheRadio() throws Exception {
        // With protocol snmp the password field carries the community.
        addDevice("10.231.0.2", "snmp", "public");
        click("SNMP Sector A");
        waitFor("link", () -> find(a.screen, TextView.class, "Sector A · B5C*") != null);
        String shown = find(a.screen, TextView.class, "Sector A · B5C*").getText().toString();
        assertTrue(shown, shown.contains("RX -54.8 dBm") && shown.contains("40 MHz @ 5190"));
    }

    @Test
    public void rebootRestartsTheDeviceThenTheGuardHoldsTheNext() throws Exception {
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        java.nio.file.Path boot = java.nio.file.Paths.get("target/stubs/device/boot");
        java.nio.file.Files.write(boot, "1000".getBytes());
        click("Reboot Sector A");
        waitFor("reboot", () -> find(a.screen, TextView.class, "Sector A: تمت إعادة التشغيل") != null);
        assertTrue(Long.parseLong(new String(java.nio.file.Files.readAllBytes(boot)).trim()) > 1000);
        // A second reboot right after the first must fail with a message to wait 30 minutes.
        click("Reboot Sector A");
        waitFor("cooldown", () -> find(a.screen, TextView.class, "Sector A: فشلت*") != null);
        String shown = find(a.screen, TextView.class, "Sector A: فشلت*").getText().toString();
        assertTrue(shown, shown.contains("انتظر 30 دقيقة"));
    }

    /** Files a new reboot request in the cloud stand-in, as the subscriber's page does from its view. */
    void fileRebootRequest(String id, String viewId) throws Exception {
        // The request's document URL is used without its query string. HttpURLConnection does not
        // accept PATCH as a method, so a POST carries the override header. The cloud session's id
        // token authorizes the request.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ServiceRequests.docUrl(id).split("\\?")[0]).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        c.setRequestProperty("Authorization", "Bearer " + a.cloudSession.idToken);
        c.setDoOutput(true);
        // The creation time is sent as integerValue holding decimal text, and status "new" puts
        // the request in the queue.
        c.getOutputStream().write(("{\"fields\":{\"viewId\":{\"stringValue\":\"" + viewId + "\"},\"type\":{\"stringValue\":\"reboot\"},"
                + "\"status\":{\"stringValue\":\"new\"},\"createdAtMillis\":{\"integerValue\":\"" + System.currentTimeMillis() + "\"}}}").getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void rebootRequestsRebootTheKnownSubscribersDishOnly() throws Exception {
        CloudJobsTest cloud = new CloudJobsTest();
        cloud.cloudSignIn("cloud-pass");
        a = cloud.a;
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        click("Subscriber view");
        type("subscriber username", "ali.hassan");
        type("activation code", "RBQT-WXYZ-2345-6789-ABCD");
        click("Publish view");
        waitFor("publish", () -> towerOut().startsWith("View published: "));
        // The first request names the view just published. The second names a view id no
        // subscriber has, and must fail as unknown while the first reboots that subscriber's dish.
        fileRebootRequest("req-reboot-4", towerOut().split(" ")[2]);
        fileRebootRequest("req-reboot-5", "00000000000000000000000000000000000000000000000000000000000000ff");
        // Each device address has its own boot file, so only the dish's reboot is observed.
        java.nio.file.Path boot = java.nio.file.Paths.get("target/stubs/device/boot-10.231.0.10");
        java.nio.file.Files.write(boot, "1000".getBytes());
        click("Service requests");
        // The service-requests screen decides the queued requests and writes the outcomes to its
        // third child.
        waitFor("queue", () -> !((TextView) a.screen.getChildAt(2)).getText().toString().isEmpty());
        String decided = ((TextView) a.screen.getChildAt(2)).getText().toString();
        assertTrue(decided, decided.contains("req-reboot-4: ali.hassan · تمت إعادة التشغيل") && decided.contains("req-reboot-5: ? · فشلت: مشترك غير معروف"));
        assertTrue(Long.parseLong(new String(java.nio.file.Files.readAllBytes(boot)).trim()) > 1000);
        // The decided request's entry must also carry the label for status "done".
        assertTrue(find(a.screen, TextView.class, "req-reboot-4: *").getText().toString().contains("[" + ServiceRequests.statusLabel("done") + "]"));
    }

    @Test
    public void sectorClientsAreLinkedToTheirSubscribers() throws Exception {
        signedIn();
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        click("Monitor Sector A");
        waitFor("sector", () -> towerOut().startsWith("Sector A · tower-sector"));
        // Sector clients must be matched to subscribers, shown after an arrow with name and
        // username.
        assertTrue(towerOut(), towerOut().contains("\ndish-ali 10.231.0.10 → Ali Hassan (ali.hassan) · signal -61 dBm")
                && towerOut().contains("\ndish-sara 10.231.0.11 → Sara Adel (sara) · signal -82 dBm"));
    }

    @Test
    public void snmpProbeTestsTheConnection() throws Exception {
        addDevice("10.231.0.2", "snmp", "public");
        click("Probe Sector A");
        // "…" stands on screen while the probe runs, so any other text is its result.
        waitFor("probe", () -> !towerOut().equals("…"));
        assertTrue(towerOut(), towerOut().startsWith("Sector A: رد الجهاز على SNMP • "));
        // A wrong community must end in the no-reply message instead of a result.
        addDevice("Wrong", "sector", "10.231.0.2", "snmp", "", "private");
        click("Probe Wrong");
        waitFor("refused", () -> !towerOut().equals("…"));
        assertEquals("ما رد الجهاز على SNMP — تأكد من تفعيل SNMP والمنفذ وكلمة المجتمع", towerOut());
    }

    @Test
    public void liveTrafficIsSampledWhileTheViewIsOpen() throws Exception {
        addDevice("10.231.0.2", "ssh", "ubnt-pass");
        click("Live Sector A");
        waitFor("rate", () -> towerOut().startsWith("Download "));
        // Both directions are shown as decimal rates in Kbps or Mbps.
        assertTrue(towerOut(), towerOut().matches("Download [0-9.]+ [KM]bps · upload [0-9.]+ [KM]bps"));
        addDevice("MT", "sector", "10.231.0.3", "ssh", "admin", "admin-pass");
        click("Live MT");
        waitFor("direct rate", () -> towerOut().startsWith("Download "));
        assertTrue(towerOut(), towerOut().matches("Download [0-9.]+ [KM]bps · upload [0-9.]+ [KM]bps"));
        click("Back");
        // Back must stop the sampling, leaving liveRate null, and bring back the device list.
        assertTrue(a.liveRate == null && find(a.screen, Button.class, "Live MT") != null);
    }
}
