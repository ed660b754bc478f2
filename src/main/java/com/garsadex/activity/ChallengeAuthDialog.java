/*
 * A password-style auth dialog with the challenge title that shows the given error text as its
 * tip.
 */
package com.garsadex.activity;

import android.content.Context;

import com.garsadex.activity.view.BaseAuthDlgViewImpl;
import com.garsadex.ssl.vpn.common.Values;

public class ChallengeAuthDialog extends BaseAuthDialog {
    public ChallengeAuthDialog(Context context, String passwordError) {
        super(context, new BaseAuthDlgViewImpl(context, Values.strings.CHALLENGE_AUTH_TITLE));
        this.getAuthView().setTips(passwordError);
    }
}
