/*
 * Base activity for the SDK's login screens. On creation it registers with ActivityMonitor and
 * sets a light theme; on finish or destroy it unregisters and closes its dialogs. It holds at most
 * one progress dialog and one failure dialog, dismissing each before replacing or clearing it. A
 * failure dialog's type code, 0 to 9, picks button labels from two parallel tables, and button
 * presses go to a FailureDialogCallback. Subclasses set mAuth, which the password-policy dialog
 * uses to log out.
 */
package com.garsadex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garsadex.activity.view.UIHelper;
import com.garsadex.activitylock.ActivityMonitor;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

/** SDK Activity基类，实现了Activity的通用逻辑 */
public class BaseAuthActivity extends Activity {
    private static final String TAG = "EasyApp.BaseAuthActivity";

    /**
     * Null here; a subclass must assign it before showPolicyDialog's cancel path runs.
     */
    protected IGarsadexAuth mAuth = null;
    protected ActivityMonitor mActivityMonitor = null;
    private Dialog mProgressDialog = null;
    private Dialog mFailureDialog = null;

    /** 失败提示框类型定义 */
    public static final int DLG_OK = 0;
    /**
     * Codes 0 to 9 index the button tables in showFailureDialog. Types below DLG_BACK_OK (3) get
     * only a negative button.
     */
    public static final int DLG_EXIT = 1;
    public static final int DLG_RELOGIN = 2;
    public static final int DLG_BACK_OK = 3;
    public static final int DLG_EXIT_OK = 4;
    public static final int DLG_BACK_RETRY = 5;
    public static final int DLG_EXIT_RETRY = 6;
    public static final int DLG_CANCEL_OK = 7;
    public static final int DLG_CANCEL_RELOGIN = 8;
    public static final int DLG_RELOGIN_OK = 9;

    /** 失败提示框回调 */
    public interface FailureDialogCallback {
        public void onSubmit(int dlgType);

        public void onCancel(int dlgType);
    }

    /** 失败提示框回调，为了接口中不用实现所有函数，用这个基类实现 */
    public static class FailureDialogCallbackAdapter implements FailureDialogCallback {

        @Override
        public void onSubmit(int dlgType) {
        }

        @Override
        public void onCancel(int dlgType) {
        }
    }

    protected void showProgressDialog(String title, String message) {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(this, title, message);
    }

    protected void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    protected void showFailureDialog(final int dlgType, String title, String message, final FailureDialogCallback callback) {
        // Values outside 0..9 would index past the ten-entry tables, so nothing is shown.
        if(dlgType < DLG_OK || dlgType > DLG_RELOGIN_OK) {
            return; // 非法的dlgType直接返回，不显示
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 提示框标题
        builder.setTitle(title);
        // 提示框内容
        builder.setMessage(message);
        // Turns off cancelling by back key and outside touch; the key listener below brings back
        // the back key as an explicit cancel.
        builder.setCancelable(false);

        // 提示框按钮
        String[] backTexts = {
            Values.strings.OK_TEXT, Values.strings.EXIT_TEXT, Values.strings.RELOGIN_TEXT, Values.strings.BACK_TEXT, Values.strings.EXIT_TEXT, Values.strings.BACK_TEXT, Values.strings.EXIT_TEXT, Values.strings.CANCEL_TEXT, Values.strings.CANCEL_TEXT, null};
        // Both tables have one entry per type. For example, DLG_EXIT_RETRY (6) puts EXIT on the
        // negative button and RETRY on the positive one. DLG_RELOGIN_OK (9) has no negative label,
        // so only RELOGIN shows.
        String[] okTexts = {
            null, null, null, Values.strings.OK_TEXT, Values.strings.OK_TEXT, Values.strings.RETRY_TEXT, Values.strings.RETRY_TEXT, Values.strings.OK_TEXT, Values.strings.RELOGIN_TEXT, Values.strings.RELOGIN_TEXT};

        if(backTexts[dlgType] != null) {
            builder.setNegativeButton(backTexts[dlgType], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The button cancels instead of dismissing, so the press goes through the
                    // cancel listener and ends in callback.onCancel.
                    dialog.cancel();
                }
            });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if(callback != null) {
                    callback.onCancel(dlgType);
                }
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_BACK == keyCode) {
                    dlg.cancel();
                }
                return false;
            }
        });

        // Types 3 to 9 add the positive button. Pressing it closes the dialog and calls onSubmit,
        // not onCancel.
        if(dlgType >= DLG_BACK_OK) {
            builder.setPositiveButton(okTexts[dlgType], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(callback != null) {
                        callback.onSubmit(dlgType);
                    }
                }
            });
        }
        mFailureDialog = builder.show();
    }

    protected boolean isShowingDialog() {
        if((mProgressDialog != null && mProgressDialog.isShowing()) || (mFailureDialog != null && mFailureDialog.isShowing())) {
            return true;
        }
        return false;

    }

    protected void hideFailureDialog() {
        if(mFailureDialog != null && mFailureDialog.isShowing()) {
            mFailureDialog.dismiss();
        }
        mFailureDialog = null;
    }

    /**
     * Maps server notes to a code by the first match: 4 for the forced password-change page path,
     * 1 for the brute-force captcha message, 2 for a wrong or expired captcha, and 0 otherwise.
     * notes must be non-null. Text containing both the page path and "brute-force" gives 4,
     * because that test runs first.
     */
    protected int getNotesType(String notes) {
        int type = 0;
        if(notes.contains("/por/perinfo.csp")) // 强制修改密码时会返回
            type = 4;
        else if(notes.contains("ip地址尝试暴破登录，启用图形校验码") || notes.contains("brute-force")) // ip地址尝试暴破登陆，强制输入验证码
            type = 1;
        else if(notes.contains("校验码错误或校验码已过期") || notes.contains("incorrect or has expired")) // 验证码错误或者验证码已过期，重新显示验证码
            type = 2;
        return type;
    }

    /** 密码强制修改提示框 */
    protected void showPolicyDialog(final String notes) {
        Log.forEvent(6912, "password is illegal");
        showFailureDialog(DLG_CANCEL_OK, Values.strings.LOGIN_FAILURE_TITLE, Values.strings.POLICY_PWD_WARNING, new FailureDialogCallback() {
            @Override
            public void onSubmit(int dlgType) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The URL runs from the first "http" to the end of notes. If there is no "http",
                // pressing the button only closes the dialog.
                int pos = notes.indexOf("http");
                if(pos < 0) {
                    return;
                }
                String url = notes.substring(pos);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                startActivity(intent);
            }

            @Override
            public void onCancel(int dlgType) {
                // Cancel shows a logout progress dialog and asks mAuth to log out; nothing here
                // hides that dialog.
                showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGOUT_TEXT);
                mAuth.vpnLogout();
            }
        });
    }

    /** Activity生命周期 */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityMonitor = ActivityMonitor.getInstance();
        // Removal happens in both finish and onDestroy, so the activity is removed even when it is
        // destroyed without finish.
        mActivityMonitor.addToProtectedList(this);

        // 根据系统版本显式设置浅色主题
        if(Build.VERSION.SDK_INT >= 11) {
            // Holo themes exist only from API 11; older systems get the plain light theme.
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            setTheme(android.R.style.Theme_Light);
        }
    }

    @Override
    public void finish() {
        mActivityMonitor.delFromProtectedList(this);
        // finish hides only the progress dialog; onDestroy closes the failure dialog.
        hideProgressDialog();

        super.finish();
    }

    @Override
    protected void onDestroy() {
        mActivityMonitor.delFromProtectedList(this);
        hideProgressDialog();
        hideFailureDialog();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying REORDER_TO_FRONT bring this task to the foreground.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.debug(TAG, "onConfigurationChanged");
        // UIHelper is set up again with this activity on each configuration change, such as
        // rotation, before the base handler runs.
        UIHelper.init(this);
        super.onConfigurationChanged(newConfig);
    }
}
