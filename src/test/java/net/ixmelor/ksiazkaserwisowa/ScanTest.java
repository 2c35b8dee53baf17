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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servicebook.ServiceBookServer;

/** Jobs 8, 9 and 10: marking services ready and pairing them with storage spots by QR code. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private ServiceBookServer server;
    private RouterActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server);
        activity = TestSupport.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String status(int serviceId) throws Exception {
        return server.service(serviceId).getString("service_status");
    }

    @Test
    public void markReadySendsNotifyAndScansAgain() throws Exception {
        TestSupport.open(activity, R.id.mark_ready);
        activity.findViewById(R.id.notifyCheckBox).performClick();

        TestSupport.scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"abc123\"}");
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        assertEquals("ready", status(11));
        assertTrue(server.service(11).getBoolean("notified"));
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The checkboxes keep their state on the next visit.
        TestSupport.open(activity, R.id.storage_spots);
        TestSupport.open(activity, R.id.mark_ready);
        assertTrue(((CheckBox) activity.findViewById(R.id.notifyCheckBox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.verifyCheckBox)).isChecked());
    }

    @Test
    public void aServerErrorShowsItsOwnMessage() throws Exception {
        TestSupport.open(activity, R.id.mark_ready);

        TestSupport.scan(activity, R.id.scanready, "{\"sid\":12,\"h\":\"abc123\"}");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Nie można oznaczyć naprawy jako \"Gotowe do odbioru\", ponieważ jej aktualny "
                + "status na to nie pozwala. (close)", TestSupport.dialogMessage());

        ShadowDialog.reset();
        TestSupport.scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"inny\"}");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Skanowany kod został wygenerowany w innym systemie niż aktualnie używany przez tą aplikację!",
                TestSupport.dialogMessage());
        assertEquals("accept", status(11));
    }

    @Test
    public void theVerifyDialogShowsTheServiceAndConfirmMarksItReady() throws Exception {
        TestSupport.open(activity, R.id.mark_ready);
        activity.findViewById(R.id.verifyCheckBox).performClick();

        TestSupport.scan(activity, R.id.scanready, "{\"sid\":11,\"h\":\"abc123\"}");
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("VerifyDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VerifyDialog");
        android.view.View view = dialog.getView();
        android.widget.ImageView image = view.findViewById(R.id.imageView1);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        // The image came from the server: the stored picture is 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        assertEquals("Samsung Galaxy S9", ((TextView) view.findViewById(R.id.device_name)).getText().toString());
        assertEquals("Zaakceptowana", ((TextView) view.findViewById(R.id.service_status)).getText().toString());
        assertEquals("Anna Nowak", ((TextView) view.findViewById(R.id.client_name)).getText().toString());
        assertEquals(4, ((android.view.ViewGroup) view.findViewById(R.id.contacts_table)).getChildCount());
        assertNull(view.findViewById(R.id.imageView2));
        assertEquals("accept", status(11));

        view.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(() -> "ready".equals(status(11)));
    }

    @Test
    public void aServiceAndASpotArePairedInEitherOrder() throws Exception {
        TestSupport.open(activity, R.id.storage_spots);
        TextView statusText = activity.findViewById(R.id.statusText);

        TestSupport.scan(activity, R.id.scanButton, "{\"sid\":11,\"h\":\"abc123\"}");
        assertEquals("Teraz zeskanuj miejsce magazynowe", statusText.getText().toString());
        TestSupport.scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"abc123\"}");
        TestSupport.waitFor(() -> server.service(11).optInt("sts_id") == 3);

        TestSupport.scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"abc123\"}");
        TestSupport.waitFor(() -> statusText.getText().toString().equals("Miejsce magazynowe:\nID#3: Regał A: górna półka\n(A.12)"));
        TestSupport.scan(activity, R.id.scanButton, "{\"sid\":123,\"h\":\"abc123\"}");
        TestSupport.waitFor(() -> server.service(123).optInt("sts_id") == 3);
    }

    @Test
    public void stickersFromTwoSystemsAreRefused() throws Exception {
        TestSupport.open(activity, R.id.storage_spots);

        TestSupport.scan(activity, R.id.scanButton, "{\"sid\":11,\"h\":\"abc123\"}");
        TestSupport.scan(activity, R.id.scanButton, "{\"stid\":3,\"h\":\"inny\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Błąd: Zeskanowane kody pochodzą z różnych systemów!", TestSupport.dialogMessage());
        assertFalse(server.service(11).has("sts_id"));
    }
}
