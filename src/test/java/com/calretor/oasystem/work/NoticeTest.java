/*
 * Covers unit-wide notices and department notices: listing, a detail with its attachments, and the
 * creation form with its recipient picker, file upload and date. It also covers two failures, an
 * empty title and a wrong password. The helpers rightButton, create and send fill and submit
 * ActivityCreateDepartment. The form's type extra is 2 when opened from the notices screen and 1
 * from the department screen. Tests seed and inspect the server through server.data, and read
 * lists through WorkTests' rows, tap and pull.
 */
package com.calretor.oasystem.work;

import static com.calretor.oasystem.OaTestSupport.toastText;
import static com.calretor.oasystem.OaTestSupport.waitFor;
import static com.calretor.oasystem.work.WorkTests.pull;
import static com.calretor.oasystem.work.WorkTests.rows;
import static com.calretor.oasystem.work.WorkTests.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityAreaPerson;
import com.calretor.oasystem.activity.ActivityCreateDepartment;
import com.calretor.oasystem.activity.ActivityDepartment;
import com.calretor.oasystem.activity.ActivityDepartmentDetail;
import com.calretor.oasystem.activity.ActivityLocalTreeNameList;
import com.calretor.oasystem.activity.ActivityNotice;
import com.calretor.oasystem.activity.ActivityNoticeDetail;
import com.calretor.oasystem.layout.NavigationLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends OaTestSupport {

    /**
     * Every test starts signed in with the correct password.
     */
    @Before
    public void setUp() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
    }

    /**
     * Clicks the right button of the screen's navigation bar.
     */
    static void rightButton(Activity a) {
        ((NavigationLayout) a.findViewById(R.id.navLayout)).getBtn_right().performClick();
    }

    /** Fills the form, then sends it. */
    static void create(ActivityCreateDepartment form, String title, String category, int year, int month, int day) {
        ((EditText) form.findViewById(R.id.etTitle)).setText(title);
        ((EditText) form.findViewById(R.id.etCate)).setText(category);
        // create only fills title and category; sending is left to send.
        send(form, year, month, day);
    }

    /** Option two, a date picked when year > 0, then 发送. */
    static void send(ActivityCreateDepartment form, int year, int month, int day) {
        // rb2 is always chosen, so a stored notice records option 2.
        form.findViewById(R.id.rb2).performClick();
        // A year of 0 skips the picker, and the form keeps its own date.
        if (year > 0) {
            form.findViewById(R.id.btnDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months count from zero, so month 5 is June and the list later shows
            // month 06.
            picker.updateDate(year, month, day);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the picker's date callback before the form is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        rightButton(form);
    }

    @Test
    public void noticesAreListedShownAndANewOneIsListedAfterwards() throws Exception {
        ActivityNotice notices = open(ActivityNotice.class, new Intent());
        waitFor(() -> title(notices).equals("电子公告(1)"));
        assertEquals(Arrays.asList("关于五一假期放假安排的通知 | 2024-04-30"), rows(notices, R.id.lvDowork));
        // An attachment name is added to the server's first notice with no file behind it, so the
        // download fails with 文件不存在.
        server.data("work").getJSONArray("notices").getJSONObject(0).getJSONArray("attachments").put("调休表.txt");
        tap(notices, R.id.lvDowork, 1);
        ActivityNoticeDetail detail = next(notices, ActivityNoticeDetail.class);
        // Seven rows: five label rows, the 附件 heading and one attachment.
        waitFor(() -> rows(detail, R.id.lvPeriodicalInfoDetail).size() == 7);
        assertEquals(Arrays.asList("发布人: | 王五", "发布部门: | 秘书科", "发布时间: | 2024-04-30", "标题: | 关于五一假期放假安排的通知",
                "内容: | 5月1日至5日放假调休，共5天。", "附件", "调休表.txt"), rows(detail, R.id.lvPeriodicalInfoDetail));
        // an attachment the server doesn't have: the toast, and the download dialog goes
        ListView list = detail.findViewById(R.id.lvPeriodicalInfoDetail);
        // The click goes to the row view itself, which starts the download.
        list.getAdapter().getView(6, null, list).performClick();
        waitFor(() -> "文件不存在".equals(toastText()));
        // After the failure the download dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 新建 sets the application type to 2 and starts the form with type extra 2.
        OaTestSupport.tapRight(notices, "新建");
        assertEquals(2, ((OASystemAppliction) RuntimeEnvironment.getApplication()).type);
        ActivityCreateDepartment form = next(notices, ActivityCreateDepartment.class);
        assertEquals(2, form.getIntent().getIntExtra("type", 0));
        ((EditText) form.findViewById(R.id.etTitle)).setText("关于端午节值班的通知");
        form.findViewById(R.id.btnAdd).performClick();
        ActivityAreaPerson area = next(form, ActivityAreaPerson.class);
        // tv2 opens the local tree of names, and child 0 of group 1 is returned to the category
        // field.
        area.findViewById(R.id.tv2).performClick();
        ActivityLocalTreeNameList local = next(area, ActivityLocalTreeNameList.class);
        tapChild(local, 1, 0);
        rightButton(local);
        back(local, form);
        assertEquals("关于端午节值班的通知", ((EditText) form.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("王五", ((EditText) form.findViewById(R.id.etCate)).getText().toString());
        // A real file in the cache directory is passed back as the chooser's result through
        // receiveResult.
        File duty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "值班表.txt");
        byte[] dutyText = "端午节值班：6月10日张三，6月11日王五。\n".getBytes("UTF-8");
        Files.write(duty.toPath(), dutyText);
        form.findViewById(R.id.btnUpload).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(duty)));
        send(form, 2024, 5, 8);
        waitFor(() -> "创建成功".equals(toastText()));
        JSONArray stored = server.data("work").getJSONArray("notices");
        // The last stored notice has the picked name as its category and 2 from rb2 as its option.
        assertEquals("王五/2", stored.getJSONObject(stored.length() - 1).getString("category") + "/" + stored.getJSONObject(stored.length() - 1).getString("option"));
        pull(notices, true);
        // Refreshing the list shows the new notice first, with the count up to 2.
        waitFor(() -> title(notices).equals("电子公告(2)"));
        assertEquals("关于端午节值班的通知 | 2024-06-08", rows(notices, R.id.lvDowork).get(0));
        tap(notices, R.id.lvDowork, 1);
        ActivityNoticeDetail created = next(notices, ActivityNoticeDetail.class);
        waitFor(() -> rows(created, R.id.lvPeriodicalInfoDetail).size() == 7);
        // Publisher and department are the signed-in user's, not taken from the form.
        assertEquals("发布人: | 张三", rows(created, R.id.lvPeriodicalInfoDetail).get(0));
        assertEquals("发布部门: | 综合科", rows(created, R.id.lvPeriodicalInfoDetail).get(1));
        assertEquals(Arrays.asList("附件", "值班表.txt"), rows(created, R.id.lvPeriodicalInfoDetail).subList(5, 7));
        TextsTest.opensAttachment(created, R.id.lvPeriodicalInfoDetail, 6, "值班表.txt");
        // The downloaded copy under OASystem on external storage must match the uploaded bytes.
        assertArrayEquals(dutyText, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "OASystem/值班表.txt").toPath()));
    }

    @Test
    public void departmentNoticesAreTheDepartmentsOwn() throws Exception {
        ActivityDepartment department = open(ActivityDepartment.class, new Intent());
        waitFor(() -> title(department).equals("部门通知(1)"));
        assertEquals(Arrays.asList("综合科五月工作安排 | 2024-05-06"), rows(department, R.id.lvDowork));
        // The detail is opened directly with fileId TZ2 rather than from the list.
        ActivityDepartmentDetail detail = open(ActivityDepartmentDetail.class, new Intent().putExtra("fileId", "TZ2"));
        waitFor(() -> rows(detail, R.id.lvPeriodicalInfoDetail).size() == 7);
        assertEquals(Arrays.asList("附件", "五月安排表.txt"), rows(detail, R.id.lvPeriodicalInfoDetail).subList(5, 7));

        rightButton(department);
        ActivityCreateDepartment form = next(department, ActivityCreateDepartment.class);
        // From the department screen the form's type extra is 1.
        assertEquals(1, form.getIntent().getIntExtra("type", 0));
        create(form, "综合科六月工作安排", "科室", 0, 0, 0);
        waitFor(() -> "创建成功".equals(toastText()));
        pull(department, true);
        waitFor(() -> title(department).equals("部门通知(2)"));
        // The row is split on " | " so only the title is compared.
        assertEquals("综合科六月工作安排", rows(department, R.id.lvDowork).get(0).split(" \\| ")[0]);
        // not a notice of the whole unit, nor of the other department
        ActivityNotice notices = open(ActivityNotice.class, new Intent());
        // The unit-wide list still counts one, so the department notice did not reach it.
        waitFor(() -> title(notices).equals("电子公告(1)"));
    }

    @Test
    public void aNoticeWithoutTitleOrFromAWrongPasswordIsNotCreated() throws Exception {
        ActivityCreateDepartment form = open(ActivityCreateDepartment.class, new Intent().putExtra("type", 2));
        // An empty title is refused with the toast, and create passes no date since the year is 0.
        create(form, "", "行政", 0, 0, 0);
        assertEquals("对不起,标题不可以为空", toastText());
        // After signing in with a wrong password, the same form's send ends in the 创建失败 toast.
        OaTestSupport.signIn("zhangsan", "000000");
        create(form, "关于端午节值班的通知", "行政", 0, 0, 0);
        waitFor(() -> "创建失败".equals(toastText()));
        OaTestSupport.signIn("zhangsan", "123456");
        ActivityNotice notices = open(ActivityNotice.class, new Intent());
        // Neither attempt added a notice, so the count stays at 1.
        waitFor(() -> title(notices).equals("电子公告(1)"));
    }
}
