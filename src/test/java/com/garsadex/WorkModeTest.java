/*
 * Robolectric tests of work mode, driven through the companion's AuthInfoProvider. setUp registers
 * a home activity and signs the provider in to the test gateway with a session the gateway opened.
 * The first test checks that a wrong pattern lowers the tries left and the right one clears the
 * wrong count, after which the login screen gets the companion's user name. The second checks that
 * used-up tries lead to a logout intent for the home component, and that with no pattern the lock
 * shows the personal-area warning.
 */
package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityLogin;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activitylock.LockActivityForWork;
import com.garsadex.activitylock.view.PersonalAreaWarnView;
import com.garsadex.ssl.vpn.common.Values;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workspace.AuthInfoProvider;

/** Work mode, the companion workspace app being the default home app and lending its sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkModeTest extends Sdk {
    private static final String PATTERN = "ABCF";
    /**
     * Registered in setUp as a default home activity; the logout intent in the second test must
     * target this component.
     */
    private static final ComponentName HOME = new ComponentName("com.garsadex.vpn.client.phone", "com.garsadex.vpn.client.launcher.Launcher");
    private AuthInfoProvider companion;

    @Before
    public void setUp() throws Exception {
        config("sso_enable", "1", "appid", "oasystem");
        option("pattern_lock", "1");
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity must exist in the package manager before an intent filter can be attached
        // to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(HOME);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(HOME, home);
        companion = Robolectric.setupContentProvider(AuthInfoProvider.class, AuthInfoProvider.AUTHORITY);
        // The URL uses the gateway's actual port, and the TWFID comes from openSession, a session
        // already past every sign-in step.
        companion.signIn("https://127.0.0.1:" + gateway.getPort(), "zhangsan", "zhangsan-pass", gateway.openSession("zhangsan"));
    }

    /**
     * Formats the failed-try message with the tries left, so a limit of 5 first shows left(5).
     */
    private static String left(int times) {
        return String.format(Values.strings.PATTERN_LOCK_AUTH_FAILED, times);
    }

    @Test
    public void workLockThenTheAppWithTheCompanionsSignIn() throws Exception {
        companion.lock(PATTERN, 5);
        EasyappUtil a = launch();
        LockActivityForWork lock = started(a, LockActivityForWork.class).get();
        assertTrue(shows(lock, left(5)));
        // A wrong pattern takes one try: left(5) becomes left(4), and the provider counts one
        // wrong time.
        draw(lock, "AEI");
        assertTrue(shows(lock, left(4)));
        assertEquals(1, companion.getWrongTimes());
        draw(lock, PATTERN);
        assertEquals(0, companion.getWrongTimes());
        result(a, lock);
        ActivityLogin login = started(a, ActivityLogin.class).get();
        EditText name = (EditText) login.findViewById(R.id.etUserName);
        // The name field is waited for instead of asserted at once.
        waitFor(() -> "zhangsan".equals(name.getText().toString()));
    }

    @Test
    public void tooManyWrongTriesLogOutAndNoLockMeansNoWorkArea() throws Exception {
        companion.lock(PATTERN, 2);
        EasyappUtil a = launch();
        LockActivityForWork lock = started(a, LockActivityForWork.class).get();
        // With a limit of 2, these two wrong patterns use up every try.
        draw(lock, "AEI");
        draw(lock, "AEI");
        press(dialog(Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_CONTENT), DialogInterface.BUTTON_POSITIVE);
        Intent logout = shadowOf(lock).getNextStartedActivity();
        assertEquals(LockActivityForWork.ACTION_LOGOUT_NOW, logout.getAction());
        assertEquals(HOME, logout.getComponent());

        // A null pattern leaves the companion without a lock.
        companion.lock(null, 5);
        LockActivityForWork warning = started(launch(), LockActivityForWork.class).get();
        assertFalse(find(warning.getWindow().getDecorView(), PersonalAreaWarnView.class).isEmpty());
    }
}
