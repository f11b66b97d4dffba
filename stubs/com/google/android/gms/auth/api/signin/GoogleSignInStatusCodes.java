// Stand-in for Google Play services' sign-in status codes.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int DEVELOPER_ERROR = 10;
    public static final int SIGN_IN_CANCELLED = 12501;
}
