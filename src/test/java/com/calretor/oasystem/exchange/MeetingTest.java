/*
 * Meeting-notice flow on EXCH-002. As receiver, wangwu opens the notice with doWork and registers
 * two attendees on ActivityMeetingOpinion. As sender, zhangsan must then see them in the attendee
 * list, ahead of lisi's entry from the server data, and sees sign states in the read history. The
 * second test stops the server before submitting, so the form must stay open with the failure
 * toast. fill writes texts into the EditTexts of one attendee row of the llayout container.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityMeetingInBox;
import com.calretor.oasystem.activity.ActivityMeetingOpinion;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest extends OaTestSupport {

    @Test
    public void anAttendanceRegisteredByAReceiverShowsInTheSendersAttendees() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityMeetingInBox notice = open(ActivityMeetingInBox.class,
                intent(ActivityMeetingInBox.class, "EXCH-002", true).putExtra("doWork", true));
        assertEquals(Arrays.asList("会议名称|全县安全生产工作会议", "会议时间|2024-03-12 14:30", "会议地点|县政府三楼会议室",
                "是否回复|是", "会议议程.txt", "座位安排.txt"), rows(notice.findViewById(R.id.lvDoWorkDetail), 6));
        // With doWork set, the receiver gets the input button and not the person button; the
        // sender's screen below shows the opposite.
        assertEquals(View.VISIBLE, notice.findViewById(R.id.btnInput).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.btnPerson).getVisibility());
        notice.findViewById(R.id.btnInput).performClick();
        ActivityMeetingOpinion opinion = (ActivityMeetingOpinion) follow(notice);
        LinearLayout rows = opinion.findViewById(R.id.llayout);
        fill(rows, 0, "王五", "秘书", "13800000003");
        // btnAdd adds a second attendee row to llayout, which fill at index 1 needs in order to
        // exist.
        opinion.findViewById(R.id.btnAdd).performClick();
        // The phone is left empty, so this attendee's row appears without a phone part:
        // "县政府办公室|刘七|科员".
        fill(rows, 1, "刘七", "科员", "");
        opinion.findViewById(R.id.btn_right).performClick();
        toast("提交成功");
        // A successful submit closes the form.
        assertTrue(opinion.isFinishing());

        OaTestSupport.signIn("zhangsan", "123456");
        ActivityMeetingInBox sent = open(ActivityMeetingInBox.class, intent(ActivityMeetingInBox.class, "EXCH-002", false));
        rows(sent.findViewById(R.id.lvDoWorkDetail), 6);
        assertEquals(View.GONE, sent.findViewById(R.id.btnInput).getVisibility());
        sent.findViewById(R.id.btnPerson).performClick();
        Activity persons = follow(sent);
        assertEquals(Arrays.asList("县政府办公室|王五|秘书|13800000003", "县政府办公室|刘七|科员", "县财政局|李四|科员|13800000002"),
                rows(persons.findViewById(R.id.lvPerson), 3));
        sent.findViewById(R.id.btnReadRecord).performClick();
        Activity signIns = follow(sent);
        // wangwu's row still reads 未签收 after attendance was registered, while lisi's row carries
        // the sign time from the server data.
        assertEquals(Arrays.asList("县政府办公室|王五|13800000003|未签收", "县财政局|李四|13800000002|已签收 2024-03-02 10:00"),
                rows(signIns.findViewById(R.id.lvReadHistroy), 2));
    }

    @Test
    public void anAttendanceTheServerDoesNotTakeStaysOnItsForm() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityMeetingInBox notice = open(ActivityMeetingInBox.class,
                intent(ActivityMeetingInBox.class, "EXCH-002", true).putExtra("doWork", true));
        rows(notice.findViewById(R.id.lvDoWorkDetail), 6);
        notice.findViewById(R.id.btnInput).performClick();
        ActivityMeetingOpinion opinion = (ActivityMeetingOpinion) follow(notice);
        fill(opinion.findViewById(R.id.llayout), 0, "王五", "秘书", "13800000003");
        // The server is stopped only after the form is filled, so just the submit fails.
        server.stop();
        opinion.findViewById(R.id.btn_right).performClick();
        toast("提交失败");
        assertFalse(opinion.isFinishing());
    }

    /**
     * Sets child i of the chosen row to texts[i], in the order name, post and phone used by the
     * callers. Passing fewer texts leaves the remaining fields untouched.
     */
    private static void fill(LinearLayout rows, int row, String... texts) {
        LinearLayout line = (LinearLayout) rows.getChildAt(row);
        for (int i = 0; i < texts.length; i++) {
            ((EditText) line.getChildAt(i)).setText(texts[i]);
        }
    }
}
