/*
 * Holds a user name and password pair. The static get and create factories hand the work to native
 * methods, which build and return the AuthInfo instances.
 */
package com.garsadex.sso;

public class AuthInfo {
    public static AuthInfo get() {
        return nGetAuthInfo();
    }

    private static native AuthInfo nCreateAuthInfo(String user, String password, String cert);

    private static native AuthInfo nGetAuthInfo();

    private String mUser;
    private String mPassword;

    public AuthInfo(String user, String pswd) {
        mUser = user;
        mPassword = pswd;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * The cert argument goes only to native code; the Java object has no field that keeps it.
     */
    public static AuthInfo create(String user, String pswd, String cert) {
        return nCreateAuthInfo(user, pswd, cert);
    }
}
