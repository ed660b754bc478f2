/*
 * Deletes the session file whose path GlobalSetting holds under Settings_SessionFile; without a
 * stored path, a fixed placeholder name is checked instead, and nothing is deleted unless that
 * file exists.
 */
package com.garsadex.auth;

import com.garsadex.ssl.vpn.common.GlobalSetting;

import java.io.File;

public class SessionManager {

    private static final String NOT_EXIST_FILE = "com.garsadex.easyapp.not_exist";


    public static void clearSession() {
        File file = new File((String) GlobalSetting.getInstance().get("Settings_SessionFile", NOT_EXIST_FILE));
        if (file.exists()) {
            file.delete();
        }
    }

}
