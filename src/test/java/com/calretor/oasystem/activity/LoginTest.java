/*
 * Tests for ActivityLogin: fill in the name and password fields, click login, then check which
 * activity started and what OAUserInfoManager stored. typeAndLogin builds a new activity for each
 * attempt and returns without waiting. nextStarted waits for a launched intent and takes it. The
 * cases are a right password, a wrong password or user, a stopped server, and empty fields
 * rejected before any request is made. The auto-login and remember toggles are checked by building
 * a second ActivityLogin, which must read what the first one saved through the application
 * context.
 */
package com.calretor.oasystem.activity;

import static com.calretor.oasystem.OaTestSupport.toastText;
import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasytem.manger.OAUserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends OaTestSupport {

    /**
     * Returns as soon as the click is made; any waiting for the result is up to the caller.
     */
    private static ActivityLogin typeAndLogin(String user, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * peekNextStartedActivity does not remove the intent, so waitFor can poll it repeatedly;
     * getNextStartedActivity then removes it, so a second call on the same activity waits for
     * another launch.
     */
    private static Intent nextStarted(ActivityLogin login) throws Exception {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void rightPasswordOpensHomeAndIsRemembered() throws Exception {
        ActivityLogin login = typeAndLogin("zhangsan", "123456");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        OAUserInfoManager saved = new OAUserInfoManager(RuntimeEnvironment.getApplication());
        assertEquals("zhangsan", saved.getUserName());
        assertEquals("123456", saved.getPassword());
        // Auto-login stays off unless tvAuotLogin was tapped.
        assertFalse(saved.isAutoLogin());
    }

    @Test
    public void wrongPasswordOrUserShowsTheToast() throws Exception {
        // An existing user with a bad password and an unknown user must produce the same toast and
        // start no activity.
        for (String user : new String[] {"zhangsan", "nobody"}) {
            ActivityLogin login = typeAndLogin(user, "bad");
            waitFor(() -> "您的用户名或密码错误，请确认后再输".equals(toastText()));
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void aServerThatDoesNotAnswerEndsTheLoginWithItsToast() throws Exception {
        // With the server stopped, the login must end with the server-error toast, and its
        // progress dialog must no longer be showing.
        server.stop();
        ActivityLogin login = typeAndLogin("zhangsan", "123456");
        waitFor(() -> "抱歉，服务器出错".equals(toastText()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyNameOrPasswordIsRefusedBeforeAnyCall() {
        typeAndLogin("", "123456");
        assertEquals("用户名不能为空", toastText());
        typeAndLogin("zhangsan", "");
        assertEquals("密码不能为空", toastText());
        // Both empty fields are rejected by a toast before any progress dialog is created, so no
        // dialog exists at all.
        assertNull(ShadowDialog.getLatestDialog()); // no "正在登录..." progress: nothing was sent
    }

    @Test
    public void autoLoginLogsInFromTheNextStart() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        // A single tap turns auto-login on for this login.
        login.findViewById(R.id.tvAuotLogin).performClick();
        login.findViewById(R.id.btnLogin).performClick();
        nextStarted(login);
        assertTrue(new OAUserInfoManager(RuntimeEnvironment.getApplication()).isAutoLogin());

        // A fresh activity must fill in the saved password and start MainActivity on its own,
        // without any button click.
        ActivityLogin next = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals("123456", ((EditText) next.findViewById(R.id.etPassword)).getText().toString());
        assertEquals(MainActivity.class.getName(), nextStarted(next).getComponent().getClassName());
    }

    @Test
    public void untickedRememberKeepsOnlyTheName() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        // Remembering starts ticked, as the first test shows the password saved; one tap unticks
        // it, so only the name is kept.
        login.findViewById(R.id.tvRemember).performClick();
        login.findViewById(R.id.btnLogin).performClick();
        nextStarted(login);

        ActivityLogin next = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals("zhangsan", ((EditText) next.findViewById(R.id.etUserName)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.etPassword)).getText().toString());
        // Without a saved password the next start must not log in automatically.
        assertNull(shadowOf(next).getNextStartedActivity());
        // drawn unticked, so the next login keeps only the name again
        ((EditText) next.findViewById(R.id.etPassword)).setText("123456");
        next.findViewById(R.id.btnLogin).performClick();
        nextStarted(next);
        // The box is still unticked, so this second login saves an empty password again.
        assertEquals("", new OAUserInfoManager(RuntimeEnvironment.getApplication()).getPassword());
    }
}
