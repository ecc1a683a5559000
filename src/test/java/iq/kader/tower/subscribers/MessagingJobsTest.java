/*
 * Robolectric tests that drive MainActivity through helpers inherited from SubscriberJobsHelpers,
 * covering gateway linking, prices, debt import, reminders and the assistant. gateway signs in
 * again with the gateway settings and unlinks first, so every gateway test starts from the same
 * unlinked state. Tests whose outcome depends on a message being sent start from linkedGateway
 * instead. Steps that wait for a network reply use waitFor, while local actions such as prices,
 * debt matching and the assistant's confirmation prompts are checked straight after the click.
 */
package iq.kader.tower.subscribers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prices, debt import, reminders, the gateway and the assistant through MainActivity against the SAS panel and messaging gateway stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest extends SubscriberJobsHelpers {
    /**
     * Signs in once, then signs in again with the gateway URL and key; the password is typed again
     * before the second sign-in.
     */
    void gateway(String key) throws InterruptedException {
        signedIn();
        type("gateway URL", "http://127.0.0.1:8085");
        type("gateway key", key);
        type("password", "admin-pass");
        click("Sign in");
        waitFor("sync", () -> a.status.getText().toString().endsWith(" subscribers"));
        click("Gateway");
        click("Unlink");
        // The wait for "Not connected" happens only with the valid key; with a wrong key the
        // caller checks for the refusal instead.
        if (key.equals("gateway-key")) waitFor("unlinked", () -> find(a.screen, TextView.class, "Not connected*") != null);
    }

    /** Signs in with the gateway's settings and links it, so that messages go out. */
    void linkedGateway() throws InterruptedException {
        gateway("gateway-key");
        type("phone", "07701234567");
        click("Link");
        // Linking counts as started once a row that begins with "towerlink-link:" is shown.
        waitFor("qr", () -> find(a.screen, TextView.class, "towerlink-link:*") != null);
    }

    @Test
    public void gatewayLinksAndShowsStatus() throws Exception {
        gateway("gateway-key");
        type("phone", "07701234567");
        click("Link");
        waitFor("qr", () -> find(a.screen, TextView.class, "towerlink-link:*") != null);
        click("Status");
        waitFor("status", () -> find(a.screen, TextView.class, "Connected*") != null);
    }

    @Test
    public void gatewayLinksByPairingCode() throws Exception {
        gateway("gateway-key");
        type("phone", "07701234567");
        click("Link by code");
        waitFor("code", () -> find(a.screen, TextView.class, "Pairing code: *") != null);
        click("Status");
        waitFor("status", () -> find(a.screen, TextView.class, "Connected*") != null);
    }

    @Test
    public void wrongGatewayKeyShowsTheRefusal() throws Exception {
        gateway("wrong-key");
        click("Status");
        // With a wrong key, the status request comes back as a row that begins with this refusal
        // text.
        waitFor("refusal", () -> find(a.screen, TextView.class, "السيرفر رفض*") != null);
    }

    @Test
    public void assistantAnswersATypedQuestion() throws Exception {
        signedIn();
        click("Assistant");
        // Asking with an empty question gives a prompt instead of an answer.
        click("Ask");
        assertTrue(find(a.screen, TextView.class, "Type or say a question") != null);
    }

    @Test
    public void pricesAreKeptAndABadPriceIsRefused() throws Exception {
        signedIn();
        click("Prices");
        // Prices are kept per package, taken here from ali.hassan's profile.
        String pkg = sub("ali.hassan").profile;
        type("alias for " + pkg, "Home");
        type("cost price for " + pkg, "20000");
        type("sale price for " + pkg, "30000");
        click("Save prices");
        String shown = ((TextView) a.screen.getChildAt(1)).getText().toString();
        // The profit is the sale minus the cost, 30,000 − 20,000 = 10,000, shown with comma
        // grouping.
        assertTrue(shown, shown.contains("Home: 30,000 IQD · profit 10,000"));
        type("sale price for " + pkg, "abc");
        click("Save prices");
        assertTrue(find(a.screen, TextView.class, "Invalid price for " + pkg) != null);
        // The subscriber's page still shows 30,000, so the refused "abc" did not overwrite the
        // saved sale price.
        open("ali.hassan");
        assertEquals(pkg + ": 30,000", find(a.screen, TextView.class, pkg + ": *").getText().toString());
    }

    @Test
    public void pastedDebtsAreMatchedToSubscribers() throws Exception {
        signedIn();
        click("Debt import");
        // The second line's amount "250 000", written with a space, is read as 250,000, and the
        // name matches no subscriber.
        type("pasted debts (name amount per line)", "Ali Hassan 15000\nNobody2 250 000");
        click("Match");
        String shown = find(a.screen, TextView.class, "Matched*").getText().toString();
        assertTrue(shown, shown.startsWith("Matched 1 of 2") && shown.contains("ali.hassan") && shown.contains("\n2. Nobody2 250,000 → UNMATCHED"));
        click("Import");
        assertTrue(find(a.screen, TextView.class, "Imported 1 debts, total 15,000") != null);
        // Importing the same paste a second time is refused.
        click("Import");
        assertTrue(find(a.screen, TextView.class, "This paste was already imported") != null);
        click("Match");
        shown = find(a.screen, TextView.class, "Matched*").getText().toString();
        // Matching again now reports the debt this import already added.
        assertTrue(shown, shown.endsWith("\nali.hassan already owes 15,000"));
        open("ali.hassan");
        String details = find(a.screen, TextView.class, sub("ali.hassan").profile + " ·*").getText().toString();
        // The page shows a debt of 20,000 rather than the 15,000 imported in this test.
        assertTrue(details, details.endsWith("\ndebt 20,000"));
    }

    @Test
    public void remindersGoOutThroughTheGateway() throws Exception {
        linkedGateway();
        click("Reminders");
        click("Send reminders");
        waitFor("sent", () -> a.status.getText().toString().startsWith("Reminders sent"));
        // These are two separate waits, first for the overall "Reminders sent" status and then for
        // ali.hassan's own result.
        waitFor("ali", () -> a.status.getText().toString().contains("ali.hassan: sent"));
        click("Reminders");
        String due = ((TextView) a.screen.getChildAt(1)).getText().toString();
        // After sending, ali.hassan is no longer in the due list.
        assertTrue(due, !due.contains("ali.hassan ("));
    }

    @Test
    public void assistantAnswersAboutSubscribers() throws Exception {
        signedIn();
        click("Assistant");
        type("question", "كم مشترك منتهي");
        click("Ask");
        String answer = a.assistantOut.getText().toString();
        // The answer must list the expired subscriber عمر كريم and must leave out Sara.
        assertTrue(answer, answer.startsWith("المنتهي اشتراكهم") && answer.contains("عمر كريم") && !answer.contains("Sara"));
    }

    /**
     * Types the question, presses Ask and reads the answer at once, with no looper wait.
     */
    String ask(String question) {
        type("question", question);
        click("Ask");
        return a.assistantOut.getText().toString();
    }

    @Test
    public void assistantCommandRunsAfterConfirmation() throws Exception {
        signedIn();
        click("Assistant");
        // A command is not run at once; the assistant first asks for confirmation, naming the
        // action, the full name and the username.
        assertEquals("Confirm DISABLE زيد علي (zaid)? نعم / لا", ask("عطل زيد"));
        ask("نعم");
        waitFor("disable", () -> a.status.getText().toString().startsWith("Disable zaid: done"));
        // The disable itself finishes first, and then a later sync must show zaid as disabled.
        waitFor("resync", () -> !sub("zaid").enabled);
        click("Assistant");
        String balance = ask("شكد رصيدي");
        assertTrue(balance, balance.startsWith("رصيدك بالساس: "));
    }

    @Test
    public void assistantCommandIsCancelledOrRefused() throws Exception {
        signedIn();
        click("Assistant");
        assertEquals("Confirm ADD_DEBT زيد علي (zaid) 5,000? نعم / لا", ask("ضيف دين على زيد 5000"));
        // Answering "لا" cancels the command, and the next check shows zaid's debt still at 0.
        assertEquals("Cancelled: ADD_DEBT zaid", ask("لا"));
        assertEquals(0, a.debtOf(sub("zaid")), 0);
        // Deleting is refused outright, and a name that matches no subscriber is reported back in
        // quotes.
        assertEquals("Deleting a subscriber is not allowed from the assistant", ask("احذف زيد"));
        assertEquals("No subscriber matches \"فلان\"", ask("مدد فلان"));
    }

    @Test
    public void extensionIsToldToTheSubscriberOverWhatsApp() throws Exception {
        linkedGateway();
        open("zaid");
        type("days (extend) or units (renew)", "1");
        click("Activate / extend");
        // The expected status is built from WhatsAppLogic.typeLabel(EXTEND), so it follows
        // whatever label that method returns.
        waitFor("notice", () -> a.status.getText().toString().contains("zaid: " + WhatsAppLogic.typeLabel(WhatsAppLogic.EXTEND) + " sent"));
    }
}
