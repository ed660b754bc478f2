package com.calretor.oasystem.work;

import static com.calretor.oasystem.OaTestSupport.toastText;
import static com.calretor.oasystem.OaTestSupport.waitFor;
import static com.calretor.oasystem.work.WorkTests.rows;
import static com.calretor.oasystem.work.WorkTests.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityComingFileDetail;
import com.calretor.oasystem.activity.ActivityComingWork;
import com.calretor.oasystem.activity.ActivityDoWork;
import com.calretor.oasystem.activity.ActivityDoWorkDetail;
import com.calretor.oasystem.activity.ActivityDoWorkHistory;
import com.calretor.oasystem.activity.ActivitySelectDepartment;
import com.calretor.oasystem.activity.ActivitySelectPerson;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.layout.NavigationLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkDetailTest extends OaTestSupport {

    @Before
    public void setUp() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
    }

    /** The extras the to-do list puts. */
    static Intent todo(String id, boolean signed) {
        // identification is the document id. doWork false opens the document with 签收, while signed
        // documents are opened with true. isShowBtn is false in the done list's read-only intent.
        // type 2 is the value the to-do list passes, as WorkListTest reads back from a tapped row.
        return new Intent().putExtra("identification", id).putExtra("doWork", signed).putExtra("isShowBtn", true).putExtra("type", 2);
    }

    /** Types the opinion into the editable row, scrolled into sight. */
    static void typeOpinion(Activity detail, int row, String text) {
        ((ListView) detail.findViewById(R.id.lvDoWorkDetail)).setSelection(row);
        // Idling the main looper lets the list lay out the selected row, so the EditText inside it
        // can be found by id.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) detail.findViewById(R.id.etChangContent)).setText(text);
    }

    /** Taps 发送 and gives the intent of the screen it opens. */
    public static Intent send(Activity detail) throws Exception {
        detail.findViewById(R.id.tvSend).performClick();
        // The next screen may be started only after a server call, so the test waits for it.
        // getNextStartedActivity then removes it from the queue, so a second send can be read on
        // its own.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return shadowOf(detail).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void documentShowsItsFieldsThenSignsEditsAndSendsToTheNextSteps() throws Exception {
        ActivityDoWorkDetail detail = open(ActivityDoWorkDetail.class, todo("GW2024-031", false));
        // Eight rows: five filled fields, the empty 科室意见 opinion row at index 5, and two
        // attachments at indexes 6 and 7.
        waitFor(() -> rows(detail, R.id.lvDoWorkDetail).size() == 8);
        assertEquals(Arrays.asList("标题 | 关于做好2024年防汛工作的通知", "来文单位 | 县应急管理局", "文号 | 县应急〔2024〕12号", "缓急 | 急件",
                "领导意见 | 请综合科阅办。", "科室意见", "防汛工作通知.txt", "值班安排表.xls"), rows(detail, R.id.lvDoWorkDetail));
        assertEquals("签收", text(detail, R.id.tvSignin));

        // Signing switches the button to 取消 and sends the com.oasystem.refersh broadcast.
        // WorkListTest shows the to-do list reloading on that broadcast.
        detail.findViewById(R.id.tvSignin).performClick();
        waitFor(() -> "签收成功".equals(toastText()));
        assertEquals("取消", text(detail, R.id.tvSignin));
        // The application shadow records sent broadcasts. get(0) assumes the signing broadcast is
        // the first one in this test.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals("com.oasystem.refersh", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        typeOpinion(detail, 5, "请李四牵头办理");
        // Sending goes to department selection with the document id, the type, and the opinion
        // inside doworkDetail. The check looks only for the typed text followed by "(Android".
        Intent steps = send(detail);
        assertEquals(ActivitySelectDepartment.class.getName(), steps.getComponent().getClassName());
        assertEquals("GW2024-031", steps.getStringExtra("fileId"));
        assertEquals(2, steps.getIntExtra("type", 0));
        assertTrue(steps.getStringExtra("doworkDetail").contains("请李四牵头办理(Android"));
        ArrayList<?> departments = (ArrayList<?>) steps.getSerializableExtra("arrayDepartment");
        // The two next steps come back in this order: 科室办理 first, then 办结.
        assertEquals("科室办理", ((DepartmentEntity) departments.get(0)).getDepartment());
        assertEquals("办结", ((DepartmentEntity) departments.get(1)).getDepartment());
        // back from the steps and sent again: each step once
        assertEquals(2, ((ArrayList<?>) send(detail).getSerializableExtra("arrayDepartment")).size());

        // the opinion sent is the document's from now on; signed, it stays to do until sent on, and opened
        // with 签收 (unsigned documents listed with it) it may be signed again
        ActivityDoWorkDetail again = open(ActivityDoWorkDetail.class, todo("GW2024-031", false));
        waitFor(() -> rows(again, R.id.lvDoWorkDetail).size() == 8);
        // Row 5 now starts with the opinion that was sent, so the server stored it even though no
        // person was chosen.
        assertTrue(rows(again, R.id.lvDoWorkDetail).get(5).startsWith("科室意见 | 请李四牵头办理(Android"));
        again.findViewById(R.id.tvSignin).performClick();
        waitFor(() -> "取消".equals(text(again, R.id.tvSignin)));
        ActivityComingWork todo = open(ActivityComingWork.class, new Intent());
        // The count of 7 matches the home grid in WorkListTest, so neither signing again nor the
        // stored opinion changed the to-do total.
        waitFor(() -> title(todo).equals("待办文件(7)"));
    }

    @Test
    public void comingFileDetailSavesTheOpinionAndLeavesEditing() throws Exception {
        ActivityComingFileDetail detail = open(ActivityComingFileDetail.class, todo("GW2024-029", false));
        // This form has four rows, with the opinion row at index 2.
        waitFor(() -> rows(detail, R.id.lvDoWorkDetail).size() == 4);
        detail.findViewById(R.id.tvSignin).performClick();
        waitFor(() -> "签收成功".equals(toastText()));
        // After signing, a save button appears so the opinion can be stored without sending.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvSave).getVisibility());
        typeOpinion(detail, 2, "同意购置");
        detail.findViewById(R.id.tvSave).performClick();
        waitFor(() -> "保存成功".equals(toastText()));
        // The first send's intent is taken and dropped. The second must still list exactly two
        // steps, so sending twice does not add steps.
        send(detail);
        assertEquals(2, ((ArrayList<?>) send(detail).getSerializableExtra("arrayDepartment")).size());
        // Clicking the sign button while editing leaves editing: the edit box is removed and the
        // button reads 编辑.
        detail.findViewById(R.id.tvSignin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(detail.findViewById(R.id.etChangContent));
        assertEquals("编辑", text(detail, R.id.tvSignin));

        // The document is reopened as signed (true), and the saved opinion shows in row 2 with the
        // same suffix.
        ActivityComingFileDetail again = open(ActivityComingFileDetail.class, todo("GW2024-029", true));
        waitFor(() -> rows(again, R.id.lvDoWorkDetail).size() == 4);
        assertTrue(rows(again, R.id.lvDoWorkDetail).get(2).startsWith("科室意见 | 同意购置(Android"));
    }

    @Test
    public void sendingAskForTheOpinionAndFailsOnADocumentNoLongerHeld() throws Exception {
        ActivityDoWorkDetail detail = open(ActivityDoWorkDetail.class, todo("GW2024-020", true));
        // Three rows; the opinion row at index 2 starts out empty.
        waitFor(() -> rows(detail, R.id.lvDoWorkDetail).size() == 3);
        detail.findViewById(R.id.tvSend).performClick();
        // Sending with an empty opinion is refused with this toast.
        waitFor(() -> "请填写意见".equals(toastText()));
        // editing, cancelling and editing again: the send button comes back with the box
        detail.findViewById(R.id.tvSignin).performClick();
        detail.findViewById(R.id.tvSignin).performClick();
        detail.findViewById(R.id.tvSignin).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvSend).getVisibility());
        typeOpinion(detail, 2, "已落实");
        // GW2024-020 is the document the done list opens in WorkListTest. Sending it fails with
        // 服务器错误, so no next screen is queued.
        detail.findViewById(R.id.tvSend).performClick();
        waitFor(() -> "服务器错误".equals(toastText()));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void attachmentIsFetchedSavedUnderOASystemAndOpened() throws Exception {
        ActivityDoWorkDetail detail = open(ActivityDoWorkDetail.class, todo("GW2024-031", false));
        waitFor(() -> rows(detail, R.id.lvDoWorkDetail).size() == 8);
        File saved = new File(Environment.getExternalStorageDirectory(), "OASystem/防汛工作通知.txt");
        // The OASystem folder must not exist yet, so the click has to create it before saving.
        assertFalse(saved.getParentFile().exists());
        ListView list = detail.findViewById(R.id.lvDoWorkDetail);
        // Row 6 is 防汛工作通知.txt.
        list.getAdapter().getView(6, null, list).performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("text/plain", view.getType());
        // The saved bytes must equal the stub file served under this document's id.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/oadata/files/GW2024-031/防汛工作通知.txt")), Files.readAllBytes(saved.toPath()));

        // Row 7, 值班安排表.xls, has no stub file, so the fetch reports 文件不存在 and leaves nothing on
        // disk.
        list.getAdapter().getView(7, null, list).performClick();
        waitFor(() -> "文件不存在".equals(toastText()));
        assertFalse(new File(saved.getParentFile(), "值班安排表.xls").exists());
        // saved already: opened at once, nothing fetched
        list.getAdapter().getView(6, null, list).performClick();
        // No wait comes before this check, so the saved file must be opened during the click
        // itself.
        assertEquals(Uri.fromFile(saved), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void historyButtonShowsTheFlow() throws Exception {
        ActivityDoWorkDetail detail = open(ActivityDoWorkDetail.class, todo("GW2024-020", true));
        waitFor(() -> rows(detail, R.id.lvDoWorkDetail).size() == 3);
        ((NavigationLayout) detail.findViewById(R.id.navLayout)).getBtn_right().performClick();
        // On this screen the navigation bar's right button opens the document's history.
        ActivityDoWorkHistory history = next(detail, ActivityDoWorkHistory.class);
        waitFor(() -> rows(history, R.id.lvHistory).size() == 2);
        // The row fields are the step number, step name, state, sender and send time, then
        // receiver and receive time.
        assertEquals("2 | 科室办理 | 已发送 | 张三 | 2024-04-28 09:30 | 王五 | 2024-04-28 15:20", rows(history, R.id.lvHistory).get(1));
    }

    @Test
    public void nextStepGoesToTheChosenPeopleInOrderOrEndsTheWork() throws Exception {
        // Builds the two steps as department selection receives them. Each name serves as both the
        // label and the value.
        ArrayList<DepartmentEntity> steps = new ArrayList<DepartmentEntity>();
        for (String name : new String[] {"科室办理", "办结"}) {
            DepartmentEntity step = new DepartmentEntity();
            step.setFileid("GW2024-031");
            step.setDepartment(name);
            step.setDepartmentValue(name);
            steps.add(step);
        }
        // doworkDetail is passed directly, so no detail screen needs to be opened first.
        Intent intent = new Intent().putExtra("arrayDepartment", steps).putExtra("doworkDetail", "<交换/>")
                .putExtra("fileId", "GW2024-031").putExtra("type", 2);
        ActivitySelectDepartment select = open(ActivitySelectDepartment.class, intent);
        assertEquals(Arrays.asList("科室办理", "办结"), rows(select, R.id.lvSelectDepartment));
        tap(select, R.id.lvSelectDepartment, 0);
        View confirm = ((NavigationLayout) select.findViewById(R.id.navLayout)).getBtn_right();
        // The confirm button stays hidden until a step has been chosen, hence the wait before
        // clicking it.
        waitFor(() -> confirm.getVisibility() == View.VISIBLE);
        confirm.performClick();
        ActivitySelectPerson people = next(select, ActivitySelectPerson.class);
        // Both people for 科室办理 are listed, in the order the server returns them.
        assertEquals(Arrays.asList("李四", "王五"), rows(people, R.id.lvSelectDepartment));
        View submit = ((NavigationLayout) people.findViewById(R.id.navLayout)).getBtn_right();
        submit.performClick();
        waitFor(() -> "最少选择一个人员".equals(toastText()));
        // Submitting with nobody picked only shows a toast: the button stays clickable and no
        // dialog is left open.
        assertTrue(submit.isClickable() && !ShadowDialog.getLatestDialog().isShowing());
        // Picking row 1 before row 0 and choosing rbOrdered sets the hand-off order to the second
        // person, then the first.
        tap(people, R.id.lvSelectDepartment, 1);
        tap(people, R.id.lvSelectDepartment, 0);
        people.findViewById(R.id.rbOrdered).performClick();
        submit.performClick();
        waitFor(() -> "提交成功".equals(toastText()));
        Intent back = shadowOf(people).getNextStartedActivity();
        assertEquals(ActivityComingWork.class.getName(), back.getComponent().getClassName());
        // Success returns to the to-do list with FLAG_ACTIVITY_CLEAR_TOP and no other flag, so the
        // screens in between are dropped.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        // The history screen reads its id from the extra spelled fildId.
        ActivityDoWorkHistory history = open(ActivityDoWorkHistory.class, new Intent().putExtra("fildId", "GW2024-031"));
        waitFor(() -> rows(history, R.id.lvHistory).size() == 2);
        // The receiver column joins both people with → in the order picked. The receive time is
        // left open.
        assertTrue(rows(history, R.id.lvHistory).get(1).matches("2 \\| 科室办理 \\| 已发送 \\| 张三 \\| 2024-05-06 09:12 \\| 王五→李四 \\| .*"));
        // in the order chosen: 王五 has it now, 李四 after him
        OaTestSupport.signIn("wangwu", "123456");
        ActivityComingWork todo = open(ActivityComingWork.class, new Intent());
        // That account now has two to-do documents, with the forwarded one listed first.
        waitFor(() -> title(todo).equals("待办文件(2)"));
        assertTrue(rows(todo, R.id.lvDowork).get(0).startsWith("关于做好2024年防汛工作的通知 | "));

        // a step without people ends the work of a signed document: back to the done list for type 1, both sent are done
        steps.get(1).setFileid("GW2024-018");
        // Step 1 (办结) is reused for another document, GW2024-018, this time with type 1.
        intent.putExtra("arrayDepartment", steps).putExtra("fileId", "GW2024-018").putExtra("type", 1);
        OaTestSupport.signIn("zhangsan", "123456");
        ActivitySelectDepartment end = open(ActivitySelectDepartment.class, intent);
        // The step with no people ends the work directly, without opening the person screen, and
        // goes to ActivityDoWork.
        tap(end, R.id.lvSelectDepartment, 1);
        waitFor(() -> shadowOf(end).peekNextStartedActivity() != null);
        assertEquals(ActivityDoWork.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        ActivityDoWork done = open(ActivityDoWork.class, new Intent());
        // The done count of 3 is the 1 the done list starts with in WorkListTest, plus GW2024-031
        // and GW2024-018.
        waitFor(() -> title(done).equals("已办文件(3)"));
        assertTrue(rows(done, R.id.lvDowork).get(0).startsWith("关于做好2024年防汛工作的通知 | "));
        ActivityComingWork left = open(ActivityComingWork.class, new Intent());
        // The to-do count falls from 7 to 5 because both documents left it.
        waitFor(() -> title(left).equals("待办文件(5)"));
    }
}
