/*
 * Asks the shared IGarsadexAuth instance for a challenge-code image, shows it in RandCodeView and
 * returns what the user types to the caller. Before the first request it registers itself with
 * setDelegateExt, so the image bytes arrive in vpnRndCodeCallback, and tapping the image requests
 * a new one. Confirming finishes with RESULT_OK and a "randcode" extra, while back finishes with
 * RESULT_CANCELED.
 */
package com.garsadex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.garsadex.activity.view.RandCodeView;
import com.garsadex.activity.view.UIHelper;
import com.garsadex.ssl.easyapp.GarsadexNbAuth;
import com.garsadex.ssl.vpn.IGarsadexAuth;
import com.garsadex.ssl.vpn.IVpnRandCodeDelegate;

import java.io.ByteArrayInputStream;

/**
 * <ul>
 * <b>提供挑战码的交互</b>
 * <p>
 * <p>
 * 本Activity提供服务器挑战码的交互功能
 */
public class RandCodeActivity extends BaseAuthActivity implements RandCodeView.RandCodeEventListener, IVpnRandCodeDelegate {

    /**
     * Static, so every instance of this class shares one auth object.
     */
    private static IGarsadexAuth sfAuth = GarsadexNbAuth.getInstance();

    private RandCodeView mRandCodeView = null; // 本页面View


    /**
     * {@inheritDoc}
     * <p/>
     * <ul>
     * <li>初始化VIEW</li>
     * <p/>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.setActivityOrientation(this); // 设置屏幕方向
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mRandCodeView = new RandCodeView(this);
        mRandCodeView.setRandCodeEventListener(this);
        mRandCodeView.setOnRandCodeClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Disabling the view for 5000 ms limits refreshes: after a tap at 0 s, further
                // taps are ignored until the view is re-enabled at 5 s.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }

                }, 5000);
                sfAuth.vpnGetRndCode();
            }
        });
        setContentView(mRandCodeView);

        // Registered before the first request so that the returned image reaches
        // vpnRndCodeCallback on this activity.
        sfAuth.setDelegateExt(this);
        sfAuth.vpnGetRndCode();
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <li>设置显示挑战码图片</li>
     * <p/>
     */// 对应IVpnRandCodeDelegate的vpnRndCodeCallback()方法
    @Override
    public void vpnRndCodeCallback(byte[] imgCode) {
        // The bytes are read as an image stream; "rand_code" is only the source name passed to
        // createFromStream.
        Drawable randCodeData = Drawable.createFromStream(new ByteArrayInputStream(imgCode), "rand_code");
        mRandCodeView.setImgRandCode(randCodeData);
    }


    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>在点击返回按钮后，执行本方法</b>
     * <li>关闭本Activity</li>
     * <p/>
     */
    @Override
    public void onBack() {
        // RESULT_CANCELED makes NextPassAuthActivity.onActivityResult skip the login.
        setResult(RESULT_CANCELED);
        mRandCodeView.hideKeyboard();
        finish();
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>实现有挑战码的登录交互</b>
     * <li>设置结果码OK和挑战码内容Intent</li>
     * <li>关闭本Activity</li>
     */
    @Override
    public void onFinish(String randcode) {
        Intent intent = new Intent();
        Bundle data = new Bundle();
        // The key must stay "randcode", because NextPassAuthActivity.onActivityResult reads the
        // code under that name.
        data.putString("randcode", randcode);
        intent.putExtras(data);
        setResult(RESULT_OK, intent);
        // The keyboard is hidden before finish so it does not stay open over the screen that comes
        // back.
        mRandCodeView.hideKeyboard();
        finish();
    }

}
