/*
 * A Robolectric test of the to-do and done lists. It covers the count on the home grid and in list
 * titles, paging by pull, reloads from the refresh broadcast and the refresh button, and the
 * extras each tapped row passes to its detail screen. Midway through, it edits the stub server's
 * data to check that a reload picks up documents signed elsewhere.
 */
package com.calretor.oasystem.work;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static com.calretor.oasystem.work.WorkTests.pull;
import static com.calretor.oasystem.work.WorkTests.rows;
import static com.calretor.oasystem.work.WorkTests.started;
import static com.calretor.oasystem.work.WorkTests.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.ActivityComingFileDetail;
import com.calretor.oasystem.activity.ActivityComingWork;
import com.calretor.oasystem.activity.ActivityDoWork;
import com.calretor.oasystem.activity.ActivityDoWorkDetail;
import com.calretor.oasystem.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkListTest extends OaTestSupport {

    @Before
    public void setUp() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
    }

    @Test
    public void todoListPagesReloadsAndOpensTheDocumentOfItsForm() throws Exception {
        // the home grid counts the to-do work, a signed document not yet sent among it, and opens the list
        MainActivity home = open(MainActivity.class, new Intent());
        waitFor(() -> rows(home, R.id.gvHome).contains("待办文件 | 7"));
        // The grid tile is found by its text rather than a fixed position, so the check does not
        // depend on the tile order.
        tap(home, R.id.gvHome, rows(home, R.id.gvHome).indexOf("待办文件 | 7"));
        ActivityComingWork todo = next(home, ActivityComingWork.class);
        waitFor(() -> title(todo).equals("待办文件(7)"));
        // The first page holds 5 of the 7 documents. pull(…, false) appends the next page, and
        // pull(…, true) reloads back to the first page.
        assertEquals(5, rows(todo, R.id.lvDowork).size());
        assertEquals("关于做好2024年防汛工作的通知 | 2024-05-06 09:12/待签收/王五", rows(todo, R.id.lvDowork).get(0));
        pull(todo, false);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 7);
        assertEquals("关于调整办公用房的请示 | 2024-04-22 10:05/已签收/王五", rows(todo, R.id.lvDowork).get(6));
        todo.sendBroadcast(new Intent("com.oasystem.refersh"));
        // The refresh broadcast drops the list back to the first page of 5, and the btnRefersh
        // button below does the same.
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 5);
        pull(todo, false);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 7);
        todo.findViewById(R.id.btnRefersh).performClick();
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 5);
        pull(todo, false);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 7);

        // the second page is all signed, the first isn't: every row still opens with 签收
        tap(todo, R.id.lvDowork, 1);
        // Row 1 is GW2024-031, still unsigned, so doWork is false.
        Intent detail = started(todo, ActivityDoWorkDetail.class);
        assertEquals("GW2024-031", detail.getStringExtra("identification"));
        assertFalse(detail.getBooleanExtra("doWork", true));
        assertTrue(detail.getBooleanExtra("isShowBtn", false));
        assertEquals(2, detail.getIntExtra("type", 0));
        tap(todo, R.id.lvDowork, 3);
        // Row 3, GW2024-029, is the other form and opens in ActivityComingFileDetail.
        assertEquals("GW2024-029", started(todo, ActivityComingFileDetail.class).getStringExtra("identification"));
        pull(todo, true);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 5);

        // the refresh broadcast reloads: documents signed elsewhere stay to do; all listed signed, they open for editing
        for (int i : new int[] {3, 5, 6, 7}) {
            ((JSONObject) server.data("work").getJSONArray("documents").get(i)).getJSONObject("users").put("zhangsan", "signed");
        }
        // Documents at indexes 3, 5, 6 and 7 of the stub list were marked signed by this account
        // directly in the server data, so this reload must show them as signed.
        todo.sendBroadcast(new Intent("com.oasystem.refersh"));
        waitFor(() -> rows(todo, R.id.lvDowork).get(0).equals("关于做好2024年防汛工作的通知 | 2024-05-06 09:12/已签收/王五"));
        // The count stays at 7: signed documents remain to do.
        assertEquals("待办文件(7)", title(todo));
        tap(todo, R.id.lvDowork, 1);
        assertTrue(started(todo, ActivityDoWorkDetail.class).getBooleanExtra("doWork", false));

        ActivityDoWork done = open(ActivityDoWork.class, new Intent());
        // The done list starts with one document. Its row opens read-only, with isShowBtn false
        // and type 1.
        waitFor(() -> title(done).equals("已办文件(1)"));
        tap(done, R.id.lvDowork, 1);
        Intent readOnly = started(done, ActivityDoWorkDetail.class);
        assertEquals("GW2024-020", readOnly.getStringExtra("identification"));
        assertTrue(readOnly.getBooleanExtra("doWork", false));
        assertFalse(readOnly.getBooleanExtra("isShowBtn", true));
        assertEquals(1, readOnly.getIntExtra("type", 0));
    }
}
