/*
 * A dialog version of the second-password screen that does not log in itself. It checks the name
 * and hands the name and password to the OnLoginListener given to the constructor. It registers
 * AUTH_RESULT_LISTENER when constructed and removes it in onBack, which runs on the view's back
 * action or on a successful authentication. Its size follows the screen's orientation.
 */
package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.activity.delegate.NextPassAuthEvent;
import com.garsadex.activity.view.AuthView;
import com.garsadex.activity.view.NextPassAuthView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.auth.AuthManager;
import com.garsadex.ssl.vpn.common.Values;

/**
 * <ul>
 * <b>二次密码认证的实现</b>
 * <p>
 * <p>
 * 本类继承了Dialog类，封装了NextPassAuthView组件，提供了NBSDK下的二次密码认证的实现方式。
 */
public class NextPassAuthDialog extends Dialog implements NextPassAuthEvent{

    private AuthManager mAuthManager = null; // 可认证类
    private NextPassAuthView mAuthView = null; // 二次密码的认证界面
    /**
     * Called for every submission with a non-empty name; onFinish calls it without a null check,
     * so a non-null callback is required.
     */
    private AuthView.OnLoginListener mCallback = null; // 传递账号和密码的回调对象
    private Context mContext = null;


    /**
     * <ul>
     * <b>二次密码认证对话框</b>
     * <p>
     * <p>
     * 创建对话框并注册认证结果监听器
     */
    public NextPassAuthDialog(Context context, AuthView.OnLoginListener callback) {
        super(context);
        mContext = context;
        this.mCallback = callback;

        getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 无标题
        // Because the dialog is not cancelable, neither the back key nor a touch outside closes
        // it, and it closes only through onBack.
        setCancelable(false);

        mAuthView = new NextPassAuthView(context);
        setContentView(mAuthView);
        mAuthView.setEventListener(this);
        mAuthManager = AuthManager.getInstance();

        // Stays registered until onBack removes it.
        mAuthManager.addAuthResultListener(AUTH_RESULT_LISTENER);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int w = UIHelper.screenWidth();
        int h = UIHelper.screenHeight();
        // Landscape uses 60% by 80% of the screen and portrait uses 90% by 60%. For example, a
        // 1920×1080 screen gives 1152×864, and a 1080×1920 screen gives 972×1152.
        if (w > h) { // 横屏
            params.width = (int) (0.6f * w);
            params.height = (int) (0.8f * h);
        } else { // 竖屏
            params.width = (int) (0.9f * w);
            params.height = (int) (0.6f * h);
        }
        getWindow().setAttributes(params);
        // 始终显示软键盘
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>点击返回按钮事件</b>
     * <li>关闭对话框</li>
     * <li>解除监听器</li>
     * <p/>
     */
    @Override
    public void onBack() {
        // Both the view's back action and onAuthSuccess close the dialog through here.
        cancel();
        mAuthManager.delAuthResultListener(AUTH_RESULT_LISTENER);
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>点击确定按钮事件</b>
     * <li>通过回调对象提交账号和密码</li>
     */
    @Override
    public void onFinish(String name, String pass) {
        if (name == null
                || name.length() == 0) {
            Toast.makeText(mContext, Values.strings.NAME_PASS_EMPTY_WARNING, Toast.LENGTH_SHORT).show();
            return;
        }

        // The name and password go to the caller unchanged, and the login itself is done there.
        mCallback.onPasswordLogin(name, pass, false, false, false);
    }


    /**
     * 认证结果监听器
     * <p/>
     * 备注：在onBack中，移除掉本监听器。
     */
    private final AuthManager.AuthResultListener AUTH_RESULT_LISTENER = new AuthManager.AuthResultListenerAdapter() {
        @Override
        public boolean onAuthSuccess(int errcode, String errstr, AuthManager authMgr) {
            // Success closes the dialog through onBack, which also removes this listener.
            onBack();
            return false;
        }
    };
}
