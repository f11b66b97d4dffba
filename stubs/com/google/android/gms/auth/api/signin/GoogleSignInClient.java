// Stand-in for Google Play services' sign-in client: revoke and sign-out complete
// at once; the sign-in intent asks for the account picker.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Task<Void> revokeAccess() {
        return new Task<>(null, null);
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
