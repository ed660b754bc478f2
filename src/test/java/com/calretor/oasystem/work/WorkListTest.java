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
        // the home grid counts the to-do work and opens the list
        MainActivity home = open(MainActivity.class, new Intent());
        waitFor(() -> rows(home, R.id.gvHome).contains("待办文件 | 6"));
        tap(home, R.id.gvHome, rows(home, R.id.gvHome).indexOf("待办文件 | 6"));
        ActivityComingWork todo = next(home, ActivityComingWork.class);
        waitFor(() -> title(todo).equals("待办文件(6)"));
        assertEquals(5, rows(todo, R.id.lvDowork).size());
        assertEquals("关于做好2024年防汛工作的通知 | 2024-05-06 09:12/待签收/王五", rows(todo, R.id.lvDowork).get(0));
        pull(todo, false);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 6);
        assertEquals("关于报送一季度财务报表的函 | 2024-05-02 08:40/待办理/王五", rows(todo, R.id.lvDowork).get(5));
        todo.findViewById(R.id.btnRefersh).performClick();
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 5);
        pull(todo, false);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 6);
        pull(todo, true);
        waitFor(() -> rows(todo, R.id.lvDowork).size() == 5);

        tap(todo, R.id.lvDowork, 1);
        Intent detail = started(todo, ActivityDoWorkDetail.class);
        assertEquals("GW2024-031", detail.getStringExtra("identification"));
        assertFalse(detail.getBooleanExtra("doWork", true));
        assertTrue(detail.getBooleanExtra("isShowBtn", false));
        assertEquals(2, detail.getIntExtra("type", 0));
        tap(todo, R.id.lvDowork, 3);
        assertEquals("GW2024-029", started(todo, ActivityComingFileDetail.class).getStringExtra("identification"));

        // the refresh broadcast reloads: a document signed elsewhere has left the to-do list
        ((JSONObject) server.data("work").getJSONArray("documents").get(7)).getJSONObject("users").put("zhangsan", "signed");
        todo.sendBroadcast(new Intent("com.oasystem.refersh"));
        waitFor(() -> title(todo).equals("待办文件(5)"));
        assertEquals("关于召开全县农业工作会议的通知 | 2024-05-05 16:40/待签收/王五", rows(todo, R.id.lvDowork).get(0));

        ActivityDoWork done = open(ActivityDoWork.class, new Intent());
        waitFor(() -> title(done).equals("已办文件(3)"));
        tap(done, R.id.lvDowork, 1);
        Intent readOnly = started(done, ActivityDoWorkDetail.class);
        assertEquals("GW2024-031", readOnly.getStringExtra("identification"));
        assertTrue(readOnly.getBooleanExtra("doWork", false));
        assertFalse(readOnly.getBooleanExtra("isShowBtn", true));
        assertEquals(1, readOnly.getIntExtra("type", 0));
    }
}
