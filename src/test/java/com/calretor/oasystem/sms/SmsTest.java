/*
 * Checks the SMS platform against the test server: sent messages are paged, a message opens a
 * detail that can call its number, and a user with no messages sees an empty list counted 0.
 * Composing needs recipients, which come from the area, county unit and names pickers. A sent
 * message is appended to the server's sms store and leads the list. Screens.homeTile and
 * Screens.rows open the screen from the home grid and read each row as its visible TextViews
 * joined by "|".
 */
package com.calretor.oasystem.sms;

import static com.calretor.oasystem.OaTestSupport.toastText;
import static com.calretor.oasystem.OaTestSupport.waitFor;
import static com.calretor.oasystem.sms.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityAreaPerson;
import com.calretor.oasystem.activity.ActivityCountyUnit;
import com.calretor.oasystem.activity.ActivityCreateSms;
import com.calretor.oasystem.activity.ActivityNameList;
import com.calretor.oasystem.activity.ActivitySmsDetail;
import com.calretor.oasystem.activity.ActivitySmsSystem;
import com.calretor.oasytem.manger.IntentNameManger;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsTest extends OaTestSupport {

    @Test
    public void sentMessagesArePagedAndADetailDialsItsNumber() throws Exception {
        Intent open = Screens.homeTile("zhangsan", "123456", "短信平台");
        // The home tile must start ActivitySmsSystem, and the screen is then built from that same
        // intent.
        assertEquals(ActivitySmsSystem.class.getName(), open.getComponent().getClassName());
        ActivitySmsSystem sms = Robolectric.buildActivity(ActivitySmsSystem.class, open).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) sms.findViewById(R.id.lvDowork);
        waitFor(() -> rows(list.getRefreshableView()).size() == 10);
        // The first page shows ten rows while the title counts eleven, so a pull up is needed to
        // fetch the eleventh.
        assertTrue(title(sms).endsWith("(11)"));
        assertEquals("李四|安全生产检查定于周四进行/13800000002/2024-05-11 09:50", rows(list.getRefreshableView()).get(0));

        Screens.pullUp(list);
        waitFor(() -> rows(list.getRefreshableView()).size() == 11);
        assertEquals("王五|请于今天下午三点到三楼会议室开会/13800000003/2024-05-01 09:00", rows(list.getRefreshableView()).get(10));

        // With the header at position 0, position 1 is the first listed message, whose id is
        // sms11.
        list.getRefreshableView().performItemClick(null, 1, 0);
        Intent detail = shadowOf(sms).getNextStartedActivity();
        assertEquals("sms11", detail.getStringExtra("identification"));
        ActivitySmsDetail smsDetail = Robolectric.buildActivity(ActivitySmsDetail.class, detail).setup().get();
        ListView lines = (ListView) smsDetail.findViewById(R.id.lvSmsDetail);
        // The detail shows four label|value rows: name, number, send time and content.
        waitFor(() -> rows(lines).size() == 4);
        assertEquals(Arrays.asList("姓名:|李四", "电话号:|13800000002", "发送时间:|2024-05-11 09:50",
                "发送内容:|安全生产检查定于周四进行"), rows(lines));
        smsDetail.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(smsDetail).getNextStartedActivity();
        // btnCall places a direct call with ACTION_CALL to the message's number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        // no message sent: the answer is a receipt, and the list is counted 0
        OaTestSupport.signIn("wangwu", "123456");
        // Built without an intent after signing in as a user who has sent nothing.
        ActivitySmsSystem none = Robolectric.buildActivity(ActivitySmsSystem.class).setup().get();
        waitFor(() -> title(none).endsWith("(0)"));
        assertTrue(rows(((PullToRefreshListView) none.findViewById(R.id.lvDowork)).getRefreshableView()).isEmpty());
    }

    @Test
    public void aNewMessageNeedsRecipientsAndShowsInTheListOnceSent() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        ActivitySmsSystem sms = Robolectric.buildActivity(ActivitySmsSystem.class).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) sms.findViewById(R.id.lvDowork);
        waitFor(() -> rows(list.getRefreshableView()).size() == 10);
        sms.findViewById(R.id.btn_right).performClick();
        // btn_right sets the application type to sms before starting the form, so the picker later
        // returns its names to the SMS form.
        Intent open = shadowOf(sms).getNextStartedActivity();
        OASystemAppliction app = (OASystemAppliction) RuntimeEnvironment.getApplication();
        assertEquals(IntentNameManger.sms, app.type);

        ActivityCreateSms create = open(ActivityCreateSms.class, open);
        ((EditText) create.findViewById(R.id.etContent)).setText("下午三点开会");
        ((EditText) create.findViewById(R.id.etPhone)).setText("13800000009");
        create.findViewById(R.id.btn_right).performClick();
        // A phone number without recipients is refused with a toast, and the server's store keeps
        // its 12 entries.
        assertEquals("短信,收件人不可以为空", toastText());
        assertEquals(12, server.data("sms").getJSONArray("messages").length());

        // the recipient picker: opened by 添加, it hands its choice back to the screen the type names
        create.findViewById(R.id.btnAdd).performClick();
        // btnAdd opens the area picker, tv1 the county units, and row 1 of the units opens their
        // names.
        ActivityAreaPerson area = next(create, ActivityAreaPerson.class);
        area.findViewById(R.id.tv1).performClick();
        ActivityCountyUnit units = next(area, ActivityCountyUnit.class);
        ListView unitRows = (ListView) units.findViewById(R.id.lvCountryPerson);
        waitFor(() -> unitRows.getAdapter() != null);
        unitRows.performItemClick(null, 1, 0);
        ActivityNameList names = next(units, ActivityNameList.class);
        tapChild(names, 0, 0);
        tapChild(names, 1, 0);
        names.findViewById(R.id.btn_right).performClick();
        // Back on the same form, the two picked names fill the recipients and the typed content is
        // kept.
        back(names, create);
        assertEquals("李四,赵六", ((EditText) create.findViewById(R.id.etConsgnee)).getText().toString());
        assertEquals("下午三点开会", ((EditText) create.findViewById(R.id.etContent)).getText().toString());

        create.findViewById(R.id.btn_right).performClick();
        waitFor(create::isFinishing);
        assertEquals("发送成功", toastText());
        JSONArray messages = server.data("sms").getJSONArray("messages");
        // Index 12 is the entry just appended, and it records the signed-in user as sender.
        assertEquals("zhangsan", messages.getJSONObject(12).getString("sender"));
        waitFor(() -> title(sms).endsWith("(12)"));
        // The new message leads the list; only the start of the row is compared, up to the
        // recipients, content and typed number.
        assertTrue(rows(list.getRefreshableView()).get(0).startsWith("李四,赵六|下午三点开会/13800000009/"));
    }
}
