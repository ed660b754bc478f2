/*
 * Shows SSOVerifyCodeView with a background image named in SSOConfig. A submission opens
 * NormalLoginIdActivity and closes this page, and the back key is ignored, so submitting is the
 * only way to leave. It also declares the Intent extra key and the reason values that callers use
 * with this activity.
 */
package com.garsadex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.garsadex.activity.view.SSOVerifyCodeView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.sso.SSOConfig;
import com.garsadex.sso.test.NormalLoginIdActivity;

/**
 * <ul>
 * <b>SSO验证码的实现</b>
 * <p>
 * <p>
 * 本Activity使用了SSOVerifyCodeView组件，提供了针对SSO登录的验证码的实现。
 * <ul>
 * Intent中的对应值说明 <li><b>VERIFY_HANDSHAKE</b>：握手阶段</li>
 * <li><b>VERIFY_TIMEOUT</b>：超时</li> <li><b>EXTRA_VERIFY_REASON的值</b>：
 * 本值需要从Intent的Extras属性中获取</li>
 * <p/>
 */
public class SSOVerifyCodeActivity extends BaseAuthActivity {
    private static final String TAG = SSOVerifyCodeActivity.class.getSimpleName();
    /**
     * 键值：验证码页面的的状态
     */
    public static final String EXTRA_VERIFY_REASON = "com.garsadex.activity.SSOVerifyCodeActivity.extra.VERIFY_REASON";

    /**
     * 标记：握手验证码
     */
    public static final int VERIFY_HANDSHAKE = 1;
    /**
     * 标记：超时验证码
     */
    public static final int VERIFY_TIMEOUT = 2;

    /**
     * {@inheritDoc}
     * <p/>
     * <ul>
     * <b>初始化界面</b>
     * <li>读取背景图片配置</li>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置屏幕方向
        UIHelper.setActivityOrientation(this);
        // 定义Activity为无标题
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The value read under "back_image" in SSOConfig is passed to the view as it is.
        String backImage = SSOConfig.getString("back_image");
        SSOVerifyCodeView verifyView = new SSOVerifyCodeView(this, backImage);
        verifyView.setOnVerifyCodeSubmitListener(new SSOVerifyCodeView.OnVerifyCodeSubmitListener() {

            @Override
            public void onSubmit(String code) {
                // The submitted code is not passed on to the next screen.
                Toast.makeText(SSOVerifyCodeActivity.this, "test done", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(SSOVerifyCodeActivity.this, NormalLoginIdActivity.class);
                // Starts the next screen with FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // Finishing after the start keeps this page from staying on the back stack below
                // the next screen.
                SSOVerifyCodeActivity.this.finish();
            }
        });
        // The submit listener is attached before the view becomes the content, so a submission is
        // handled as soon as the page is shown.
        setContentView(verifyView);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <ul>
     * <b>禁止返回</b>
     * <li>什么也不做</li>
     */
    @Override
    public void onBackPressed() {
        // 验证码页面禁止点返回键
    }
}
