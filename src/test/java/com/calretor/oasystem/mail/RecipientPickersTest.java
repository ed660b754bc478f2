/*
 * Drives the mail screens under Robolectric to check how recipient pickers hand their choice back.
 * The tests forward a mail through the county tree, pick department people, mail a department, and
 * list county people and the address tree. Each test moves between screens with the open, next and
 * back helpers, and uses waitFor wherever data arrives from the test server. The application's
 * public type field is shared state: the picker screens read it to choose which screen gets the
 * picked names, so a test sets it before opening a picker. MailTestBase's @Before signs in and
 * mounts external storage before every test.
 */
package com.calretor.oasystem.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityAreaPerson;
import com.calretor.oasystem.activity.ActivityCountyPerson;
import com.calretor.oasystem.activity.ActivityCountyUnit;
import com.calretor.oasystem.activity.ActivityCreateDepartment;
import com.calretor.oasystem.activity.ActivityCreateSms;
import com.calretor.oasystem.activity.ActivityDepartmentChildNameList;
import com.calretor.oasystem.activity.ActivityDepartmentNameList;
import com.calretor.oasystem.activity.ActivityDepartmentPerson;
import com.calretor.oasystem.activity.ActivityDepartmentsInbox;
import com.calretor.oasystem.activity.ActivityDepartmentsInboxReplyEmail;
import com.calretor.oasystem.activity.ActivityDepartmentsOutbox;
import com.calretor.oasystem.activity.ActivityInboxDetail;
import com.calretor.oasystem.activity.ActivityNameList;
import com.calretor.oasystem.activity.ActivityReplyEmail;
import com.calretor.oasystem.activity.ActivitySendEmailPerson;
import com.calretor.oasytem.manger.IntentNameManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric runs the activities, dialogs and toasts on the JVM; MailTestBase adds the signed-in
 * user and the view helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientPickersTest extends MailTestBase {

    /**
     * The running application cast to OASystemAppliction, whose public type field the pickers
     * consult.
     */
    private static OASystemAppliction app() {
        return (OASystemAppliction) RuntimeEnvironment.getApplication();
    }

    @Test
    public void forwardPicksFromTheCountyTreeAndKeepsWhatWasTyped() throws Exception {
        app().type = IntentNameManger.sms; // the last screen that named itself was the SMS one
        // The detail screen loads mail m1 in the background, so the wait for five list rows comes
        // before the right button, whose menu is used next.
        ActivityInboxDetail detail = open(ActivityInboxDetail.class, new Intent().putExtra("fileId", "m1").putExtra("index", 3));
        waitFor(() -> ((ListView) detail.findViewById(R.id.lvInboxDetail)).getAdapter().getCount() == 5);
        nav(detail).getBtn_right().performClick();
        // Item 1 of the right button's dialog is the forward choice, as the title check on the
        // next screen confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ActivityReplyEmail forward = next(detail, ActivityReplyEmail.class);
        assertEquals("转发", title(forward));
        assertEquals("关于报送年度预算的通知", text(forward, R.id.etTheme));
        setText(forward, R.id.etContent, "请阅。");
        forward.findViewById(R.id.btnAdd).performClick();
        // btnAdd opens the area picker, and its tv1 leads to the county units.
        ActivityAreaPerson area = next(forward, ActivityAreaPerson.class);
        area.findViewById(R.id.tv1).performClick();
        ActivityCountyUnit units = next(area, ActivityCountyUnit.class);
        ListView rows = (ListView) units.findViewById(R.id.lvCountryPerson);
        // The unit list's adapter is set only once the units arrive, so no row is read before it
        // exists.
        waitFor(() -> rows.getAdapter() != null);
        assertEquals("县财政局", rowText(rows, 1, R.id.tvTitle));
        rows.performItemClick(null, 1, 0);
        ActivityNameList names = next(units, ActivityNameList.class);
        // Group 0 child 0 and group 1 child 0 are ticked; confirming joins the two names with a
        // comma, as the consignee check shows.
        tapChild(names, 0, 0);
        tapChild(names, 1, 0);
        nav(names).getBtn_right().performClick();
        // Returning to the same forward screen shows that the picked names land in the consignee
        // field while the typed theme and content are kept.
        ActivityReplyEmail back = back(names, forward);
        assertEquals("李四,赵六", text(back, R.id.etConsgnee));
        assertEquals("关于报送年度预算的通知", text(back, R.id.etTheme));
        assertEquals("请阅。", text(back, R.id.etContent));
        nav(back).getBtn_right().performClick();
        // Success needs both the toast and the forward screen finishing, so the wait checks them
        // together.
        waitFor(() -> "转发成功".equals(OaTestSupport.toastText()) && back.isFinishing());
    }

    @Test
    public void departmentPeopleGoBackToTheScreenTheTypeNames() throws Exception {
        app().type = IntentNameManger.sms;
        ActivityAreaPerson smsArea = open(ActivityAreaPerson.class, new Intent());
        // Under the sms type the area picker hides tv3, the route to departments; under mail it is
        // shown and clickable.
        assertEquals(View.GONE, smsArea.findViewById(R.id.tv3).getVisibility());

        app().type = IntentNameManger.mail;
        ActivityAreaPerson area = open(ActivityAreaPerson.class, new Intent());
        area.findViewById(R.id.tv3).performClick();
        ActivityDepartmentNameList departments = next(area, ActivityDepartmentNameList.class);
        // Confirming before anything is picked still moves on to the departments reply screen.
        OaTestSupport.tapRight(departments, "确认");
        next(departments, ActivityDepartmentsInboxReplyEmail.class);
        // Child 1 of group 0 opens that department's people, and picking one returns to the reply
        // screen with the name filled in.
        tapChild(departments, 0, 1);
        ActivityDepartmentPerson people = next(departments, ActivityDepartmentPerson.class);
        pick(people, 0);
        assertEquals("王五", text(next(people, ActivityDepartmentsInboxReplyEmail.class), R.id.etConsgnee));

        // The three arrays run in parallel: for type i the person picker starts screens[i] and
        // fills fields[i]. For example, notice goes to ActivityCreateDepartment's etCate field.
        int[] types = {IntentNameManger.notice, IntentNameManger.sms, IntentNameManger.departments};
        Class<?>[] screens = {ActivityCreateDepartment.class, ActivityCreateSms.class, ActivityReplyEmail.class};
        int[] fields = {R.id.etCate, R.id.etConsgnee, R.id.etConsgnee};
        for (int i = 0; i < types.length; i++) {
            app().type = types[i];
            ActivityDepartmentPerson office = open(ActivityDepartmentPerson.class, new Intent().putExtra("path", "县政府办公室/综合科"));
            pick(office, 0);
            // asSubclass turns the Class<?> into an activity class so it can be passed to next.
            assertEquals("张三", text(next(office, screens[i].asSubclass(Activity.class)), fields[i]));
        }
    }

    @Test
    public void mailToAPickedDepartmentReachesBothDepartmentBoxes() throws Exception {
        ActivityDepartmentsOutbox outbox = open(ActivityDepartmentsOutbox.class, new Intent());
        // The outbox counts one mail before the send and two after it, so the title shows whether
        // the mail was stored.
        waitFor(() -> title(outbox).equals("科室发件箱(1)"));
        nav(outbox).getBtn_right().performClick();
        ActivityReplyEmail compose = next(outbox, ActivityReplyEmail.class);
        setText(compose, R.id.etTheme, "季度报表");
        setText(compose, R.id.etContent, "请于月底前报送。");
        compose.findViewById(R.id.btnAdd).performClick();
        // The child-unit picker is opened directly with a path extra, yet back still hands its
        // pick to the compose screen.
        ActivityDepartmentChildNameList units = open(ActivityDepartmentChildNameList.class, new Intent().putExtra("path", "县财政局"));
        tapChild(units, 0, 1);
        nav(units).getBtn_right().performClick();
        ActivityReplyEmail back = back(units, compose);
        // A picked child unit is written as parent/child in the consignee field.
        assertEquals("县财政局/综合科", text(back, R.id.etConsgnee));
        assertEquals("季度报表", text(back, R.id.etTheme));
        nav(back).getBtn_right().performClick();
        waitFor(() -> "发送成功".equals(OaTestSupport.toastText()));

        ActivityDepartmentsOutbox sent = open(ActivityDepartmentsOutbox.class, new Intent());
        waitFor(() -> title(sent).equals("科室发件箱(2)"));
        // Signing in as the other user switches whose department inbox is loaded, so the same mail
        // is checked from the receiving side.
        OaTestSupport.signIn("zhaoliu", "654321");
        ActivityDepartmentsInbox inbox = open(ActivityDepartmentsInbox.class, new Intent());
        waitFor(() -> title(inbox).equals("科室收件箱(2)"));
        // Position 1 is the newest mail because the pull-to-refresh list puts its header row at 0.
        assertEquals("季度报表", rowText(pullList(inbox), 1, R.id.tvTitle));
        // The gred background marks the received mail as unread.
        assertEquals(inbox.getResources().getColor(R.color.gred), background(pullList(inbox), 1));
    }

    @Test
    public void countyPeopleAndTheMailAddressTreeListTheOrganisation() throws Exception {
        app().type = IntentNameManger.mail;
        ActivityCountyPerson county = open(ActivityCountyPerson.class, new Intent().putExtra("path", "县政府办公室"));
        ListView rows = (ListView) county.findViewById(R.id.lvCountryPerson);
        waitFor(() -> rows.getAdapter() != null);
        // Rows 0 and 2 are titled from the path's units; the click on position 2 opens that unit's
        // names.
        assertEquals("综合科", rowText(rows, 0, R.id.tvTitle));
        assertEquals("秘书科", rowText(rows, 2, R.id.tvTitle));
        rows.performItemClick(null, 2, 0);
        ActivityNameList cancelled = next(county, ActivityNameList.class);
        tapChild(cancelled, 0, 0);
        // The left button leaves without handing anything back, so the reply screen's consignee
        // stays empty.
        nav(cancelled).getBtn_left().performClick();
        assertEquals("", text(next(cancelled, ActivityDepartmentsInboxReplyEmail.class), R.id.etConsgnee));
        rows.performItemClick(null, 2, 0);
        ActivityNameList names = next(county, ActivityNameList.class);
        tapChild(names, 0, 0);
        nav(names).getBtn_right().performClick();
        assertEquals("王五", text(next(names, ActivityDepartmentsInboxReplyEmail.class), R.id.etConsgnee));

        // The mail address tree lists two companies, with the finance bureau in row 1.
        ActivitySendEmailPerson tree = open(ActivitySendEmailPerson.class, new Intent());
        ListView companies = (ListView) tree.findViewById(R.id.lvSendMail);
        waitFor(() -> companies.getAdapter() != null);
        assertEquals(2, companies.getAdapter().getCount());
        assertEquals("县财政局", rowText(companies, 1, R.id.tvGroupName));
    }

    /** Ticks row i of a department's people once they are listed, then confirms. */
    private static void pick(ActivityDepartmentPerson people, int i) throws Exception {
        ListView rows = (ListView) people.findViewById(R.id.lvCountryPerson);
        // The people arrive in the background, so the click waits for the adapter.
        waitFor(() -> rows.getAdapter() != null);
        rows.performItemClick(null, i, 0);
        nav(people).getBtn_right().performClick();
    }
}
