/*
 * Checks that each document viewer lists its attachments as rows of lvDoWorkDetail. A click on an
 * attachment row must download the file to the OASystem folder in external storage and open it
 * with an ACTION_VIEW intent of type text/plain. fetch deletes the target file first, so the final
 * content comparison with server.file proves that a fresh download happened. setUp signs in
 * zhangsan before every test.
 */
package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.exchange.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityDocumentPaperInBox;
import com.calretor.oasystem.activity.ActivityDocumentPaperOutBox;
import com.calretor.oasystem.activity.ActivityFromPsj;
import com.calretor.oasystem.activity.ActivityInstructionsInBox;
import com.calretor.oasystem.activity.ActivityInstructionsOutBox;
import com.calretor.oasystem.activity.ActivityMeetingInBox;
import com.calretor.oasystem.activity.ActivityMeetingOutBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest extends OaTestSupport {

    @Before
    public void setUp() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
    }

    @Test
    public void everyViewerFetchesSavesAndOpensAnAttachment() throws Exception {
        // The arguments are the row count to wait for and the index of the attachment row. For
        // example, the meeting in-box shows 6 rows with the agenda at index 4, while the out-box
        // shows 5 rows with it at index 3.
        fetch(ActivityMeetingInBox.class, "EXCH-002", 6, 4, "会议议程.txt");
        fetch(ActivityMeetingOutBox.class, "EXCH-002", 5, 3, "会议议程.txt");
        fetch(ActivityInstructionsInBox.class, "EXCH-004", 6, 5, "报送表.txt");
        fetch(ActivityInstructionsOutBox.class, "EXCH-004", 3, 2, "报送表.txt");
        fetch(ActivityDocumentPaperInBox.class, "EXCH-006", 4, 3, "活动方案.txt");
        fetch(ActivityDocumentPaperOutBox.class, "EXCH-006", 4, 3, "活动方案.txt");
        fetch(ActivityFromPsj.class, "EXCH-003", 7, 6, "批示原件.txt");
    }

    @Test
    public void aMissingAttachmentShowsThatTheFileDoesNotExist() throws Exception {
        Activity screen = open(ActivityMeetingInBox.class, intent(ActivityMeetingInBox.class, "EXCH-002", false));
        ListView lv = screen.findViewById(R.id.lvDoWorkDetail);
        // Row 5 is the seating-plan attachment; clicking it must produce the file-does-not-exist
        // toast instead of launching a viewer.
        assertEquals("座位安排.txt", rows(lv, 6).get(5));
        lv.getAdapter().getView(5, null, lv).performClick();
        toast("文件不存在");
    }

    private void fetch(Class<? extends Activity> type, String id, int count, int row, String name) throws Exception {
        // The download target is external storage plus "OASystem/" and the attachment name.
        File file = new File(Environment.getExternalStorageDirectory(), "OASystem/" + name);
        // The result of delete is ignored, so a file that is already absent is fine.
        file.delete();
        Activity screen = open(type, intent(type, id, false));
        ListView lv = screen.findViewById(R.id.lvDoWorkDetail);
        assertEquals(name, rows(lv, count).get(row));
        lv.getAdapter().getView(row, null, lv).performClick();
        // The viewer intent appears only once the download has finished, so the test polls for it
        // instead of reading it at once.
        OaTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("text/plain", view.getType());
        // Both sides are decoded as UTF-8 so that a difference shows up as readable text in the
        // assertion message.
        assertEquals(new String(server.file(id + "/" + name), "UTF-8"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
