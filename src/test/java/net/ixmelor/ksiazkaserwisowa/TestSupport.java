package net.ixmelor.ksiazkaserwisowa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import servicebook.ServiceBookServer;

/** Shared steps of the tests: the stand-in server, the settings, and waiting for the network. */
final class TestSupport {
    private TestSupport() {
    }

    static ServiceBookServer startServer() throws Exception {
        return new ServiceBookServer(new File("src/test/resources/servicebook.json"), 0);
    }

    static void signIn(ServiceBookServer server) {
        signIn("jan", "sekret", server.apiUrl(), server.uploadUrl());
    }

    static void signIn(String user, String apiKey, String apiUrl, String uploadUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("user", user).putString("api_key", apiKey)
                .putString("api_url", apiUrl).putString("upload_url", uploadUrl).commit();
    }

    static RouterActivity startApp() {
        return Robolectric.buildActivity(RouterActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Runs the main looper until the condition holds, as answers come back from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
