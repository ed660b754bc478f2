package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.calretor.oasystem.activity.ActivityLogin;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.PasswordAuthView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With lancheck on, a reachable lancheckaddr:lancheckport starts the app without the VPN. */
@RunWith(RobolectricTestRunner.class)
public class LanCheckTest extends Sdk {

    @Before
    public void setUp() throws Exception {
        option("lancheck", "1");
        option("lancheckaddr", "127.0.0.1");
    }

    @Test
    public void reachableIntranetStartsTheAppWithoutTheVpn() throws Exception {
        // Port 0 takes any free port. The socket stays open until after the check, so connections
        // to it succeed.
        ServerSocket intranet = new ServerSocket(0);
        option("lancheckport", String.valueOf(intranet.getLocalPort()));
        EasyappUtil a = launch();
        // later(100) advances the main looper on each poll and always returns true, so the wait
        // depends only on isFinishing.
        waitFor(() -> later(100) && a.isFinishing());
        assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        intranet.close();
    }

    @Test
    public void unreachableIntranetGoesOnWithTheVpnLogin() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        option("lancheckport", String.valueOf(closed.getLocalPort()));
        // Closing before launch leaves a port nobody listens on, so the reachability check fails.
        closed.close();
        EasyappUtil a = launch();
        waitFor(() -> later(100) && !find(a.getWindow().getDecorView(), PasswordAuthView.class).isEmpty());
    }
}
