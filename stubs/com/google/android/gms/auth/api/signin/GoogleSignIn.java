// Stand-in for Google Play services' sign-in, a service that runs only where Play services do.
// The account picker answers as an activity result: an "id_token" extra gives an
// account, a "status_code" extra a failure with that code, no answer a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        if (data.hasExtra("status_code")) {
            return new Task<>(null, new ApiException(data.getIntExtra("status_code", 0)));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id_token")), null);
    }
}
