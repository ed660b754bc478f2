package com.calretor.oasystem.activity;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends OaTestSupport {
    /**
     * Count that the "offiece" counter returns. It is a field rather than a constant so that the
     * setUp lambda reads its current value on every call; raising it mid-test changes what the
     * next reload shows, for example from 3 to 5.
     */
    private int todo = 3;

    @Before
    public void setUp() throws Exception {
        // The user argument is ignored, so every signed-in user gets the same count.
        server.counter("offiece", user -> todo);
    }

    /**
     * Renders each adapter position into a fresh view (convertView is null) and reads its name.
     * ":" plus the number is appended only while tvNum is visible, so a tile with a hidden count
     * yields just its name, and one with a count yields for example "待办文件:3".
     */
    private static List<String> tiles(GridView grid) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tile = adapter.getView(i, null, grid);
            TextView num = (TextView) tile.findViewById(R.id.tvNum);
            names.add(((TextView) tile.findViewById(R.id.tvName)).getText()
                    + (num.getVisibility() == View.VISIBLE ? ":" + num.getText() : ""));
        }
        return names;
    }

    @Test
    public void tilesFollowTheUsersRightsAndShowTheCounts() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = (GridView) home.get().findViewById(R.id.gvHome);
        // Eleven tiles is the full set for zhangsan; until the adapter reaches that size the
        // user's rights have not been applied yet.
        waitFor(() -> grid.getAdapter().getCount() == 11);
        List<String> tiles = tiles(grid);
        // The regex strips every ":digits" suffix, so this checks only which tiles appear and in
        // what order; the counts are checked separately.
        assertEquals("[待收文件, 已收文件, 已发文件, 待办文件, 已办文件, 电子公告, 最新收文, 最新发文, 邮件, 短信平台, 通讯录]",
                tiles.toString().replaceAll(":\\d+", ""));
        // The expected count is read back from the server rather than written as 3, so it stays
        // right whatever the counter answers.
        assertTrue(tiles.contains("待办文件:" + server.count("offiece", "zhangsan")));

        todo += 2; // the count follows the server each time the home screen comes back
        home.pause().resume();
        waitFor(() -> tiles(grid).contains("待办文件:" + server.count("offiece", "zhangsan")));

        OaTestSupport.signIn("lisi", "654321");
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView plainGrid = (GridView) plain.findViewById(R.id.gvHome);
        waitFor(() -> tiles(plainGrid).contains("待办文件:" + server.count("offiece", "lisi")));
        // lisi's grid has only seven tiles; the received, sent, SMS and pending-file tiles are
        // absent from it.
        assertEquals("[待办文件, 已办文件, 电子公告, 最新收文, 最新发文, 邮件, 通讯录]",
                tiles(plainGrid).toString().replaceAll(":\\d+", ""));
    }

    @Test
    public void aTileOpensItsScreen() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.gvHome);
        waitFor(() -> grid.getAdapter().getCount() == 11);
        // Positions follow the order asserted in the first test: 9 is the SMS tile and 0 is the
        // pending-files tile. getNextStartedActivity removes the intent it returns, so the second
        // assertion sees only the intent from the second click.
        grid.performItemClick(null, 9, 9);
        assertEquals(ActivitySmsSystem.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 0, 0);
        assertEquals(ActivityComingFile.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPublishedUpdateIsOfferedWithItsLink() throws Exception {
        // Setting a download link in the server's "main" version data before sign-in makes the
        // home screen offer an update. The positive button must then launch an ACTION_VIEW intent
        // whose data is exactly that link.
        server.data("main").getJSONObject("version").put("downlink", "http://127.0.0.1/oa.apk");
        OaTestSupport.signIn("zhangsan", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否更新程序?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/oa.apk", view.getDataString());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onKeyDown is called directly with the back key. The negative button dismisses the exit
        // question, and the activity must not be finishing afterwards.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("是否退出"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(false, home.isFinishing());
    }

    @Test
    public void otherKeysGoOnToTheSystem() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A false return means the key was not consumed and goes on to the system; this is checked
        // on both MainActivity and ActivityComingWork.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertFalse(Robolectric.buildActivity(ActivityComingWork.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
    }
}
