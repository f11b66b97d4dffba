/*
 * Drives the APK updater through MainActivity against a local HTTP server, which serves fixed
 * bytes at /app.apk and records each request's Cookie header. Downloads run on a real background
 * thread, so await polls while idling the Robolectric main looper to run what the download posts
 * back. A broadcast with the install status action counts as proof that a PackageInstaller session
 * was committed. The tests cover a link followed from the site, a wait for install permission that
 * ends when the activity resumes, and requests that must install nothing.
 */
package com.valvinix.app;

import static android.os.Looper.getMainLooper;
import static com.valvinix.app.MainActivityTest.bridge;
import static com.valvinix.app.MainActivityTest.follow;
import static com.valvinix.app.MainActivityTest.launch;
import static com.valvinix.app.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private static final byte[] APK = "PK\3\4 the new build".getBytes();
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // A missing header is recorded as the string "null", so every request to this path
            // leaves an entry.
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for the download, running what it hands to the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times 25 ms, about five seconds, idling the main looper each round so
        // posted work runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean committed() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.valvinix.app.INSTALL_STATUS".equals(intent.getAction()));
    }

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void apkLinkIsDownloadedWithCookiesAndInstalled() throws Exception {
        allowInstalls(true);
        MainActivity activity = launch(new Intent());
        CookieManager.getInstance().setCookie(url("/"), "session=s1");
        // Following the link returns true because the app handles it instead of the WebView
        // loading it.
        assertTrue(follow(activity, url("/app.apk")));
        await(ApkUpdaterTest::committed);
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getFilesDir(), "update.apk").toPath()));
        // Exactly one request reached the server, and it carried the cookie set on the WebView for
        // the server's root.
        assertEquals(List.of("session=s1"), cookies);
    }

    @Test
    public void installWaitsUntilAllowedThenResumes() throws Exception {
        // Install permission is left unset here, so the download ends at the unknown-sources
        // settings screen.
        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent());
        bridge(controller.get(), "downloadAndInstallApk", url("/app.apk"));
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Resuming while installs are still disallowed keeps the APK pending.
        controller.pause().resume();
        assertFalse(committed());

        allowInstalls(true);
        // Once installs are allowed, the next resume commits the pending install without a second
        // download.
        controller.pause().resume();
        assertTrue(committed());
    }

    @Test
    public void untrustedPageOrFailedDownloadInstallsNothing() throws Exception {
        allowInstalls(true);
        MainActivity activity = launch(new Intent());
        // From a page outside the site, neither the bridge call nor a followed link may download
        // anything.
        MainActivityTest.webView(activity).loadUrl("https://other.example/");
        bridge(activity, "downloadAndInstallApk", url("/app.apk"));
        assertTrue(follow(activity, url("/app.apk")));
        MainActivityTest.webView(activity).loadUrl("https://app.servicehub.example/orders");
        // An unknown path gets a 404 from the server, which the updater turns into the failure
        // toast.
        bridge(activity, "downloadAndInstallApk", url("/missing.apk"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Extra time lets any stray download finish before the test asserts that nothing was
        // fetched or committed.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(cookies.isEmpty());
        assertFalse(committed());
    }
}
