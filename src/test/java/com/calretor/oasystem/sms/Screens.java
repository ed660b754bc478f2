package com.calretor.oasystem.sms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Helpers of the SMS and address-book tests. */
final class Screens {

    private Screens() {
    }

    /** Signs the user in, opens the home grid and taps the tile of that name; the intent it starts. */
    static Intent homeTile(String user, String password, String name) throws Exception {
        OaTestSupport.signIn(user, password);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.gvHome);
        OaTestSupport.waitFor(() -> rows(grid).contains(name));
        grid.performItemClick(null, rows(grid).indexOf(name), 0);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The text of each row of a list or grid (its TextViews joined by "|"). */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(text(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = text(((ViewGroup) view).getChildAt(i));
            sb.append(sb.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return sb.toString();
    }

    /** What a pull up to the list's end does: its refresh listener's onPullUpToRefresh. */
    @SuppressWarnings("unchecked")
    static void pullUp(PullToRefreshListView list) throws Exception {
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list)).onPullUpToRefresh(list);
    }

    /** What a pull down at the list's top does: its refresh listener's onPullDownToRefresh. */
    @SuppressWarnings("unchecked")
    static void pullDown(PullToRefreshListView list) throws Exception {
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list)).onPullDownToRefresh(list);
    }

}
