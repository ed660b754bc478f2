/*
 * Covers the gesture lock around a signed-in session. lockedSession writes the state a login
 * leaves: a gateway session, the shared session file, and the pattern saved with its last access
 * and 1800 s validity. unlock draws the pattern on the LockActivity the launcher starts and waits
 * for the engine's new login. Lock screens built with lockScreen stand on their own, results are
 * passed back by hand, and backToLogin checks that the launcher was reopened with reason 1.
 * saved() reloads LockConfigManager each time, so it reads what was persisted.
 */
package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.calretor.oasystem.activity.ActivityLogin;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.activitylock.LockActivity;
import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.activitylock.LockConfigManager.LockConfig;
import com.garsadex.ssl.vpn.common.AutoLogin;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** After sign-in: the gesture lock recorded and asked for, the session kept in step and logged in again. */
@RunWith(RobolectricTestRunner.class)
public class LockTest extends Sdk {
    /**
     * In Sdk.draw the letters run A-I row by row, so ABCF is the top row (cells 0, 1, 2) then the
     * right middle cell (index 5: row 1, column 2).
     */
    private static final String PATTERN = "ABCF";
    /**
     * Seconds, the unit lockedSession writes last-access times in.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private static LockActivity lockScreen(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class);
        // The auth-type extra selects recording a new pattern or checking the saved one.
        return Robolectric.buildActivity(LockActivity.class, intent.putExtra("EasyApp.Lock.AuthType", type)).setup().get();
    }

    private static File sessionFile() {
        return new File((String) GlobalSetting.getInstance().get("Settings_SessionFile", null));
    }

    private static String saved(String key) {
        LockConfigManager lock = LockConfigManager.getInstance();
        // Clearing before loading drops in-memory values, so only stored ones are returned. The
        // null default is returned for a key that is absent.
        lock.clear();
        lock.load();
        return lock.get(key, null);
    }

    /** The login screen opened again to log in anew (reason 1). */
    private static void backToLogin(Activity from) throws Exception {
        // later(200) on each poll lets delayed restarts run. peek leaves the intent in place for
        // getNextStartedActivity.
        waitFor(() -> later(200) && shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(EasyappUtil.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(EasyappUtil.SHOW_EASYAPP_REASON, 0));
    }

    @Test
    public void recordsAPatternDrawnTwice() throws Exception {
        option("pattern_lock", "1");
        EasyappUtil a = launch();
        first(a, PasswordAuthView.class);
        LockActivity record = lockScreen(LockActivity.TYPE_RECORD);
        draw(record, PATTERN);
        // The 600 ms between the two draws lets the recorder's delayed step run before the pattern
        // is drawn again.
        later(600);
        draw(record, PATTERN);
        assertTrue(record.isFinishing());
        // the recorder's result reaches the login screen, which asked for it after a login (request 4)
        shadowOf(a).callOnActivityResult(4, Activity.RESULT_OK, shadowOf(record).getResultIntent());
        // The saved pattern and a zero fail count appear only after the login screen handles the
        // recorder's result, which then goes on to ActivityLogin.
        assertEquals(PATTERN, saved(LockConfig.KEY_PASSWORD));
        assertEquals("0", saved(LockConfig.KEY_AUTH_FAIL_TIMES));
        started(a, ActivityLogin.class);
    }

    @Test
    public void recordRefusesShortAndMismatchedPatterns() throws Exception {
        launch(); // the launcher's start sets the SDK's texts and sizes
        LockActivity record = lockScreen(LockActivity.TYPE_RECORD);
        // Three cells are refused with the draw error, while the four-cell PATTERN moves on to the
        // next-draw step.
        draw(record, "ABC");
        assertTrue(shows(record, Values.strings.PATTERN_LOCK_RECORD_DRAW_ERROR));
        draw(record, PATTERN);
        later(600);
        assertTrue(shows(record, Values.strings.PATTERN_LOCK_RECORD_DRAW_NEXT));
        // ABCE differs from ABCF only in its last cell. That makes it a mismatch, and the recorder
        // stays open.
        draw(record, "ABCE");
        assertTrue(shows(record, Values.strings.PATTERN_LOCK_RECORD_DRAW_MISMATCH));
        assertFalse(record.isFinishing());
        // Reset starts over, so ABCE drawn twice becomes the result's AuthPassword extra.
        click(record.getWindow().getDecorView(), Values.strings.PATTERN_LOCK_RECORD_ACTION_RESET);
        draw(record, "ABCE");
        later(600);
        draw(record, "ABCE");
        assertEquals("ABCE", shadowOf(record).getResultIntent().getStringExtra("EasyApp.Lock.AuthPassword"));
    }

    @Test
    public void asksForThePatternAtStartAndBackInTheForeground() throws Exception {
        lockedSession("alice", PATTERN, now);
        // Unlocks, then pauses and stops the login screen. onTrimMemory with TRIM_MEMORY_UI_HIDDEN
        // tells the application its UI is hidden, and later(0) lets that run.
        ActivityController<ActivityLogin> login = unlock(launch(), PATTERN).pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        later(0);
        // Coming back to the foreground must make ActivityLogin start the lock screen.
        login.restart().resume();
        LockActivity lock = started(login.get(), LockActivity.class).get();
        // its background and keyhole load from the assets
        List<Bitmap> art = new ArrayList<Bitmap>();
        // Collects the bitmap of every view whose background is a BitmapDrawable. Exactly two,
        // neither null, are expected.
        for (View v : find(lock.getWindow().getDecorView(), View.class)) {
            if (v.getBackground() instanceof BitmapDrawable) {
                art.add(((BitmapDrawable) v.getBackground()).getBitmap());
            }
        }
        assertEquals(2, art.size());
        assertFalse(art.contains(null));
        draw(lock, PATTERN);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void fiveWrongPatternsWipeTheSavedLoginAndSession() throws Exception {
        lockedSession("alice", PATTERN, now);
        AutoLogin.saveUserPass(RuntimeEnvironment.getApplication(), false, "alice", "alice-pass");
        unlock(launch(), PATTERN);
        LockActivity lock = lockScreen(LockActivity.TYPE_AUTH);
        // Each wrong draw of AEI (the diagonal, cells 0, 4, 8) shows the tries left: 4, 3, 2 and
        // 1.
        for (int left = 4; left > 0; left--) {
            draw(lock, "AEI");
            assertTrue(shows(lock, String.format(Values.strings.PATTERN_LOCK_AUTH_FAILED, left)));
        }
        // The fifth wrong draw deletes the session file and the saved user name and password.
        draw(lock, "AEI");
        assertFalse(sessionFile().exists());
        assertNull(AutoLogin.loadUserPass(RuntimeEnvironment.getApplication()));
        // Dismissing the notice reopens the launcher for a new login. The gateway's session has
        // ended as well.
        cancel(dialog(Values.strings.PATTERN_LOCK_PASSWORD_CLEAR_CONTENT));
        backToLogin(lock);
        assertTrue(gateway.sessions.isEmpty());
    }

    @Test
    public void switchUserAndForgottenPattern() throws Exception {
        lockedSession("alice", PATTERN, now);
        AutoLogin.saveUserPass(RuntimeEnvironment.getApplication(), false, "alice", "alice-pass");
        EasyappUtil a = launch();
        LockActivity atStart = started(a, LockActivity.class).get();
        // Switching user clears the saved login at once. The lock screen then finishes, and its
        // result brings back the password form.
        click(atStart.getWindow().getDecorView(), Values.strings.PATTERN_LOCK_SWITCH_USR);
        assertNull(AutoLogin.loadUserPass(RuntimeEnvironment.getApplication()));
        waitFor(() -> atStart.isFinishing());
        result(a, atStart);
        first(a, PasswordAuthView.class);

        // A fresh locked state is written for the forgotten-pattern part, which uses a standalone
        // lock screen.
        lockedSession("alice", PATTERN, now);
        LockActivity lock = lockScreen(LockActivity.TYPE_AUTH);
        click(lock.getWindow().getDecorView(), Values.strings.PATTERN_LOCK_FORGOT_PWD);
        // Confirming erases the saved pattern and the session file, then reopens the launcher.
        press(dialog(Values.strings.PATTERN_LOCK_FORGOT_PWD_CONTENT), DialogInterface.BUTTON_POSITIVE);
        assertNull(saved(LockConfig.KEY_PASSWORD));
        assertFalse(sessionFile().exists());
        backToLogin(lock);
    }

    @Test
    public void sessionKeptInStepWithTheGatewayAndLoggedInAgainWhenItEnds() throws Exception {
        lockedSession("alice", PATTERN, now);
        ActivityLogin login = unlock(launch(), PATTERN).get();
        Gateway.Session session = gateway.sessions.values().iterator().next();
        // Moving the gateway session's last access 3 s ahead must reach the saved config. The
        // validity saved alongside it is 1800.
        session.lastAccess = now + 3;
        waitFor(() -> Long.toString(now + 3).equals(saved(LockConfig.KEY_RES_LAST_ACCESS_TIME)));
        assertEquals("1800", saved(LockConfig.KEY_RES_VALIDITY_PERIOD));

        // Ending every gateway session must bring the session-invalid toast, remove the session
        // file and reopen the launcher.
        gateway.sessions.clear();
        backToLogin(login);
        assertEquals(Values.strings.PATTERN_LOCK_SESSION_INVALID_CONTENT, ShadowToast.getTextOfLatestToast());
        assertFalse(sessionFile().exists());
    }

    @Test
    public void expiredSessionAsksForLoginAgain() throws Exception {
        // A last access 1801 s ago against the 1800 s validity is one second past expiry. The
        // launcher therefore drops the session file and shows the password form.
        lockedSession("alice", PATTERN, now - 1801);
        EasyappUtil a = launch();
        first(a, PasswordAuthView.class);
        assertFalse(sessionFile().exists());

        LockActivity lock = lockScreen(LockActivity.TYPE_AUTH);
        cancel(dialog(Values.strings.PATTERN_LOCK_SESSION_INVALID_CONTENT));
        backToLogin(lock);
    }

    @Test
    public void sessionEndedInTheBackgroundIsShownOnTheLockScreen() throws Exception {
        lockedSession("alice", PATTERN, now);
        ActivityController<ActivityLogin> login = unlock(launch(), PATTERN).pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        later(0);
        // The session ends while the app is in the background. The wait polls with later(200)
        // until the SDK has deleted the session file.
        gateway.sessions.clear();
        waitFor(() -> later(200) && !sessionFile().exists());
        later(200);
        // On return, the lock screen that ActivityLogin starts must show the session-invalid
        // dialog.
        login.restart().resume();
        LockActivity lock = started(login.get(), LockActivity.class).get();
        dialog(Values.strings.PATTERN_LOCK_SESSION_INVALID_CONTENT);
    }
}
