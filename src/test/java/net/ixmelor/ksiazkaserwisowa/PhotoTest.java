/*
 * Tests the photo path end to end. A photo lives under the app's external Pictures folder, in a
 * folder named by the MD5 of the upload URL and then by the service id. While it is being sent,
 * the "uploading" preferences hold a flag keyed by its absolute path. Robolectric only records the
 * upload service that the app asks for, so each test runs it by hand and then polls until the file
 * is gone or the flag is cleared. Results are read back from the server's attachment lists and
 * from the files left on disk.
 */
package net.ixmelor.ksiazkaserwisowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import net.gotev.uploadservice.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 and 7: a photo taken for a service, and photos left over from earlier, reach the server. */
public class PhotoTest extends TestSupport {
    /**
     * The test application, shared by the setup and helper methods below.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test is a new app process, in which RouterActivity registers the receiver anew.
        RouterActivity.uploadReceiver = null;
        app = RuntimeEnvironment.getApplication();
        signIn();
    }

    private static byte[] photo(int size) {
        byte[] bytes = new byte[size];
        // Fills bytes with i * 31 cut to a byte, so they differ and wrap: at i = 9, 279 becomes
        // 23.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31);
        return bytes;
    }

    /** Android starts the upload service that the app asked for; it sends the file. */
    private void runUploadService() {
        // Takes the last service start the app requested, which the tests expect to be the upload
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        // create() then startCommand(flags 0, start id 1) runs the service as Android would, and
        // it begins sending the queued file.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    }

    private File serviceFolder(int serviceId) {
        // For service 11 this is Pictures/<md5 of upload URL>/11, so photos meant for two servers
        // never share a folder.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ServiceListFragment.md5(server.uploadUrl()) + File.separator + serviceId);
    }

    @Test
    public void aTakenPhotoEndsOnTheServerAndLeavesThePhone() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Robolectric's package manager knows no app for image capture until one is registered for
        // that intent here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        RouterActivity activity = startApp();
        RecyclerView list = activity.findViewById(R.id.serviceListRecyclerView);
        // getChildCount counts laid-out rows, so this waits until two rows are actually on screen,
        // not just in the adapter.
        waitFor(() -> list.getChildCount() == 2);
        // The second row is service 11, with one attachment.
        list.getChildAt(1).findViewById(R.id.buttonAddPhotos).performClick();

        // The camera app is handed the app's FileProvider URI and writes the photo into its file.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT is where the camera app must write the picture.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.ixmelor.ksiazkaserwisowa.fileprovider", output.getAuthority());
        // The app has made one empty file in service 11's folder before starting the camera.
        File[] taken = serviceFolder(11).listFiles();
        assertEquals(1, taken.length);
        Files.write(taken[0].toPath(), photo(4096));
        // A RESULT_OK answer is what sets the upload going for that file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());

        SharedPreferences flags = app.getSharedPreferences("uploading", Context.MODE_PRIVATE);
        // The flag is already set before the upload service has run.
        assertTrue(flags.contains(taken[0].getAbsolutePath()));
        runUploadService();
        // A sent photo is deleted; the upload runs on another thread, so the test polls.
        waitFor(() -> !taken[0].exists());

        // Service 11 had one attachment, so two means the photo arrived.
        assertEquals(2, server.service(11).getJSONArray("attachments").length());
        assertFalse(flags.contains(taken[0].getAbsolutePath()));

        // Service 123's folder can't be made, as a file holds its name: the camera is not started.
        assertTrue(serviceFolder(123).createNewFile());
        // Row 0 is service 123, first in the list because its activity is the most recent.
        list.getChildAt(0).findViewById(R.id.buttonAddPhotos).performClick();
        // null means no camera was started for that service.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leftoverPhotosAreSentOnRefreshUnlessFreshlyFlagged() throws Exception {
        RouterActivity activity = startApp();
        RecyclerView list = activity.findViewById(R.id.serviceListRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        File leftover = new File(serviceFolder(11), "JPEG_1.jpg");
        File flagged = new File(serviceFolder(123), "JPEG_2.jpg");
        File tiny = new File(serviceFolder(123), "JPEG_3.jpg");
        File emptyFolder = serviceFolder(12);
        // && stops at the first mkdirs() that fails, so the assertion fails as soon as one folder
        // could not be made.
        assertTrue(leftover.getParentFile().mkdirs() && flagged.getParentFile().mkdirs() && emptyFolder.mkdirs());
        Files.write(leftover.toPath(), photo(2048));
        Files.write(flagged.toPath(), photo(2048));
        Files.write(tiny.toPath(), photo(100));
        // A flag set just now marks this file as being sent already, so the refresh must leave it
        // alone.
        new UploadMarker(app, flagged).setUploadingFlag();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        runUploadService();
        // Exactly one upload start was requested, and the first one is the leftover.
        assertNull(shadowOf(app).getNextStartedService());
        waitFor(() -> !leftover.exists());

        assertEquals(2, server.service(11).getJSONArray("attachments").length());
        assertTrue(flagged.exists());
        // The 100-byte file is gone after the refresh, and so is service 12's empty folder.
        assertFalse(tiny.exists());
        assertFalse(emptyFolder.exists());
        // The refresh also reloads the list, which keeps its three rows.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aRefusedUploadKeepsThePhotoAndClearsItsFlag() throws Exception {
        // The server knows no service 999, so it refuses the photo.
        File refused = new File(serviceFolder(999), "JPEG_4.jpg");
        assertTrue(refused.getParentFile().mkdirs());
        Files.write(refused.toPath(), photo(2048));
        SharedPreferences flags = app.getSharedPreferences("uploading", Context.MODE_PRIVATE);

        // Only starting the app, with no refresh, is enough to queue leftovers.
        startApp();
        // The flag is set for the duration of the attempt.
        assertTrue(flags.contains(refused.getAbsolutePath()));
        runUploadService();
        // The refusal clears the flag, so a later scan can try the file again.
        waitFor(() -> !flags.contains(refused.getAbsolutePath()));

        assertTrue(refused.exists());
    }

    @Test
    public void anUploadFlagHoldsForFiveMinutes() {
        File file = new File(app.getFilesDir(), "photo.jpg");
        UploadMarker marker = new UploadMarker(app, file);
        SharedPreferences flags = app.getSharedPreferences("uploading", Context.MODE_PRIVATE);
        // Seconds, the unit in which the flags hold their times.
        long now = System.currentTimeMillis() / 1000;

        assertFalse(marker.isBeingUploaded());
        marker.setUploadingFlag();
        assertTrue(marker.isBeingUploaded());

        // 290 seconds old is under five minutes, so the file still counts as being sent.
        flags.edit().putLong(file.getAbsolutePath(), now - 290).commit();
        assertTrue(marker.isBeingUploaded());

        flags.edit().putLong(file.getAbsolutePath(), now - 310).commit();
        // At 310 seconds the flag has expired, and the check also deletes its key.
        assertFalse(marker.isBeingUploaded());
        assertFalse(flags.contains(file.getAbsolutePath()));
    }
}
