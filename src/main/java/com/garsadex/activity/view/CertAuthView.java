/*
 * Lays out the certificate login controls in a horizontally centred vertical column: a white
 * rounded certificate-select button, a login button, and a row with an auto-login checkbox that is
 * kept invisible. Callers attach click handlers for certificate selection and login and an
 * optional long-press handler on the login button; updateCertName shows the chosen certificate's
 * name on the select button.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garsadex.ssl.vpn.common.Values;

public class CertAuthView extends LinearLayout {
    private FlatButton mLoginButton;
    private Button mCertSelectBtn;
    private CheckBox mAutoLoginBox;
    private AuthView.OnLoginLongClickListener mLoginLongClickListener;

    public CertAuthView(Context context) {
        super(context);

        this.setOrientation(VERTICAL);    // VERTICAL LinearLayout
        this.setGravity(Gravity.CENTER_HORIZONTAL);   //center horizontial

        // This one params object is given to both the select and the login button, so both get a
        // 5dp top margin and 48dp height; it is later reassigned, not changed, so those buttons
        // keep these values.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int h = UIHelper.dp2px(5);
        params.setMargins(0, h, 0, 0);
        params.height = UIHelper.dp2px(48);
        
        // CertSelect
        mCertSelectBtn = new Button(context);
        mCertSelectBtn.setText(Values.strings.CERT_SELECT_TEXT);
        mCertSelectBtn.setLayoutParams(params);
        mCertSelectBtn.setPadding(0, 0, 0, 0); 
        // The first matching state wins: pressed and enabled, then enabled and focused in grey,
        // and the empty set as fallback for every other state, including plain enabled and
        // disabled.
        int[][] colorstates=new int[][] {
            PRESSED_ENABLED_STATE_SET,
            ENABLED_FOCUSED_STATE_SET,
            EMPTY_STATE_SET
        };
        int colors2[]=new int[] {
            Values.colors.BTN_CERTSELECT_PRESSED_FG,
            Color.GRAY,
            Values.colors.BTN_CERTSELECT_NORMAL_FG
        };
        ColorStateList colorlist=new ColorStateList(colorstates, colors2);
        mCertSelectBtn.setTextColor(colorlist);
        mCertSelectBtn.setBackgroundDrawable(UIHelper.createRoundDrawable(5,
                Color.WHITE));
        this.addView(mCertSelectBtn);

        // Login Button
        mLoginButton = new FlatButton(context, Values.strings.LOGIN_BTN_TEXT);
        mLoginButton.setLayoutParams(params);       
        this.addView(mLoginButton);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(HORIZONTAL);
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        
        // AutoLogin
        mAutoLoginBox = new CheckBox(context);
        mAutoLoginBox.setText(Values.strings.AUTO_LOGIN_TEXT);
        mAutoLoginBox.setTextColor(Values.colors.AUTO_LOGIN_TEXT_COLOR);
        layout.addView(mAutoLoginBox);
        this.addView(layout);
        
        // 隐藏"自动登录"选项
        mAutoLoginBox.setVisibility(INVISIBLE);
    }
    
    // 更新已选择证书
    public void updateCertName(String name) {
        mCertSelectBtn.setText(name);
    }
    
    public void setOnCertClickListener(View.OnClickListener listener) {
        mCertSelectBtn.setOnClickListener(listener);
    }
    
    public void setOnLoginClickListener(View.OnClickListener listener) {
        mLoginButton.setOnClickListener(listener);
    }
    
    /**
     * Each call installs a handler that reads the field at long-press time; with a null listener
     * it returns false, leaving the event unconsumed so normal long-press handling goes on.
     */
    public void setOnLoginLongClickListener(AuthView.OnLoginLongClickListener listener) {
        mLoginLongClickListener = listener;
        
        mLoginButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLoginLongClickListener != null) {
                    mLoginLongClickListener.onLoginLongClick();
                    return true;
                }
                
                return false;
            }
        });
    }
    
    // 登录按钮标题
    public void setLoginText(String title) {
        if (mLoginButton != null) {
            mLoginButton.setText(title);
        }
    }
}
