/*
 * Drives the launcher through the extra checks that follow a correct password, one user per check:
 * a second password screen, an SMS code dialog with a countdown and resend, a token code, a
 * challenge reply and a certificate pick. Where a test covers retries, it answers wrong first,
 * dismisses the error dialog and checks the step is still open. It then answers right and ends at
 * refusal(), the same end point the other success paths here reach. The helpers tips and resend
 * read widgets by their position in the dialog, so a change in layout order breaks them.
 */
package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.activity.CertManageActivity;
import com.garsadex.activity.ChallengeAuthDialog;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.NextPassAuthActivity;
import com.garsadex.activity.SmsAuthDialog;
import com.garsadex.activity.TokenAuthDialog;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.util.List;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The second steps the gateway asks for after a right password. */
@RunWith(RobolectricTestRunner.class)
public class SecondStepTest extends Sdk {
    /**
     * Number the SMS step's tips are formatted with, and the key under which the test gateway's
     * sms map holds the last code sent to it.
     */
    private static final String PHONE = "13800000003";

    /** The tips line under a second-step dialog's title. */
    private static String tips(Dialog d) {
        // Takes the second TextView (index 1) found under the dialog's decor view, which assumes
        // the title comes first and the tips line second.
        return find(d.getWindow().getDecorView(), TextView.class).get(1).getText().toString();
    }

    /** The SMS dialog's "send again" button. */
    private static Button resend(SmsAuthDialog d) {
        // The first Button under the decor view is taken to be the resend button, so the dialog
        // must place no other button before it.
        return find(d.getWindow().getDecorView(), Button.class).get(0);
    }

    @Test
    public void secondPassword() throws Exception {
        EasyappUtil a = launch();
        login(a, "bob", "bob-pass");
        // The second password is asked for on a separate activity, started by the launcher, rather
        // than in a dialog.
        NextPassAuthActivity next = started(a, NextPassAuthActivity.class).get();
        List<EditText> fields = find(next.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("bob");
        fields.get(1).setText("wrong");
        click(next.getWindow().getDecorView(), Values.strings.CERT_FINISH_TEXT);
        // Dismissing the error with the negative button leaves the screen and its fields in place,
        // so only the password field is changed before the retry.
        press(dialog("The second password is wrong"), DialogInterface.BUTTON_NEGATIVE);
        fields.get(1).setText("bob-second");
        click(next.getWindow().getDecorView(), Values.strings.CERT_FINISH_TEXT);
        refusal();
        // After a correct second password the screen closes itself.
        assertTrue(next.isFinishing());
    }

    @Test
    public void smsCodeWithCountdownAndResend() throws Exception {
        EasyappUtil a = launch();
        login(a, "carol", "carol-pass");
        SmsAuthDialog sent = shown(SmsAuthDialog.class);
        // The first login sends a code, so the tips name the phone number it went to.
        assertEquals(String.format(Values.strings.SMS_AUTH_TIPS_SENT, PHONE), tips(sent));
        String countdown = resend(sent).getText().toString().replace(Values.strings.SMS_AUTH_REGET, "");
        // The button text minus its "send again" label must be a bracketed countdown from 60 down
        // to 50, e.g. "(57)", which allows up to ten seconds between showing the dialog and this
        // check.
        assertTrue(countdown, countdown.matches("\\((60|5\\d)\\)"));
        // Resend stays disabled while the countdown runs.
        assertFalse(resend(sent).isEnabled());
        click(sent.getWindow().getDecorView(), Values.strings.SMS_AUTH_BACK);
        login(a, "carol", "carol-pass");
        SmsAuthDialog sms = shown(SmsAuthDialog.class);
        // A second login within the code's lifetime reuses the code already sent instead of
        // sending a new one, and the tips say so.
        assertEquals(Values.strings.SMS_AUTH_CODE_STILL_VALID, tips(sms));
        submit(sms, "wrong");
        press(dialog("The SMS code is wrong or out of date"), DialogInterface.BUTTON_NEGATIVE);
        // A wrong code keeps the dialog open for another try.
        assertTrue(sms.isShowing());

        // The current code is saved so the check below can show that resending replaced it.
        String first = gateway.sms.get(PHONE);
        resend(sms).performClick();
        waitFor(() -> sms.isShowing());
        assertEquals(String.format(Values.strings.SMS_AUTH_REGET_SUCCESS, PHONE), tips(sms));
        // The resent code differs from the first, so submitting the new one proves it is the one
        // now accepted.
        assertNotEquals(first, gateway.sms.get(PHONE));
        submit(sms, gateway.sms.get(PHONE));
        refusal();
    }

    @Test
    public void smsResendOutcomes() throws Exception {
        EasyappUtil a = launch();
        login(a, "carol", "carol-pass");
        SmsAuthDialog sms = shown(SmsAuthDialog.class);
        // Four resends (sent = 1 to 4) each succeed and leave the dialog open.
        for (int sent = 1; sent < 5; sent++) {
            resend(sms).performClick();
            waitFor(() -> sms.isShowing());
        }
        // The fifth resend is refused with the user-locked message, and the dialog closes.
        resend(sms).performClick();
        press(dialog(Values.strings.SMS_AUTH_REGET_USER_LOCKED), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sms.isShowing());

        login(a, "heidi", "heidi-pass");
        SmsAuthDialog none = shown(SmsAuthDialog.class);
        resend(none).performClick();
        waitFor(() -> none.isShowing());
        // For a user whose code cannot be sent, the tips show the send error and resend is
        // re-enabled rather than counting down.
        assertEquals(Values.strings.SMS_AUTH_REGET_SEND_ERROR, tips(none));
        assertTrue(resend(none).isEnabled());
        // With the gateway stopped, the next resend fails with the network error dialog instead of
        // a tips change.
        gateway.stop();
        resend(none).performClick();
        dialog(Values.strings.SMS_AUTH_REGET_NETWORK_ERROR);
    }

    @Test
    public void smsStepIsForPrivateUsersOnly() throws Exception {
        // A public login type with a user whose second step is SMS is rejected at launch as a
        // configuration error.
        option("vpn_logintype", "1");
        option("vpn_username", "carol");
        option("vpn_password", "carol-pass");
        launch();
        dialog(Values.strings.CONFIG_ERROR);
    }

    @Test
    public void token() throws Exception {
        EasyappUtil a = launch();
        login(a, "dave", "dave-pass");
        TokenAuthDialog token = shown(TokenAuthDialog.class);
        submit(token, "wrong");
        press(dialog("The token code is wrong"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(token.isShowing());
        // The valid code is computed from the user's seed and the current Unix time in seconds,
        // hence the division of milliseconds by 1000.
        submit(token, Gateway.totp("dave-token-seed", System.currentTimeMillis() / 1000));
        refusal();
    }

    @Test
    public void challenge() throws Exception {
        EasyappUtil a = launch();
        login(a, "erin", "erin-pass");
        ChallengeAuthDialog challenge = shown(ChallengeAuthDialog.class);
        // The expected tips are the fixed prefix followed by the challenge text the gateway sends
        // for this user.
        String tips = Values.strings.CHALLENGE_AUTH_TIPS + "Type the number printed on your card";
        assertEquals(tips, tips(challenge));
        submit(challenge, "1234");
        press(dialog("The challenge reply is wrong"), DialogInterface.BUTTON_NEGATIVE);
        // After a wrong reply the same challenge is shown again.
        assertEquals(tips, tips(challenge));
        submit(challenge, "4711");
        refusal();
    }

    @Test
    public void certificateAsSecondStep() throws Exception {
        // External storage must report mounted before the certificate file is copied into the
        // certificate list path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        copyCert("frank.p12", new File(Common.getCertListPath()));
        EasyappUtil a = launch();
        login(a, "frank", "frank-pass");
        CertManageActivity m = started(a, CertManageActivity.class).get();
        ListView list = first(m, ListView.class);
        // entry gives the list position of the named file, which the item click needs.
        list.performItemClick(null, entry(list, "frank.p12"), 0);
        click(m.getWindow().getDecorView(), Values.strings.CERT_FINISH_TEXT);
        certPassword("frank-cert");
        refusal();
        assertTrue(m.isFinishing());
    }
}
