/*
 * Covers the ways the launcher signs a user in and what follows: reusing a shared session, the
 * public account from options, the name and password form with its empty-field and wrong-password
 * checks, a saved password with auto login, a forced password change that opens a gateway page,
 * and logout after the refusal or policy dialog is cancelled. Each test sets up options, saved
 * data or a gateway session first, then calls launch(), because the launcher reads them at start.
 */
package com.garsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.ssl.vpn.common.AutoLogin;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared session, name and password, saved password, forced change, logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Sdk {

    @Test
    public void sharedSessionIsTriedFirst() throws Exception {
        // A session opened on the gateway for alice and shared on the device lets launch sign in
        // without showing the password form.
        sharedSession(gateway.openSession("alice"));
        EasyappUtil a = launch();
        refusal();
        assertTrue(find(a.getWindow().getDecorView(), PasswordAuthView.class).isEmpty());
    }

    @Test
    public void sessionIsClearedAtStartWhenNotShared() throws Exception {
        // With sharing turned off, the shared session file is deleted at start and the form is
        // shown instead.
        option("share_login", "0");
        File session = sharedSession(gateway.openSession("alice"));
        first(launch(), PasswordAuthView.class);
        assertFalse(session.exists());
    }

    @Test
    public void publicUserIsSignedInWithTheConfiguredAccount() throws Exception {
        option("vpn_logintype", "1");
        option("vpn_username", "alice");
        option("vpn_password", "alice-pass");
        EasyappUtil a = launch();
        refusal();
        assertTrue(find(a.getWindow().getDecorView(), PasswordAuthView.class).isEmpty());
    }

    @Test
    public void nameAndPassword() throws Exception {
        EasyappUtil a = launch();
        // An empty name is caught on the device with a toast, before any request reaches the
        // gateway.
        login(a, "", "alice-pass");
        assertEquals(Values.strings.NAME_PASS_EMPTY_WARNING, ShadowToast.getTextOfLatestToast());
        login(a, "alice", "wrong");
        press(dialog("The user name or password is wrong"), DialogInterface.BUTTON_NEGATIVE);
        login(a, "alice", "alice-pass");
        refusal();
    }

    @Test
    public void savedPasswordIsFilledInAndAutoLoginUsesIt() throws Exception {
        // Saving with the flag set to true makes the next launch fill in the form, tick the
        // checkbox and sign in on its own.
        AutoLogin.saveUserPass(RuntimeEnvironment.getApplication(), true, "alice", "alice-pass");
        EasyappUtil a = launch();
        refusal();
        PasswordAuthView form = first(a, PasswordAuthView.class);
        assertEquals("alice", form.getUserName());
        assertEquals("alice-pass", form.getPassword());
        assertTrue(find(form, CheckBox.class).get(0).isChecked());
        // A password holding &, < and > must load back unchanged under the private_password key.
        AutoLogin.saveUserPass(RuntimeEnvironment.getApplication(), false, "alice", "a&b<c>");
        assertEquals("a&b<c>", AutoLogin.loadUserPass(RuntimeEnvironment.getApplication()).get("private_password"));
    }

    @Test
    public void forcedPasswordChangeOpensTheGatewaysPage() throws Exception {
        EasyappUtil a = launch();
        login(a, "grace", "grace-pass");
        press(dialog(Values.strings.POLICY_PWD_WARNING), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page opened is built from the test gateway's own port on the loopback address.
        assertEquals("https://127.0.0.1:" + gateway.getPort() + "/por/perinfo.csp", browser.getDataString());
    }

    @Test
    public void dialogsLogOutAndTheDeviceHashReachesTheGateway() throws Exception {
        // A fixed device ID is set before launch so its hash can be compared with what the gateway
        // stored.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
        EasyappUtil a = launch();
        login(a, "alice", "alice-pass");
        AlertDialog refusal = refusal();
        // The expected value is the lower-case hex MD5 of the device ID. BigInteger(1, ...) keeps
        // the number positive and %032x pads it to 32 digits, so leading zero bytes are kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("861234567890123".getBytes())));
        assertEquals(md5, gateway.sessions.values().iterator().next().device);
        // Cancelling the refusal dialog logs the user out, and so does cancelling the password
        // policy warning below.
        cancel(refusal);
        loggedOut();

        login(a, "grace", "grace-pass");
        cancel(dialog(Values.strings.POLICY_PWD_WARNING));
        loggedOut();
    }
}
