package com.calretor.oasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.garsadex.activity.EasyappUtil;
import com.garsadex.classloaderhook.HookedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootsFromTheManifestAndOpensTheLauncher() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof OASystemAppliction);
        // vpn_info.xml is decrypted with the app's key and read into the options
        assertEquals("https://127.0.0.1:4443", HookedApplication.getInstance().options.get("vpn_addr"));
        assertEquals("2", HookedApplication.getInstance().options.get("vpn_logintype"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EasyappUtil launcher = Robolectric.buildActivity(EasyappUtil.class, launch).setup().get();
        OaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        System.out.println("launcher shows " + dialog);
    }
}
