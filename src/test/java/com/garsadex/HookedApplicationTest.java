/*
 * Checks what the hooked application does when the process starts. startWith writes vpn_info.xml
 * entries through Sdk.config and attaches a new OASystemAppliction by reflection, as the system
 * does. download simulates a finished DownloadManager download of known bytes, and changed reports
 * whether those bytes were rewritten, which shows which files the crypto rules encrypt. The last
 * test puts multi-dex meta-data into the package info. It checks that the launcher starts the
 * named activity and that onCreate hands the process to the named application.
 */
package com.garsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.activity.ActivityLogin;
import com.calretor.oasystem.appliction.MyApplication;
import com.garsadex.activity.EasyappUtil;
import com.garsadex.activity.view.PasswordAuthView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What HookedApplication sets up when the process starts (file encryption, multi-dex injection). */
@RunWith(RobolectricTestRunner.class)
public class HookedApplicationTest extends Sdk {
    /**
     * Every simulated download holds these bytes, so any other content afterwards means the file
     * was encrypted.
     */
    private static final byte[] TEXT = "Quarterly report".getBytes();

    /** Starts the process's application again, as the host does, with the vpn_info.xml entries given (key, value, ...). */
    private static OASystemAppliction startWith(String... entries) throws Exception {
        // With no entries, no extra config asset is added, and the application reads the
        // vpn_info.xml it already has.
        if (entries.length > 0) {
            config(entries);
        }
        OASystemAppliction app = new OASystemAppliction();
        // attachBaseContext is protected on ContextWrapper, so it is reached by reflection.
        // Invoking it runs the application's attach-time set-up.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        return app;
    }

    /** A file DownloadManager has finished, announced as it does. */
    private static File download(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), TEXT);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Only the request is recorded, with the already-written file as its destination. The
        // local URL is never fetched.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + name)).setDestinationUri(Uri.fromFile(file)));
        // The request is marked successful before the completion broadcast, so a receiver querying
        // this id finds it done.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the main looper deliver the broadcast before the caller reads the file.
        later(0);
        return file;
    }

    private static boolean changed(File file) throws Exception {
        return !Arrays.equals(TEXT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsFinishedAfterTheLoginScreenAreEncrypted() throws Exception {
        startWith("file_crypto_enable", "1", "file_crypto_rules", "*.log");
        // The launcher is set up and destroyed first, so only downloads finished after the login
        // screen are checked.
        Robolectric.buildActivity(EasyappUtil.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().destroy();
        // With only *.log in file_crypto_rules, report.txt is rewritten and trace.log is not, so
        // these rules name the files to leave plain.
        assertTrue(changed(download("report.txt")));
        assertFalse(changed(download("trace.log")));
    }

    @Test
    public void docRulesChooseTheFilesAndBitOneSkipsTheVpnLogin() throws Exception {
        // Here file_doc_rules *.doc;*.pdf name the files to encrypt: minutes.doc is rewritten and
        // notes.txt is not. The launcher also finishes at once without a password form and starts
        // ActivityLogin.
        startWith("file_crypto_enable", "3", "file_crypto_mode", "1", "file_doc_rules", "*.doc;*.pdf");
        EasyappUtil a = launch();
        assertTrue(a.isFinishing());
        assertTrue(find(a.getWindow().getDecorView(), PasswordAuthView.class).isEmpty());
        started(a, ActivityLogin.class);
        assertTrue(changed(download("minutes.doc")));
        assertFalse(changed(download("notes.txt")));
    }

    @Test
    public void multiDexInjectionHandsOverToTheNamedApplication() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("com.garsadex.easyapp.application", MyApplication.class.getName());
        meta.putString("com.garsadex.easyapp.launcher", ActivityLogin.class.getName());
        // The meta-data goes on the package info that Robolectric's package manager returns, where
        // the application and launcher class names are looked up.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
        option("file_crypto_enable", "2");
        // The launcher must start the named launcher activity with the launcher category and
        // FLAG_ACTIVITY_NEW_TASK as its only flag.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());

        // After re-attaching with no entries and calling onCreate, the base context's application
        // must be MyApplication. It shares the same base context and is ActivityThread's current
        // application.
        OASystemAppliction hooked = startWith();
        hooked.onCreate();
        Application original = (Application) hooked.getBaseContext().getApplicationContext();
        assertTrue(original instanceof MyApplication);
        assertSame(hooked.getBaseContext(), original.getBaseContext());
        assertSame(original, ActivityThread.currentApplication());
    }
}
