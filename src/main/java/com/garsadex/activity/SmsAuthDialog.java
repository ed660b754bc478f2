package com.garsadex.activity;

import android.content.Context;

import com.garsadex.activity.delegate.SmsAuthEvent;
import com.garsadex.activity.delegate.SmsAuthView;
import com.garsadex.activity.view.SmsAuthViewImpl;

/**
 * <ul>
 * <b>短信认证对话框</b>
 * <p>
 * <p>
 * 短信对话框实现类，继承于BaseAuthDialog，重写getAuthView方法，以提供具体的短信认证实现框架
 * 使用SmsAuthViewImpl组件，交互事件通过SmsAuthEvent上报，
 * 注册监听器使用setSmsAuthEventListener方法。
 */
public class SmsAuthDialog extends BaseAuthDialog {

    private SmsAuthViewImpl mAuthView = null; // 认证界面


    /**
     * 重载方法
     * <p>
     * <ul>
     * <b>创建短信认证类</b>
     * <li>首先调用父类方法</li>
     * <p/>
     * <p/>
     * 注：使用getAuthView方法，封装父类的认证界面
     */
    public SmsAuthDialog(Context context, int regetTimeout) {
        super(context, new SmsAuthViewImpl(context, regetTimeout));
        // super.getAuthView() is used because the override below returns mAuthView, which is still
        // null at this point.
        mAuthView = (SmsAuthViewImpl) super.getAuthView();
    }

    /**
     * {@inheritDoc}
     * <p>
     * <ul>
     * <b>获取短信认证界面类</b>
     * <li>返回封装好的组件对象</li>
     * <p/>
     * <p/>
     * 注：父类的认证界面即SmsAuthViewImpl对象，故在构造函数中做了转换。
     * 在这里，返回的类型是SmsAuthView。
     */
    @Override
    public SmsAuthView getAuthView() {
        // The return type narrows to SmsAuthView, while the field keeps the concrete type for
        // setRegetTimeout.
        return mAuthView;
    }

    /**
     * <ul>
     * <b>设置短信认证的事件监听类</b>
     * <p/>
     */
    public void setSmsAuthEventListener(SmsAuthEvent listener) {
        mAuthView.setSmsAuthEventListener(listener);
    }


    /**
     * 停止时把重新获取的超时时间置为0
     */
    @Override
    protected void onStop() {
        // The timeout passed to the constructor is reset on every stop and never restored.
        mAuthView.setRegetTimeout(0);
        super.onStop();
    }

}
