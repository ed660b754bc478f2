/*
 * Robolectric tests for the incoming-text, outgoing-text and briefing screens. Each test opens a
 * list activity, waits for the count in its title, taps a row to reach the detail activity, and
 * checks the detail rows against the stub server's data. Tapping an attachment row should fetch
 * the file into an OASystem folder on external storage and start an ACTION_VIEW intent for it;
 * opensAttachment checks this in one place. Other tests change the stub data, the storage or the
 * server to reach the missing-file and failed-download paths, and check that the download dialog
 * is dismissed. setUp signs in before every test.
 */
package com.calretor.oasystem.work;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static com.calretor.oasystem.work.WorkTests.rows;
import static com.calretor.oasystem.work.WorkTests.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityLoading;
import com.calretor.oasystem.activity.ActivityNewInText;
import com.calretor.oasystem.activity.ActivityNewInTextDetail;
import com.calretor.oasystem.activity.ActivityNewSendText;
import com.calretor.oasystem.activity.ActivityNewSendTextDetail;
import com.calretor.oasystem.activity.ActivityPeriodicalInfo;
import com.calretor.oasystem.activity.ActivityPeriodicalInfoDetail;
import com.calretor.oasystem.activity.ActivityReadHistory;
import com.calretor.oasystem.activity.ActivityShowAttachment;
import com.calretor.oasystem.layout.NavigationLayout;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TextsTest extends OaTestSupport {

    @Before
    public void setUp() throws Exception {
        // The titles and rows expected below belong to this account. The first test shows that a
        // different account sees a different list.
        OaTestSupport.signIn("zhangsan", "123456");
    }

    /** Taps the attachment row and checks that the saved file is opened. */
    static void opensAttachment(Activity detail, int listId, int row, String name) throws Exception {
        ListView list = detail.findViewById(listId);
        // The row view is built straight from the adapter, so the click needs no layout pass or
        // scrolling first.
        list.getAdapter().getView(row, null, list).performClick();
        // The download finishes later, so the test waits until an activity start is queued.
        // peekNextStartedActivity leaves it in the queue for getNextStartedActivity to take.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "OASystem/" + name)), view.getData());
        // Every attachment passed to this helper is a .txt file, so one text/plain check covers
        // all of them.
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void latestIncomingAndOutgoingTextsWithTheirAttachments() throws Exception {
        ActivityNewInText in = open(ActivityNewInText.class, new Intent());
        // The number in parentheses is the list count, so (1) means exactly one incoming text.
        waitFor(() -> title(in).equals("最新收文(1)"));
        // Each row reads as its texts joined by " | ", here the title and the date.
        assertEquals(Arrays.asList("关于加强政务信息报送工作的通知 | 2024-05-06"), rows(in, R.id.lvDowork));
        // Tap positions run one ahead of the rows indexes, so position 1 opens the first and only
        // text.
        tap(in, R.id.lvDowork, 1);
        ActivityNewInTextDetail inDetail = next(in, ActivityNewInTextDetail.class);
        // Seven rows: six field rows and one attachment row, which is index 6 below.
        waitFor(() -> rows(inDetail, R.id.lvInTextDetail).size() == 7);
        assertEquals(Arrays.asList("收文编号 | 2024-101", "登记日期 | 2024-05-06", "来文单位 | 市政府办公室", "文号 | 市政办〔2024〕33号",
                "标题 | 关于加强政务信息报送工作的通知", "传送方式 | 电子交换", "政务信息报送要求.txt"), rows(inDetail, R.id.lvInTextDetail));
        opensAttachment(inDetail, R.id.lvInTextDetail, 6, "政务信息报送要求.txt");

        ActivityNewSendText out = open(ActivityNewSendText.class, new Intent());
        waitFor(() -> title(out).equals("最新发文(1)"));
        tap(out, R.id.lvDowork, 1);
        ActivityNewSendTextDetail outDetail = next(out, ActivityNewSendTextDetail.class);
        // Five rows: four fields and the attachment at index 4.
        waitFor(() -> rows(outDetail, R.id.lvNewsendTextDetail).size() == 5);
        assertEquals(Arrays.asList("标题 | 县政府办公室关于印发值班制度的通知", "签发人 | 李县长", "主送单位 | 各乡镇、各部门",
                "签发日期 | 2024-05-05", "值班制度.txt"), rows(outDetail, R.id.lvNewsendTextDetail));
        opensAttachment(outDetail, R.id.lvNewsendTextDetail, 4, "值班制度.txt");

        // each unit has its own texts
        OaTestSupport.signIn("lisi", "654321");
        // The count is again 1, but the row differs from the one shown under the first account.
        ActivityNewInText other = open(ActivityNewInText.class, new Intent());
        waitFor(() -> title(other).equals("最新收文(1)"));
        assertEquals(Arrays.asList("关于下达2024年专项资金的通知 | 2024-05-04"), rows(other, R.id.lvDowork));
    }

    @Test
    public void briefingWithItsAttachmentAndReadRecord() throws Exception {
        ActivityPeriodicalInfo list = open(ActivityPeriodicalInfo.class, new Intent());
        waitFor(() -> title(list).equals("期刊信息(1)"));
        tap(list, R.id.lvDowork, 1);
        ActivityPeriodicalInfoDetail detail = next(list, ActivityPeriodicalInfoDetail.class);
        // Six rows: four labelled fields, an 附件 heading row, and the attachment at index 5.
        waitFor(() -> rows(detail, R.id.lvPeriodicalInfoDetail).size() == 6);
        assertEquals(Arrays.asList("文件分类: | 政务信息", "收文标题: | 政务信息第12期", "创建时间: | 2024-05-06",
                "文件内容: | 本期刊登防汛准备工作进展。", "附件", "政务信息第12期.txt"), rows(detail, R.id.lvPeriodicalInfoDetail));
        opensAttachment(detail, R.id.lvPeriodicalInfoDetail, 5, "政务信息第12期.txt");

        ((NavigationLayout) detail.findViewById(R.id.navLayout)).getBtn_right().performClick();
        ActivityReadHistory record = next(detail, ActivityReadHistory.class);
        TextView text = record.findViewById(R.id.tvReadHistory);
        // The record line is the reader, a date and time to the minute, and 已阅. The regex accepts
        // any time because the time is not fixed in advance.
        waitFor(() -> text.getText().toString().matches("张三 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 已阅"));

        // an attachment the server doesn't have: the toast, and the download dialog goes
        server.data("work").getJSONArray("briefings").getJSONObject(0).getJSONArray("attachments").put("第13期.txt");
        // Opening the detail again from the list reloads it, so the attachment just added appears
        // as a seventh row at index 6.
        tap(list, R.id.lvDowork, 1);
        ActivityPeriodicalInfoDetail again = next(list, ActivityPeriodicalInfoDetail.class);
        waitFor(() -> rows(again, R.id.lvPeriodicalInfoDetail).size() == 7);
        ListView rows = again.findViewById(R.id.lvPeriodicalInfoDetail);
        rows.getAdapter().getView(6, null, rows).performClick();
        waitFor(() -> "文件不存在".equals(toastText()));
        // The latest dialog is taken to be the download dialog opened by the click above.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDownloadThatCanNotBeSavedOrFetchedEndsItsDialog() throws Exception {
        ActivityNewSendText out = open(ActivityNewSendText.class, new Intent());
        waitFor(() -> title(out).equals("最新发文(1)"));
        tap(out, R.id.lvDowork, 1);
        ActivityNewSendTextDetail detail = next(out, ActivityNewSendTextDetail.class);
        waitFor(() -> rows(detail, R.id.lvNewsendTextDetail).size() == 5);
        ListView rows = detail.findViewById(R.id.lvNewsendTextDetail);
        // storage where the OASystem folder can't be made
        assertTrue(new File(Environment.getExternalStorageDirectory(), "OASystem").createNewFile());
        // First failure: the folder path is a plain file, so saving cannot succeed. The wait
        // passes only once the dialog has been dismissed.
        rows.getAdapter().getView(4, null, rows).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Second failure: with the stub server stopped, the fetch itself fails, and the dialog
        // must still close.
        server.stop();
        // Nothing was saved by the first click, so this click tries to fetch the same attachment
        // again.
        rows.getAdapter().getView(4, null, rows).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadingAndAttachmentScreensOpenWithTheirLayouts() {
        ActivityLoading loading = open(ActivityLoading.class, new Intent());
        ViewGroup content = loading.findViewById(android.R.id.content);
        // The ProgressBar is the first child of the layout that sits at the top of the content
        // view.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        // The filePath extra names a file that need not exist. The test only checks that the
        // layout holding the WebView is inflated.
        ActivityShowAttachment show = open(ActivityShowAttachment.class, new Intent().putExtra("filePath", "a.txt"));
        assertTrue(show.findViewById(R.id.wbAchment) instanceof WebView);
    }
}
