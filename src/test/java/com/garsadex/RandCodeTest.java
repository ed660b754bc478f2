/*
 * Fails the password login three times, pressing the negative button on each note, then checks
 * that the next login opens RandCodeActivity with an image. codeScreen logs in and waits for that
 * image. send types a code, presses OK and hands the result back to the launcher. The gateway's
 * randCodes map, keyed by client address, holds the code it expects.
 */
package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.RandCodeActivity;
import com.garsadex.ssl.vpn.common.Values;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the failure notes that ask for it, the graphic code is shown, refreshed and sent with the password. */
@RunWith(RobolectricTestRunner.class)
public class RandCodeTest extends Sdk {

    /** Signs in with the right password and waits for the graphic code screen's image. */
    private static RandCodeActivity codeScreen(EasyappUtil a) throws Exception {
        login(a, "alice", "alice-pass");
        RandCodeActivity r = started(a, RandCodeActivity.class).get();
        waitFor(() -> find(r.getWindow().getDecorView(), ImageView.class).get(0).getDrawable() != null);
        return r;
    }

    private static void send(EasyappUtil a, RandCodeActivity r, String code) {
        find(r.getWindow().getDecorView(), EditText.class).get(0).setText(code);
        click(r.getWindow().getDecorView(), Values.strings.RAND_CODE_OK_TEXT);
        result(a, r);
    }

    @Test
    public void graphicCodeAfterRepeatedFailures() throws Exception {
        EasyappUtil a = launch();
        for (int i = 1; i <= 3; i++) {
            login(a, "alice", "wrong");
            // The first two failures show the wrong-password note. The third reports the
            // brute-force attempt and asks for the graphic code.
            press(dialog(i < 3 ? "The user name or password is wrong"
                    : "Your address attempted a brute-force login; the graphic code is now needed"), DialogInterface.BUTTON_NEGATIVE);
        }
        RandCodeActivity r = codeScreen(a);
        ImageView image = find(r.getWindow().getDecorView(), ImageView.class).get(0);
        Drawable first = image.getDrawable();
        // The code held before refreshing. If refreshing replaced it on the gateway, this old code
        // is sent; otherwise x is sent. Either way the code is wrong, and the incorrect-or-expired
        // note must follow.
        String replaced = gateway.randCodes.get("127.0.0.1");
        click(r.getWindow().getDecorView(), Values.strings.RAND_CODE_REGET_TIPS);
        waitFor(() -> image.getDrawable() != first);
        send(a, r, replaced.equals(gateway.randCodes.get("127.0.0.1")) ? "x" : replaced);
        press(dialog("The graphic code is incorrect or has expired"), DialogInterface.BUTTON_NEGATIVE);

        // A fresh code screen with the gateway's current code passes, and the sign-in it grants
        // ends in the licence refusal.
        r = codeScreen(a);
        send(a, r, gateway.randCodes.get("127.0.0.1"));
        refusal();
    }
}
