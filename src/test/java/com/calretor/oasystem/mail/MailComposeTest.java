/*
 * Checks composing mail: a reply to an inbox mail must reach the original sender's inbox unread,
 * and a new department mail with a recipient picked from the local tree and an uploaded file must
 * appear in the sender's outbox and in the recipient's inbox with the same bytes. A compose form
 * must refuse an empty recipient or subject, and keep the form open when the server rejects the
 * send. Inherited helpers open screens, wait, read rows and reach navigation buttons; back is used
 * after each picker, and the fields it returns are asserted.
 */
package com.calretor.oasystem.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityAreaPerson;
import com.calretor.oasystem.activity.ActivityDepartmentChildNameList;
import com.calretor.oasystem.activity.ActivityDepartmentsInboxReplyEmail;
import com.calretor.oasystem.activity.ActivityInbox;
import com.calretor.oasystem.activity.ActivityInboxDetail;
import com.calretor.oasystem.activity.ActivityLocalTreeNameList;
import com.calretor.oasystem.activity.ActivityOutbox;
import com.calretor.oasystem.activity.ActivityReplyEmail;
import com.calretor.oasytem.manger.IntentNameManger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MailComposeTest extends MailTestBase {

    @Test
    public void replyGoesToTheSendersInboxUnread() throws Exception {
        // Mail m3 is opened at list index 1 of the inbox.
        ActivityInboxDetail detail = open(ActivityInboxDetail.class, new Intent().putExtra("fileId", "m3").putExtra("index", 1));
        ListView fields = (ListView) detail.findViewById(R.id.lvInboxDetail);
        waitFor(() -> fields.getAdapter().getCount() == 3);
        nav(detail).getBtn_right().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityReplyEmail reply = next(detail, ActivityReplyEmail.class);
        assertEquals("回复", title(reply));
        assertEquals("赵六", text(reply, R.id.etConsgnee));
        assertEquals("资金拨付情况", text(reply, R.id.etTheme));
        // A reply shows no upload button, so only text is sent.
        assertEquals(View.GONE, reply.findViewById(R.id.btnUpload).getVisibility());
        setText(reply, R.id.etContent, "收到，谢谢。");
        nav(reply).getBtn_right().performClick();
        waitFor(() -> "回复成功".equals(OaTestSupport.toastText()) && reply.isFinishing());

        // Signing in as the original sender lets the test read the reply in that inbox.
        OaTestSupport.signIn("zhaoliu", "654321");
        ActivityInbox inbox = open(ActivityInbox.class, new Intent());
        // That inbox now holds two mails, and the reply is the first row, unread.
        waitFor(() -> title(inbox).equals("收件箱(2)"));
        assertEquals("资金拨付情况", rowText(pullList(inbox), 1, R.id.tvTitle));
        assertEquals(inbox.getResources().getColor(R.color.gred), background(pullList(inbox), 1));
    }

    @Test
    public void newMailWithPickedRecipientAndUploadedFileReachesBothBoxes() throws Exception {
        ActivityOutbox outbox = open(ActivityOutbox.class, new Intent());
        waitFor(() -> title(outbox).equals("发件箱(2)"));
        nav(outbox).getBtn_right().performClick();
        // The outbox's right button opens the department compose screen, titled for a new mail.
        ActivityDepartmentsInboxReplyEmail compose = next(outbox, ActivityDepartmentsInboxReplyEmail.class);
        assertEquals("发邮件", title(compose));
        setText(compose, R.id.etTheme, "下周会议安排");
        setText(compose, R.id.etContent, "议程见附件。");
        compose.findViewById(R.id.btnAdd).performClick();
        ActivityAreaPerson area = next(compose, ActivityAreaPerson.class);
        // tv2 leads to the local tree list of people.
        area.findViewById(R.id.tv2).performClick();
        ActivityLocalTreeNameList local = next(area, ActivityLocalTreeNameList.class);
        // Child 0 of group 1 is picked, and that person's name must then fill the recipient box.
        tapChild(local, 1, 0);
        nav(local).getBtn_right().performClick();
        // Coming back from the pickers must keep the subject and content typed before them.
        ActivityDepartmentsInboxReplyEmail back = back(local, compose);
        assertEquals("王五", text(back, R.id.etConsgnee));
        assertEquals("下周会议安排", text(back, R.id.etTheme));
        assertEquals("议程见附件。", text(back, R.id.etContent));

        // The upload is written into the app's cache directory so its exact bytes are known for
        // the final comparison.
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        byte[] agenda = "议程：一、预算执行情况；二、下周安排。\n".getBytes("UTF-8");
        Files.write(plan.toPath(), agenda);
        back.findViewById(R.id.btnUpload).performClick();
        Intent chooser = shadowOf(back).getNextStartedActivity();
        // The file chooser is answered by hand with RESULT_OK and a file URI, as a picker app
        // would.
        shadowOf(back).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        // The file name label ends each chosen file's name with a newline.
        assertEquals("plan.txt\n", text(back, R.id.tvFileName));
        nav(back).getBtn_right().performClick();
        waitFor(() -> "发送成功".equals(OaTestSupport.toastText()) && back.isFinishing());

        ActivityOutbox sent = open(ActivityOutbox.class, new Intent());
        // The outbox total grows from two to three, and the new mail is the first row.
        waitFor(() -> title(sent).equals("发件箱(3)"));
        assertEquals("下周会议安排", rowText(pullList(sent), 1, R.id.tvTitle));

        OaTestSupport.signIn("wangwu", "123456");
        ActivityInbox inbox = open(ActivityInbox.class, new Intent());
        waitFor(() -> title(inbox).equals("收件箱(2)"));
        assertEquals(inbox.getResources().getColor(R.color.gred), background(pullList(inbox), 1));
        pullList(inbox).performItemClick(null, 1, 0);
        ActivityInboxDetail detail = next(inbox, ActivityInboxDetail.class);
        ListView fields = (ListView) detail.findViewById(R.id.lvInboxDetail);
        waitFor(() -> fields.getAdapter().getCount() == 5);
        assertEquals("张三", rowText(fields, 0, R.id.tvContent));
        row(fields, 4).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        File fetched = new File(shadowOf(detail).getNextStartedActivity().getData().getPath());
        // The file fetched on the recipient's side must equal the uploaded bytes exactly.
        assertArrayEquals(agenda, Files.readAllBytes(fetched.toPath()));
    }

    @Test
    public void sendingIsRefusedWithoutRecipientOrSubjectAndFailsOn1044() throws Exception {
        ((OASystemAppliction) RuntimeEnvironment.getApplication()).type = IntentNameManger.sms;
        ActivityReplyEmail compose = open(ActivityReplyEmail.class, new Intent());
        nav(compose).getBtn_right().performClick();
        // The empty-recipient refusal is read straight away, with no wait.
        assertEquals("对不起,收件人不可以为空", OaTestSupport.toastText());

        // a department with no mailbox, picked in the department-unit picker
        compose.findViewById(R.id.btnAdd).performClick();
        assertEquals(IntentNameManger.departments, ((OASystemAppliction) compose.getApplication()).type);
        // The department-unit picker is opened directly with a department path instead of through
        // the area screen.
        ActivityDepartmentChildNameList units = open(ActivityDepartmentChildNameList.class, new Intent().putExtra("path", "县财政局"));
        tapChild(units, 0, 0);
        nav(units).getBtn_right().performClick();
        ActivityReplyEmail back = back(units, compose);
        // The picked unit shows in the recipient box as department/unit.
        assertEquals("县财政局/预算科", text(back, R.id.etConsgnee));
        nav(back).getBtn_right().performClick();
        // With a recipient but no subject, the send is refused with its own toast.
        assertEquals("对不起,你的主题不可以为空", OaTestSupport.toastText());

        setText(back, R.id.etTheme, "预算调整");
        setText(back, R.id.etContent, "请审阅。");
        nav(back).getBtn_right().performClick();
        // Once recipient, subject and content are all filled, the server's refusal shows as a
        // failure toast and the form stays open.
        waitFor(() -> "发送失败".equals(OaTestSupport.toastText()));
        assertFalse(back.isFinishing());
    }
}
