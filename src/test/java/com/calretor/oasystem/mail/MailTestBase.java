package com.calretor.oasystem.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OaTestSupport;
import com.calretor.oasystem.R;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.network.NetworkProcessor;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The mail tests' signed-in user (zhangsan) and ways to drive the screens. */
abstract class MailTestBase extends OaTestSupport {

    @Before
    public void signInWithStorage() throws Exception {
        OaTestSupport.signIn("zhangsan", "123456");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Waits until the app's worker threads have no call left to make. */
    static void settle() throws Exception {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(NetworkProcessor.getImageProcessor(), "mExecutorService");
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    static NavigationLayout nav(Activity screen) {
        return (NavigationLayout) screen.findViewById(R.id.navLayout);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Row i of a list (a pull-to-refresh list counts its header row first). */
    static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String rowText(AdapterView<?> list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /** The background colour of an inbox row (gred marks it unread). */
    static int background(ListView list, int i) {
        return ((ColorDrawable) row(list, i).findViewById(R.id.rlayout).getBackground()).getColor();
    }

    static ListView pullList(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.lvDowork)).getRefreshableView();
    }

    /** Number of rows of a pull-to-refresh list, without its header and footer. */
    static int pullRows(Activity screen) {
        return pullList(screen).getAdapter().getCount() - 2;
    }

    static void pullUp(Activity screen) {
        PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.lvDowork);
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(list, "mOnRefreshListener2").onPullUpToRefresh(list);
    }
}
