/*
 * Dialog form of the challenge-code screen. It asks the shared IGarsadexAuth instance for a code
 * image, shows it in RandCodeView and passes the typed code to a RandCodeDialogEventListener.
 * Construction sets up the layout, sizes the window by orientation, wires the tap-to-refresh
 * handler, registers itself as the delegate and then requests the first image, which arrives in
 * vpnRndCodeCallback. The dialog closes only through onBack or onFinish.
 */
package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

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
 * 本Dialog类提供复杂验证码的交互功能
 */
public class RandCodeDialog extends Dialog implements RandCodeView.RandCodeEventListener, IVpnRandCodeDelegate {

    /**
     * Static, so every instance of this class shares one auth object.
     */
    private static IGarsadexAuth sfAuth = GarsadexNbAuth.getInstance();
    
    private RandCodeDialogEventListener mListener = null;
    private RandCodeView mRandCodeView = null; // 本页面View

    /**
     * The only path by which a confirmed code leaves this dialog.
     */
    public static interface RandCodeDialogEventListener {
        public void onClickRandCodeOk(String randCode);
    }


    /**
     * <ul>
     * <li>初始化VIEW</li>
     * <p/>
     */
    public RandCodeDialog(Context context, RandCodeDialogEventListener listener) {
        super(context);
        this.mListener = listener;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 无标题
        // Because the dialog is not cancelable, the back key does not close it, and only onBack or
        // onFinish does.
        setCancelable(false);

        mRandCodeView = new RandCodeView(context);
        setContentView(mRandCodeView);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        int w = UIHelper.screenWidth();
        int h = UIHelper.screenHeight();
        // Landscape uses 60% by 80% of the screen and portrait uses 90% by 60%. For example, a
        // 1920×1080 screen gives 1152×864.
        if (w > h) { // 横屏
            params.width = (int) (0.6f * w);
            params.height = (int) (0.8f * h);
        } else { // 竖屏
            params.width = (int) (0.9f * w);
            params.height = (int) (0.6f * h);
        }
        getWindow().setAttributes(params);

        mRandCodeView.setRandCodeEventListener(this);
        mRandCodeView.setOnRandCodeClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The view stays disabled for 5000 ms, so repeated taps inside that window send no
                // extra image requests.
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

        // The delegate is set before the first request so that the image comes back to this
        // dialog.
        sfAuth.setDelegateExt(this);
        sfAuth.vpnGetRndCode();
    }


    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>在点击返回按钮后，执行本方法</b>
     * <li>关闭本Dialog</li>
     * <p/>
     */
    @Override
    public void onBack() {
        // Closes without telling the listener, so the caller gets no code on back.
        mRandCodeView.hideKeyboard();
        cancel();
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>实现有挑战码的登录交互</b>
     * <li>关闭本Dialog</li>
     * <li>把挑战码内容通知监听器</li>
     */
    @Override
    public void onFinish(String randcode) {
        mRandCodeView.hideKeyboard();
        // The dialog is closed before the listener is told, so the listener runs after the dialog
        // has closed.
        cancel();

        // A null listener is allowed; the code is then dropped.
        if (mListener != null) {
            mListener.onClickRandCodeOk(randcode);
        }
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

}
