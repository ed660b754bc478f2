/*
 * Covers single sign-on once the launcher has signed in: filling and submitting the OA app's login
 * form from remembered values, keeping a value the user typed, recording screens for the gateway
 * console after a verify code, and the SDK's own SSO test screens. Every test first enables SSO
 * for the oasystem app id. Most start from a locked earlier session that unlock opens with
 * PATTERN, which brings up ActivityLogin. Recording tests share askForTheRecordingCode, then drive
 * the gateway's record, capture and recordings state to steer what the client sees.
 */
package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityLogin;
import com.calretor.oasystem.activity.MainActivity;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.SSOVerifyCodeActivity;
import com.garsadex.activity.view.FlatButton;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.ssl.vpn.common.Values;
import com.garsadex.sso.AuthInfo;
import com.garsadex.sso.CustomValue;
import com.garsadex.sso.SSOControl;
import com.garsadex.sso.SSOVerifyCode;
import com.garsadex.sso.test.NormalLoginIdActivity;
import com.garsadex.sso.test.SuccessActivity;

import java.io.File;

import oaserver.OaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** After sign-in: SSO filling of the app's login form, SSO recording, the SDK's SSO test screens. */
@RunWith(RobolectricTestRunner.class)
public class SsoTest extends Sdk {
    /**
     * Unlock pattern given both to lockedSession and to unlock, so the two must match.
     */
    private static final String PATTERN = "ABCF";
    /**
     * Current Unix time in seconds, used as the time of the earlier locked session.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test here works with SSO enabled for the oasystem app.
        config("sso_enable", "1", "appid", "oasystem");
    }

    private static EditText field(ActivityLogin login, int id) {
        return (EditText) login.findViewById(id);
    }

    @Test
    public void fillsAndSubmitsTheAppsLoginForm() throws Exception {
        // The OA server is started so the submitted login form has somewhere to go, and it is
        // stopped at the end of the test.
        OaServer oa = OaTestSupport.startServer();
        lockedSession("zhangsan", PATTERN, now);
        EasyappUtil a = launch();
        // the OA password typed on this screen in an earlier session, as SSOMonitor keeps it
        AuthInfo.create("zhangsan", "", "");
        // A control is keyed by screen name, control type and index, and its toString is the key
        // the stored value is saved under.
        SSOControl password = new SSOControl("ActivityLogin", "edittext", 0);
        password.setText("密码");
        CustomValue.getInstance().init(RuntimeEnvironment.getApplication());
        // The remembered password is saved before the unlock, so it is ready when ActivityLogin
        // opens.
        CustomValue.getInstance().updateValue(password.toString(), "123456");
        CustomValue.getInstance().save();

        ActivityLogin login = unlock(a, PATTERN).get();
        // The form is submitted asynchronously, so the test waits until ActivityLogin starts
        // another activity before checking the fields.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("zhangsan", field(login, R.id.etUserName).getText().toString());
        assertEquals("123456", field(login, R.id.etPassword).getText().toString());
        // A successful submit leads on to the app's main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        oa.stop();
    }

    @Test
    public void customValueTypedOnceIsKeptAndTheFormPressedOnceInThreeMinutes() throws Exception {
        lockedSession("zhangsan", PATTERN, now);
        ActivityController<ActivityLogin> first = unlock(launch(), PATTERN);
        ActivityLogin login = first.get();
        waitFor(() -> "zhangsan".equals(field(login, R.id.etUserName).getText().toString()));
        // No password is remembered yet, so only the user name is filled in.
        assertEquals("", field(login, R.id.etPassword).getText().toString());
        field(login, R.id.etPassword).setText("123456");
        // Pausing the screen stores the typed password, leaving exactly one file in the
        // .easyapp_sso folder.
        first.pause();
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), ".easyapp_sso").list().length);

        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // A new login screen gets the stored password back, with the name still filled in.
        waitFor(() -> "123456".equals(field(again, R.id.etPassword).getText().toString()));
        assertEquals("zhangsan", field(again, R.id.etUserName).getText().toString());
        // Neither screen has started another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Unlocks an earlier login and asks for the recording code, as the login screen does after a login in record mode. */
    private EasyappUtil askForTheRecordingCode() throws Exception {
        lockedSession("zhangsan", PATTERN, now);
        EasyappUtil a = launch();
        unlock(a, PATTERN);
        // The launcher serves as both arguments of the verify code request that opens the code
        // prompt.
        new SSOVerifyCode(a, a).execute();
        return a;
    }

    @Test
    public void recordsTheScreensForTheConsole() throws Exception {
        EasyappUtil a = askForTheRecordingCode();
        String code = gateway.record("oasystem");
        // A two-digit code is rejected on the device as too short.
        certPassword("12");
        assertEquals(Values.strings.SSO_VERIFY_CODE_SHORT, ShadowToast.getTextOfLatestToast());
        // Picks a four-digit code that is sure to differ from the real one: "0001" when the real
        // code is "0000", else "0000".
        certPassword(code.equals("0000") ? "0001" : "0000");
        // A wrong code reaches the gateway and comes back as a verify failure, shown as a toast
        // that joins two messages with a comma.
        waitFor(() -> (Values.strings.SSO_VERIFY_FAIL + "," + Values.strings.SSO_SERVER_CODE_WRONG).equals(ShadowToast.getTextOfLatestToast()));
        certPassword(code);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        // After the capture request the client uploads screens asynchronously, so the test waits
        // for the first one.
        gateway.capture("oasystem", 400);
        waitFor(() -> !gateway.screens.isEmpty());
        JSONObject screen = gateway.screens.get(0);
        assertEquals("ActivityLogin", screen.getString("id"));
        // The screen carries a non-empty image size, and its controls must include the login
        // screen's text field and button with their labels.
        assertTrue(screen.getInt("png") > 0);
        String controls = screen.getJSONArray("controls").toString();
        assertTrue(controls, controls.contains("\"type\":\"edittext\"") && controls.contains("\"text\":\"用户名\"")
                && controls.contains("\"type\":\"button\"") && controls.contains("\"text\":\"登录\""));
    }

    @Test
    public void recordingEndedByTheConsoleAsksForTheCodeAgainOrLogsOut() throws Exception {
        EasyappUtil a = askForTheRecordingCode();
        certPassword(gateway.record("oasystem"));
        waitFor(() -> shadowOf(a).getNextStartedActivity() != null);
        // Clearing the gateway's recordings ends the recording from the console's side.
        gateway.recordings.clear();
        waitFor(() -> (Values.strings.SSO_FETCH_COMMAND_FAIL + "," + Values.strings.SSO_SERVER_NOT_RECORD).equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling the dialog that follows the toast logs the session out.
        cancel(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> gateway.sessions.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EasyappUtil.class.getName(), login.getComponent().getClassName());
        // The launcher is started again with the net-disconnect reason.
        assertEquals(EasyappUtil.REASON_NET_DISCONNECT, login.getIntExtra(EasyappUtil.SHOW_EASYAPP_REASON, 0));
    }

    @Test
    public void longPressOnLoginAsksForARecording() throws Exception {
        EasyappUtil a = launch();
        FlatButton login = find(first(a, PasswordAuthView.class), FlatButton.class).get(0);
        // Holding the login button for 2900 ms leaves its label unchanged, while 3100 ms in total
        // followed by release switches it to the SSO login label.
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        later(2900);
        assertEquals(Values.strings.LOGIN_BTN_TEXT, login.getText().toString());
        later(200);
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Values.strings.SSO_LOGIN_BTN_TEXT, login.getText().toString());
    }

    @Test
    public void testScreensCheckTheirForm() throws Exception {
        // The launcher is started and closed first so the test screen can be opened on its own.
        launch().finish(); // the launcher's start, handing over to the test screen
        // A four-digit code on the verify test screen finishes it and opens the login form test
        // screen.
        SSOVerifyCodeActivity verify = Robolectric.buildActivity(SSOVerifyCodeActivity.class).setup().get();
        find(verify.getWindow().getDecorView(), EditText.class).get(0).setText("1234");
        click(verify.getWindow().getDecorView(), Values.strings.TEST_SSO_VERIFY_SUBMIT_BUTTON);
        assertEquals("test done", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(NormalLoginIdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(verify.isFinishing());

        // The form is built from the intent the verify screen started, so it sees the same extras.
        NormalLoginIdActivity form = Robolectric.buildActivity(NormalLoginIdActivity.class, next).setup().get();
        ((Spinner) form.findViewById(com.garsadex.ssl.easyapp.R.id.spinner1)).setSelection(2);
        ((RadioButton) form.findViewById(com.garsadex.ssl.easyapp.R.id.radio0)).setChecked(true);
        ((CheckBox) form.findViewById(com.garsadex.ssl.easyapp.R.id.checkbox1)).setChecked(true);
        Button login = (Button) form.findViewById(com.garsadex.ssl.easyapp.R.id.backToStartButton);
        login.performClick();
        // With spinner item 2, radio0 and checkbox1 set but no custom user, login fails and no
        // screen is started.
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
        ((EditText) form.findViewById(com.garsadex.ssl.easyapp.R.id.customUserEditText)).setText("garsadex");
        login.performClick();
        // The same choices plus the custom user name lead to the success screen.
        assertEquals(SuccessActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
