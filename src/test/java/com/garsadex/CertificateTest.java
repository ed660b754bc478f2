/*
 * Drives certificate sign-in and certificate management through the launcher EasyappUtil and the
 * CertManageActivity it opens. One test picks a certificate from Common's certificate folder,
 * types a wrong password and then the right one, and ends at the gateway's licence refusal. The
 * other browses external storage with ImportCertActivity, imports a file and deletes it by long
 * press. Each screen is built separately from the intent its parent started, so results are handed
 * back with result().
 */
package com.garsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsadex.activity.CertManageActivity;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.ImportCertActivity;
import com.garsadex.activity.view.CertAuthView;
import com.garsadex.activity.view.FlatButton;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Certificate login, and importing and deleting certificates. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest extends Sdk {

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted, because the import test copies its certificate into the
        // Download folder of external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the certificate tab and its certificate manager. */
    private static ActivityController<CertManageActivity> manager(EasyappUtil a) throws Exception {
        // The switch text is searched for only after the password form appears, so the launcher
        // has finished starting up.
        first(a, PasswordAuthView.class);
        click(a.getWindow().getDecorView(), Values.strings.SWITCH_CERT_TEXT);
        click(a.getWindow().getDecorView(), Values.strings.CERT_SELECT_TEXT);
        return started(a, CertManageActivity.class);
    }

    @Test
    public void certificateLogin() throws Exception {
        // The certificate is copied before launch, so it is already in the folder the manager
        // lists.
        copyCert("alice.p12", new File(Common.getCertListPath()));
        EasyappUtil a = launch();
        CertManageActivity m = manager(a).get();
        ListView list = first(m, ListView.class);
        // With a null view, the row is chosen only by the position that entry() found among the
        // adapter's items.
        list.performItemClick(null, entry(list, "alice.p12"), 0);
        click(m.getWindow().getDecorView(), Values.strings.CERT_FINISH_TEXT);
        // The wrong password must leave the password-error toast. The second certPassword call
        // types into whichever alert dialog is latest.
        certPassword("wrong");
        assertEquals(Values.strings.CERT_PASSWORD_ERROR_TEXT, ShadowToast.getTextOfLatestToast());
        certPassword("alice-cert");
        // Hands the manager's finish result to the launcher, which then shows the certificate tab
        // checked below.
        result(a, m);
        CertAuthView tab = first(a, CertAuthView.class);
        // The tab's first FlatButton starts the certificate login. The sign-in the gateway grants
        // ends in the licence refusal.
        find(tab, FlatButton.class).get(0).performClick();
        refusal();
    }

    @Test
    public void importFromStorageAndDeleteByLongPress() throws Exception {
        // Puts the file in external storage's Download folder, which the browser reaches as a
        // folder entry.
        copyCert("frank.p12", new File(Environment.getExternalStorageDirectory(), "Download"));
        EasyappUtil a = launch();
        ActivityController<CertManageActivity> controller = manager(a);
        CertManageActivity m = controller.get();
        click(m.getWindow().getDecorView(), Values.strings.CERT_IMPORT_TEXT);
        ImportCertActivity browser = started(m, ImportCertActivity.class).get();
        ListView files = first(browser, ListView.class);
        // The list is looked up again after the Download folder is opened, because its items are
        // now that folder's files.
        files.performItemClick(null, entry(files, "Download"), 0);
        files.performItemClick(null, entry(files, "frank.p12"), 0);
        result(m, browser);
        // Pausing and resuming the manager after the import result lets it list the newly copied
        // file.
        controller.pause().resume();
        File imported = new File(Common.getCertListPath(), "frank.p12");
        assertTrue(imported.isFile());

        ListView list = first(m, ListView.class);
        // Runs the main looper for 100 ms, so delayed list work finishes and getChildAt has row
        // views to return.
        later(100);
        View row = list.getChildAt(entry(list, "frank.p12"));
        // The long-click listener is called directly with the row and its position. The row's
        // first ImageView is then clicked to delete.
        list.getOnItemLongClickListener().onItemLongClick(list, row, entry(list, "frank.p12"), 0);
        find(row, ImageView.class).get(0).performClick();
        // Deleting removes the file and, since it was the only certificate, leaves the adapter
        // empty.
        assertFalse(imported.exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
