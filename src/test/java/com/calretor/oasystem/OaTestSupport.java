package com.calretor.oasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import oaserver.OaServer;

import org.junit.After;
import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the OA server stand-in (a fresh one for each test of a subclass), a
 * signed-in user, waiting for the worker threads.
 */
public abstract class OaTestSupport {
    protected OaServer server;
    /** The screens a test opened, for the intents the system delivers to them. */
    private static final Map<Activity, ActivityController<?>> opened = new HashMap<Activity, ActivityController<?>>();

    @Before
    public void serverUp() throws Exception {
        server = startServer();
    }

    @After
    public void serverDown() {
        server.stop();
        opened.clear();
    }

    /** A fresh OA server stand-in on a free port, with oa.server pointing the app at it. */
    public static OaServer startServer() throws Exception {
        OaServer server = OaServer.start(0);
        System.setProperty("oa.server", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** The state ActivityLogin leaves after a successful login. */
    public static void signIn(String user, String password) {
        new OAUserInfoManager(RuntimeEnvironment.getApplication()).saveUserName(user, password);
    }

    /** Runs the main looper until the condition holds (the app's network calls run on worker threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Taps the title bar's right button, found by the word it shows, as a user finds it. */
    public static void tapRight(Activity screen, String word) {
        TextView button = screen.findViewById(R.id.btn_right);
        assertEquals(word, button.getText().toString());
        button.performClick();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * A picker's CLEAR_TOP intent to 'screen', open below it: the system brings a singleTop screen
     * back with the intent (onNewIntent, then onResume) rather than making it anew.
     */
    public static <T extends Activity> T back(Activity from, T screen) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getClass().getName(), intent == null ? null : intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("singleTop", ActivityInfo.LAUNCH_SINGLE_TOP, screen.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode);
        opened.get(screen).pause().stop().newIntent(intent).restart().resume();
        return screen;
    }

    /** The screen that 'from' started, checked, and opened from its intent as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** The text of the screen's title bar. */
    public static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Taps child c of group g in the screen's name list (elvNameList), once it is filled. */
    public static void tapChild(Activity screen, int g, int c) throws Exception {
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.elvNameList);
        waitFor(() -> list.getExpandableListAdapter() != null);
        list.expandGroup(g);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
    }

    /** The text of the latest toast (a CustomToast shows it in the app's own view), or null. */
    public static String toastText() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(R.id.mText)).getText().toString().trim();
    }
}
