/*
 * Collects a user name and second password through NextPassAuthView and logs in with them through
 * the auth object taken from AuthManager, first collecting a challenge code from RandCodeActivity
 * when one is needed. Confirming stores the credentials and then either logs in at once or
 * launches RandCodeActivity with request code 2, logging in from onActivityResult when it returns.
 * Login outcomes arrive at AUTH_RESULT_LISTENER, which hides the progress dialog that doLogin
 * shows. A failure can switch mNeedRandCode on, so later attempts go through the challenge screen,
 * while cancel, logout and success close the activity through onBack.
 */
package com.garsadex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.activity.delegate.NextPassAuthEvent;
import com.garsadex.activity.view.NextPassAuthView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

/**
 * <ul>
 * <b>二次密码认证的实现</b>
 * <p>
 * <p>
 * 本Activity使用了NextPassAuthView组件，提供了二次密码认证的实现
 */
public class NextPassAuthActivity extends BaseAuthActivity implements NextPassAuthEvent {

    private AuthManager mAuthManager = null; // 可认证类
    private NextPassAuthView mAuthView = null; // 二次密码的认证界面

    private String mUserName = null; // 用户名字符串
    private String mPassword = null; // 密码字符串

    /**
     * Starts false and is only ever set to true, inside onAuthFailed; once true, every later
     * confirmation goes through RandCodeActivity before logging in.
     */
    private boolean mNeedRandCode = false; // 是否需要挑战码
    /**
     * Starts empty and is replaced only by the value RandCodeActivity returns, so doLogin always
     * has a value to pass for the challenge parameter.
     */
    private String mRandCode = ""; // 挑战码



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.setActivityOrientation(this);
        // Android requires window features to be requested before any content is added, so this
        // must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题


        mAuthView = new NextPassAuthView(this);
        mAuthView.setEventListener(this);
        setContentView(mAuthView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // 始终显示软键盘

        mAuthManager = AuthManager.getInstance();
        // mAuth is the inherited field that doLogin and every listener callback use, so it must be
        // set before either can run.
        mAuth = mAuthManager.getGarsadexAuth();

        // The listener stays registered until onBack or onDestroy removes it. The back key, cancel,
        // logout and success all end in onBack.
        mAuthManager.addAuthResultListener(AUTH_RESULT_LISTENER);
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the activity is destroyed without passing through onBack, so the
        // manager does not keep calling into a dead activity.
        mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
        super.onDestroy();
    }


    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>在收到返回键后，执行本方法</b>
     * <li>关闭本Activity</li>
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>在点击返回按钮后，执行本方法</b>
     * <li>移除认证结果监听器</li>
     * <li>关闭本Activity</li>
     */
    @Override
    public void onBack() {
        mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
        finish();
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>在点击确定按钮后，执行本方法</b>
     * <li>需要挑战码时先打开挑战码界面，否则直接登录</li>
     */
    @Override
    public void onFinish(String name, String pass) {
        // Only an empty name is rejected; an empty or null password passes through to the login.
        if (name == null
                || name.length() == 0) {
            Toast.makeText(NextPassAuthActivity.this, Values.strings.NAME_PASS_EMPTY_WARNING, Toast.LENGTH_SHORT).show();
            return;
        }

        mUserName = name;
        mPassword = pass;

        // Uses request code 2, the only code onActivityResult acts on; the name and password stay
        // stored so that onActivityResult can log in with them.
        if (mNeedRandCode) {
            Intent intent = new Intent(this, RandCodeActivity.class);
            startActivityForResult(intent, 2);
        } else {
            doLogin();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as RESULT_CANCELED from the challenge screen's back button, keeps
        // the stored credentials but starts no login.
        if (resultCode == RESULT_OK
                && requestCode == 2) {
            // The key "randcode" matches the extra that RandCodeActivity.onFinish puts into its
            // result Intent.
            mRandCode = data.getExtras().getString("randcode");
            doLogin();
        }
    }


    /**
     * 处理二次密码登录
     */
    private void doLogin() {
        // Every listener callback hides this progress dialog again, whatever the outcome.
        showProgressDialog(Values.strings.PROGRESS_TITLE, Values.strings.PROGRESS_LOGINING_TEXT);

        // 登录参数设置
        mAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", "false");
        mAuth.setLoginParam("NamePasswordAuth.name", mUserName);
        mAuth.setLoginParam("NamePasswordAuth.password", mPassword);
        mAuth.setLoginParam("NamePasswordAuth.svpn_rand_code", mRandCode);
        // All four parameters must be set before this call; its outcome arrives later in
        // AUTH_RESULT_LISTENER, not as a return value.
        mAuth.vpnLogin(1);
    }


    /**
     * 认证结果监听器
     * <p/>
     * 备注：在onBack中，移除掉本监听器。
     */
    private final AuthManager.AuthResultListener AUTH_RESULT_LISTENER = new AuthManager.AuthResultListenerAdapter() {
        @Override
        public boolean onAuthCancel(AuthManager authMan) {
            hideProgressDialog(); // 隐藏进度框
            mAuth.clearLoginInfo(); // 清理登录信息

            onBack();
            return true;
        }

        @Override
        public boolean onAuthLogout(AuthManager authMgr) {
            hideProgressDialog();// 隐藏进度框
            mAuth.clearLoginInfo(); // 清理登录信息

            onBack();
            return true;
        }

        @Override
        public boolean onAuthFailed(int errcode, String errstr, AuthManager authMan) {
            hideProgressDialog(); // 隐藏进度框

            // The number from the inherited getNotesType chooses the handling below; any value
            // other than 4, 2 or 1 only shows the failure dialog.
            int retType = getNotesType(errstr);
            switch (retType) {
            case 4: // 策略提示
                showPolicyDialog(errstr);
                break;

            case 2: // 显示挑战码界面
                // Only the first challenge request opens RandCodeActivity and stops here; its
                // result then re-runs doLogin with the stored name and password.
                if (!mNeedRandCode) {
                    mNeedRandCode = true;
                    Intent intent = new Intent(NextPassAuthActivity.this, RandCodeActivity.class);
                    startActivityForResult(intent, 2);
                    break;
                }
                // When a challenge was already required, control falls through into case 1. For
                // example, a second result of type 2 records the event and then shows the failure
                // dialog.
                mNeedRandCode = true;

            case 1:
                mNeedRandCode = true; //挑战码错误提示，需要显示挑战码
                // Case 1 has no break, so after recording the event it falls into default and the
                // failure dialog is shown as well.
                Log.forEvent(6911, "evil login detected");
                // 不加break
            default:
                // The message comes from mAuth.vpnGeterr(), not from errstr.
                showFailureDialog(DLG_OK, Values.strings.LOGIN_FAILURE_TITLE, mAuth.vpnGeterr(), null);
                break;
            }

            return true;
        }

        @Override
        public boolean onAuthSuccess(int errcode, String errstr, AuthManager authMgr) {
            hideProgressDialog(); // 隐藏进度框
            // Closing through onBack also removes this listener, so no later results reach the
            // finished activity.
            onBack();
            return false;
        }
    };

}
