/*
 * Wraps a LoginViewInner built from the given map in a full-screen scroll view and forwards each
 * public method to it unchanged. Callers hold the scroll container, while the inner view owns the
 * login content and the listeners.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.util.HashMap;

public class AuthView extends ScrollView {
    
    /**
     * Login action contract; AuthView only hands it on to the inner view, which decides when each
     * method is called.
     */
    public interface OnLoginListener {
        void onPasswordLogin(String username, String password, boolean rememberPassword, boolean isAutoLogin, boolean keepOnline);
        
        void onRandCodeCheck(String id, String code);
        
        void onCertLogin();
        
        void onCertImport();
    }
    
    public interface OnLoginLongClickListener {
        void onLoginLongClick();
    }
    
    private LoginViewInner mMain = null;

    public AuthView(Context context, HashMap<String, Object> map) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Stretches the inner content to at least the viewport height, so short content still
        // fills the screen.
        this.setFillViewport(true);
        
        /*
         * Inner Content
         */
        mMain = new LoginViewInner(context, map);
        this.addView(mMain);
    }
    
    public void showPublicView() {
        mMain.showPublicView();
    }
    
    // 显示证书认证界面
    public void showPrivateView() {
        mMain.showPrivateView();
    }
    
    // 更新已选择证书
    public void updateSelectCert(String filename) {
        mMain.updateCertName(filename);
    }
    
    // 登录
    public void setOnLoginListener(OnLoginListener listener) {
        mMain.setOnLoginListener(listener);
    }
    
    public void setOnLoginLongClickListener(OnLoginLongClickListener listener) {
        mMain.setOnLoginLongClickListener(listener);
    }
    
    // 登录按钮标题
    public void setLoginText(String text) { 
        mMain.setLoginText(text);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs before the superclass sees the new size; ScrollView clamps the offset to its
        // content range, so passing this view's bottom edge scrolls as far down as the content
        // allows after each resize.
        this.scrollTo(0, this.getBottom());
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    public void refreshLayout() {
        mMain.refreshLayout();
    }
}
