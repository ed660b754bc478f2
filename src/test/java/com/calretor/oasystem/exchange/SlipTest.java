/*
 * Covers the reply slip on an instruction from both sides: a receiver opens the received copy,
 * fills the nine reply fields and submits, after which the sender's replies list, read records and
 * flow history must all show that reply. The second test removes the receiver from the server's
 * copy of the document before submitting, so the submit fails and the form stays open. Screens
 * helpers build intents, wait for rows and follow started activities; history and NOW come from
 * InstructionsTest.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.InstructionsTest.NOW;
import static com.calretor.oasystem.exchange.InstructionsTest.history;
import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityFromPsj;
import com.calretor.oasystem.activity.ActivityPsjOpinion;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlipTest extends OaTestSupport {

    @Test
    public void aSlipReplyShowsInTheRepliesAndTheReadRecords() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        // inFile true opens the received copy; the sender later opens the same id with inFile
        // false.
        ActivityFromPsj received = open(ActivityFromPsj.class, intent(ActivityFromPsj.class, "EXCH-003", true));
        // Seven rows are expected, the last being the attachment row, whose text is the file name
        // alone.
        assertEquals(Arrays.asList("标题|县长关于春耕生产工作的批示", "批示人|县长", "批示日期|2024-03-03", "批示文号|县长批〔2024〕5号",
                "批示内容|请农业部门抓好春耕物资保障。", "是否回复|是", "批示原件.txt"), rows(received.findViewById(R.id.lvDoWorkDetail), 7));
        received.findViewById(R.id.btnInput).performClick();
        ActivityPsjOpinion slip = (ActivityPsjOpinion) follow(received);
        int[] ids = {R.id.eText, R.id.eText2, R.id.eText3, R.id.eText4, R.id.eText5, R.id.eText6, R.id.eText7, R.id.eText8, R.id.eText9};
        // Texts line up with ids by index; the three empty strings leave those boxes blank.
        String[] texts = {"同意", "王五", "2024-03-05", "", "", "", "已布置各乡镇", "刘七", "2024-03-06"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) slip.findViewById(ids[i])).setText(texts[i]);
        }
        slip.findViewById(R.id.btn_right).performClick();
        toast("提交成功");
        // A successful submit closes the slip form.
        assertTrue(slip.isFinishing());

        // Signing in again in the same test switches whose data the following screens load.
        OaTestSupport.signIn("zhangsan", "123456");
        ActivityFromPsj sent = open(ActivityFromPsj.class, intent(ActivityFromPsj.class, "EXCH-003", false));
        // The rows are waited for only so the detail has loaded before its buttons are read.
        rows(sent.findViewById(R.id.lvDoWorkDetail), 7);
        Button replies = sent.findViewById(R.id.btnPerson);
        assertEquals("批示件回复", replies.getText().toString());
        replies.performClick();
        // A regular expression: each | is escaped because it is the row separator from texts, NOW
        // is a pattern taken from InstructionsTest in place of a fixed time, and the opinion and
        // the eText7 text come back joined in one column.
        String reply = "县政府办公室\\|同意；已布置各乡镇\\|2024-03-03 16:20\\|" + NOW + "\\|王五";
        List<String> rows = rows(follow(sent).findViewById(R.id.lvPerson), 2);
        assertTrue(rows.get(0), rows.get(0).matches(reply));
        // The second reply is data already on the server, so its row is compared exactly.
        assertEquals("县财政局|按批示落实|2024-03-03 17:00|2024-03-04 09:00|李四", rows.get(1));
        sent.findViewById(R.id.btnReadRecord).performClick();
        // The read records use the same person list, and their first row must also match the new
        // reply.
        assertTrue(rows(follow(sent).findViewById(R.id.lvPerson), 2).get(0).matches(reply));
        OaTestSupport.tapRight(sent, "流转历史");
        // The history's second row records the reply as done by the receiver.
        assertTrue(history(follow(sent), 2).get(1).startsWith("2|回复|已办|王五|"));
    }

    @Test
    public void aSlipReplyTheServerDoesNotTakeStaysOnItsForm() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityFromPsj received = open(ActivityFromPsj.class, intent(ActivityFromPsj.class, "EXCH-003", true));
        rows(received.findViewById(R.id.lvDoWorkDetail), 7);
        received.findViewById(R.id.btnInput).performClick();
        ActivityPsjOpinion slip = (ActivityPsjOpinion) follow(received);
        ((EditText) slip.findViewById(R.id.eText)).setText("同意");
        // The fifth document in the server's exchange data is taken to be this instruction, and
        // the id check makes the test fail plainly if that order changes.
        JSONObject document = server.data("exchange").getJSONArray("documents").getJSONObject(4);
        assertEquals("EXCH-003", document.getString("id"));
        // Removing the receiver from the document's receivers is what makes the server refuse this
        // reply.
        document.getJSONObject("receivers").remove("wangwu");
        slip.findViewById(R.id.btn_right).performClick();
        toast("提交失败");
        // After the refusal the form is not finishing, so the typed text is still on screen.
        assertFalse(slip.isFinishing());
    }
}
