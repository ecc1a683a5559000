/*
 * Robolectric tests that drive MainActivity only through its on-screen controls: type fills the
 * text field found by hint, click presses the button found by title, and out reads the current
 * result text. cloudSignIn signs in to the portal, waits for the subscriber sync to finish, and
 * then signs in to the cloud account, and every test starts from it. Replies arrive
 * asynchronously, so each step that needs one polls with waitFor. The get helper reads a stored
 * document back over HTTP with the session's id token.
 */
package iq.kader.tower.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static iq.kader.tower.subscribers.SubscriberJobsTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Service requests and the subscriber view through MainActivity against the cloud stand-in (stubs/cloud.py) and the SAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * The activity under test; cloudSignIn and one test replace it, and every helper acts on
     * whichever instance is held here at call time.
     */
    MainActivity a;

    void type(String hint, String value) { find(a.root, EditText.class, hint).setText(value); }

    void click(String title) { find(a.root, Button.class, title).performClick(); }

    /**
     * The result is taken to be the second child of the screen container; anything other than a
     * TextView there throws ClassCastException.
     */
    String out() { return ((TextView) a.screen.getChildAt(1)).getText().toString(); }

    /**
     * Tries up to 300 rounds with 50 ms sleeps, so about 15 seconds in all; each round first runs
     * the main looper's queued work so that posted results reach the views before the check.
     */
    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen: " + out());
    }

    void cloudSignIn(String password) throws InterruptedException {
        // Installed before the activity is built so that it is already in place when setup runs.
        standin.keystore.AndroidKeyStoreStandIn.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type("portal", "https://127.0.0.1:8443");
        type("username", "admin");
        type("password", "admin-pass");
        type("cloud project", "tower-test");
        type("cloud API key", "test-key");
        click("Sign in");
        // A status that ends in " subscribers" marks the end of the first sync, and the cloud
        // sign-in is opened only after it.
        waitFor("sync", () -> a.status.getText().toString().endsWith(" subscribers"));
        click("Cloud sign-in");
        type("cloud email", "admin@tower.test");
        type("cloud password", password);
        click("Cloud sign in");
        // Any non-empty output ends the wait, whether a success or an error; each test then checks
        // which one came.
        waitFor("cloud sign-in", () -> !out().isEmpty());
    }

    @Test
    public void wrongCloudPasswordShowsTheError() throws Exception {
        cloudSignIn("wrong");
        assertEquals("البريد أو كلمة المرور غير صحيحة", out());
    }

    @Test
    public void serviceRequestStatusAndReasonAreSaved() throws Exception {
        cloudSignIn("cloud-pass");
        click("Service requests");
        waitFor("list", () -> out().endsWith(" new"));
        // Upper-case "DONE" is refused straight away, with no waiting, so the status check runs
        // before any request is sent.
        type("status req-maint-2", "DONE");
        click("Save req-maint-2");
        assertEquals("Status must be new, done, failed or expired", out());
        type("status req-maint-2", "failed");
        type("reason req-maint-2", "Busy_Line");
        click("Save req-maint-2");
        // The row may not exist until the list redraws, so find is checked for null before its
        // text is read.
        waitFor("saved", () -> find(a.screen, TextView.class, "req-maint-2: *") != null
                && find(a.screen, TextView.class, "req-maint-2: *").getText().toString().endsWith("(busy_line)"));
        assertTrue(find(a.screen, TextView.class, "req-maint-2: *").getText().toString().contains("فشلت"));
    }

    @Test
    public void cloudSignInIsKeptForTheNextStart() throws Exception {
        cloudSignIn("cloud-pass");
        // A second activity is built with no new sign-in; the list still loads only if the cloud
        // sign-in was kept.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Service requests");
        waitFor("list", () -> out().endsWith(" new"));
    }

    @Test
    public void subscriberViewIsPublishedAndDeleted() throws Exception {
        cloudSignIn("cloud-pass");
        click("Subscriber view");
        String user = a.subscribers.get(0).username;
        type("subscriber username", user);
        click("Publish view");
        waitFor("publish", () -> out().startsWith("View published: "));
        // The id is the third space-separated word, e.g. "View published: abc" splits to "abc".
        String id = out().split(" ")[2];
        assertTrue(get("subscriberViews/" + id).contains("\"username\": {\"stringValue\": \"" + user + "\"}"));
        click("Delete view");
        waitFor("delete", () -> out().startsWith("View deleted: "));
        assertEquals("404", get("subscriberViews/" + id));
        // Nothing is typed for the QR, so the reply is expected to mention الباركود.
        click("Publish payment QR");
        waitFor("bad QR", () -> out().contains("الباركود"));
    }

    /** The stand-in's stored document (its JSON) or the HTTP code when there is none. */
    String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://firestore.googleapis.com/v1/projects/"
                + "example-project/databases/(default)/documents/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + a.cloudSession.idToken);
        int code = c.getResponseCode();
        // A 200 reply gives the body text; any other reply gives its code as text, e.g. "404"
        // after a delete.
        return code == 200 ? MainActivity.readAll(c.getInputStream()) : String.valueOf(code);
    }
}
