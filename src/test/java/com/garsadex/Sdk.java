package com.garsadex;

import static com.calretor.oasystem.OaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.activity.ActivityLogin;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.FlatButton;
import com.garsadex.activity.view.PasswordAuthView;
import com.garsadex.activitylock.ActivityMonitor;
import com.garsadex.activitylock.LockActivity;
import com.garsadex.activitylock.LockConfigManager;
import com.garsadex.activitylock.LockConfigManager.LockConfig;
import com.garsadex.activitylock.LockUtils;
import com.garsadex.activitylock.view.LockPatternView;
import com.garsadex.auth.AuthManager;
import com.garsadex.classloaderhook.HookedApplication;
import com.garsadex.inject.InjectManager;
import com.garsadex.ssl.config.GlobalConfig;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.easyapp.GarsadexNbAuth;
import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.PublicKeyEntery;
import com.garsadex.ssl.vpn.common.GlobalSetting;
import com.garsadex.ssl.vpn.common.Values;
import com.garsadex.sso.CustomValue;
import com.garsadex.sso.SSOConfig;
import com.garsadex.sso.SSOMonitor;
import com.garsadex.work.WorkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the SDK tests share: the gateway stand-in (a fresh one for each test of a subclass), the
 * launcher, finding views and dialogs.
 */
abstract class Sdk {
    static Gateway gateway;

    @Before
    public void gatewayUp() throws Exception {
        startGateway();
    }

    @After
    public void gatewayDown() throws Exception {
        stop();
    }

    /** A fresh gateway on a free port, named by vpn_addr (a direct https address). */
    static Gateway startGateway() throws Exception {
        reset();
        gateway = Gateway.start(0);
        option("vpn_addr", "https://127.0.0.1:" + gateway.getPort());
        return gateway;
    }

    /** Stops the gateway and forgets what the SDK keeps for the process (see reset). */
    static void stop() throws Exception {
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
        reset();
    }

    /** Forgets what the SDK keeps for the process: settings, the engine's login, the singletons bound to an earlier test's app. */
    private static void reset() throws Exception {
        ((Map<?, ?>) get(GlobalSetting.getInstance(), "mSettings")).clear();
        set(EasyappUtil.class, "sNetworkType", 0);
        set(EasyappUtil.class, "sPatternLockBusy", false);
        set(EasyappUtil.class, "sReceiver", null);
        set(LockActivity.class, "sSessionValid", true);
        GarsadexNbAuth.getInstance().vpnSuccessLogout();
        AuthManager.getInstance().clearAuthResultListener();
        LockConfigManager lock = LockConfigManager.getInstance();
        lock.stopRecordSessionState();
        lock.clear();
        set(lock, "mInited", false);
        ActivityMonitor monitor = ActivityMonitor.getInstance();
        for (String flag : new String[] {"mInited", "mProtectorEnabled", "mInBackground", "mScreenOff"}) {
            set(monitor, flag, false);
        }
        ((List<?>) get(monitor, "mProtectedList")).clear();
        ((List<?>) get(monitor, "mActivityStack")).clear();
        set(monitor, "mForegroundActivity", new WeakReference<Activity>(null));
        monitor.setAppSwitchEventListener(LockUtils.getInstance());
        monitor.setActivityLifecycleListener(LockUtils.getInstance());
        LockUtils.getInstance().pause();
        set(LockUtils.getInstance(), "mLocking", false);
        SSOMonitor.getInstance().switchRunMode(SSOMonitor.RUN_MODE_NONE);
        set(SSOMonitor.getInstance(), "mInited", false);
        set(SSOConfig.class, "mSSOEnable", false);
        ((Map<?, ?>) get(CustomValue.getInstance(), "mValues")).clear();
        set(WorkConfig.class, "mContext", null);
        set(WorkConfig.class, "mInWork", false);
        set(InjectManager.getInstance(), "mInited", false);
        set(InjectManager.getInstance(), "mInjectSolution", InjectManager.SOLUTION_TRADITIONAL);
        GlobalConfig.put(GlobalConfig.KEY_ENABLE_FILE_CRYPTO, false);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a field of an object (or a static one, given the class). */
    private static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /** Puts a vpn_info.xml with these entries (key, value, ...) before the app's own asset, encrypted with the app's key as the SDK reads it. */
    static void config(String... entries) throws Exception {
        StringBuilder xml = new StringBuilder("<vpn_info>");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append('<').append(entries[i]).append('>').append(entries[i + 1]).append("</").append(entries[i]).append('>');
        }
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "config" + System.nanoTime() + ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/vpn_info.xml"));
        zip.write(Common.encrypt(xml.append("</vpn_info>").toString().getBytes("UTF-8"), PublicKeyEntery.getCryptKey(app)));
        zip.close();
        app.getAssets().addAssetPath(apk.getPath());
    }

    /** Draws a pattern (letters A-I, row by row) on the screen's gesture pad with one finger. */
    static void draw(Activity a, String pattern) throws Exception {
        LockPatternView pad = first(a, LockPatternView.class);
        waitFor(() -> pad.getWidth() > 0);
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        for (int i = 0; i <= pattern.length(); i++) {
            int n = pattern.charAt(Math.min(i, pattern.length() - 1)) - 'A';
            float x = (pad.getWidth() - 3 * cell) / 2 + cell * (n % 3 + 0.5f);
            float y = (pad.getHeight() - 3 * cell) / 2 + cell * (n / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < pattern.length() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    /**
     * The state a successful login leaves with the gesture lock on: the user's session at the gateway
     * and in the session file, the pattern saved through LockConfigManager with the session's last
     * access (s) and validity.
     */
    static void lockedSession(String user, String pattern, long lastAccess) throws Exception {
        option("pattern_lock", "1");
        sharedSession(gateway.openSession(user));
        LockConfigManager lock = LockConfigManager.getInstance();
        lock.init(RuntimeEnvironment.getApplication(), "127.0.0.1", true, GarsadexNbAuth.getInstance());
        lock.put(LockConfig.KEY_PASSWORD, pattern);
        lock.put(LockConfig.KEY_AUTH_FAIL_TIMES, "0");
        lock.put(LockConfig.KEY_RES_LAST_ACCESS_TIME, Long.toString(lastAccess));
        lock.put(LockConfig.KEY_RES_VALIDITY_PERIOD, "1800");
        lock.save();
    }

    /** Unlocks the app started on that state: the SDK logs in again on the shared session and opens ActivityLogin. */
    static ActivityController<ActivityLogin> unlock(EasyappUtil a, String pattern) throws Exception {
        LockActivity lock = started(a, LockActivity.class).get();
        draw(lock, pattern);
        result(a, lock);
        waitFor(() -> GarsadexNbAuth.getInstance().isVpnLogin());
        return started(a, ActivityLogin.class);
    }

    /** Whether a view of the screen shows this text. */
    static boolean shows(Activity a, String text) {
        for (TextView v : find(a.getWindow().getDecorView(), TextView.class)) {
            if (text.equals(v.getText().toString()) && v.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Sets an entry of the options the SDK read from vpn_info.xml. */
    static void option(String key, String value) {
        HookedApplication.getInstance().options.put(key, value);
    }

    static EasyappUtil launch() {
        return Robolectric.buildActivity(EasyappUtil.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static <T extends View> T first(Activity a, Class<T> type) throws Exception {
        waitFor(() -> !find(a.getWindow().getDecorView(), type).isEmpty());
        return find(a.getWindow().getDecorView(), type).get(0);
    }

    /** Clicks the view showing this text. */
    static void click(View root, String text) {
        for (TextView v : find(root, TextView.class)) {
            if (text.equals(v.getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The activity the launcher (or another screen) started last, created and resumed. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands the result the activity finished with to the one that started it. */
    static void result(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The position of the list entry (a file, or a name and its file) whose path ends in /name. */
    static int entry(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if ((item instanceof Pair ? ((Pair<?, ?>) item).second : item).toString().endsWith("/" + name)) {
                return i;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Copies a certificate of the gateway's data (stubs/gateway) into a folder. */
    static File copyCert(String name, File dir) throws Exception {
        dir.mkdirs();
        File to = new File(dir, name);
        Files.copy(new File("stubs/gateway", name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** Types into the field of the latest alert dialog (CertCodeDialog's password, SSOVerifyCode's code) and presses OK. */
    static void certPassword(String password) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), EditText.class).get(0).setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the login form, fills it in and presses Login. */
    static void login(Activity a, String name, String password) throws Exception {
        PasswordAuthView form = first(a, PasswordAuthView.class);
        form.setUserName(name);
        form.setPassword(password);
        find(form, FlatButton.class).get(0).performClick();
    }

    /** The session file the engine reads for a shared login (type 10), holding the TWFID as it writes it. */
    static File sharedSession(String twfid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : app.getFilesDir();
        File file = new File(new File(dir, ".easyapp_directory"),
                GarsadexAuthForward.generateFileName("127.0.0.1", PublicKeyEntery.getPublicKey(app)));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(Common.encrypt(twfid.getBytes("UTF-8"), PublicKeyEntery.getCryptKey(app)));
        out.close();
        return file;
    }

    /** Waits for a dialog of the type to show and returns the latest one. */
    static <T extends Dialog> T shown(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Types the code into a second-step dialog (SMS, token, challenge) and presses OK. */
    static void submit(Dialog d, String code) {
        find(d.getWindow().getDecorView(), EditText.class).get(0).setText(code);
        click(d.getWindow().getDecorView(), Values.strings.SMS_AUTH_OK);
    }

    /** Waits for the alert dialog with this message. */
    static AlertDialog dialog(String message) throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The licence refusal that ends every sign-in the gateway grants (getEnableMam() 0, no inject date). */
    static AlertDialog refusal() throws Exception {
        return dialog(Values.strings.MSG_NOTIFY_SERVER_UPTODATE);
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void cancel(AlertDialog d) {
        press(d, DialogInterface.BUTTON_NEGATIVE);
    }

    /** Waits until the gateway holds no session and the engine's answers to the logout have reached the screen. */
    static void loggedOut() throws Exception {
        waitFor(() -> gateway.sessions.isEmpty());
        ((ExecutorService) get(GarsadexNbAuth.getInstance(), "mWorker")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (for delayed messages). */
    static boolean later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }
}
