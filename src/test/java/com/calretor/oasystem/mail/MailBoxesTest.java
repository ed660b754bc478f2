/*
 * Checks the mail screens against the test server: the home grid's mail tile and the hub's unread
 * counts, the personal inbox and outbox with paging and unread colouring, the department inbox and
 * outbox with their detail, reply and forward paths, a box opened while the server is stopped, and
 * attachment download on each detail screen. Inherited helpers open screens, wait, read rows,
 * colours and navigation buttons. opens, defined at the end, checks that a detail saved an
 * attachment under OASystem/ on external storage and started a view intent for that file.
 */
package com.calretor.oasystem.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityDepartmentsInbox;
import com.calretor.oasystem.activity.ActivityDepartmentsInboxDetail;
import com.calretor.oasystem.activity.ActivityDepartmentsInboxReplyEmail;
import com.calretor.oasystem.activity.ActivityDepartmentsOutbox;
import com.calretor.oasystem.activity.ActivityDepartmentsOutboxDetail;
import com.calretor.oasystem.activity.ActivityInbox;
import com.calretor.oasystem.activity.ActivityInboxDetail;
import com.calretor.oasystem.activity.ActivityMail;
import com.calretor.oasystem.activity.ActivityOutbox;
import com.calretor.oasystem.activity.ActivityOutboxDetail;
import com.calretor.oasystem.activity.ActivityReplyEmail;
import com.calretor.oasystem.activity.MainActivity;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.IntentNameManger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MailBoxesTest extends MailTestBase {

    @Test
    public void hubShowsTheServersCountsAndOpensEachBox() throws Exception {
        MainActivity home = open(MainActivity.class, new Intent());
        GridView grid = (GridView) home.findViewById(R.id.gvHome);
        // The grid fills from a background load, so the test waits until it holds more than seven
        // tiles before scanning them.
        waitFor(() -> grid.getAdapter().getCount() > 7);
        int tile = 0;
        // The mail tile is found by its name text rather than a fixed position, walking tiles from
        // the first.
        while (!"邮件".equals(rowText(grid, tile, R.id.tvName))) {
            tile++;
        }
        grid.performItemClick(null, tile, 0);
        ActivityMail hub = next(home, ActivityMail.class);
        // Counts come from the server, so tvNum2 is polled until it shows 2 before tvNum1 is read.
        waitFor(() -> text(hub, R.id.tvNum2).equals("2"));
        assertEquals("1", text(hub, R.id.tvNum1));
        int[] rows = {R.id.rl, R.id.rl2, R.id.rl3, R.id.rl4};
        Class<?>[] boxes = {ActivityDepartmentsInbox.class, ActivityDepartmentsOutbox.class, ActivityInbox.class, ActivityOutbox.class};
        // getNextStartedActivity removes each start from the queue, so every iteration checks only
        // the box its own row opened.
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(boxes[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        // lisi's department has no mailbox: whetherMail 0 hides the department rows
        OaTestSupport.signIn("lisi", "654321");
        ActivityMail other = open(ActivityMail.class, new Intent());
        // Visibility is polled because the department rows are hidden only after the hub's server
        // reply arrives.
        waitFor(() -> other.findViewById(R.id.rl).getVisibility() == View.GONE);
        assertEquals(View.GONE, other.findViewById(R.id.rl2).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.tvNum2).getVisibility());
    }

    @Test
    public void inboxPagesMarksUnreadAndReadingMarksTheMailRead() throws Exception {
        ActivityInbox inbox = open(ActivityInbox.class, new Intent());
        ListView list = pullList(inbox);
        // The title carries the server's total of four while the first page shows three rows; the
        // fourth row appears only after the pull-up.
        waitFor(() -> title(inbox).equals("收件箱(4)"));
        assertEquals(3, pullRows(inbox));
        assertEquals("值班安排", rowText(list, 1, R.id.tvTitle));
        assertEquals("2024-05-08 15:20", rowText(list, 2, R.id.tvContent));
        int unread = inbox.getResources().getColor(R.color.gred);
        // Unread rows use the gred colour: row 2 must have it and row 1 must not.
        assertTrue(background(list, 2) == unread && background(list, 1) != unread);
        pullUp(inbox);
        waitFor(() -> pullRows(inbox) == 4);
        assertEquals("关于报送年度预算的通知", rowText(list, 4, R.id.tvTitle));

        list.performItemClick(null, 2, 0);
        // peek leaves the intent queued so next can still take it, and the same intent is needed
        // below to deliver the detail's result.
        Intent opened = shadowOf(inbox).peekNextStartedActivity();
        ActivityInboxDetail detail = next(inbox, ActivityInboxDetail.class);
        ListView fields = (ListView) detail.findViewById(R.id.lvInboxDetail);
        waitFor(() -> fields.getAdapter().getCount() == 3);
        assertEquals("赵六", rowText(fields, 0, R.id.tvContent));
        assertEquals("资金拨付情况", rowText(fields, 1, R.id.tvContent));
        assertEquals("一季度资金已全部拨付。", rowText(fields, 2, R.id.tvContent));
        nav(detail).getBtn_left().performClick();
        // Robolectric does not deliver results by itself, so the detail's result code and intent
        // are handed to the inbox by hand; after that row 2 must lose the unread colour.
        shadowOf(inbox).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(background(list, 2) != unread);

        settle();
        ActivityMail hub = open(ActivityMail.class, new Intent());
        // Reading one unread mail brings the hub's tvNum2 count from 2 down to 1.
        waitFor(() -> text(hub, R.id.tvNum2).equals("1"));
    }

    @Test
    public void aBoxHidesItsLoadingDialogWhenTheServerIsDown() throws Exception {
        // With the server stopped every request from the box fails.
        server.stop();
        ActivityInbox inbox = open(ActivityInbox.class, new Intent());
        settle();
        // The test first waits for the loading dialog to exist, then for it to close; checking
        // isShowing alone could pass before the dialog ever appeared.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed load leaves the box open.
        assertFalse(inbox.isFinishing());
    }

    @Test
    public void outboxListsSentMailWithRecipientsAndAttachments() throws Exception {
        ActivityOutbox outbox = open(ActivityOutbox.class, new Intent());
        ListView list = pullList(outbox);
        waitFor(() -> title(outbox).equals("发件箱(2)"));
        assertEquals("办公室综合科去函", rowText(list, 1, R.id.tvTitle));
        list.performItemClick(null, 2, 0);
        ActivityOutboxDetail detail = next(outbox, ActivityOutboxDetail.class);
        // Waiting on the recipient text confirms the detail has loaded before the other fields are
        // read.
        waitFor(() -> text(detail, R.id.tvReceiver).contains("王五"));
        assertEquals("发件人：张三", text(detail, R.id.tvOriginator));
        assertEquals("主题：材料已收到", text(detail, R.id.tvTheme));
        // The attachment label is visible only because this mail has an attachment, listed below
        // by file name.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvAttarch).getVisibility());
        assertEquals("receipt.txt", rowText((ListView) detail.findViewById(R.id.lvAttatch), 0, R.id.tvTitle));
    }

    @Test
    public void departmentInboxShowsServerLabelsMarksReadRepliesAndForwards() throws Exception {
        ActivityDepartmentsInbox inbox = open(ActivityDepartmentsInbox.class, new Intent());
        ListView list = pullList(inbox);
        waitFor(() -> title(inbox).equals("科室收件箱(1)"));
        // The one department mail is unread, so its row uses the unread colour.
        assertEquals(inbox.getResources().getColor(R.color.gred), background(list, 1));
        list.performItemClick(null, 1, 0);
        ActivityDepartmentsInboxDetail detail = next(inbox, ActivityDepartmentsInboxDetail.class);
        ListView fields = (ListView) detail.findViewById(R.id.lvPeriodicalInfoDetail);
        // Five rows: the four labelled fields checked in the loop below and an attachment row
        // after them.
        waitFor(() -> fields.getAdapter().getCount() == 5);
        String[] labels = {"标题", "发件人", "收件人", "内容"};
        String[] values = {"财政局综合科来函", "赵六", "县政府办公室/综合科", "请核对附件中的统计数据。"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], rowText(fields, i, R.id.tvName));
            assertEquals(values[i], rowText(fields, i, R.id.tvContent));
        }

        nav(detail).getBtn_right().performClick();
        // Item 0 of the detail's action dialog leads to the reply screen; item 1, used further
        // down, leads to forwarding.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityDepartmentsInboxReplyEmail reply = next(detail, ActivityDepartmentsInboxReplyEmail.class);
        // The reply form is prefilled with the original sender as recipient and the original
        // subject.
        assertEquals("赵六", text(reply, R.id.etConsgnee));
        assertEquals("财政局综合科来函", text(reply, R.id.etTheme));
        setText(reply, R.id.etContent, "已核对。");
        nav(reply).getBtn_right().performClick();
        // A successful reply both shows the toast and closes the reply screen, and the wait needs
        // both.
        waitFor(() -> "回复成功".equals(OaTestSupport.toastText()) && reply.isFinishing());

        nav(detail).getBtn_right().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Forwarding opens the general compose screen rather than the department reply screen,
        // titled as a forward.
        ActivityReplyEmail forward = next(detail, ActivityReplyEmail.class);
        assertEquals("转发", title(forward));
        assertEquals("财政局综合科来函", text(forward, R.id.etTheme));

        settle();
        ActivityMail hub = open(ActivityMail.class, new Intent());
        waitFor(() -> text(hub, R.id.tvNum2).equals("2"));
        // Having read the department mail, the hub hides tvNum1 while tvNum2 still reads 2.
        assertEquals(View.GONE, hub.findViewById(R.id.tvNum1).getVisibility());
    }

    @Test
    public void departmentOutboxShowsItsMailAndAddsMail() throws Exception {
        ActivityDepartmentsOutbox outbox = open(ActivityDepartmentsOutbox.class, new Intent());
        ListView list = pullList(outbox);
        waitFor(() -> title(outbox).equals("科室发件箱(1)"));
        list.performItemClick(null, 1, 0);
        ActivityDepartmentsOutboxDetail detail = next(outbox, ActivityDepartmentsOutboxDetail.class);
        ListView fields = (ListView) detail.findViewById(R.id.lvPeriodicalInfoDetail);
        waitFor(() -> fields.getAdapter().getCount() == 5);
        assertEquals("办公室综合科去函", rowText(fields, 0, R.id.tvContent));
        assertEquals("县财政局/综合科", rowText(fields, 2, R.id.tvContent));
        // Row 4 is the attachment row, which shows its file name in tvTitle.
        assertEquals("check.txt", rowText(fields, 4, R.id.tvTitle));

        nav(outbox).getBtn_right().performClick();
        assertEquals(ActivityReplyEmail.class.getName(), shadowOf(outbox).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the compose screen, the click must leave the application-wide type
        // field set to departments, state that outlives this screen.
        assertEquals(IntentNameManger.departments, ((OASystemAppliction) outbox.getApplication()).type);
    }

    @Test
    public void everyMailDetailFetchesSavesAndOpensItsAttachments() throws Exception {
        // The inbox detail takes the mail id in fileId and its list position in index.
        ActivityInboxDetail inbox = open(ActivityInboxDetail.class, new Intent().putExtra("fileId", "m1").putExtra("index", 0));
        ListView fields = (ListView) inbox.findViewById(R.id.lvInboxDetail);
        waitFor(() -> fields.getAdapter().getCount() == 5);
        // Row 4 is the attachment row; clicking it downloads the file, which opens then checks.
        row(fields, 4).performClick();
        opens(inbox, "budget.txt", "2024 budget: 1200000\n");

        ActivityOutboxDetail outbox = open(ActivityOutboxDetail.class, new Intent().putExtra("fileId", "m5"));
        waitFor(() -> outbox.findViewById(R.id.tvAttarch).getVisibility() == View.VISIBLE);
        ((ListView) outbox.findViewById(R.id.lvAttatch)).performItemClick(null, 0, 0);
        opens(outbox, "receipt.txt", "received: 3 copies\n");

        Class<?>[] departments = {ActivityDepartmentsInboxDetail.class, ActivityDepartmentsOutboxDetail.class};
        String[] mails = {"m6", "m7"};
        String[] files = {"stats.txt", "check.txt"};
        String[] contents = {"rows: 42\n", "checked: 42 rows\n"};
        // Both department details use the same five-row layout, so one loop covers them with the
        // arrays matched by index.
        for (int i = 0; i < 2; i++) {
            Activity detail = open(departments[i].asSubclass(Activity.class), new Intent().putExtra("fileId", mails[i]));
            ListView rows = (ListView) detail.findViewById(R.id.lvPeriodicalInfoDetail);
            waitFor(() -> rows.getAdapter().getCount() == 5);
            row(rows, 4).performClick();
            opens(detail, files[i], contents[i]);
        }

        // m2 names an attachment the server no longer has
        ActivityInboxDetail missing = open(ActivityInboxDetail.class, new Intent().putExtra("fileId", "m2").putExtra("index", 1));
        ListView rows = (ListView) missing.findViewById(R.id.lvInboxDetail);
        waitFor(() -> rows.getAdapter().getCount() == 5);
        row(rows, 4).performClick();
        // A missing attachment is reported by toast; the download dialog must be closed and no
        // file left on storage.
        waitFor(() -> "文件不存在".equals(OaTestSupport.toastText()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "OASystem/minutes.doc").exists());
    }

    /** The detail saved the attachment in OASystem/ and asked a viewer to open it. */
    private static void opens(Activity detail, String name, String content) throws Exception {
        // The viewer starts only after the download completes, so the wait polls for any started
        // activity before taking it.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        File file = new File(Environment.getExternalStorageDirectory(), "OASystem/" + name);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent must point at exactly the file saved under OASystem/.
        assertEquals(file.getPath(), view.getData().getPath());
        // Contents are compared as UTF-8 text, so a partial or re-encoded download fails.
        assertEquals(content, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
