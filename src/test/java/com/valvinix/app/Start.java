/*
 * Runs as a command under Robolectric. main passes its first argument through a system property to
 * the single test, which launches MainActivity and prints the URL its WebView loaded. The exit
 * status is 0 only when the run succeeded.
 */
package com.valvinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Android's part for a run in Robolectric: launches MainActivity with the launcher
 * intent, or with the link (scheme://…) or open path given, and prints the URL loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore runs the test reflectively, so the target travels in a system property; no
        // argument means the plain launcher intent.
        System.setProperty("start.target", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        String target = System.getProperty("start.target", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A target containing :// is treated as a link, and any other non-empty text as an open
        // path.
        if (target.contains("://")) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        else if (!target.isEmpty()) intent.putExtra("valvinix_open_path", target);
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .findViewById(R.id.webview);
        System.out.println(shadowOf(webView).getLastLoadedUrl());
    }
}
