package com.calretor.oasystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calretor.oasystem.activity.ActivityLogin;
import com.garsadex.activity.EasyappUtil;

import gateway.Gateway;
import oaserver.OaServer;
import workspace.AuthInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): the host's part. Starts the stand-ins, boots the application from the manifest
 * in Robolectric, launches the launcher and prints what the screen shows; then, behind the licence
 * check, does the same from ActivityLogin and signs in with -Doa.user / -Doa.password.
 * Run: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        OaServer server = OaTestSupport.startServer();
        Gateway gateway = Gateway.start(4443); // vpn_info.xml's vpn_addr
        Robolectric.setupContentProvider(AuthInfoProvider.class, AuthInfoProvider.AUTHORITY); // the companion app
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mark();
        EasyappUtil launcher = Robolectric.buildActivity(EasyappUtil.class, launch).setup().get();
        show(launcher);
        launcher.finish(); // as the launcher does when it hands over to the app

        mark();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        show(login);
        ((EditText) login.findViewById(R.id.etUserName)).setText(System.getProperty("oa.user", "zhangsan"));
        ((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("oa.password", "123456"));
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = waitForStart(login);
        if (next != null) {
            mark();
            show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get());
        }
        gateway.stop();
        server.stop();
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        try {
            OaTestSupport.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        } catch (AssertionError nothing) {
            return null;
        }
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static Dialog before;
    private static int toasts;

    /** Notes the dialog and toasts already shown, before a screen opens. */
    private static void mark() {
        before = ShadowDialog.getLatestDialog();
        toasts = ShadowToast.shownToastCount();
    }

    /** Prints the screen's texts, and a new dialog or toast, once the app's calls have settled (2 s). */
    private static void show(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != before && dialog.isShowing()) {
            System.out.println("  --- dialog");
            if (dialog instanceof AlertDialog) {
                System.out.println("    " + Shadows.shadowOf((AlertDialog) dialog).getTitle()
                        + " " + Shadows.shadowOf((AlertDialog) dialog).getMessage());
            }
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("  --- toast " + OaTestSupport.toastText());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "[" + i + "] ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
