/*
 * Hosts the web app in one WebView and connects it to native Android features. onCreate configures
 * the WebView, cookies, the JavaScript bridge and the navigation and chrome clients. It then
 * either serves the launch intent or loads the configured app URL. Intercepted navigations, load
 * errors and incoming intents all pass through handleNavigation or handleIncomingIntent. These
 * send intent: and Google sign-in links to an outside browser, turn custom-scheme deep links into
 * app paths or the sign-in callback, and pass APK links to ApkUpdater. A pending file-chooser
 * callback and the role of a pending native Google sign-in are held in fields until
 * onActivityResult uses them, and sign-in outcomes return to the page as a DOM event.
 */
package com.valvinix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class MainActivity extends Activity {
    private static final String TAG = "Zarvice";

    /** Background colour of the WebView (#F1F5F9). */
    private static final int BG = Color.parseColor("#F1F5F9");

    /**
     * Request codes that onActivityResult uses to tell a file-chooser result from a Google sign-in
     * result.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;
    private static final int GOOGLE_SIGN_IN_REQUEST = 1002;

    private WebView webView;
    private ProgressBar progress;
    /**
     * Callback from the page's current file chooser, held from onShowFileChooser until
     * onActivityResult gives it a value. WebView expects each callback to receive exactly one
     * value, so it is cleared once used.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Role given to the last native sign-in request, read back in handleGoogleSignInResult because
     * the sign-in result Intent does not carry it.
     */
    private String pendingGoogleRole = "client";
    /**
     * Limits blank-page recovery to one reload for the life of this activity instance.
     */
    private boolean blankRecoverTried = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppNotifications.ensureChannel(this);

        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);

        webView.setBackgroundColor(BG);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Clear the WebView cache and history once per app version.
        final SharedPreferences wvPrefs = getSharedPreferences("valvinix_webview", Context.MODE_PRIVATE);
        // A stored marker that differs from 43 triggers one clear of the cache and history.
        // Writing 43 afterwards makes later launches skip it.
        final int cleared = wvPrefs.getInt("cleared_for_version", 0);
        if (cleared != 43) {
            try {
                // Failures here are ignored so startup goes on, and the marker is still written,
                // so the clear is not retried.
                webView.clearCache(true);
                webView.clearHistory();
            } catch (Exception ignored) {
            }
            wvPrefs.edit().putInt("cleared_for_version", 43).apply();
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        // Exposes ZarviceJsBridge to page scripts as window.ZarviceApp. Bridge methods run on a
        // WebView background thread, not the UI thread, which is why most of them post their work
        // with runOnUiThread.
        webView.addJavascriptInterface(new ZarviceJsBridge(), "ZarviceApp");

        // Both overloads of shouldOverrideUrlLoading delegate to handleNavigation so old and new
        // API levels behave alike. Returning true stops the WebView from loading the URL itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleNavigation(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progress != null) progress.setVisibility(View.GONE);
                maybeRecoverBlankPage(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are handled. A failed image or script on a loaded page
                // leaves the page in place.
                if (request == null || !request.isForMainFrame()) return;
                Uri failed = request.getUrl();
                if (failed == null) return;
                String scheme = failed.getScheme();
                // The WebView cannot show intent: links or Google OAuth pages, so these go to an
                // outside browser instead of the error page.
                if ("intent".equalsIgnoreCase(scheme) || isGoogleOAuthUrl(failed)) {
                    openInSecureBrowser(toHttpsGoogleUri(failed));
                    return;
                }
                showLoadError(failed.toString());
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progress == null) return;
                // The bar is hidden from 90 percent onwards, not only at 100.
                if (newProgress >= 90) progress.setVisibility(View.GONE);
                else progress.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // An earlier chooser that never got a result receives null first, so the page is
                // not left waiting on it before the new callback replaces it.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                } catch (Exception e) {
                    // The stored callback is dropped and false is returned, which tells the
                    // WebView that no chooser was opened.
                    MainActivity.this.filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        if (!handleIncomingIntent(getIntent())) {
            String appUrl = getString(R.string.app_url);
            String sep = appUrl.contains("?") ? "&" : "?";
            if (progress != null) progress.setVisibility(View.VISIBLE);
            webView.loadUrl(appUrl + sep + "_boot=" + System.currentTimeMillis());
        }
    }

    /**
     * Checks shortly after a page load whether the body is blank and, if so,
     * recovers with one cache-busted reload.
     */
    private void maybeRecoverBlankPage(WebView view, String url) {
        // Exits after the single recovery attempt has been used, and for data: URLs.
        if (blankRecoverTried || view == null) return;
        if (url == null || url.startsWith("data:")) return;
        // The 1800 ms delay gives page scripts time to render before the body is checked.
        view.postDelayed(() -> {
            // Checked again because several page loads can each schedule a check before one of
            // them triggers the reload.
            if (blankRecoverTried) return;
            // The script returns 'ok' when the body text, with whitespace collapsed, is longer
            // than 8 characters or the body has any child element. It returns 'empty' when there
            // is no body and 'err' on an exception. Only 'blank' and 'empty' lead to a reload.
            view.evaluateJavascript(
                    "(function(){try{var b=document.body;if(!b)return 'empty';var t=(b.innerText||'').replace(/\\s+/g,' ').trim();var kids=b.children?b.children.length:0;if(t.length>8||kids>0)return 'ok';return 'blank';}catch(e){return 'err'}})()",
                    value -> {
                        // evaluateJavascript returns the result JSON-encoded, so the quotes are
                        // removed: "\"blank\"" becomes blank.
                        String v = value == null ? "" : value.replace("\"", "");
                        if (!("blank".equals(v) || "empty".equals(v))) return;
                        // Set before the reload, so the onPageFinished of the reloaded page cannot
                        // start a second recovery.
                        blankRecoverTried = true;
                        String appUrl = getString(R.string.app_url);
                        String sep = appUrl.contains("?") ? "&" : "?";
                        if (progress != null) progress.setVisibility(View.VISIBLE);
                        view.clearCache(true);
                        view.loadUrl(appUrl + sep + "_boot=" + System.currentTimeMillis() + "&_blankfix=1");
                    });
        }, 1800L);
    }

    private void showLoadError(String failedUrl) {
        if (progress != null) progress.setVisibility(View.GONE);
        // Single quotes are removed because the URL is placed inside a single-quoted href
        // attribute.
        String safe = failedUrl == null ? "" : failedUrl.replace("'", "");
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'/>"
                + "<style>body{margin:0;font-family:sans-serif;background:#F1F5F9;color:#0F172A;"
                + "display:flex;min-height:100vh;align-items:center;justify-content:center;padding:24px;text-align:center}"
                + "a{color:#047857;font-weight:600}</style></head><body>"
                + "<div><h1 style='font-size:20px;margin:0 0 8px'>Zarvice</h1>"
                + "<p style='color:#475569;margin:0 0 16px'>Could not load the app. Check your connection, then retry. "
                + "On Samsung, also update <b>Android System WebView</b> in the Play Store.</p>"
                + "<p><a href='" + safe + "'>Retry</a></p></div></body></html>";
        // The error page is loaded with the site origin as its base URL, and the Retry link points
        // at the URL that failed.
        webView.loadDataWithBaseURL(siteOrigin(), html, "text/html", "UTF-8", null);
    }

    /**
     * Returns true when the URL was handled natively and the WebView must not load it, or false to
     * let the WebView load it. Checks run in this order: APK links, intent: links, Google OAuth,
     * deep links.
     */
    private boolean handleNavigation(Uri uri) {
        if (uri == null) return false;
        if (isApkDownloadUrl(uri)) {
            // An APK link is always consumed. The download starts only when the current page is on
            // the app host.
            if (isTrustedAppPage()) ApkUpdater.downloadAndInstall(this, webView, uri.toString());
            return true;
        }

        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            openInSecureBrowser(toHttpsGoogleUri(uri));
            return true;
        }

        if (isGoogleOAuthUrl(uri)) {
            openInSecureBrowser(toHttpsGoogleUri(uri));
            return true;
        }

        if (isZarviceDeepLink(uri)) {
            String host = uri.getHost();
            if (host != null && "open".equalsIgnoreCase(host)) {
                String path = uri.getPath();
                if (path == null || path.isEmpty()) path = "/";
                loadAppPath(path);
                return true;
            }
            webView.loadUrl(httpsCallbackFromDeepLink(uri));
            return true;
        }

        return false;
    }

    private static boolean isApkDownloadUrl(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath();
        if (path == null) return false;
        // Matching ignores case, so "/files/App.APK" and "/api/downloads/android/latest" are both
        // treated as APK links.
        String lower = path.toLowerCase();
        if (lower.startsWith("/api/downloads/android")) return true;
        return lower.endsWith(".apk");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkUpdater.resumePending(this, webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns the latest one, not the one the activity
        // was first started with.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    /**
     * Returns true only when it started a load, so onCreate knows to skip the default app URL.
     */
    private boolean handleIncomingIntent(Intent intent) {
        if (intent == null || webView == null) return false;

        // A path passed as an extra, such as from a notification, takes precedence over the
        // intent's data URI.
        String openPath = intent.getStringExtra("valvinix_open_path");
        if (openPath != null && !openPath.trim().isEmpty()) {
            loadAppPath(openPath.trim());
            return true;
        }

        Uri data = intent.getData();
        if (data == null) return false;

        if (isZarviceDeepLink(data)) {
            String host = data.getHost();
            if (host != null && "open".equalsIgnoreCase(host)) {
                String path = data.getPath();
                if (path == null || path.isEmpty()) path = "/";
                loadAppPath(path);
                return true;
            }
            webView.loadUrl(httpsCallbackFromDeepLink(data));
            return true;
        }

        // Accepts https links on the app's own host whose path starts with /auth/google. The app
        // lock is added as an "app" parameter only if the link has no "app" parameter already.
        if ("https".equalsIgnoreCase(data.getScheme())
                && Uri.parse(siteOrigin()).getHost().equalsIgnoreCase(data.getHost())
                && data.getPath() != null
                && data.getPath().startsWith("/auth/google")) {
            Uri.Builder b = data.buildUpon();
            String appLock = getString(R.string.app_lock);
            if (appLock != null
                    && !appLock.isEmpty()
                    && !"hub".equals(appLock)
                    && data.getQueryParameter("app") == null) {
                b.appendQueryParameter("app", appLock);
            }
            webView.loadUrl(b.build().toString());
            return true;
        }

        return false;
    }

    private void loadAppPath(String path) {
        if (webView == null) return;
        // Normalises the path: blank or null becomes "/", "orders" becomes "/orders", and anything
        // containing "://" collapses to "/", so only paths on the site origin can be loaded.
        String p = path == null || path.trim().isEmpty() ? "/" : path.trim();
        if (!p.startsWith("/")) p = "/" + p;
        if (p.contains("://")) p = "/";
        String url = siteOrigin() + p;
        String appLock = getString(R.string.app_lock);
        // The app lock is appended unless it is empty or "hub". With lock L, "/jobs?id=3" becomes
        // "origin/jobs?id=3&app=L".
        if (appLock != null && !appLock.isEmpty() && !"hub".equals(appLock)) {
            String sep = url.contains("?") ? "&" : "?";
            url = url + sep + "app=" + appLock;
        }
        if (progress != null) progress.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private static boolean isGoogleOAuthUrl(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        String h = host.toLowerCase();
        // The host must be google.com or one of its subdomains. After that, one of the listed path
        // markers is enough, or any URL whose text contains accounts.google.com.
        if (!(h.equals("accounts.google.com")
                || h.endsWith(".google.com")
                || h.equals("google.com"))) {
            return false;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        String full = uri.toString().toLowerCase();
        return path.contains("/o/oauth2")
                || path.contains("/signin")
                || path.contains("/gsi/")
                || full.contains("accounts.google.com");
    }

    private static boolean isZarviceDeepLink(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        String s = scheme.toLowerCase();
        // The scheme is compared without regard to case against the four app schemes, so
        // "VALVINIX" also matches.
        return s.equals("valvinix")
                || s.equals("valvinix-client")
                || s.equals("valvinix-vendor")
                || s.equals("valvinix-admin");
    }

    /**
     * Turns a URL into one a browser can open. http and https pass through unchanged, and null
     * becomes the Google accounts page. An intent: URL uses its S.browser_fallback_url extra when
     * that value decodes to something starting with "http". Otherwise it is rebuilt as https with
     * its host, path and query. Any other scheme is returned as is.
     */
    private static Uri toHttpsGoogleUri(Uri uri) {
        if (uri == null) return Uri.parse("https://accounts.google.com");
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return uri;
        }
        if ("intent".equalsIgnoreCase(scheme)) {
            String raw = uri.toString();
            int fallbackIdx = raw.indexOf("S.browser_fallback_url=");
            if (fallbackIdx >= 0) {
                String rest = raw.substring(fallbackIdx + "S.browser_fallback_url=".length());
                int end = rest.indexOf(';');
                String encoded = end >= 0 ? rest.substring(0, end) : rest;
                try {
                    String decoded = Uri.decode(encoded);
                    if (decoded.startsWith("http")) {
                        return Uri.parse(decoded);
                    }
                } catch (Exception ignored) {
                    /* fall through */
                }
            }
            // When the intent: URL has no host, accounts.google.com is used as its host.
            String host = uri.getHost() != null ? uri.getHost() : "accounts.google.com";
            String path = uri.getPath() != null ? uri.getPath() : "";
            String query = uri.getEncodedQuery();
            StringBuilder https = new StringBuilder("https://").append(host).append(path);
            if (query != null && !query.isEmpty()) {
                https.append('?').append(query);
            }
            return Uri.parse(https.toString());
        }
        return uri;
    }

    private String siteOrigin() {
        Uri appUri = Uri.parse(getString(R.string.app_url));
        String scheme = appUri.getScheme() != null ? appUri.getScheme() : "https";
        String host = appUri.getHost() != null ? appUri.getHost() : "app.servicehub.example";
        return scheme + "://" + host;
    }

    private String httpsCallbackFromDeepLink(Uri deepLink) {
        Uri.Builder b = Uri.parse(siteOrigin() + "/auth/google/callback").buildUpon();
        // Copies each query parameter name once with its first value onto the site's
        // /auth/google/callback URL.
        for (String name : deepLink.getQueryParameterNames()) {
            String value = deepLink.getQueryParameter(name);
            if (value != null) b.appendQueryParameter(name, value);
        }
        String appLock = getString(R.string.app_lock);
        if (appLock != null && !appLock.isEmpty() && !"hub".equals(appLock)) {
            b.appendQueryParameter("app", appLock);
        }
        return b.build().toString();
    }

    /**
     * Tries the Chrome package first, then any browsable handler, and as a last resort loads the
     * URL in the WebView. FLAG_ACTIVITY_NEW_TASK starts the browser in its own task.
     */
    private void openInSecureBrowser(Uri uri) {
        if (uri == null) return;
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chrome = new Intent(view);
        chrome.setPackage("com.android.chrome");
        try {
            startActivity(chrome);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(view);
            } catch (ActivityNotFoundException e2) {
                webView.loadUrl(uri.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in results are handled before the file-chooser check, because they do not depend on
        // filePathCallback.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            handleGoogleSignInResult(data);
            return;
        }
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;
        // parseResult turns a cancelled or empty result into null, which the page receives as "no
        // files chosen".
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is nowhere to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Bridge exposed to the web app as window.ZarviceApp. */
    private class ZarviceJsBridge {
        @JavascriptInterface
        public boolean hasNativeGoogle() {
            return true;
        }

        @JavascriptInterface
        public String getNativeInfo() {
            // Returns a JSON string with fixed capability flags, and uses the app_lock string as
            // the role.
            String role = getString(R.string.app_lock);
            return "{\"versionCode\":"
                    + 43
                    + ",\"versionName\":\""
                    + "0.8.43"
                    + "\",\"role\":\""
                    + role
                    + "\",\"nativeGoogle\":true"
                    + ",\"nativeNotifications\":true"
                    + ",\"apkUpdater\":true"
                    + ",\"canRestart\":true}";
        }

        @JavascriptInterface
        public void downloadAndInstallApk(final String url) {
            // Null becomes an empty string. The page check runs inside the UI-thread task because
            // it reads webView.getUrl, which must be called on the UI thread.
            final String capturedUrl = url == null ? "" : url.trim();
            runOnUiThread(() -> {
                if (!isTrustedAppPage()) {
                    Log.w(TAG, "APK install request ignored: page is not the app origin");
                    return;
                }
                ApkUpdater.downloadAndInstall(MainActivity.this, webView, capturedUrl);
            });
        }

        @JavascriptInterface
        public boolean hasApkUpdater() {
            return true;
        }

        @JavascriptInterface
        public void restartApp() {
            runOnUiThread(() -> AppRestarter.restart(MainActivity.this));
        }

        @JavascriptInterface
        public void signInWithGoogle(final String role, final String serverClientId) {
            // A null or blank role defaults to "client", and a null client id becomes empty, so
            // startNativeGoogleSignIn reports missing_client_id.
            final String capturedRole = role == null || role.trim().isEmpty()
                    ? "client"
                    : role.trim();
            final String capturedClientId = serverClientId == null ? "" : serverClientId.trim();
            runOnUiThread(() -> startNativeGoogleSignIn(capturedRole, capturedClientId));
        }

        @JavascriptInterface
        public void openExternal(final String url) {
            if (url == null || url.trim().isEmpty()) return;
            runOnUiThread(() -> {
                // Converted the same way as intercepted navigations, so intent: URLs open through
                // their browser fallback.
                Uri uri = Uri.parse(url.trim());
                openInSecureBrowser(toHttpsGoogleUri(uri));
            });
        }

        @JavascriptInterface
        public boolean hasNativeNotifications() {
            return true;
        }

        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            return AppNotifications.areEnabled(MainActivity.this);
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> AppNotifications.requestPermission(MainActivity.this));
        }

        @JavascriptInterface
        public void showNotification(final String id, final String title, final String body, final String path) {
            // Null arguments are replaced with defaults, so AppNotifications never receives null:
            // the title falls back to "Zarvice" and the path to "/".
            final String safeId = id == null ? "" : id;
            final String safeTitle = title == null ? "Zarvice" : title;
            final String safeBody = body == null ? "" : body;
            final String safePath = path == null ? "/" : path;
            runOnUiThread(() -> AppNotifications.show(MainActivity.this, safeId, safeTitle, safeBody, safePath));
        }
    }

    /**
     * Each failure is reported to the page through dispatchGoogleNativeResult with an error code
     * instead of throwing. pendingGoogleRole is set only after both checks pass.
     */
    private void startNativeGoogleSignIn(String role, String serverClientId) {
        if (!isTrustedAppPage()) {
            dispatchGoogleNativeResult(role, null, "untrusted_page");
            return;
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            dispatchGoogleNativeResult(role, null, "missing_client_id");
            return;
        }
        pendingGoogleRole = role;

        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .requestProfile()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
            // Revoke access and sign out before showing the account picker.
            client.revokeAccess()
                    .addOnCompleteListener(this, revokeTask -> client.signOut()
                            .addOnCompleteListener(this, signOutTask -> {
                                try {
                                    startActivityForResult(client.getSignInIntent(), GOOGLE_SIGN_IN_REQUEST);
                                } catch (Exception e) {
                                    Log.e(TAG, "start Google sign-in failed", e);
                                    dispatchGoogleNativeResult(role, null, "start_failed");
                                }
                            }));
        } catch (Exception e) {
            Log.e(TAG, "configure Google sign-in failed", e);
            dispatchGoogleNativeResult(role, null, "configure_failed");
        }
    }

    /**
     * Compares only the host of the WebView's current URL with the host of app_url, ignoring case.
     * A missing URL or host, or a parse error, counts as not the app page.
     */
    private boolean isTrustedAppPage() {
        if (webView == null) return false;
        String current = webView.getUrl();
        if (current == null || current.isEmpty()) return false;
        try {
            Uri page = Uri.parse(current);
            Uri app = Uri.parse(getString(R.string.app_url));
            String pageHost = page.getHost();
            String appHost = app.getHost();
            if (pageHost == null || appHost == null) return false;
            return pageHost.equalsIgnoreCase(appHost);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void handleGoogleSignInResult(Intent data) {
        String role = pendingGoogleRole != null ? pendingGoogleRole : "client";
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult rethrows a sign-in failure as ApiException, which the handler below maps
            // to an error code.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;
            if (idToken == null || idToken.isEmpty()) {
                dispatchGoogleNativeResult(role, null, "missing_id_token");
                return;
            }
            dispatchGoogleNativeResult(role, idToken, null);
        } catch (ApiException e) {
            int code = e.getStatusCode();
            String msg;
            // A cancelled sign-in maps to "cancelled" and a developer error to
            // "developer_error_sha1". Any other status code n maps to "api_n", for example status
            // 7 gives "api_7".
            if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                msg = "cancelled";
            } else if (code == GoogleSignInStatusCodes.DEVELOPER_ERROR) {
                msg = "developer_error_sha1";
            } else {
                msg = "api_" + code;
            }
            Log.w(TAG, "Google sign-in failed: " + msg, e);
            dispatchGoogleNativeResult(role, null, msg);
        } catch (Exception e) {
            Log.e(TAG, "Google sign-in unexpected error", e);
            dispatchGoogleNativeResult(role, null, "unexpected");
        }
    }

    /**
     * Builds a JavaScript object literal, with keys unquoted, and fires it as the detail of a
     * 'valvinix-google-native' event on window. Success gives {ok:true,role,credential} and
     * failure gives {ok:false,role,error}, where a null error becomes "unknown".
     */
    private void dispatchGoogleNativeResult(String role, String idToken, String error) {
        if (webView == null) return;
        String safeRole = jsonEscape(role == null ? "client" : role);
        String payload;
        if (idToken != null && !idToken.isEmpty()) {
            payload =
                    "{ok:true,role:\"" + safeRole + "\",credential:\"" + jsonEscape(idToken) + "\"}";
        } else {
            payload =
                    "{ok:false,role:\""
                            + safeRole
                            + "\",error:\""
                            + jsonEscape(error == null ? "unknown" : error)
                            + "\"}";
        }
        String js = "(function(){try{window.dispatchEvent(new CustomEvent('valvinix-google-native',{detail:" + payload + "}));}catch(e){}})();";
        // Posted with runOnUiThread because evaluateJavascript must run on the UI thread,
        // whichever thread the caller is on.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private static String jsonEscape(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
