package net.ixmelor.ksiazkaserwisowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servicebook.ServiceBookServer;

/** Jobs 1, 2, 3 and 11: start, sign in, the drawer, sign out, and copying a file. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceBookServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment shown(RouterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void startsOnSignInWithoutSettingsAndOnTheListWithThem() {
        assertTrue(shown(TestSupport.startApp()) instanceof LoginFragment);

        TestSupport.signIn(server);
        assertTrue(shown(TestSupport.startApp()) instanceof ServiceListFragment);
    }

    @Test
    public void signInStoresTheFourSettingsAndShowsTheList() {
        RouterActivity activity = TestSupport.startApp();
        ((EditText) activity.findViewById(R.id.loginUser)).setText("jan");
        ((EditText) activity.findViewById(R.id.loginApiKey)).setText("sekret");
        ((EditText) activity.findViewById(R.id.loginApiUrl)).setText(server.apiUrl());
        ((EditText) activity.findViewById(R.id.loginUploadUrl)).setText(server.uploadUrl());
        activity.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("jan", settings().getString("user", null));
        assertEquals("sekret", settings().getString("api_key", null));
        assertEquals(server.apiUrl(), settings().getString("api_url", null));
        assertEquals(server.uploadUrl(), settings().getString("upload_url", null));
        assertTrue(shown(activity) instanceof ServiceListFragment);
    }

    @Test
    public void signInRefusesAnEmptyField() {
        RouterActivity activity = TestSupport.startApp();
        ((EditText) activity.findViewById(R.id.loginUser)).setText("jan");
        ((EditText) activity.findViewById(R.id.loginApiKey)).setText("sekret");
        ((EditText) activity.findViewById(R.id.loginApiUrl)).setText(server.apiUrl());
        activity.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        assertTrue(settings().getAll().isEmpty());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void theMenuIconOpensTheDrawerWhichSwitchesScreens() throws Exception {
        TestSupport.signIn(server);
        RouterActivity activity = TestSupport.startApp();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The toolbar's navigation button is its first child with a click listener.
        toolbar.getChildAt(0).performClick();
        TestSupport.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.mark_ready, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof MarkReadyFragment);

        navigation.getMenu().performIdentifierAction(R.id.storage_spots, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof StorageSpotsFragment);

        navigation.getMenu().performIdentifierAction(R.id.nav_list, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ServiceListFragment);
    }

    @Test
    public void signOutClearsTheSettingsAndShowsSignInAgain() {
        TestSupport.signIn(server);
        RouterActivity activity = TestSupport.startApp();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings().getAll().isEmpty());
        RouterActivity next = Robolectric.buildActivity(RouterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(shown(next) instanceof LoginFragment);
    }

    @Test
    public void copyFileCreatesFoldersAndRefusesAnExistingDestination() throws Exception {
        File src = folder.newFile("src.jpg");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        File dst = new File(folder.getRoot(), "a/b/dst.jpg");

        assertTrue(UploadReceiver.copyFile(src, dst));
        assertTrue(src.exists());
        assertEquals(3, Files.readAllBytes(dst.toPath()).length);

        Files.write(dst.toPath(), new byte[]{9});
        assertFalse(UploadReceiver.copyFile(src, dst));
        assertEquals(1, Files.readAllBytes(dst.toPath()).length);
    }
}
