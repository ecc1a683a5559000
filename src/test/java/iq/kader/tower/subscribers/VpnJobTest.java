/*
 * Tests the VPN screen. It covers importing .ovpn text with credentials, connecting after the
 * system's consent, and following the state and log. It also covers disconnecting, deleting, and
 * the refusal of empty or tap-mode profiles. Its find looks only at direct children and throws
 * when nothing matches. Its waitFor gives up without failing, so the assertions after it report a
 * timeout.
 */
package iq.kader.tower.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnJobTest {
    /**
     * A tun client profile over UDP with an auth-user-pass line and an inline ca block.
     */
    static final String OVPN = "client\ndev tun\nproto udp\nremote 10.231.0.2 1194\nauth-user-pass\n"
            + "<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n";

    /**
     * Checks only g's direct children, not nested views. Fields match by hint and other text views
     * by text. A missing view throws AssertionError, so a bare call asserts that the view is
     * present.
     */
    static <T extends View> T find(ViewGroup g, Class<T> type, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (type.isInstance(v) && text.equals(v instanceof EditText
                    ? String.valueOf(((EditText) v).getHint()) : String.valueOf(((TextView) v).getText()))) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no view " + text);
    }

    /**
     * Makes up to 200 rounds, each advancing the main looper's clock by 100 ms and sleeping 20 ms,
     * about 20 seconds of looper time. On timeout it simply returns.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    MainActivity openVpn() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(a.nav, TextView.class, "VPN").performClick();
        return a;
    }

    @Test
    public void importConnectDisconnectShowsStateAndLog() throws Exception {
        MainActivity a = openVpn();
        find(a.screen, EditText.class, "profile name").setText("Tower");
        find(a.screen, EditText.class, ".ovpn file text").setText(OVPN);
        find(a.screen, EditText.class, "VPN username").setText("ali");
        find(a.screen, EditText.class, "VPN password").setText("secret");
        find(a.screen, TextView.class, "Import").performClick();
        // Connect asks for consent through an activity started for a result, which the next line
        // answers with RESULT_OK.
        find(a.vpnProfiles, TextView.class, "Connect Tower").performClick();
        // The user grants the system's VPN consent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, null);
        // The connection is awaited through VpnManager's static state; the screen's state text
        // must then agree.
        waitFor(VpnManager::isConnected);
        assertTrue(a.vpnState.getText().toString(), a.vpnState.getText().toString().startsWith("متصل"));
        assertTrue(a.vpnLog.getText().toString().contains("connected"));
        find(a.screen, TextView.class, "Disconnect").performClick();
        waitFor(() -> !VpnManager.isConnected());
        assertEquals("غير متصل", a.vpnState.getText().toString());
        find(a.vpnProfiles, TextView.class, "Delete Tower").performClick();
        // Deleting the only profile must leave the list empty.
        assertEquals(0, a.vpnProfiles.getChildCount());
    }

    @Test
    public void emptyAndTapProfilesAreRefused() {
        MainActivity a = openVpn();
        find(a.screen, TextView.class, "Import").performClick();
        // The empty import must leave this refusal on screen; find throws if it is missing.
        find(a.screen, TextView.class, "Paste the .ovpn file first");
        // A profile using dev tap must also be refused, so no profile is added.
        find(a.screen, EditText.class, ".ovpn file text").setText(OVPN.replace("dev tun", "dev tap"));
        find(a.screen, TextView.class, "Import").performClick();
        assertEquals(0, a.vpnProfiles.getChildCount());
    }

    @Test
    public void profileWithRemotesInConnectionBlocksAndUpperCaseTagsIsImported() throws Exception {
        String ovpn = "client\ndev tun\n<connection>\nremote 10.231.0.2 1194 udp\n</connection>\n"
                + "<CA>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</CA>\n";
        // normalize must lower-case the CA tags and keep the block's content intact.
        assertTrue(OvpnImportNormalizer.normalize(ovpn.getBytes("UTF-8")).text.contains("<ca>\n-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n</ca>\n"));
        MainActivity a = openVpn();
        find(a.screen, EditText.class, "profile name").setText("Blocks");
        find(a.screen, EditText.class, ".ovpn file text").setText(ovpn);
        find(a.screen, TextView.class, "Import").performClick();
        // The delete click shows that the import succeeded, since find throws when the row is
        // missing.
        find(a.vpnProfiles, TextView.class, "Delete Blocks").performClick();
    }

    @Test
    public void connectWithoutCredentialsEndsInAuthFailed() throws Exception {
        MainActivity a = openVpn();
        find(a.screen, EditText.class, "profile name").setText("NoAuth");
        find(a.screen, EditText.class, ".ovpn file text").setText(OVPN);
        find(a.screen, TextView.class, "Import").performClick();
        // Without username or password, the connection must end in a login failure with
        // AUTH_FAILED in the log.
        find(a.vpnProfiles, TextView.class, "Connect NoAuth").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, null);
        waitFor(() -> a.vpnState.getText().toString().startsWith("فشل"));
        assertTrue(a.vpnState.getText().toString(), a.vpnState.getText().toString().startsWith("فشل تسجيل الدخول"));
        assertTrue(a.vpnLog.getText().toString(), a.vpnLog.getText().toString().contains("AUTH_FAILED"));
        // The profile is deleted so later tests do not see it in the list.
        find(a.vpnProfiles, TextView.class, "Delete NoAuth").performClick();
    }
}
