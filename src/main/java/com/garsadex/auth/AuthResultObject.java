/*
 * Carries the note text and the optional SSO item list that a VPN result delivers to
 * AuthManager.vpnCallback; both are set in the constructor and only read afterwards.
 */
package com.garsadex.auth;

import com.garsadex.sso.SSOItem;

import java.util.ArrayList;

public class AuthResultObject {
    private ArrayList<SSOItem> mSSOInfo;
    private String mNote;

    public AuthResultObject(ArrayList<SSOItem> val, String note) {
        mSSOInfo = val;
        mNote = note;
    }

    public ArrayList<SSOItem> getSSOInfo() {
        return mSSOInfo;
    }

    public String getNote() {
        return mNote;
    }
}
