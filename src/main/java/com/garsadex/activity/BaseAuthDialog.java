/*
 * Dialog that holds one BaseAuthDlgViewImpl as its whole content and passes event listeners on to
 * it. The constructor removes the title, makes the dialog non-cancelable, sizes the window from
 * UIHelper's screen size, keeps the soft keyboard up and makes the background transparent.
 */
package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.garsadex.activity.delegate.BaseAuthEvent;
import com.garsadex.activity.delegate.BaseAuthView;
import com.garsadex.activity.view.BaseAuthDlgViewImpl;
import com.garsadex.activity.view.UIHelper;

/** SDK认证视图容器（Dialog类型），管理SDK子视图 */
public class BaseAuthDialog extends Dialog {
    private BaseAuthDlgViewImpl mAuthView;

    /** 构造函数 */
    @SuppressWarnings("deprecation")
    public BaseAuthDialog(Context context, BaseAuthDlgViewImpl authView) {
        super(context);

        // 去掉标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        mAuthView = authView;
        // Comes after requestFeature, because Android rejects window features once content is set.
        setContentView(mAuthView);

        // 添加Dialog的宽和高
        LayoutParams params = getWindow().getAttributes();
        int screenWidth = UIHelper.screenWidth();
        int screenHeight = UIHelper.screenHeight();
        // Landscape uses 60% of the width and everything else 90%. A 1920x1080 screen gives 1152
        // px and a 1080x1920 screen gives 972; a square screen takes the 90% branch. Height always
        // wraps its content.
        if(screenWidth > screenHeight) {
            params.width = (int) (screenWidth * 0.6f);
            params.height = LayoutParams.WRAP_CONTENT;
        } else {
            params.width = (int) (screenWidth * 0.9f);
            params.height = LayoutParams.WRAP_CONTENT;
        }
        getWindow().setAttributes(params);

        // 始终显示软键盘
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // 设置透明背景
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Returns the view given to the constructor, typed as BaseAuthView.
     */
    public BaseAuthView getAuthView() {
        return mAuthView;
    }

    /** 设置点击事件响应接口 */
    public void setAuthEventListener(BaseAuthEvent event) {
        mAuthView.setAuthEventListener(event);
    }
}
