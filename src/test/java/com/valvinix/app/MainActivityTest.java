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
    static final String ORIGIN = "https://app.servicehub.example";

    /** MainActivity with app_lock set to a role, as a role's build of the app has it. */
    public static class VendorActivity extends MainActivity {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public CharSequence getText(int id) {
                    return id == R.string.app_lock ? "vendor" : super.getText(id);
                }
            };
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    static MainActivity launch(Intent intent) {
        return start(MainActivity.class, intent).get();
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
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
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean follow(Activity activity, String url) {
        WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchConfiguresWebViewAndLoadsAppUrl() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView view = webView(activity);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(view).wasClearHistoryCalled());
        assertTrue(shadowOf(view).getLastLoadedUrl().matches(ORIGIN + "/\\?_boot=\\d+"));
        assertEquals(Boolean.TRUE, bridge(activity, "hasNativeGoogle"));

        // The cache is cleared once per app version, not at every launch.
        assertFalse(web(launch(new Intent(Intent.ACTION_MAIN))).wasClearHistoryCalled());
    }

    @Test
    public void openPathExtraLoadsThatPathOfTheSite() {
        Intent tap = new Intent().putExtra("valvinix_open_path", " orders/7 ");
        assertEquals(ORIGIN + "/orders/7", web(launch(tap)).getLastLoadedUrl());
        Intent foreign = new Intent().putExtra("valvinix_open_path", "https://other.example/x");
        assertEquals(ORIGIN + "/", web(launch(foreign)).getLastLoadedUrl());
        assertEquals(ORIGIN + "/orders/7?app=vendor",
                web(start(VendorActivity.class, tap).get()).getLastLoadedUrl());
    }

    @Test
    public void deepLinksFromLaunchNewIntentAndPage() {
        assertEquals(ORIGIN + "/orders/7", web(launch(link("valvinix-client://open/orders/7"))).getLastLoadedUrl());
        assertEquals(ORIGIN + "/", web(launch(link("valvinix-admin://open"))).getLastLoadedUrl());

        ActivityController<MainActivity> controller = start(MainActivity.class, new Intent());
        controller.newIntent(link("valvinix://auth?code=a%2Fb&state=s"));
        assertEquals(ORIGIN + "/auth/google/callback?code=a%2Fb&state=s", web(controller.get()).getLastLoadedUrl());

        assertTrue(follow(controller.get(), "valvinix-vendor://open/jobs"));
        assertEquals(ORIGIN + "/jobs", web(controller.get()).getLastLoadedUrl());

        MainActivity vendor = start(VendorActivity.class, link("valvinix://auth?code=c")).get();
        assertEquals(ORIGIN + "/auth/google/callback?code=c&app=vendor", web(vendor).getLastLoadedUrl());
    }

    @Test
    public void appLinkToGoogleAuthLoadsInWebView() {
        String callback = ORIGIN + "/auth/google/callback?code=c";
        assertEquals(callback, web(launch(link(callback))).getLastLoadedUrl());
        assertEquals(callback + "&app=vendor",
                web(start(VendorActivity.class, link(callback)).get()).getLastLoadedUrl());
        String chosen = callback + "&app=client";
        assertEquals(chosen, web(start(VendorActivity.class, link(chosen)).get()).getLastLoadedUrl());
        // Other https links don't take the place of the app's start page.
        assertTrue(web(launch(link(ORIGIN + "/orders"))).getLastLoadedUrl().contains("_boot="));
    }

    @Test
    public void linksThePageFollowsAreRouted() {
        MainActivity activity = launch(new Intent());
        assertFalse(follow(activity, ORIGIN + "/orders"));
        assertNull(started(activity));

        assertTrue(follow(activity, "intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Faccounts.google.com%2Fsignin%3Fx%3D1;end"));
        Intent browser = started(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals("https://accounts.google.com/signin?x=1", browser.getDataString());

        assertTrue(follow(activity, "intent://accounts.google.com/o/oauth2/auth?client_id=1#Intent;end"));
        assertEquals("https://accounts.google.com/o/oauth2/auth?client_id=1", started(activity).getDataString());

        assertTrue(follow(activity, "https://accounts.google.com/o/oauth2/v2/auth?x=1"));
        assertEquals("https://accounts.google.com/o/oauth2/v2/auth?x=1", started(activity).getDataString());
        assertFalse(follow(activity, "https://maps.google.com/place"));

        // With no browser installed, the OAuth page opens in the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow(activity, "https://accounts.google.com/signin/v2"));
        assertEquals("https://accounts.google.com/signin/v2", web(activity).getLastLoadedUrl());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void loadErrorOfMainFrameShowsRetryPage() {
        MainActivity activity = launch(new Intent());
        WebView view = webView(activity);
        String loaded = web(activity).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onReceivedError(view, request(ORIGIN + "/img.png", false), null);
        assertNull(web(activity).getLastLoadDataWithBaseURL());

        shadowOf(view).getWebViewClient().onReceivedError(view, request(loaded, true), null);
        ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
        assertEquals(ORIGIN, page.baseUrl);
        assertTrue(page.data.contains("<a href='" + loaded + "'>Retry</a>"));

        shadowOf(view).getWebViewClient().onReceivedError(
                view, request("https://accounts.google.com/o/oauth2/auth", true), null);
        assertEquals("https://accounts.google.com/o/oauth2/auth", started(activity).getDataString());
    }

    @Test
    public void blankPageIsReloadedOnceCacheBusted() {
        MainActivity activity = launch(new Intent());
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);

        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertFalse(shadow.getLastLoadedUrl().contains("_blankfix"));

        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"blank\"");
        assertTrue(shadow.getLastLoadedUrl().matches(ORIGIN + "/\\?_boot=\\d+&_blankfix=1"));

        String script = shadow.getLastEvaluatedJavascript();
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"empty\"");
        assertEquals(script, shadow.getLastEvaluatedJavascript());
    }

    /** The WebView provider's reading of a chooser result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultReachesThePage() {
        MainActivity activity = launch(new Intent());
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri[][] first = {{Uri.EMPTY}};
        Uri[][] second = {null};
        ValueCallback<Uri[]> firstCallback = value -> first[0] = value;
        WebChromeClient chrome = web(activity).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView(activity), firstCallback, params));
        assertTrue(chrome.onShowFileChooser(webView(activity), value -> second[0] = value, params));
        assertNull(first[0]);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, second[0][0]);
    }

    @Test
    public void backGoesThroughHistoryThenCloses() {
        MainActivity activity = launch(new Intent());
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeTellsNativeFacts() throws Exception {
        MainActivity activity = launch(new Intent());
        assertEquals("{\"versionCode\":43,\"versionName\":\"0.8.43\",\"role\":\"hub\",\"nativeGoogle\":true"
                + ",\"nativeNotifications\":true,\"apkUpdater\":true,\"canRestart\":true}",
                bridge(activity, "getNativeInfo"));
        assertEquals(Boolean.TRUE, bridge(activity, "hasApkUpdater"));
        assertEquals(Boolean.TRUE, bridge(activity, "hasNativeNotifications"));
    }

    @Test
    public void openExternalOpensTheBrowser() throws Exception {
        MainActivity activity = launch(new Intent());
        bridge(activity, "openExternal", " https://example.org/terms ");
        Intent browser = started(activity);
        assertEquals("https://example.org/terms", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void restartStartsTheAppInAClearedTask() throws Exception {
        MainActivity activity = launch(new Intent());
        bridge(activity, "restartApp");
        Intent restart = started(activity);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
