/*
 * Robolectric tests drive the Add Beneficiary screen through MainActivity against a RechargeServer
 * on the loopback port named in base_url. Each test gets a fresh activity and server, and the
 * server is stopped afterwards. HttpTask makes real requests on background threads, so the tests
 * poll with waitForDialog, which idles the main looper until a condition holds. Dialogs are found
 * as ShadowAlertDialog's latest dialog, and message text is read from tvDialogText.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mavennonlinercneapp.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import stubs.RechargeServer;

@RunWith(RobolectricTestRunner.class)
public class AddBeneTest {

    private RechargeServer server;
    private MainActivity activity;
    private AddBene screen;
    private int port;

    @Before
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so the seeded MyPrefs
        // session and the AddBene fragment are in place before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getPort gives -1 when base_url carries no explicit port, and the server could not bind
        // to that port, so base_url must name one, for example :8090.
        port = Uri.parse(BaseUrlProvider.getBaseUrl(activity)).getPort();
        server = new RechargeServer(port);
        // The fragment is found under android.R.id.content because MainActivity added it there.
        screen = (AddBene) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startShowsTheFormWithOtpHidden() {
        for (int id : new int[]{R.id.etAccountNo, R.id.etName, R.id.etIFSC, R.id.imgIfsc, R.id.bttnSubmit}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.etOTP).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bttnOTP).getVisibility());
        // This passes only while the session_username resource is "demo", since MainActivity
        // copies that resource into MyPrefs.
        assertEquals("demo", activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("Username", null));
    }

    @Test
    public void submitAsksForEachEmptyFieldAndOkClosesTheMessage() {
        // The fields are checked in this order: account no, then IFSC, then name. Each submit
        // reports only the first empty field, so filling one field at a time walks through all
        // three messages.
        click(R.id.bttnSubmit);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter account no", messageText());
        message.findViewById(R.id.buttonOk).performClick();
        assertFalse(message.isShowing());

        type(R.id.etAccountNo, "12345678");
        // No wait is used here, so these validation messages must appear synchronously on the
        // click.
        click(R.id.bttnSubmit);
        assertEquals("Please enter IFSC", messageText());

        type(R.id.etIFSC, "SBIN0001234");
        click(R.id.bttnSubmit);
        assertEquals("Please enter name", messageText());
    }

    @Test
    public void ifscLookUpListsNarrowsAndCopiesTheTappedBank() {
        click(R.id.imgIfsc);
        // The loader is shown at once on the tap, before any response arrives.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // The wait ends when the bank list dialog has replaced the ProgressDialog as the latest
        // dialog.
        AlertDialog dialog = waitForDialog(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ListView list = dialog.findViewById(R.id.listView);
        // There are five rows, one for each entry in RechargeServer.BANKS.
        assertEquals(5, list.getAdapter().getCount());

        ((EditText) dialog.findViewById(R.id.search)).setText("s");
        // No bank name or code holds a lowercase s, so a count of 2 (State Bank of India and
        // Syndicate Bank) needs a filter that ignores case. The wait allows filter results to be
        // posted later.
        waitForDialog(() -> list.getAdapter().getCount() == 2);
        // Row 1 is the second match, so the filtered list must keep the server's order.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Syndicate Bank", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // Tapping a row only fills the dialog's tvIfsc; the form field stays as it was until the
        // positive button is pressed.
        row.findViewById(R.id.llContainer).performClick();
        assertEquals("SYNB0005678", ((TextView) dialog.findViewById(R.id.tvIfsc)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so work posted by the button runs before etIFSC is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SYNB0005678", text(R.id.etIFSC));
    }

    @Test
    public void ifscLookUpWithNoBanksStillTakesASearch() throws Exception {
        // The shared server is stopped first so that its port can be bound again by a bare server
        // that answers every path with an empty NewDataSet.
        server.stop();
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        empty.createContext("/", exchange -> {
            byte[] body = "<NewDataSet></NewDataSet>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        try {
            click(R.id.imgIfsc);
            AlertDialog dialog = waitForDialog(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            ((EditText) dialog.findViewById(R.id.search)).setText("s");
            // A search over an empty list must neither fail nor produce rows.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void unreachableServerClosesTheLoaderAndSaysSo() {
        // Nothing is listening now, so the connection is refused, HttpTask yields null, and the
        // screen takes its onError path.
        server.stop();
        click(R.id.imgIfsc);
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        waitForMessage();
        assertFalse(loading.isShowing());
        assertEquals("Network error, please try again", messageText());

        type(R.id.etAccountNo, "12345678");
        type(R.id.etName, "Asha Rao");
        type(R.id.etIFSC, "SBIN0001234");
        click(R.id.bttnSubmit);
        // This is the loader shown by submit; the wait below lasts until the failed request closes
        // it.
        AlertDialog adding = ShadowAlertDialog.getLatestAlertDialog();
        waitForDialog(() -> !adding.isShowing());
        assertEquals("Network error, please try again", messageText());
    }

    @Test
    public void beneficiaryIsAddedWithTheOtpTheServerSent() {
        // A valid IFSC moves the form to its OTP step: Submit is hidden, the OTP field and button
        // are shown, and the name is locked.
        submit("SBIN0001234");
        assertEquals(View.GONE, activity.findViewById(R.id.bttnSubmit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etOTP).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bttnOTP).getVisibility());
        assertFalse(activity.findViewById(R.id.etName).isEnabled());

        click(R.id.bttnOTP);
        // An empty OTP is rejected on the device, before any request.
        assertEquals("Please enter otp", messageText());

        // This reads the OTP the server stored under the id that AddBene received from it.
        type(R.id.etOTP, server.pending.get(screen.beneficiaryId));
        click(R.id.bttnOTP);
        // This relies on the OTP click showing a loader at once; otherwise the earlier "Please
        // enter otp" message would still be the latest dialog, and the wait would end at once.
        waitForMessage();
        assertEquals("Beneficiary added", messageText());
        // A success clears all three form fields.
        assertEquals("", text(R.id.etAccountNo) + text(R.id.etIFSC) + text(R.id.etName));
        // The raw server reply is stored under "data" in MyPrefs.
        assertTrue(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("data", "").contains("Beneficiary added"));
    }

    @Test
    public void wrongOtpShowsTheServersMessage() {
        submit("HDFC0000123");
        // Prefixing "x" gives seven characters, which can never equal the six-digit OTP.
        type(R.id.etOTP, "x" + server.pending.get(screen.beneficiaryId));
        click(R.id.bttnOTP);
        waitForMessage();
        assertEquals("Wrong OTP", messageText());
        // A rejected OTP leaves the form's entries in place.
        assertEquals("HDFC0000123", text(R.id.etIFSC));
    }

    private void submit(String ifsc) {
        type(R.id.etAccountNo, "12345678");
        type(R.id.etName, "Asha Rao");
        type(R.id.etIFSC, ifsc);
        click(R.id.bttnSubmit);
        // The stored beneficiary id signals that the OTP step has been reached. An IFSC that is
        // not in BANKS gets a Failure with no id, so the wait would time out after 10 s.
        waitForDialog(() -> screen.beneficiaryId != null);
    }

    private void waitForMessage() {
        // The loader has no tvDialogText, so this wait lasts until a message dialog is the latest
        // one.
        waitForDialog(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDialogText) != null);
    }

    private AlertDialog waitForDialog(BooleanSupplier ready) {
        // The deadline is 10 s; past it the assertion fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!ready.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs whatever the background request has posted to the main looper, such as
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        // This returns whichever dialog is latest once the condition holds, not necessarily the
        // one that made it true.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String messageText() {
        // This assumes the latest dialog uses the message layout; a loader would make findViewById
        // return null and throw.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDialogText)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
