/*
 * Robolectric tests of MainActivity's WebView shell, plus the helpers the other test classes
 * import. start and launch build activities; web and webView reach the WebView and its shadow.
 * bridge calls the ZarviceApp JavaScript interface by reflection, follow asks the WebViewClient
 * whether it takes over a link, and browsed reads the external browser intent that was started.
 * The tests pin which URL each launch, open path or deep link loads, how links, load errors and
 * blank pages are handled, and what the bridge reports and does.
 */
package com.valvinix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The site origin on which every expected URL is built.
     */
    static final String ORIGIN = "https://app.servicehub.example";

    /** MainActivity as a build of the app locked to the vendor role has it. */
    public static class VendorActivity extends MainActivity {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Answers R.string.app_lock with vendor and every other text from the real resources,
            // so the activity behaves as a vendor-locked build.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public CharSequence getText(int id) {
                    return id == R.string.app_lock ? "vendor" : super.getText(id);
                }
            };
        }
    }

    /** The WebView provider's reading of a chooser result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Yields the picked Uri on RESULT_OK and null otherwise, so a cancelled chooser hands
            // the page null.
            return resultCode == Activity.RESULT_OK ? new Uri[] {data.getData()} : null;
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its WebView has already
        // been asked to load its first URL.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static MainActivity launch(Intent intent) {
        return start(MainActivity.class, intent).get();
    }

    static String loaded(Class<? extends MainActivity> type, String link) {
        // Launches the given activity type with a VIEW intent for link and returns the URL its
        // WebView loaded.
        return web(start(type, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()).getLastLoadedUrl();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** Calls the JavaScript bridge as the page does. */
    static Object bridge(Activity activity, String name, Object... args) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("ZarviceApp");
        // Takes the first public method with that name; setAccessible lets the call go through
        // even when the bridge's class is not public.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean follow(Activity activity, String url) {
        // True means the app handled the link itself rather than letting the WebView load it.
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    static String browsed(Activity activity) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        // External links must go to that one browser package, and the intent's data is the URL
        // opened.
        assertEquals("com.android.chrome", view.getPackage());
        return view.getDataString();
    }

    @Test
    public void launchConfiguresWebViewAndLoadsAppUrl() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(web(activity).wasClearHistoryCalled());
        assertTrue(web(activity).getLastLoadedUrl().matches(ORIGIN + "/\\?_boot=\\d+"));
        // The cache is cleared once per app version, not at every launch.
        assertFalse(web(launch(new Intent(Intent.ACTION_MAIN))).wasClearHistoryCalled());
    }

    @Test
    public void openPathExtraLoadsThatPathOfTheSite() {
        Intent tap = new Intent().putExtra("valvinix_open_path", " orders/7 ");
        // The path is trimmed and put under the origin, and the vendor build appends app=vendor;
        // an absolute URL elsewhere falls back to the site root.
        assertEquals(ORIGIN + "/orders/7", web(launch(tap)).getLastLoadedUrl());
        assertEquals(ORIGIN + "/orders/7?app=vendor", web(start(VendorActivity.class, tap).get()).getLastLoadedUrl());
        tap.putExtra("valvinix_open_path", "https://other.example/x");
        assertEquals(ORIGIN + "/", web(launch(tap)).getLastLoadedUrl());
    }

    @Test
    public void deepLinksFromLaunchNewIntentAndPage() {
        // A custom-scheme link with host open maps its path onto the origin. A link carrying code
        // goes to the Google callback with its query kept as given, %2F included, and the vendor
        // build adds app=vendor.
        assertEquals(ORIGIN + "/orders/7", loaded(MainActivity.class, "valvinix-client://open/orders/7"));
        assertEquals(ORIGIN + "/auth/google/callback?code=c&app=vendor",
                loaded(VendorActivity.class, "valvinix://auth?code=c"));

        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valvinix-admin://x?code=a%2Fb&state=s")));
        assertEquals(ORIGIN + "/auth/google/callback?code=a%2Fb&state=s", web(controller.get()).getLastLoadedUrl());
        // A custom-scheme link followed from the page is taken over by the app and loads the site
        // root.
        assertTrue(follow(controller.get(), "valvinix-vendor://open"));
        assertEquals(ORIGIN + "/", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void appLinkToGoogleAuthLoadsInWebView() {
        String callback = ORIGIN + "/auth/google/callback?code=c";
        assertEquals(callback, loaded(MainActivity.class, callback));
        // The vendor build adds app=vendor only when the callback has no app parameter of its own.
        assertEquals(callback + "&app=vendor", loaded(VendorActivity.class, callback));
        assertEquals(callback + "&app=client", loaded(VendorActivity.class, callback + "&app=client"));
        // Another site path still gets _boot, and a foreign link, though its path looks like the
        // callback, falls back to the site root with _boot.
        assertTrue(loaded(MainActivity.class, ORIGIN + "/orders").contains("_boot="));
        assertTrue(loaded(MainActivity.class, "https://other.example/auth/google/x").contains(ORIGIN + "/?_boot="));
    }

    @Test
    public void linksThePageFollowsAreRouted() {
        MainActivity activity = launch(new Intent());
        // Site links and the maps link stay in the WebView, so follow returns false and no
        // activity starts.
        assertFalse(follow(activity, ORIGIN + "/orders"));
        assertFalse(follow(activity, "https://maps.google.com/place"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(follow(activity, "intent://scan/#Intent;S.browser_fallback_url=https%3A%2F%2Fa.example%2Fb;end"));
        assertEquals("https://a.example/b", browsed(activity));
        assertTrue(follow(activity, "intent://accounts.google.com/o/oauth2/auth?id=1#Intent;end"));
        assertEquals("https://accounts.google.com/o/oauth2/auth?id=1", browsed(activity));
        assertTrue(follow(activity, "https://accounts.google.com/signin"));
        assertEquals("https://accounts.google.com/signin", browsed(activity));

        // With no browser installed, the OAuth page opens in the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow(activity, "https://accounts.google.com/signin"));
        assertEquals("https://accounts.google.com/signin", web(activity).getLastLoadedUrl());
    }

    static void fail(Activity activity, String url, boolean mainFrame) {
        // Builds a request by proxy: getUrl answers url and every other method answers mainFrame,
        // which covers isForMainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Uri.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
        // The error argument is null; only the request matters to these tests.
        web(activity).getWebViewClient().onReceivedError(webView(activity), request, null);
    }

    @Test
    public void loadErrorOfMainFrameShowsRetryPage() {
        MainActivity activity = launch(new Intent());
        String failed = web(activity).getLastLoadedUrl();
        // A failing subresource shows no error page.
        fail(activity, ORIGIN + "/img.png", false);
        assertNull(web(activity).getLastLoadDataWithBaseURL());

        fail(activity, failed, true);
        ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
        // The retry page is loaded with the origin as base URL and links back to the URL that
        // failed.
        assertEquals(ORIGIN, page.baseUrl);
        assertTrue(page.data.contains("<a href='" + failed + "'>Retry</a>"));

        // A failing Google sign-in page opens in the external browser instead.
        fail(activity, "https://accounts.google.com/o/oauth2/auth", true);
        assertEquals("https://accounts.google.com/o/oauth2/auth", browsed(activity));
    }

    /** Finishes a page load; answers the blank check with the body's state, if one is made. */
    static boolean checksBlank(Activity activity, String body) {
        ShadowWebView shadow = web(activity);
        // Comparing with the callback from before the page finished tells whether a new blank
        // check was evaluated.
        ValueCallback<String> before = shadow.getLastEvaluatedJavascriptCallback();
        shadow.getWebViewClient().onPageFinished(webView(activity), shadow.getLastLoadedUrl());
        // Two seconds of main-looper time let a delayed check run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        if (shadow.getLastEvaluatedJavascriptCallback() == before) return false;
        // The body is handed over as a JSON string, the form evaluateJavascript reports results
        // in.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(body);
        return true;
    }

    @Test
    public void blankPageIsReloadedOnceCacheBusted() {
        MainActivity activity = launch(new Intent());
        assertTrue(checksBlank(activity, "\"ok\""));
        assertFalse(web(activity).getLastLoadedUrl().contains("_blankfix"));
        // A blank body reloads the start URL once with _blankfix=1; after that reload a blank page
        // triggers no further check.
        assertTrue(checksBlank(activity, "\"blank\""));
        assertTrue(web(activity).getLastLoadedUrl().matches(ORIGIN + "/\\?_boot=\\d+&_blankfix=1"));
        assertFalse(checksBlank(activity, "\"blank\""));
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultReachesThePage() {
        MainActivity activity = launch(new Intent());
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // first starts out non-null, so the later assertion proves its callback was called with
        // null.
        Uri[][] first = {{}};
        Uri[][] second = {null};
        ValueCallback<Uri[]> firstCallback = value -> first[0] = value;
        WebChromeClient chrome = web(activity).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(null, firstCallback, params));
        // A second chooser replaces the first, whose callback is answered with null.
        assertTrue(chrome.onShowFileChooser(null, value -> second[0] = value, params));
        assertNull(first[0]);

        Uri picked = Uri.parse("content://media/1");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked Uri reaches the callback that is still waiting, the second one.
        assertEquals(picked, second[0][0]);
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        MainActivity activity = launch(new Intent());
        web(activity).setCanGoBack(true);
        // With history, back goes one page back and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeTellsNativeFactsAndOpensExternal() throws Exception {
        MainActivity activity = launch(new Intent());
        // Without an app lock, this build reports the role hub with every native feature present.
        assertEquals("{\"versionCode\":43,\"versionName\":\"0.8.43\",\"role\":\"hub\",\"nativeGoogle\":true"
                + ",\"nativeNotifications\":true,\"apkUpdater\":true,\"canRestart\":true}",
                bridge(activity, "getNativeInfo"));
        for (String fact : new String[] {"hasNativeGoogle", "hasApkUpdater", "hasNativeNotifications"}) {
            assertEquals(fact, Boolean.TRUE, bridge(activity, fact));
        }
        // The URL is trimmed before it opens outside the app.
        bridge(activity, "openExternal", " https://example.org/terms ");
        assertEquals("https://example.org/terms", browsed(activity));
    }

    @Test
    public void restartStartsTheAppInAClearedTask() throws Exception {
        MainActivity activity = launch(new Intent());
        bridge(activity, "restartApp");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags so only the new-task and clear-task bits are compared.
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
