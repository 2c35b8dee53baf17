/*
 * Drives the real RouterActivity under Robolectric by launching it, clicking views and menu items,
 * and then idling the main looper so that posted fragment transactions, dialogs and toasts run.
 * Each check then reads which fragment fills the content frame and what the "settings" preferences
 * hold. Settings come either from the sign-in form or from the shared signIn() step, which writes
 * them straight into the preferences. The last test calls UploadReceiver.copyFile directly on
 * files in a temporary folder.
 */
package net.ixmelor.ksiazkaserwisowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 11: start, sign in, the drawer, sign out, and copying a file. */
public class AppTest extends TestSupport {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so copied files never
     * outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Fragment shown(RouterActivity activity) {
        // The current screen is the fragment in content_frame, so its class tells which screen the
        // user sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Fills the sign-in form and presses its button. */
    private static void submit(RouterActivity activity, String user, String apiKey, String apiUrl, String uploadUrl) {
        ((EditText) activity.findViewById(R.id.loginUser)).setText(user);
        ((EditText) activity.findViewById(R.id.loginApiKey)).setText(apiKey);
        ((EditText) activity.findViewById(R.id.loginApiUrl)).setText(apiUrl);
        ((EditText) activity.findViewById(R.id.loginUploadUrl)).setText(uploadUrl);
        // performClick runs the handler at once, but the fragment transaction it commits only runs
        // when the main looper is idled next.
        activity.findViewById(R.id.loginButton).performClick();
        // Without this idle, shown() would still find the sign-in fragment after a valid submit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences settings() {
        // Same file name and mode as LoginFragment uses, so these reads see exactly what the form
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void startsOnSignInWithoutSettingsAndOnTheListWithThem() {
        // A new test starts with a fresh application, so with no settings the app opens on the
        // sign-in form.
        assertTrue(shown(startApp()) instanceof LoginFragment);

        // signIn() stores the settings without the form; a second launch then reads them and goes
        // straight to the list.
        signIn();
        assertTrue(shown(startApp()) instanceof ServiceListFragment);
    }

    @Test
    public void signInStoresTheFourSettingsAndShowsTheList() {
        RouterActivity activity = startApp();
        // The URLs point at the test server, so the list shown next loads from it.
        submit(activity, "jan", "sekret", server.apiUrl(), server.uploadUrl());

        assertEquals("jan", settings().getString("user", null));
        assertEquals("sekret", settings().getString("api_key", null));
        assertEquals(server.apiUrl(), settings().getString("api_url", null));
        assertEquals(server.uploadUrl(), settings().getString("upload_url", null));
        assertTrue(shown(activity) instanceof ServiceListFragment);
    }

    @Test
    public void signInRefusesAnEmptyField() {
        RouterActivity activity = startApp();
        // Only the upload URL is left empty; one empty field is enough to refuse the whole form.
        submit(activity, "jan", "sekret", server.apiUrl(), "");

        assertEquals(activity.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        // Nothing at all is stored, not even the three filled fields.
        assertTrue(settings().getAll().isEmpty());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void theMenuIconOpensTheDrawerWhichSwitchesScreens() throws Exception {
        signIn();
        RouterActivity activity = startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The toolbar's navigation button is its first child with a click listener.
        toolbar.getChildAt(0).performClick();
        // The drawer opens by animation; computeScroll advances its scroller so each poll can see
        // it reach the open state.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        // Each drawer item swaps the fragment in the content frame, here tested one after another
        // in the same activity.
        open(activity, R.id.mark_ready);
        assertTrue(shown(activity) instanceof MarkReadyFragment);

        open(activity, R.id.storage_spots);
        assertTrue(shown(activity) instanceof StorageSpotsFragment);

        open(activity, R.id.nav_list);
        assertTrue(shown(activity) instanceof ServiceListFragment);
    }

    @Test
    public void signOutClearsTheSettingsAndShowsSignInAgain() {
        signIn();
        RouterActivity activity = startApp();
        // The sign-out item only shows a confirmation dialog; nothing is cleared until its
        // positive button is pressed.
        open(activity, R.id.nav_logout);

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirm handler posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings().getAll().isEmpty());
        // The signed-out screens are closed, so back can't return to them.
        assertTrue(activity.isFinishing());
        // Robolectric records the started activity without running it, so the test builds it from
        // the recorded intent; with the settings now empty it opens on sign-in.
        RouterActivity next = Robolectric.buildActivity(RouterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(shown(next) instanceof LoginFragment);
    }

    @Test
    public void copyFileCreatesFoldersAndRefusesAnExistingDestination() throws Exception {
        File src = folder.newFile("src.jpg");
        // A three-byte source gives a length that can be checked after the copy.
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        // The folders a and b do not exist yet, so a true result means copyFile created them.
        File dst = new File(folder.getRoot(), "a/b/dst.jpg");

        assertTrue(UploadReceiver.copyFile(src, dst));
        // The source is still there, so copyFile copies rather than moves.
        assertTrue(src.exists());
        assertEquals(3, Files.readAllBytes(dst.toPath()).length);

        // The destination now holds one byte; a second copy must return false and leave that byte
        // alone, so the length stays 1 and not 3.
        Files.write(dst.toPath(), new byte[]{9});
        assertFalse(UploadReceiver.copyFile(src, dst));
        assertEquals(1, Files.readAllBytes(dst.toPath()).length);
    }
}
