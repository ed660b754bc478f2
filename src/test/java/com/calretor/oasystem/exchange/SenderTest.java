/*
 * Drives the exchange sender screens end to end under Robolectric: a signed-in user opens a
 * meeting, instruction or paper-document out-box item, signs for it, types and saves an opinion,
 * sends, picks a next step and its people, and then checks the flow history. The private work
 * helper carries one screen through that whole path. It uses the Screens helpers to build intents,
 * wait for list rows and follow started activities, send from WorkDetailTest, and history from
 * InstructionsTest. A second test checks that a different signed-in user who presses send on the
 * same instruction flow gets a server-error toast.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.InstructionsTest.history;
import static com.calretor.oasystem.exchange.Screens.*;
import static com.calretor.oasystem.work.WorkDetailTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityDoWork;
import com.calretor.oasystem.activity.ActivityDocumentPaperOutBox;
import com.calretor.oasystem.activity.ActivityInstructionsOutBox;
import com.calretor.oasystem.activity.ActivityMeetingOutBox;
import com.calretor.oasystem.activity.ActivitySelectDepartment;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.layout.NavigationLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SenderTest extends OaTestSupport {

    @Test
    public void theSenderSignsSavesAndSendsTheOpinionOfEachSendersScreen() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        // Each call runs the full work path on one out-box type: count is how many detail rows the
        // screen must show, step is the label picked in the step list, and flow is the text the
        // last history row must contain.
        work(ActivityMeetingOutBox.class, "EXCH-002", 5, "主要领导审批", "王五、李四");
        work(ActivityInstructionsOutBox.class, "EXCH-004", 3, "分管领导审核", "李四");
        // An empty flow means the chosen step has no people, so work skips the person picker and
        // expects the history to end as finished rather than sent.
        work(ActivityDocumentPaperOutBox.class, "EXCH-006", 4, "归档", "");
    }

    @Test
    public void onlyTheSenderMaySendTheFlow() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        // Unlike work, which passes doWork false, this opens the instruction with doWork true.
        ActivityInstructionsOutBox screen = open(ActivityInstructionsOutBox.class,
                intent(ActivityInstructionsOutBox.class, "EXCH-004", true).putExtra("doWork", true));
        // Waiting for the three rows lets the detail load finish and its loading dialog close
        // before the buttons are pressed.
        rows(screen.findViewById(R.id.lvDoWorkDetail), 3);
        screen.findViewById(R.id.tvSignin).performClick();
        screen.findViewById(R.id.tvSend).performClick();
        toast("服务器错误");
    }

    /** Signs, saves, sends, then chooses the step and all its people (flow: their names; "" for a step without). */
    private void work(Class<? extends Activity> type, String id, int count, String step, String flow) throws Exception {
        Intent intent = intent(type, id, true).putExtra("doWork", false);
        Activity screen = open(type, intent);
        ListView lv = screen.findViewById(R.id.lvDoWorkDetail);
        // The opinion row is found by its exact joined text; if no row reads exactly that, indexOf
        // gives -1 and the later waits on that child cannot succeed.
        int opinion = rows(lv, count).indexOf("领导意见");
        TextView sign = screen.findViewById(R.id.tvSignin);
        assertEquals("签收", sign.getText().toString());
        sign.performClick();
        // Only the paper-document screen asks for confirmation in a dialog before signing; the
        // other two types sign on the click alone.
        if (type == ActivityDocumentPaperOutBox.class) {
            assertEquals("是否签收文件:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            answer(null, AlertDialog.BUTTON_POSITIVE);
        }
        toast("签收成功");
        // After signing, the same button reads as cancel and the save button shows, which is what
        // turns the opinion row editable.
        assertEquals("取消", sign.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvSave).getVisibility());
        // The edit box only exists once the list has re-rendered the row, so the wait polls until
        // the child at the opinion index holds it.
        OaTestSupport.waitFor(() -> lv.getChildCount() > opinion && lv.getChildAt(opinion).findViewById(R.id.etChangContent) != null);
        ((EditText) lv.getChildAt(opinion).findViewById(R.id.etChangContent)).setText("同意&<办>");
        screen.findViewById(R.id.tvSave).performClick();
        toast("保存成功");
        // The saved opinion comes back with the platform release appended in parentheses, so the
        // expected text is built from Build.VERSION.RELEASE as Robolectric reports it.
        String saved = "领导意见|同意&<办>(Android" + Build.VERSION.RELEASE + ")";
        // Reopening the screen with the same intent reloads the detail from the server, so this
        // proves the save reached it rather than only the local view.
        assertEquals(saved, rows(open(type, intent).findViewById(R.id.lvDoWorkDetail), count).get(opinion));

        Intent next = send(screen);
        assertEquals(ActivitySelectDepartment.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<DepartmentEntity> steps = (ArrayList<DepartmentEntity>) next.getSerializableExtra("arrayDepartment");
        assertEquals(id, next.getStringExtra("fileId"));
        // The opinion travels in the doworkDetail extra with &, < and > escaped as XML entities,
        // so the typed characters must appear as &amp;, &lt; and &gt;.
        assertTrue(next.getStringExtra("doworkDetail").contains("同意&amp;&lt;办&gt;(Android"));
        // back from the steps and sent again: each step once
        int stepCount = steps.size();
        Intent again = send(screen);
        assertEquals(stepCount, ((List<?>) again.getSerializableExtra("arrayDepartment")).size());
        // 取消 leaves editing: the opinion box goes
        sign.performClick();
        // Idling the main looper runs the posted work that rebuilds the list, so the opinion box
        // is really gone before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.findViewById(R.id.etChangContent));

        // the step's people chosen (13), or none (11): back at the done list, the flow's end in the history
        ActivitySelectDepartment select = open(ActivitySelectDepartment.class, again);
        ListView list = select.findViewById(R.id.lvSelectDepartment);
        // rows waits for stepCount rows and returns their texts; the step is chosen by label, and
        // its position is passed as both position and id.
        int chosen = rows(list, stepCount).indexOf(step);
        list.performItemClick(null, chosen, chosen);
        Activity last = select;
        if (!flow.isEmpty()) {
            // The right navigation button is waited on until visible after the step is picked, and
            // only then pressed.
            View confirm = ((NavigationLayout) select.findViewById(R.id.navLayout)).getBtn_right();
            OaTestSupport.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
            confirm.performClick();
            // follow opens whatever the step picker started last, here the person list for the
            // chosen step.
            last = follow(select);
            ListView people = last.findViewById(R.id.lvSelectDepartment);
            // Clicking every row once chooses all of the step's people.
            for (int i = 0; i < people.getCount(); i++) {
                people.performItemClick(null, i, i);
            }
            ((NavigationLayout) last.findViewById(R.id.navLayout)).getBtn_right().performClick();
        }
        // end is a final copy of last, because the lambda below can only capture an effectively
        // final variable.
        Activity end = last;
        // Whether or not people were picked, the last screen must start the done-work list.
        OaTestSupport.waitFor(() -> shadowOf(end).peekNextStartedActivity() != null);
        assertEquals(ActivityDoWork.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        // The out-box screen's right button starts the history screen, which follow then opens and
        // history reads as five rows.
        screen.findViewById(R.id.btn_right).performClick();
        List<String> history = history(follow(screen), 5);
        // Rows are joined with |, so each history row begins with its sequence number, action,
        // state and the sender's name.
        assertTrue(history.get(1).startsWith("2|签收|已办|张三|") && history.get(2).startsWith("3|发送|已办|张三|"));
        // With people chosen the fifth row must show the step as sent and contain their names;
        // with none it shows finished, and the empty flow is contained in any row, so only the
        // prefix counts; the row itself is the failure message.
        assertTrue(history.get(4), history.get(4).startsWith("5|" + step + (flow.isEmpty() ? "|已办结|张三|" : "|已发送|张三|")) && history.get(4).contains(flow));
    }
}
