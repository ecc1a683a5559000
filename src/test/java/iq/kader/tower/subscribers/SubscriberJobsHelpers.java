/*
 * Shared base of the job tests. It holds the activity under test, finds views by text or hint,
 * types into fields, clicks buttons and polls the main looper until a condition holds. It also
 * signs in to the portal. Tests call signIn or signedIn first, which builds the activity into a;
 * every other helper reads a and throws NullPointerException if it is still unset. After each
 * test, work queued on IO and on the main looper is run out.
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screen helpers of the job tests: find views by text or hint, type, click, wait, sign in to the SAS stand-in. */
public abstract class SubscriberJobsHelpers {
    /**
     * The activity under test; signIn replaces it with a fresh one on every call.
     */
    MainActivity a;

    /** The first view under g whose text or hint is (or, with a trailing *, starts with) the given text. */
    static <T extends TextView> T find(View g, Class<T> type, String text) {
        if (type.isInstance(g)) {
            TextView t = (TextView) g;
            String s = t.getText().toString(), h = String.valueOf(t.getHint());
            boolean prefix = text.endsWith("*");
            String p = prefix ? text.substring(0, text.length() - 1) : text;
            // With a trailing * only the text is compared, by prefix, and the hint is ignored;
            // without it the text or the hint must equal p exactly. For example "S*" matches any
            // view whose text starts with "S", while "search" also matches an empty field hinted
            // "search".
            if (prefix ? s.startsWith(p) : s.equals(p) || h.equals(p)) return type.cast(t);
        }
        // The search is depth-first in child order, so the first match in layout order wins. A
        // view of the right type whose text does not match still has its children searched.
        if (g instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) g).getChildCount(); i++) {
                T found = find(((ViewGroup) g).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the screen left running ends within its test, so nothing it posts reaches the next one. */
    @After
    public void drainIo() throws Exception {
        // Waiting up to 60 seconds on an empty task submitted to IO lets work queued before it get
        // ahead. A TimeoutException fails the test. Idling the main looper afterwards runs what
        // that work posted to the screen.
        MainActivity.IO.submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * find returns null when no field has that hint, so a wrong hint fails here with
     * NullPointerException.
     */
    void type(String hint, String value) { find(a.root, EditText.class, hint).setText(value); }

    void click(String title) { find(a.root, Button.class, title).performClick(); }

    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Makes up to 300 rounds with a 50 ms sleep, about 15 seconds in all. The looper is idled
        // before each check so that results posted from background work reach the views being
        // tested.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // On timeout the message joins the status text with every direct TextView child of the
        // screen, each after " | ", to show where the flow stopped.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.screen.getChildCount(); i++) if (a.screen.getChildAt(i) instanceof TextView) b.append(" | ").append(((TextView) a.screen.getChildAt(i)).getText());
        throw new AssertionError("timed out waiting for " + what + "; status: " + a.status.getText() + b);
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
        // The switch is set before the click so the sign-in sees the chosen sync-on-start setting.
        find(a.root, Switch.class, "sync on start").setChecked(syncOnStart);
        click("Sign in");
    }

    void signedIn() throws InterruptedException {
        signIn("admin-pass");
        // Sign-in and sync count as done once the status ends with " subscribers".
        waitFor("sync", () -> a.status.getText().toString().endsWith(" subscribers"));
    }

    MainActivity.Subscriber sub(String username) {
        // Returns null when no synced subscriber has the username; open and most waits then throw
        // NullPointerException.
        for (MainActivity.Subscriber s : a.subscribers) if (s.username.equals(username)) return s;
        return null;
    }

    /** Taps the subscriber's row and waits for the action form. */
    void open(String username) throws InterruptedException {
        for (int i = 0; i < a.list.getChildCount(); i++) {
            TextView row = (TextView) a.list.getChildAt(i);
            // Rows are matched by the subscriber's name followed by " ·". The loop does not stop
            // at the first hit, so every matching row is clicked.
            if (row.getText().toString().startsWith(sub(username).name + " ·")) row.performClick();
        }
        waitFor("action form", () -> find(a.screen, Button.class, "Activate / extend") != null);
    }

    /**
     * Reads the screen's third child, where the action form writes its result.
     */
    String out() { return ((TextView) a.screen.getChildAt(2)).getText().toString(); }

}
