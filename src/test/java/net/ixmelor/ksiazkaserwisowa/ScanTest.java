/*
 * Tests the mark-ready and storage-spot screens with scan(), which presses a scan button and
 * answers the scanner intent with a chosen text. A code is JSON with a service id "sid" or a spot
 * id "stid" and a system hash "h"; a hash other than the one these tests use marks a code from
 * another system. Success is read from the server's records, while refusals show up as dialog
 * messages. Checks made in the app without a request need only one idle of the main looper,
 * whereas answers from the server are polled with waitFor.
 */
package net.ixmelor.ksiazkaserwisowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8, 9 and 10: marking services ready and pairing them with storage spots by QR code. */
public class ScanTest extends TestSupport {
    /**
     * Built in setUp after sign-in, so each test starts on the service list with settings in
     * place.
     */
    private RouterActivity activity;

    @Before
    public void setUp() throws Exception {
        signIn();
        activity = startApp();
    }

    private String status(int serviceId) throws Exception {
        // Reads the status from the server's own record, not from anything the app shows.
        return server.service(serviceId).getString("service_status");
    }

    @Test
    public void markReadySendsNotifyAndScansAgain() throws Exception {
        open(activity, R.id.mark_ready);
        // One click turns the notify checkbox on, so the request asks the server to notify.
        activity.findViewById(R.id.notifyCheckBox).performClick();

        scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"abc123\"}");
        // After a success the screen starts the scanner again on its own; that start is what this
        // waits for.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        assertEquals("ready", status(11));
        assertTrue(server.service(11).getBoolean("notified"));
        // The scanner is started again with the same intent action that scan() answers.
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The checkboxes keep their state on the next visit.
        open(activity, R.id.storage_spots);
        // Leaving for another screen and coming back rebuilds the screen, and the checkbox states
        // are kept anyway.
        open(activity, R.id.mark_ready);
        assertTrue(((CheckBox) activity.findViewById(R.id.notifyCheckBox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.verifyCheckBox)).isChecked());
    }

    @Test
    public void aServerErrorShowsItsOwnMessage() throws Exception {
        open(activity, R.id.mark_ready);

        // Service 12's current status does not allow marking it ready, so the server's refusal is
        // what the dialog shows.
        scan(activity, R.id.scanready, "{\"sid\":12,\"h\":\"abc123\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Nie można oznaczyć naprawy jako \"Gotowe do odbioru\", ponieważ jej aktualny "
                + "status na to nie pozwala. (close)", dialogMessage());

        // Clears the last dialog so the next wait cannot match the old one.
        ShadowDialog.reset();
        scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"inny\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Skanowany kod został wygenerowany w innym systemie niż aktualnie używany przez tą aplikację!",
                dialogMessage());
        // The refused scan with the wrong hash left service 11's status as it was.
        assertEquals("accept", status(11));
    }

    @Test
    public void aCodeThatIsNoServicesIsReported() throws Exception {
        open(activity, R.id.mark_ready);

        // The code has a hash but no sid; the app reports that itself, so one idle is enough.
        scan(activity, R.id.scanready, "{\"h\":\"abc123\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Nie odnaleziono ID naprawy w QR kodzie.", dialogMessage());

        // Plain text that is not JSON is reported as an invalid code.
        scan(activity, R.id.scanready, "Pęknięty ekran");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Nieprawidłowy QR kod.", dialogMessage());
    }

    @Test
    public void failuresAfterLeavingTheScreensAreDropped() throws Exception {
        ServerSocket silent = silentServer();
        // Requests now go to a server that never answers, so they stay pending while the screens
        // are left.
        signIn("jan", "sekret", apiUrl(silent), server.uploadUrl());

        open(activity, R.id.mark_ready);
        scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"abc123\"}");
        // Back leaves the mark-ready screen with its request still pending.
        activity.getOnBackPressedDispatcher().onBackPressed();
        open(activity, R.id.storage_spots);
        scan(activity, R.id.scanButton, "{\"sid\":11,\"h\":\"abc123\"}");
        // Pairing a service with a spot starts a request on the storage screen, which is then
        // left.
        scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"abc123\"}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        open(activity, R.id.storage_spots);
        // A spot scanned on its own looks the spot up, another request left pending.
        scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"abc123\"}");
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Every pending request must finish with a failure, after its screen is gone, without an
        // error escaping.
        closeAndWaitForFailures(silent);
    }

    @Test
    public void theVerifyDialogShowsTheServiceAndConfirmMarksItReady() throws Exception {
        open(activity, R.id.mark_ready);
        // With verify on, a scan first shows the service in a dialog instead of marking it ready
        // at once.
        activity.findViewById(R.id.verifyCheckBox).performClick();

        scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"abc123\"}");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("VerifyDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VerifyDialog");
        android.view.View view = dialog.getView();
        android.widget.ImageView image = view.findViewById(R.id.imageView1);
        // The picture loads from the server separately from the dialog's text.
        waitFor(() -> image.getDrawable() != null);
        // The image came from the server: the stored picture is 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        assertEquals("Samsung Galaxy S9", ((TextView) view.findViewById(R.id.device_name)).getText().toString());
        assertEquals("Zaakceptowana", ((TextView) view.findViewById(R.id.service_status)).getText().toString());
        assertEquals("Anna Nowak", ((TextView) view.findViewById(R.id.client_name)).getText().toString());
        // The contacts table has four rows for this service.
        assertEquals(4, ((android.view.ViewGroup) view.findViewById(R.id.contacts_table)).getChildCount());
        // Only the first image view exists in this dialog.
        assertNull(view.findViewById(R.id.imageView2));
        // Showing the dialog has not changed the status; only confirm does.
        assertEquals("accept", status(11));

        view.findViewById(R.id.confirm).performClick();
        waitFor(() -> "ready".equals(status(11)));
    }

    @Test
    public void aServiceAndASpotArePairedInEitherOrder() throws Exception {
        open(activity, R.id.storage_spots);
        TextView statusText = activity.findViewById(R.id.statusText);

        scan(activity, R.id.scanButton, "{\"sid\":11,\"h\":\"abc123\"}");
        // A service scanned first leaves the screen waiting for a spot.
        assertEquals("Teraz zeskanuj miejsce magazynowe", statusText.getText().toString());
        scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"abc123\"}");
        // The pair is stored on the server as the service's sts_id.
        waitFor(() -> server.service(11).optInt("sts_id") == 3);

        // A spot scanned first is looked up, and its details fill the status text before the
        // service scan.
        scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"abc123\"}");
        waitFor(() -> statusText.getText().toString().equals("Miejsce magazynowe:\nID#3: Regał A: górna półka\n(A.12)"));
        scan(activity, R.id.scanButton, "{\"sid\":123,\"h\":\"abc123\"}");
        waitFor(() -> server.service(123).optInt("sts_id") == 3);
    }

    @Test
    public void stickersFromTwoSystemsAreRefused() throws Exception {
        open(activity, R.id.storage_spots);

        scan(activity, R.id.scanButton, "{\"sid\":11,\"h\":\"abc123\"}");
        // The spot's hash differs from the service's, so the app refuses the pair before sending
        // anything.
        scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"inny\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Błąd: Zeskanowane kody pochodzą z różnych systemów!", dialogMessage());
        // No pairing reached the server.
        assertFalse(server.service(11).has("sts_id"));
    }
}
