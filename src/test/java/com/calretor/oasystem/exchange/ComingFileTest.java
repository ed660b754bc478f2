/*
 * Walks wangwu through pending files, from the home tile to signing each file. Tile 0 must show
 * the count 3, and clicking it opens ActivityComingFile. The list starts with two rows, and a pull
 * with true brings in the third. Each sign confirmation must launch the viewer class matching that
 * file's form, with its identification, doWork set to true and type 1. After all three are signed,
 * a pull with false leaves an empty list with its toast, and the server's "exchange" count for
 * wangwu must be 0.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityComingFile;
import com.calretor.oasystem.activity.ActivityDocumentPaperInBox;
import com.calretor.oasystem.activity.ActivityInstructionsInBox;
import com.calretor.oasystem.activity.ActivityMeetingInBox;
import com.calretor.oasystem.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ComingFileTest extends OaTestSupport {

    @Before
    public void setUp() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
    }

    @Test
    public void signingOpensTheViewerOfTheFormAndMovesTheFileToReceived() throws Exception {
        MainActivity home = open(MainActivity.class, new Intent());
        GridView grid = home.findViewById(R.id.gvHome);
        OaTestSupport.waitFor(() -> grid.getAdapter().getCount() == 11);
        // texts joins the visible texts of the tile view with "|", so the name and the count give
        // "待收文件|3".
        assertEquals("待收文件|3", texts(grid.getAdapter().getView(0, null, grid)));
        grid.performItemClick(null, 0, 0);
        ActivityComingFile coming = (ActivityComingFile) follow(home);
        PullToRefreshListView list = coming.findViewById(R.id.lvComingFile);
        ListView lv = list.getRefreshableView();
        assertEquals(Arrays.asList("关于报送春季安全检查情况的函|2024-03-08 09:00/交办件/县政府办公室",
                "关于召开全县安全生产工作会议的通知|2024-03-02 09:00/会议通知/县政府办公室"), rows(lv, 2));
        pull(list, true);
        // After the pull, the list grows from two rows to three; the new last row is the oldest
        // file.
        assertEquals("关于做好春季森林防火工作的通知|2024-03-01 09:00/通知/县政府办公室", rows(lv, 3).get(2));

        // each row signs and opens the viewer its form names (the list keeps the row until reloaded)
        Class<?>[] viewers = {ActivityInstructionsInBox.class, ActivityMeetingInBox.class, ActivityDocumentPaperInBox.class};
        // ids pairs each identification with the viewer class at the same index in viewers, in row
        // order.
        String[] ids = {"EXCH-007", "EXCH-002", "EXCH-001"};
        for (int i = 0; i < 3; i++) {
            // Clicks are made at position i + 1, one past the index used by rows(). A signed row
            // stays in the list, so the positions do not shift during the loop.
            lv.performItemClick(null, i + 1, 0);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("是否签收?", shadowOf(ask).getMessage().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            OaTestSupport.waitFor(() -> shadowOf(coming).peekNextStartedActivity() != null);
            Intent viewer = shadowOf(coming).getNextStartedActivity();
            assertEquals(viewers[i].getName(), viewer.getComponent().getClassName());
            assertEquals(ids[i], viewer.getStringExtra("identification"));
            assertTrue(viewer.getBooleanExtra("doWork", false));
            // getIntExtra falls back to 0 here, so a missing "type" extra fails the check.
            assertEquals(1, viewer.getIntExtra("type", 0));
        }
        // The pull with false reloads from the server, and since every file is now signed the list
        // must come back empty.
        pull(list, false);
        rows(lv, 0);
        toast("暂时没有在待收文件");
        assertEquals(0, server.count("exchange", "wangwu"));
    }
}
