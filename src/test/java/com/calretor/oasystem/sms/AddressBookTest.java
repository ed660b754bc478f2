/*
 * Checks the address book screens against the test server: the department tree and its people with
 * a keyword search, a contact's numbers with their dial and text icons, and the flat paged list
 * with search, calls, texts and a server failure. Rows are compared through Screens.rows, which
 * joins each row's visible TextViews with "|". For example, "李|李四|科员" is a row's first-character,
 * name and duty views in order. Screens.homeTile signs in, taps a home tile and returns the intent
 * it started, and the screen under test is built from that intent.
 */
package com.calretor.oasystem.sms;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static com.calretor.oasystem.sms.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityAddress;
import com.calretor.oasystem.activity.ActivityAddress2;
import com.calretor.oasystem.activity.ActivityAddress3;
import com.calretor.oasystem.activity.ActivityAddressDetail;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest extends OaTestSupport {

    @Test
    public void departmentsOpenTheirPeopleAndTheSearchFindsByKeyword() throws Exception {
        Intent open = Screens.homeTile("lisi", "654321", "通讯录");
        // Building from the tile's intent gives the departments screen the same extras a real tap
        // would.
        ActivityAddress2 departments = Robolectric.buildActivity(ActivityAddress2.class, open).setup().get();
        ExpandableListView groups = (ExpandableListView) departments.findViewById(R.id.elvNameList);
        waitFor(() -> rows(groups).size() == 2);
        assertEquals(Arrays.asList("县政府办公室", "县财政局"), rows(groups));

        // Position 1 is the second group, and the intent it starts carries that department's name
        // as the path extra.
        groups.performItemClick(null, 1, 1);
        Intent unit = shadowOf(departments).getNextStartedActivity();
        assertEquals("县财政局", unit.getStringExtra("path"));
        ActivityAddress3 people = Robolectric.buildActivity(ActivityAddress3.class, unit).setup().get();
        ListView list = (ListView) people.findViewById(R.id.lvAddress3);
        waitFor(() -> rows(list).size() == 2);
        assertEquals("县财政局", text(people, R.id.tvTitle));
        assertEquals(Arrays.asList("李|李四|科员", "赵|赵六|副局长"), rows(list));

        // A search switches the title to 搜索结果 when results arrive and leaves only the match in the
        // list.
        search(people, "秘书");
        waitFor(() -> "搜索结果".equals(text(people, R.id.tvTitle)));
        assertEquals(Arrays.asList("王|王五|秘书"), rows(list));
        list.performItemClick(null, 0, 0);
        // Clicking a result starts the contact screen with that person's identification extra.
        assertEquals("wangwu", shadowOf(people).getNextStartedActivity().getStringExtra("identification"));
    }

    @Test
    public void aContactShowsItsNumbersAndEachIconDialsOrWritesToIt() throws Exception {
        OaTestSupport.signIn("lisi", "654321");
        ActivityAddressDetail contact = Robolectric.buildActivity(ActivityAddressDetail.class,
                new Intent().putExtra("identification", "zhangsan")).setup().get();
        waitFor(() -> "张三".equals(text(contact, R.id.tvName)));
        // The seven views are joined into one string, so a mismatch shows all of them at once.
        assertEquals("县政府办公室|张|张三|职务: 科长|13800000001|60001|0100-5120001",
                String.join("|", text(contact, R.id.tvTitle), text(contact, R.id.tvFirstName), text(contact, R.id.tvName),
                        text(contact, R.id.tvDuty), text(contact, R.id.tvPhone), text(contact, R.id.tvPhone2), text(contact, R.id.tvPhone3)));
        // buttons and started run in parallel: each tel: number must come with ACTION_DIAL and
        // each smsto: with ACTION_SENDTO. btnCall dials the mobile number a second time.
        int[] buttons = {R.id.imgPhone, R.id.imgSms, R.id.imgPhone2, R.id.imgSms2, R.id.imgPhone3, R.id.btnCall};
        String[] started = {"tel:13800000001", "smsto:13800000001", "tel:60001", "smsto:60001", "tel:0100-5120001", "tel:13800000001"};
        for (int i = 0; i < buttons.length; i++) {
            contact.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(contact).getNextStartedActivity();
            assertEquals(started[i], intent.getDataString());
            assertEquals(started[i].startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, intent.getAction());
        }
    }

    @Test
    public void numbersAContactLacksHaveNoIcons() throws Exception {
        OaTestSupport.signIn("lisi", "654321");
        ActivityAddressDetail contact = Robolectric.buildActivity(ActivityAddressDetail.class,
                new Intent().putExtra("identification", "wangwu")).setup().get();
        waitFor(() -> "王五".equals(text(contact, R.id.tvName)));
        // This contact has only a mobile number, so its text icon stays visible while the icons of
        // the second and third numbers are gone.
        assertEquals(View.VISIBLE, contact.findViewById(R.id.imgSms).getVisibility());
        for (int id : new int[] {R.id.imgPhone2, R.id.imgSms2, R.id.imgPhone3}) {
            assertEquals(View.GONE, contact.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theFlatListPagesSearchesAndCallsOrWrites() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        ActivityAddress address = Robolectric.buildActivity(ActivityAddress.class).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) address.findViewById(R.id.lvDowork);
        // The first page holds four rows and the title counts four.
        waitFor(() -> rows(list.getRefreshableView()).size() == 4);
        assertEquals("通讯录(4)", title(address));
        assertEquals("科长  张三|13800000001/0100-5120001", rows(list.getRefreshableView()).get(0));
        // The next page also has four rows, so the wait compares adapter identity rather than the
        // row count.
        Object page1 = list.getRefreshableView().getAdapter();
        Screens.pullUp(list);
        waitFor(() -> list.getRefreshableView().getAdapter() != page1);
        assertEquals(4, rows(list.getRefreshableView()).size());

        list.getRefreshableView().performItemClick(null, 1, 0);
        // Item 0 of the row dialog places a call with ACTION_CALL, unlike the DIAL of the contact
        // screen; item 1 writes a text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(address).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000001", call.getDataString());

        search(address, "财政");
        waitFor(() -> "通讯录(2)".equals(title(address)));
        assertEquals(Arrays.asList("科员  李四|13800000002", "副局长  赵六|13800000004"), rows(list.getRefreshableView()));
        Object found = list.getRefreshableView().getAdapter();
        // A pull down after a search brings back the same two results, so refreshing keeps the
        // keyword.
        Screens.pullDown(list);
        waitFor(() -> list.getRefreshableView().getAdapter() != found);
        assertEquals(Arrays.asList("科员  李四|13800000002", "副局长  赵六|13800000004"), rows(list.getRefreshableView()));
        // With the header at position 0, position 2 is the second result, so the text goes to its
        // number ending 04.
        list.getRefreshableView().performItemClick(null, 2, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent sms = shadowOf(address).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000004", sms.getDataString());

        // Pointing the oa.server property at this address makes the next search fail, which shows
        // as the 服务器错误 toast.
        System.setProperty("oa.server", "http://127.0.0.1:1");
        search(address, "财政");
        waitFor(() -> "服务器错误".equals(OaTestSupport.toastText()));
    }

    /** 搜索 in the title bar, the keyword typed, 确认. */
    private static void search(Activity activity, String keyword) {
        // btn_right opens the search dialog.
        activity.findViewById(R.id.btn_right).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(keyword);
        // The negative button is the one that confirms the search here.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
