/*
 * Tests how the launcher chooses the gateway port from vpn_addr. The choice is read back from
 * GlobalSetting's Settings_SelectedVpnPort once the password form appears. Sdk sets vpn_addr to a
 * direct https address of the test gateway. The tests here replace it with a lines page or a page
 * without lines, or stop the gateway to get the connect-failure dialog.
 */
package com.garsadex;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Values;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher picks the gateway line from vpn_addr (LineHandler, WebAgentHandler, MultiLineHandler). */
@RunWith(RobolectricTestRunner.class)
public class LineSelectionTest extends Sdk {

    private static Object chosenPort() {
        // Null default, so the assertions fail if no port was ever selected.
        return GlobalSetting.getInstance().get("Settings_SelectedVpnPort", null);
    }

    @Test
    public void directHttpsAddressIsTakenAsTheLine() throws Exception {
        EasyappUtil a = launch();
        first(a, PasswordAuthView.class);
        assertEquals(gateway.getPort(), chosenPort());
    }

    @Test
    public void linePageLinesAreProbedAndTheOneThatAnswersWins() throws Exception {
        // the page lists a dead line first, then this gateway; it is fetched over http, then https
        option("vpn_addr", "127.0.0.1:" + gateway.getPort() + "/lines");
        EasyappUtil a = launch();
        first(a, PasswordAuthView.class);
        assertEquals(gateway.getPort(), chosenPort());
    }

    @Test
    public void pageWithoutLinesFailsToConnect() throws Exception {
        option("vpn_addr", "127.0.0.1:" + gateway.getPort() + "/");
        launch();
        dialog(Values.strings.CONNECT_FAILURE_TEXT);
    }

    @Test
    public void failingAddressShowsConnectFailedAndTryAgainSelectsAgain() throws Exception {
        int port = gateway.getPort();
        // The gateway is stopped before launch so the first selection fails. It is restarted on
        // the same port before the positive button is pressed, so the second selection reaches it.
        gateway.stop();
        EasyappUtil a = launch();
        dialog(Values.strings.CONNECT_FAILURE_TEXT);
        gateway = Gateway.start(port);
        press(dialog(Values.strings.CONNECT_FAILURE_TEXT), DialogInterface.BUTTON_POSITIVE);
        first(a, PasswordAuthView.class);
        assertEquals(port, chosenPort());
    }
}
