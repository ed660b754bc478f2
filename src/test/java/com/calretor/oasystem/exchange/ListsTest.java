/*
 * Tests the received-files list as wangwu and the sent-files list as zhangsan. Both lists page in
 * more rows on a pull with true. Searching goes through the right title button and a keyword
 * dialog, and the title count follows the filtered total. An empty keyword restores the full list.
 * Each row must open its viewer with identification, inFile and type 1. Rows in the sent list
 * carry no sender part, unlike rows in the received list.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityDocumentPaperInBox;
import com.calretor.oasystem.activity.ActivityFromPsj;
import com.calretor.oasystem.activity.ActivityInFile;
import com.calretor.oasystem.activity.ActivityInstructionsInBox;
import com.calretor.oasystem.activity.ActivityMeetingInBox;
import com.calretor.oasystem.activity.ActivityOutFile;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest extends OaTestSupport {

    @Test
    public void receivedAndSentFilesPageSearchAndOpenTheirViewers() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityInFile in = open(ActivityInFile.class, new Intent());
        PullToRefreshListView list = in.findViewById(R.id.lvComingFile);
        ListView lv = list.getRefreshableView();
        assertEquals(Arrays.asList("关于开展节能宣传周活动的通知|2024-03-06 10:00/通知/县政府办公室",
                "关于报送一季度经济运行情况的函|2024-03-04 11:00/交办件/县政府办公室"), rows(lv, 2));
        // The title shows the total of 3 even though the first page holds only 2 rows.
        assertEquals("已收文件(3)", title(in));
        pull(list, true);
        assertEquals("县长关于春耕生产工作的批示|2024-03-03 16:00/批示件/县政府办公室", rows(lv, 3).get(2));
        search(in, "春耕");
        assertEquals("县长关于春耕生产工作的批示", rows(lv, 1).get(0).split("\\|")[0]);
        assertEquals("已收文件(1)", title(in));
        // An empty keyword clears the filter; the list falls back to its first page of 2 rows and
        // the total of 3.
        search(in, "");
        rows(lv, 2);
        assertEquals("已收文件(3)", title(in));
        opens(in, lv, 0, ActivityDocumentPaperInBox.class, "EXCH-006", true);
        opens(in, lv, 1, ActivityInstructionsInBox.class, "EXCH-004", true);
        search(in, "春耕");
        // rows() is called to wait until the filtered single row is loaded before clicking it.
        rows(lv, 1);
        opens(in, lv, 0, ActivityFromPsj.class, "EXCH-003", true);

        OaTestSupport.signIn("zhangsan", "123456");
        ActivityOutFile out = open(ActivityOutFile.class, new Intent());
        list = out.findViewById(R.id.lvComingFile);
        lv = list.getRefreshableView();
        assertEquals(Arrays.asList("关于报送春季安全检查情况的函|2024-03-08 09:00/交办件",
                "关于开展节能宣传周活动的通知|2024-03-06 10:00/通知"), rows(lv, 2));
        assertEquals("已发文件(6)", title(out));
        pull(list, true);
        // The sent list totals 6, and after one pull 4 of them are shown.
        rows(lv, 4);
        search(out, "会议");
        assertEquals("关于召开全县安全生产工作会议的通知|2024-03-02 09:00/会议通知", rows(lv, 1).get(0));
        opens(out, lv, 0, ActivityMeetingInBox.class, "EXCH-002", false);
        // A keyword that matches nothing must give zero rows, the empty-list toast and a title
        // count of 0.
        search(out, "没有的");
        rows(lv, 0);
        toast("暂时没有已发文件");
        assertEquals("已发文件(0)", title(out));
    }

    /**
     * The right title button opens the keyword dialog, and its negative button runs the search.
     */
    private static void search(Activity screen, String keyword) {
        screen.findViewById(R.id.btn_right).performClick();
        answer(keyword, AlertDialog.BUTTON_NEGATIVE);
    }

    /**
     * The clicked position is row + 1, one past the index used by rows(). The default for
     * getBooleanExtra is !inFile, so a missing "inFile" extra fails the check whichever value is
     * expected.
     */
    private static void opens(Activity list, ListView lv, int row, Class<?> viewer, String id, boolean inFile) {
        lv.performItemClick(null, row + 1, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(viewer.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getStringExtra("identification"));
        assertEquals(inFile, started.getBooleanExtra("inFile", !inFile));
        assertEquals(1, started.getIntExtra("type", 0));
    }
}
