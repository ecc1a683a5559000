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

/** Jobs 1-4 and 10 through MainActivity's screen against the SAS panel stand-in (stubs/sas_panel.py). */
@RunWith(RobolectricTestRunner.class)
public class SubscriberJobsTest {
    MainActivity a;

    /** The first view under g whose text or hint is (or, with a trailing *, starts with) the given text. */
    static <T extends TextView> T find(View g, Class<T> type, String text) {
        if (type.isInstance(g)) {
            TextView t = (TextView) g;
            String s = t.getText().toString(), h = String.valueOf(t.getHint());
            boolean prefix = text.endsWith("*");
            String p = prefix ? text.substring(0, text.length() - 1) : text;
            if (prefix ? s.startsWith(p) : s.equals(p) || h.equals(p)) return type.cast(t);
        }
        if (g instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) g).getChildCount(); i++) {
                T found = find(((ViewGroup) g).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void type(String hint, String value) { find(a.root, EditText.class, hint).setText(value); }

    void click(String title) { find(a.root, Button.class, title).performClick(); }

    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; status: " + a.status.getText());
    }

    void signIn(String password) {
        signIn(password, false);
    }

    void signIn(String password, boolean syncOnStart) {
        standin.keystore.AndroidKeyStoreStandIn.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type("portal", "https://127.0.0.1:8443");
        type("username", "admin");
        type("password", password);
        find(a.root, Switch.class, "sync on start").setChecked(syncOnStart);
        click("Sign in");
    }

    void signedIn() throws InterruptedException {
        signIn("admin-pass");
        waitFor("sync", () -> a.status.getText().toString().endsWith(" subscribers"));
    }

    MainActivity.Subscriber sub(String username) {
        for (MainActivity.Subscriber s : a.subscribers) if (s.username.equals(username)) return s;
        return null;
    }

    /** Taps the subscriber's row and waits for the action form. */
    void open(String username) throws InterruptedException {
        for (int i = 0; i < a.list.getChildCount(); i++) {
            TextView row = (TextView) a.list.getChildAt(i);
            if (row.getText().toString().startsWith(sub(username).name + " ·")) row.performClick();
        }
        waitFor("action form", () -> find(a.screen, Button.class, "Activate / extend") != null);
    }

    String out() { return ((TextView) a.screen.getChildAt(2)).getText().toString(); }

    @Test
    public void signInKeepsPasswordAndListsExpiredLast() throws Exception {
        signIn("admin-pass", true);
        waitFor("sync", () -> a.status.getText().toString().endsWith(" subscribers"));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("sync on start", () -> a.status.getText().toString().endsWith(" subscribers"));
        assertEquals("admin-pass", SecureStore.load(a.prefs));
        int n = a.list.getChildCount();
        assertTrue(n >= 4);
        assertTrue(!((TextView) a.list.getChildAt(0)).getText().toString().contains("expired"));
        assertTrue(((TextView) a.list.getChildAt(n - 1)).getText().toString().contains("expired"));
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        signIn("wrong");
        waitFor("error", () -> a.status.getText().toString().startsWith("Sign-in or sync failed"));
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
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("ابحث عن سارة؟", "x"))));
        assertEquals("سارة", find(a.screen, EditText.class, "search").getText().toString());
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
        assertTrue(cards, cards.contains("OLD · Basic 10M · 25,000 · unused 2/2 · not usable"));
        Matcher pin = Pattern.compile("PIN (\\d+)\\n").matcher(cards);
        assertTrue(pin.find());

        long before = sub("ali.hassan").expiryMs;
        open("ali.hassan");
        assertTrue(find(a.screen, TextView.class, sub("ali.hassan").profile + ": *").getText().toString().endsWith("000.0"));
        find(a.screen, Switch.class, "by card").setChecked(true);
        type("card PIN", pin.group(1));
        click("Activate / extend");
        waitFor("card activation", () -> sub("ali.hassan").expiryMs > before);

        open("ali.hassan");
        type("days (extend) or units (renew)", "0");
        click("Activate / extend");
        assertEquals("Invalid number of days", out());
        long mid = sub("ali.hassan").expiryMs;
        type("days (extend) or units (renew)", "10");
        click("Activate / extend");
        waitFor("extension", () -> sub("ali.hassan").expiryMs == mid + 10 * 86_400_000L);

        open("ali.hassan");
        type("days (extend) or units (renew)", "1");
        click("Renew from balance");
        waitFor("renewal", () -> sub("ali.hassan").expiryMs >= mid + 40 * 86_400_000L - 60_000);
    }

    @Test
    public void changeProfileEditAndLookUpPassword() throws Exception {
        signedIn();
        open("sara");
        Button change = find(a.screen, Button.class, "Change profile to *");
        String target = change.getText().toString().substring("Change profile to ".length());
        change.performClick();
        waitFor("profile change", () -> sub("sara").profile.equals(target));

        open("sara");
        String phone = "0770" + (System.nanoTime() % 10_000_000L);
        type("phone", phone);
        type("address", "Tower 9");
        click("Save");
        waitFor("edit", () -> sub("sara").phone.equals(phone) && sub("sara").address.equals("Tower 9"));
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
        String name = "t" + System.currentTimeMillis();
        type("new username", name);
        type("new password", "secret1");
        type("first name", "Test");
        type("profile (empty: the first)", "Fiber 20M");
        click("Create");
        waitFor("new subscriber", () -> sub(name) != null);
        assertEquals("Fiber 20M", sub(name).profile);

        click("Subscribers");
        type("new username", "sara");
        type("new password", "x");
        click("Create");
        waitFor("refusal", () -> a.status.getText().toString().startsWith("Create sara: "));
        assertTrue(a.status.getText().toString().contains("already been taken"));
    }
}
