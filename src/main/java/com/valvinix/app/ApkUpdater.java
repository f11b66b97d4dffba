/*
 * Fetches an update APK on a background thread, sending the WebView's cookies, and saves it in the
 * app's files directory. Back on the main thread, it installs the file through a PackageInstaller
 * session. If the app may not install packages yet, the file is parked in pendingApk and the
 * unknown-sources settings screen opens; a later resumePending call installs it once permission is
 * granted. Each install registers a receiver for the session's status broadcast, which launches
 * the system confirmation screen and unregisters itself on a status without a confirmation intent.
 */
package com.valvinix.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's APK and installs it through PackageInstaller. Where the app
 * may not install packages yet, the APK waits until the user allows it.
 */
final class ApkUpdater {
    private static final String TAG = "Zarvice";
    private static final String INSTALL_STATUS = "com.valvinix.app.INSTALL_STATUS";

    /**
     * The one downloaded APK waiting for install permission; it is set and cleared on the main
     * thread, and a newer download replaces it.
     */
    private static File pendingApk;

    static void downloadAndInstall(Activity activity, WebView webView, String url) {
        // A fixed name, so each download overwrites the previous file.
        final File apk = new File(activity.getFilesDir(), "update.apk");
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Sends the WebView's cookies for this URL, so a download that needs the page's
                // login session gets it.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                // Any status but 200, such as a 404 for an unknown path, becomes an IOException
                // and ends in the failure toast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(apk)) {
                    copy(in, out);
                }
                // Hands off to the main thread, where pendingApk and the install are handled.
                webView.post(() -> {
                    pendingApk = apk;
                    if (!canInstall(activity)) {
                        // Opens the per-app unknown-sources setting; the resumePending call below
                        // then returns early and the APK stays pending.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    }
                    resumePending(activity, webView);
                });
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught as well, for example the ClassCastException when the
                // URL is not HTTP, so no failure escapes the thread.
                Log.w(TAG, "APK download failed: " + url, e);
                webView.post(() -> Toast.makeText(activity, "Update download failed", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    static void resumePending(Activity activity, WebView webView) {
        // Does nothing until there is both a pending APK and permission; the field is cleared
        // before installing, so a failed install is not retried on every later call.
        if (pendingApk == null || !canInstall(activity)) return;
        File apk = pendingApk;
        pendingApk = null;
        try {
            install(activity, apk);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "APK install failed", e);
            Toast.makeText(activity, "Update install failed", Toast.LENGTH_LONG).show();
        }
    }

    private static boolean canInstall(Activity activity) {
        // Before Android O there is no per-app install permission, so installing is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    private static void install(Activity activity, File apk) throws IOException {
        // The receiver is registered on the application context, so it can outlive the activity
        // while the user confirms.
        Context app = activity.getApplicationContext();
        BroadcastReceiver confirm = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent status) {
                // An ordinary app's install waits for the user: show the system's confirmation.
                Intent ask = status.getParcelableExtra(Intent.EXTRA_INTENT);
                // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
                // activity; a status that carries no confirmation intent ends the receiver's job.
                if (ask != null) context.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else context.unregisterReceiver(this);
            }
        };
        IntentFilter filter = new IntentFilter(INSTALL_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the not-exported flag keeps other apps from delivering this action to
            // the receiver.
            app.registerReceiver(confirm, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(confirm, filter);
        }

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                copy(in, out);
                // fsync flushes the written bytes to the session before the stream closes and the
                // session is committed.
                session.fsync(out);
            }
            // setPackage makes the status broadcast explicit, delivered only within this app.
            Intent status = new Intent(INSTALL_STATUS).setPackage(activity.getPackageName());
            // The session id serves as request code, so each session gets its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its status extras to the intent.
            session.commit(PendingIntent.getBroadcast(app, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
