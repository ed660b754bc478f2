/*
 * Runs the sign-in screens in an extra-large landscape configuration, where the graphic code,
 * second password and certificate steps appear as dialogs over the launcher instead of separate
 * activities. The tests cover three wrong logins leading to a graphic code, a correct second
 * password, and importing a certificate from the Download folder and logging in with it. Each ends
 * at refusal(), like the phone-sized tests.
 */
package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsadex.activity.CertManageDialog;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.NextPassAuthDialog;
import com.garsadex.activity.RandCodeDialog;
import com.garsadex.activity.view.CertAuthView;
import com.garsadex.activity.view.FlatButton;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** On a tablet, where the screens are dialogs over the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest extends Sdk {

    @Test
    public void graphicCodeDialog() throws Exception {
        EasyappUtil a = launch();
        // The first two wrong logins give the usual error, and the third reports a brute-force
        // attempt and turns on the graphic code.
        for (int i = 1; i <= 3; i++) {
            login(a, "alice", "wrong");
            press(dialog(i < 3 ? "The user name or password is wrong"
                    : "Your address attempted a brute-force login; the graphic code is now needed"), DialogInterface.BUTTON_NEGATIVE);
        }
        login(a, "alice", "alice-pass");
        RandCodeDialog d = shown(RandCodeDialog.class);
        // The code image is loaded asynchronously, so the test waits for the ImageView to get its
        // drawable before reading the code.
        waitFor(() -> find(d.getWindow().getDecorView(), ImageView.class).get(0).getDrawable() != null);
        // The gateway keys its graphic codes by the client address, here the loopback address.
        find(d.getWindow().getDecorView(), EditText.class).get(0).setText(gateway.randCodes.get("127.0.0.1"));
        click(d.getWindow().getDecorView(), Values.strings.RAND_CODE_OK_TEXT);
        refusal();
    }

    @Test
    public void secondPasswordDialog() throws Exception {
        EasyappUtil a = launch();
        login(a, "bob", "bob-pass");
        NextPassAuthDialog d = shown(NextPassAuthDialog.class);
        List<EditText> fields = find(d.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("bob");
        fields.get(1).setText("bob-second");
        click(d.getWindow().getDecorView(), Values.strings.CERT_FINISH_TEXT);
        refusal();
    }

    @Test
    public void certificateDialogImportsAndLogsIn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        copyCert("alice.p12", new File(Environment.getExternalStorageDirectory(), "Download"));
        EasyappUtil a = launch();
        first(a, PasswordAuthView.class);
        click(a.getWindow().getDecorView(), Values.strings.SWITCH_CERT_TEXT);
        click(a.getWindow().getDecorView(), Values.strings.CERT_SELECT_TEXT);
        CertManageDialog d = shown(CertManageDialog.class);
        click(d.getWindow().getDecorView(), Values.strings.CERT_IMPORT_TEXT);
        // The second ListView in the dialog is the file browser opened by the import button, and
        // the first is the certificate list.
        ListView files = find(d.getWindow().getDecorView(), ListView.class).get(1);
        // Browsing goes into the Download folder first, then picks the certificate file inside it.
        files.performItemClick(null, entry(files, "Download"), 0);
        files.performItemClick(null, entry(files, "alice.p12"), 0);
        click(d.getWindow().getDecorView(), Values.strings.CERT_FINISH_TEXT);
        certPassword("alice-cert");
        // After the certificate password is entered, the first FlatButton in the certificate view
        // starts the login.
        find(first(a, CertAuthView.class), FlatButton.class).get(0).performClick();
        refusal();
    }
}
