/*
 * Two-user flow on the instruction document EXCH-004. As receiver, wangwu sees the detail rows,
 * has no read-record button, and sends an opinion through the input dialog. As sender, zhangsan
 * has no input button and must find that opinion in the read records and a reply step in the flow
 * history. Fields the server stamps at send time are matched with the NOW pattern. The second test
 * removes wangwu from the document's receivers in the server data, so the send must be refused.
 * NOW and history are shared with PaperTest.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityInstructionsInBox;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest extends OaTestSupport {
    /**
     * Matches the shape of a time such as "2024-03-04 11:30". It is used where the server stamps
     * the current time, which the test cannot know in advance.
     */
    static final String NOW = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";

    @Test
    public void anOpinionSentByAReceiverShowsInTheReadRecordsAndTheFlowHistory() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityInstructionsInBox received = open(ActivityInstructionsInBox.class, intent(ActivityInstructionsInBox.class, "EXCH-004", true));
        assertEquals(Arrays.asList("标题|关于报送一季度经济运行情况的函", "文件类型|函", "要求报送部门|县财政局", "说明|请于3月20日前报送。",
                "是否回复|是", "报送表.txt"), rows(received.findViewById(R.id.lvDoWorkDetail), 6));
        assertEquals(View.GONE, received.findViewById(R.id.btnReadRecord).getVisibility());
        received.findViewById(R.id.btnInput).performClick();
        // For this input dialog it is the negative button that sends the text.
        answer("已收到，将按时报送。", AlertDialog.BUTTON_NEGATIVE);
        toast("发送成功");

        OaTestSupport.signIn("zhangsan", "123456");
        ActivityInstructionsInBox sent = open(ActivityInstructionsInBox.class, intent(ActivityInstructionsInBox.class, "EXCH-004", false));
        rows(sent.findViewById(R.id.lvDoWorkDetail), 6);
        assertEquals(View.GONE, sent.findViewById(R.id.btnInput).getVisibility());
        sent.findViewById(R.id.btnReadRecord).performClick();
        List<String> records = rows(follow(sent).findViewById(R.id.lvPerson), 2);
        // The record itself is passed as the assertion message, so a failed match prints the
        // actual row.
        assertTrue(records.get(0), records.get(0).matches("县政府办公室\\|已收到，将按时报送。\\|2024-03-04 11:30\\|" + NOW + "\\|王五"));
        assertEquals("县财政局|已安排专人报送。|2024-03-04 14:00|2024-03-04 15:00|李四", records.get(1));
        OaTestSupport.tapRight(sent, "流转历史");
        List<String> history = history(follow(sent), 2);
        // The first history step comes fixed from the server data: the send by zhangsan to wangwu
        // and lisi.
        assertEquals("1|发送|已办|张三|2024-03-04 10:30|王五,李四|2024-03-04 11:00", history.get(0));
        assertTrue(history.get(1), history.get(1).matches("2\\|回复\\|已办\\|王五\\|" + NOW + "\\|" + NOW));
    }

    @Test
    public void anOpinionTheServerRefusesIsNotReportedAsSent() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityInstructionsInBox received = open(ActivityInstructionsInBox.class, intent(ActivityInstructionsInBox.class, "EXCH-004", true));
        rows(received.findViewById(R.id.lvDoWorkDetail), 6);
        // The test relies on the fourth document in the server data being EXCH-004; the assertion
        // stops the test if that ever changes.
        JSONObject document = server.data("exchange").getJSONArray("documents").getJSONObject(3);
        assertEquals("EXCH-004", document.getString("id"));
        // The receiver is removed after the screen has loaded, so the detail rows still show and
        // only the send is refused.
        document.getJSONObject("receivers").remove("wangwu");
        received.findViewById(R.id.btnInput).performClick();
        answer("已收到，将按时报送。", AlertDialog.BUTTON_NEGATIVE);
        toast("服务器错误");
    }

    /**
     * Waits for count rows in the flow-history list and returns them.
     */
    static List<String> history(Activity screen, int count) throws Exception {
        return rows(screen.findViewById(R.id.lvHistory), count);
    }
}
