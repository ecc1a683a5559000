/*
 * Robolectric tests of MainActivity that need no network: the sign-in form's check for missing
 * fields, and how a sync result passed through SyncResultRun is applied, ordered and filtered by
 * request number.
 */
package iq.kader.tower.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Looks only at direct children of the given layout, not nested ones, and needs an exact text
     * match; it throws AssertionError when there is none.
     */
    static Button button(LinearLayout root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button && ((Button) root.getChildAt(i)).getText().toString().equals(text)) {
                return (Button) root.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void signInWithoutPasswordShowsError() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(a.root, "Sign in").performClick();
        // An empty form gives this message at once, with no looper work or network call needed.
        assertEquals("Portal, username and password are required", a.status.getText().toString());
    }

    @Test
    public void syncResultListsExpiredLastAndDropsStaleRequests() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Subscriber old = new MainActivity.Subscriber();
        old.username = "old";
        // An expiry 1 ms after the epoch is in the past, while the live subscriber expires one day
        // (86,400,000 ms) from now.
        old.expiryMs = 1;
        MainActivity.Subscriber live = new MainActivity.Subscriber();
        live.username = "live";
        live.expiryMs = System.currentTimeMillis() + 86_400_000L;
        SasClient.SyncResult r = new SasClient.SyncResult();
        r.subscribers = new ArrayList<>(Arrays.asList(old, live));
        // With the current request set to 2, the run for request 1 counts as stale and leaves the
        // list empty; only the run for request 2 fills it.
        a.syncRequest = 2;
        new SyncResultRun(a, 1, null, false, null, r, "", "", false, new ArrayList<>()).run();
        assertEquals(0, a.list.getChildCount());
        new SyncResultRun(a, 2, null, false, null, r, "", "", false, new ArrayList<>()).run();
        assertEquals(2, a.list.getChildCount());
        // Row 0 is the live subscriber, because expired ones are listed last.
        assertTrue(((TextView) a.list.getChildAt(0)).getText().toString().startsWith(" · "));
        assertEquals("2 subscribers", a.status.getText().toString());
        // Clicking row 1, the expired subscriber, puts its details in the status, starting with
        // the username.
        a.list.getChildAt(1).performClick();
        assertTrue(a.status.getText().toString().startsWith("old"));
    }
}
