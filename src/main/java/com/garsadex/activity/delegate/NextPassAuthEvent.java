/*
 * Callback that receives two entered passwords on finish, or a back request.
 */
package com.garsadex.activity.delegate;

/**
 * 通知二次认证view 登录操作的回调接口
 */
public interface NextPassAuthEvent {
    void onFinish(String pwd1, String pwd2);
    void onBack();
}
