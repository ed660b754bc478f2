package com.garsadex.activity;

import android.content.Context;

import com.garsadex.activity.view.BaseAuthDlgViewImpl;
import com.garsadex.ssl.vpn.common.Values;

/**
 * <ul>
 * <b>硬件令牌认证对话框</b>
 * <p>
 * <p>
 * 硬件令牌认证，依赖于基类，使用令牌认证标题的基础认证界面。
 */
public class TokenAuthDialog extends BaseAuthDialog { // 对话框

    /**
     * 重载方法
     * <p/>
     * <ul>
     * <b>创建硬件令牌认证类</b>
     * <li>首先调用父类方法</li>
     */
    public TokenAuthDialog(Context context) {
        // Only the title differs. All behaviour comes from BaseAuthDialog and the base view.
        super(context, new BaseAuthDlgViewImpl(context, Values.strings.TOKEN_AUTH_TITLE));
    }

}
