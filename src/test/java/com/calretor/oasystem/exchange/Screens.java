package com.calretor.oasystem.exchange;

import static com.calretor.oasystem.OaTestSupport.open;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps the exchange tests share: opening screens as the app opens them and reading what they show. */
final class Screens {

    private Screens() {
    }

    static Intent intent(Class<?> screen, String id, boolean inFile) {
        return new Intent().setClassName("com.calretor.oasystem", screen.getName())
                .putExtra("identification", id).putExtra("inFile", inFile).putExtra("type", 1);
    }

    /** Opens the screen the activity started last, with the intent it started it with. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** The texts of each row of the list (without a pull-to-refresh header), once it has count rows and the loading dialog is gone. */
    static List<String> rows(ListView list, int count) throws Exception {
        Adapter adapter = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        OaTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && adapter.getCount() == count
                && !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Pulls the list down (reload) or up (next page) as a finger would. */
    @SuppressWarnings("unchecked")
    static void pull(PullToRefreshListView list, boolean up) throws Exception {
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field.get(list);
        if (up) {
            listener.onPullUpToRefresh(list);
        } else {
            listener.onPullDownToRefresh(list);
        }
    }

    /** The texts of the view's TextViews, the empty ones left out, joined by |. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            sb.append(sb.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return sb.toString();
    }

    /** Types the text into the latest dialog's EditText and presses the button. */
    static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((TextView) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
    }

    /** Waits for the toast with the text. */
    static void toast(String text) throws Exception {
        OaTestSupport.waitFor(() -> text.equals(OaTestSupport.toastText()));
    }
}
