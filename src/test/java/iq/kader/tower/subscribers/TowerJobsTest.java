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

/** Jobs 13-15 through MainActivity against the stand-in tower device (stubs/device.sh, stubs/snmp_agent.py). */
@RunWith(RobolectricTestRunner.class)
public class TowerJobsTest extends SubscriberJobsHelpers {
    AlertDialog addDevice(String ip, String protocol, String password) {
        standin.keystore.AndroidKeyStoreStandIn.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Towers");
        click("Add device");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.view.View f = d.findViewById(android.R.id.custom);
        find(f, EditText.class, "device name").setText("Sector A");
        find(f, EditText.class, "device IP").setText(ip);
        find(f, EditText.class, "protocol (ssh, snmp, icmp)").setText(protocol);
        find(f, EditText.class, "SSH user").setText("ubnt");
        find(f, EditText.class, "password or SNMP community").setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void invalidAddressIsRefusedInTheDialog() {
        AlertDialog d = addDevice("10.231.0.300", "ssh", "x");
        assertTrue(d.isShowing());
        assertEquals("Invalid IP address", String.valueOf(find(d.findViewById(android.R.id.custom), EditText.class, "device IP").getError()));
    }

    @Test
    public void addedDeviceIsMonitoredOverSsh() throws Exception {
        AlertDialog d = addDevice("10.231.0.2", "ssh", "ubnt-pass");
        assertTrue(!d.isShowing());
        click("Monitor Sector A");
        waitFor("metrics", () -> find(a.screen, TextView.class, "Sector A · tower-stub*") != null);
        String shown = find(a.screen, TextView.class, "Sector A · tower-stub*").getText().toString();
        assertTrue(shown, shown.contains("signal -58 dBm"));
        click("Delete Sector A");
        assertTrue(find(a.screen, Button.class, "Monitor Sector A") == null);
    }

    @Test
    public void snmpLinkShowsTheRadio() throws Exception {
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
        click("Reboot Sector A");
        waitFor("cooldown", () -> find(a.screen, TextView.class, "Sector A: فشلت*") != null);
        String shown = find(a.screen, TextView.class, "Sector A: فشلت*").getText().toString();
        assertTrue(shown, shown.contains("انتظر 30 دقيقة"));
    }
}
