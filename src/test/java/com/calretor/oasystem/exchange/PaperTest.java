/*
 * The same receiver and sender flow as InstructionsTest, run on the paper document EXCH-006,
 * reusing its NOW pattern and history helper. wangwu sends an opinion, and zhangsan must see it in
 * the read records next to lisi's row, which has no opinion, and as reply step 2 in the flow
 * history. The second test opens the document as a receiver while signed in as zhangsan, who is
 * not among its receivers; the input still opens, but the server must refuse the opinion.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.InstructionsTest.NOW;
import static com.calretor.oasystem.exchange.InstructionsTest.history;
import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityDocumentPaperInBox;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaperTest extends OaTestSupport {

    @Test
    public void anOpinionOnAPaperDocumentShowsInItsReadRecords() throws Exception {
        OaTestSupport.signIn("wangwu", "123456");
        ActivityDocumentPaperInBox received = open(ActivityDocumentPaperInBox.class, intent(ActivityDocumentPaperInBox.class, "EXCH-006", true));
        assertEquals(Arrays.asList("标题|关于开展节能宣传周活动的通知", "文号|县政办〔2024〕6号", "是否回复|是", "活动方案.txt"),
                rows(received.findViewById(R.id.lvDoWorkDetail), 4));
        received.findViewById(R.id.btnInput).performClick();
        answer("同意，按方案组织。", AlertDialog.BUTTON_NEGATIVE);
        toast("发送成功");

        OaTestSupport.signIn("zhangsan", "123456");
        ActivityDocumentPaperInBox sent = open(ActivityDocumentPaperInBox.class, intent(ActivityDocumentPaperInBox.class, "EXCH-006", false));
        rows(sent.findViewById(R.id.lvDoWorkDetail), 4);
        sent.findViewById(R.id.btnReadRecord).performClick();
        List<String> records = rows(follow(sent).findViewById(R.id.lvPerson), 2);
        assertTrue(records.get(0), records.get(0).matches("县政府办公室\\|同意，按方案组织。\\|2024-03-06 10:30\\|" + NOW + "\\|王五"));
        // lisi has sent no opinion, so his record holds only the unit and the name.
        assertEquals("县财政局|李四", records.get(1));
        OaTestSupport.tapRight(sent, "流转历史");
        // Only the start of the reply step is checked; its times are stamped by the server.
        assertTrue(history(follow(sent), 2).get(1).startsWith("2|回复|已办|王五|"));
    }

    @Test
    public void theServerRefusesAnOpinionFromOneWhoDidNotReceiveTheDocument() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        // zhangsan opens EXCH-006 with the receiver flag even though the document was sent by him,
        // so the send reaches the server and is refused there.
        ActivityDocumentPaperInBox screen = open(ActivityDocumentPaperInBox.class, intent(ActivityDocumentPaperInBox.class, "EXCH-006", true));
        rows(screen.findViewById(R.id.lvDoWorkDetail), 4);
        screen.findViewById(R.id.btnInput).performClick();
        answer("同意", AlertDialog.BUTTON_NEGATIVE);
        toast("服务器错误");
    }
}
