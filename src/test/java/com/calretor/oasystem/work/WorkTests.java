package com.calretor.oasystem.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/** What the work tests share: opening screens, reading and tapping their lists. */
final class WorkTests {

    private WorkTests() {
    }

    /** The intent of the screen the activity started last, which must be the one given. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        return intent;
    }

    /** Each row's text views joined by " | ", as the adapter draws them. */
    static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.tvTitle) != null || row.findViewById(R.id.tvName) != null
                    || row.findViewById(R.id.tvIndex) != null || row.findViewById(R.id.tvChildName) != null) {
                rows.add(texts(row));
            }
        }
        return rows;
    }

    static List<String> rows(Activity a, int listId) {
        View v = a.findViewById(listId);
        return rows(v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (AbsListView) v);
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            String t = texts(((android.view.ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) {
                s.append(s.length() > 0 ? " | " : "").append(t);
            }
        }
        return s.toString();
    }

    /** Taps a row of a list (a pull-to-refresh list counts its header as row 0). */
    static void tap(Activity a, int listId, int position) {
        View v = a.findViewById(listId);
        AdapterView<?> list = v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (AdapterView<?>) v;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** What letting go of a pull does: down reloads, up loads the next page. */
    @SuppressWarnings("unchecked")
    static void pull(Activity a, boolean down) {
        PullToRefreshListView v = (PullToRefreshListView) a.findViewById(R.id.lvDowork);
        PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(v, "mOnRefreshListener2");
        if (down) {
            l.onPullDownToRefresh(v);
        } else {
            l.onPullUpToRefresh(v);
        }
    }
}
