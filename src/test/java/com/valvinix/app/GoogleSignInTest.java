/*
 * Exercises the signInWithGoogle bridge call. Each call starts the account picker for a result.
 * The outcome reaches the page as a valvinix-google-native CustomEvent, whose detail carries ok,
 * the role, and either the credential or an error code. Failures that happen before the picker
 * starts are dispatched at once.
 */
package com.valvinix.app;

import static com.valvinix.app.MainActivityTest.bridge;
import static com.valvinix.app.MainActivityTest.launch;
import static com.valvinix.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /** Plays the account picker: answers the started sign-in with a result. */
    private static String answer(MainActivity activity, Intent result) {
        // Takes the sign-in the activity started for a result and answers it with RESULT_OK, so
        // the outcome depends only on the result intent and its extras; a null intent is expected
        // to read as cancelled.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        return web(activity).getLastEvaluatedJavascript();
    }

    private static String error(String role, String code) {
        // The JavaScript detail fragment that an error event must contain.
        return "{detail:{ok:false,role:\"" + role + "\",error:\"" + code + "\"}}";
    }

    @Test
    public void signInDispatchesTheCredentialToThePage() throws Exception {
        MainActivity activity = launch(new Intent());
        // Role and client id are trimmed, and the quote in the token comes out escaped inside the
        // JavaScript string.
        bridge(activity, "signInWithGoogle", " vendor ", " client-1 ");
        String js = answer(activity, new Intent().putExtra("id_token", "tok\"en"));
        assertTrue(js, js.contains("new CustomEvent('valvinix-google-native',"
                + "{detail:{ok:true,role:\"vendor\",credential:\"tok\\\"en\"}})"));
    }

    @Test
    public void signInErrorsReachThePage() throws Exception {
        MainActivity activity = launch(new Intent());
        // A blank client id fails before any picker starts, and a null role is reported as client.
        bridge(activity, "signInWithGoogle", null, " ");
        assertTrue(web(activity).getLastEvaluatedJavascript().contains(error("client", "missing_client_id")));

        bridge(activity, "signInWithGoogle", "client", "id");
        assertTrue(answer(activity, null).contains(error("client", "cancelled")));
        bridge(activity, "signInWithGoogle", "admin", "id");
        // The test expects these status codes mapped to these error codes, and a result without
        // id_token to missing_id_token.
        assertTrue(answer(activity, new Intent().putExtra("status_code", 10))
                .contains(error("admin", "developer_error_sha1")));
        bridge(activity, "signInWithGoogle", "admin", "id");
        assertTrue(answer(activity, new Intent().putExtra("status_code", 7)).contains(error("admin", "api_7")));
        bridge(activity, "signInWithGoogle", "admin", "id");
        assertTrue(answer(activity, new Intent()).contains(error("admin", "missing_id_token")));

        MainActivityTest.webView(activity).loadUrl("https://other.example/");
        bridge(activity, "signInWithGoogle", "client", "id");
        // Off the site, the call is refused with untrusted_page.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains(error("client", "untrusted_page")));
    }
}
