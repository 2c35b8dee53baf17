package net.ixmelor.ksiazkaserwisowa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servicebook.ServiceBookServer;

/**
 * Shared steps of the tests: the stand-in server on the tests' own data for each test, the
 * settings, the host's part (the launcher, the drawer, the QR scanner) and waiting for answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    ServiceBookServer server;
    private final AtomicInteger silentRequests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = new ServiceBookServer(new File("src/test/resources/servicebook.json"), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void signIn() {
        signIn("jan", "sekret", server.apiUrl(), server.uploadUrl());
    }

    static void signIn(String user, String apiKey, String apiUrl, String uploadUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("user", user).putString("api_key", apiKey)
                .putString("api_url", apiUrl).putString("upload_url", uploadUrl).commit();
    }

    /** Starts the app as its launcher icon does, the user having granted its permissions before. */
    static RouterActivity startApp() {
        return launch().get();
    }

    static ActivityController<RouterActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(RouterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** A server that takes requests and answers none; closing it fails them. */
    ServerSocket silentServer() throws IOException {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        MyRequestQueue.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (!request.getUrl().equals(apiUrl(silent))) return;
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) silentRequests.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) silentRequests.decrementAndGet();
        });
        return silent;
    }

    static String apiUrl(ServerSocket silent) {
        return "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/api";
    }

    /** Closes a silent server and waits until the app has been handed the failures of all its requests. */
    void closeAndWaitForFailures(ServerSocket silent) throws Exception {
        silent.close();
        waitFor(() -> silentRequests.get() == 0);
    }

    /** Switches screens through the drawer, as a tap on its item does. */
    static void open(RouterActivity activity, int navigationItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navigationItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a scan button; the QR scanner app answers with the code's contents. */
    static void scan(RouterActivity activity, int button, String contents) {
        activity.findViewById(button).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until the condition holds, as answers come back from other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
