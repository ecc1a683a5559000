/*
 * Drives MainActivity end to end against the local portal. It covers sign-in, sync and list order,
 * typed and spoken search, and card activation, extension and renewal. It also covers profile
 * changes, contact edits, password lookup and subscriber creation. Each test starts through signIn
 * or signedIn and then waits on screen text, since portal results arrive after posting to the main
 * looper. The portal keeps its state between tests, so values that must be new each run are
 * derived from the clock.
 */
package iq.kader.tower.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, sync, search, subscriber actions and cards through MainActivity's screen against the SAS panel stand-in (stubs/sas_panel.py). */
@RunWith(RobolectricTestRunner.class)
public class SubscriberJobsTest extends SubscriberJobsHelpers {

    @Test
    public void signInKeepsPasswordAndListsExpiredLast() throws Exception {
        // The first activity signs in with sync on start enabled. The second one, built without
        // typing anything, must sync by itself with the password SecureStore kept in prefs.
        signIn("admin-pass", true);
        waitFor("sync", () -> a.status.getText().toString().endsWith(" subscribers"));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("sync on start", () -> a.status.getText().toString().endsWith(" subscribers"));
        assertEquals("admin-pass", SecureStore.load(a.prefs));
        int n = a.list.getChildCount();
        // At least four rows are needed. The first row must not be expired and the last must be,
        // so expired subscribers sort to the end.
        assertTrue(n >= 4);
        assertTrue(!((TextView) a.list.getChildAt(0)).getText().toString().contains("expired"));
        assertTrue(((TextView) a.list.getChildAt(n - 1)).getText().toString().contains("expired"));
    }

    @Test
    public void isoDatesKeepTheirTime() {
        // The space-separated and T-separated forms must parse to the same instant, so the time of
        // day survives both.
        assertEquals(SasClient.parseDate("2026-03-01 10:30:00"), SasClient.parseDate("2026-03-01T10:30:00"));
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        signIn("wrong");
        waitFor("error", () -> a.status.getText().toString().startsWith("Sign-in or sync failed"));
        // A failed sign-in must leave the subscriber list empty.
        assertEquals(0, a.list.getChildCount());
    }

    @Test
    public void searchByTypedTextAndByVoice() throws Exception {
        signedIn();
        click("Subscribers");
        type("search", "عمر");
        click("Search");
        assertEquals(1, a.list.getChildCount());
        assertTrue(((TextView) a.list.getChildAt(0)).getText().toString().startsWith("عمر كريم"));
        click("Speak");
        // Speak must start the speech recognizer for a result. The test answers with two
        // candidates and expects the search field to hold a term taken from the first.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("ابحث عن سارة؟", "x"))));
        assertEquals("سارة", find(a.screen, EditText.class, "search").getText().toString());
        // Voice search must turn the spoken sentence into the search term 0780 and list the one
        // subscriber it matches.
        type("spoken text", "دور على صفر سبعة ثمانية صفر");
        click("Voice search");
        assertEquals("0780", find(a.screen, EditText.class, "search").getText().toString());
        assertEquals(1, a.list.getChildCount());
        assertTrue(((TextView) a.list.getChildAt(0)).getText().toString().startsWith("عمر كريم"));
    }

    @Test
    public void cardsListedThenActivateByCardExtendAndRenew() throws Exception {
        signedIn();
        click("Cards");
        waitFor("cards", () -> find(a.screen, TextView.class, "S*") != null);
        String cards = find(a.screen, TextView.class, "S*").getText().toString();
        // A used-up card must be listed as not usable. The first PIN followed by a newline is
        // taken for the activation below.
        assertTrue(cards, cards.contains("OLD · Basic 10M · 25,000 · unused 2/2 · not usable"));
        Matcher pin = Pattern.compile("PIN (\\d+)\\n").matcher(cards);
        assertTrue(pin.find());

        // The expiry is recorded before activation so the wait passes only after a sync shows a
        // later one.
        long before = sub("ali.hassan").expiryMs;
        open("ali.hassan");
        // The form labels the subscriber's profile with a price grouped by thousands, ending
        // ",000".
        assertTrue(find(a.screen, TextView.class, sub("ali.hassan").profile + ": *").getText().toString().endsWith(",000"));
        find(a.screen, Switch.class, "by card").setChecked(true);
        type("card PIN", pin.group(1));
        click("Activate / extend");
        waitFor("card activation", () -> sub("ali.hassan").expiryMs > before);

        open("ali.hassan");
        // Zero days is refused on the form itself, so the error is asserted at once, without
        // waiting.
        type("days (extend) or units (renew)", "0");
        click("Activate / extend");
        assertEquals("Invalid number of days", out());
        long mid = sub("ali.hassan").expiryMs;
        type("days (extend) or units (renew)", "10");
        click("Activate / extend");
        // Ten days must move the expiry exactly 10 × 86,400,000 = 864,000,000 ms past mid.
        waitFor("extension", () -> sub("ali.hassan").expiryMs == mid + 10 * 86_400_000L);

        open("ali.hassan");
        type("days (extend) or units (renew)", "1");
        click("Renew from balance");
        // Measured from mid, the 10-day extension already covers part of the 40 days. The renewal
        // of one unit must add at least the other 30, with 60,000 ms of slack.
        waitFor("renewal", () -> sub("ali.hassan").expiryMs >= mid + 40 * 86_400_000L - 60_000);
        waitFor("journal", () -> find(a.screen, TextView.class, "Journal\n*") != null);
        String journal = find(a.screen, TextView.class, "Journal\n*").getText().toString();
        // The journal must record both the card activation and the extension.
        assertTrue(journal, journal.contains(" · activate · Activated by card ") && journal.contains(" · extend · Expiration set to "));
    }

    @Test
    public void changeProfileEditAndLookUpPassword() throws Exception {
        signedIn();
        open("sara");
        Button change = find(a.screen, Button.class, "Change profile to *");
        // The target profile is read from the button's own label, so the test holds whatever
        // profile the form offers.
        String target = change.getText().toString().substring("Change profile to ".length());
        change.performClick();
        waitFor("profile change", () -> sub("sara").profile.equals(target));

        open("sara");
        // Seven digits of nanoTime modulo 10,000,000, zero-padded, give a phone number new to each
        // run. The wait therefore cannot pass on a value saved earlier.
        String phone = String.format("0770%07d", System.nanoTime() % 10_000_000L);
        type("phone", phone);
        type("address", "Tower 9");
        click("Save");
        waitFor("edit", () -> sub("sara").phone.equals(phone) && sub("sara").address.equals("Tower 9"));
        // Saving contact fields must keep the profile set just before.
        assertEquals(target, sub("sara").profile);

        open("sara");
        click("Show password");
        waitFor("password", () -> out().startsWith("Password: "));
        assertEquals("Password: pw-sara", out());
    }

    @Test
    public void createSubscriberAndRefuseTakenName() throws Exception {
        signedIn();
        click("Subscribers");
        // A millisecond timestamp keeps the new username unique across runs against the same
        // portal.
        String name = "t" + System.currentTimeMillis();
        type("new username", name);
        type("new password", "secret1");
        type("first name", "Test");
        type("profile (empty: the first)", "Fiber 20M");
        click("Create");
        waitFor("new subscriber", () -> sub(name) != null);
        assertEquals("Fiber 20M", sub(name).profile);

        click("Subscribers");
        // Creating an existing username must be refused. The status names the username and carries
        // the portal's message.
        type("new username", "sara");
        type("new password", "x");
        click("Create");
        waitFor("refusal", () -> a.status.getText().toString().startsWith("Create sara: "));
        assertTrue(a.status.getText().toString().contains("already been taken"));
    }
}
