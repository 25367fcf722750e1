package com.google.android.gms.common.api;

/** Stand-in for Play Services' common status codes. */
public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;

    protected CommonStatusCodes() {
    }
}
