/*
 * Declares the VPN SDK's authentication API. init takes a context and an IVpnDelegate and throws
 * SFException on failure, and getCurrentAuthType is meant for use after init. Before vpnLogin,
 * login values are set with setLoginParam, using the IVpnDelegate key constants for the chosen
 * auth type. Authentication results come back through the delegate's vpnCallback.
 */
package com.garsadex.ssl.vpn;

import android.content.Context;

public interface IGarsadexAuth {
  
	/*sdk初始化后，获取当前认证类型*/
	int getCurrentAuthType();
	
	/*
	 * 初始化sdk
	 * Context  上下文
	 * 失败时会throw SFException 异常
	 */
	void init(Context context,IVpnDelegate  vpnDelegate) throws SFException; 
	
	/*释放sdk*/
	boolean vpnQuit();
	
	int vpnGetRndCode();
	
	void vpnSetFileName(String filename);
	
	String vpnGeterr();
	
	/*
	 * VPN登录:成功返回true 失败返回false
	 * 请根据具体的认证方式不同填写不同的参数：
	 * 密码认证:password
	 * 短信认证：SMS
	 * SMS1认证：SMS1
	 * 证书认证：certificate
	 * 硬件ID:hardid
	 */
	boolean vpnLogin(int type);
	
	boolean vpnCancelLogin();
	boolean vpnLogout();
	void vpnSuccessLogin();
	void vpnSuccessLogout();

	/*
	 * 获取短信验证码是否仍然有效.
	 */
	boolean getSmsIsStillValid();
	int getSmsCountdown();
	String getSmsPhoneNumber();
	String getChallengeMsg();
	void regetSmsCode();
	/*
	 * 设置登录方式的参数.
	 * 使用用户名密码方式，key为：IVpnDelegate.PASSWORD_AUTH_USERNAME，对应的值需要填充账号
	 * IVpnDelegate.PASSWORD_AUTH_PASSWORD，对应值需要填充密码
	 * 使用短信认证方式，key为：IVpnDelegate.SMS_AUTH_CODE，对应的值需要填充短信验证码
	 * 使用SMS1认证方式，现在集成两种SMS1认证，一种为Vpn_SMS身份认证，key为Challenge.Auth.Msg，对应的值
	 * 需要填充短信验证码；一种为三步认证，走获取置顶长短信号码，或第一次认证后，获取次数，以及下次短信有效具体情况
	 * 具体请看SDK_API
	 * 
	 * 使用证书认证方式，key为：IVpnDelegate.CERT_P12_FILE_NAME，对应的值需要填充证书文件名
	 *            IVpnDelegate.CERT_PASSWORD，对应值需要填充证书密码
	 * 
	 */
	boolean setLoginParam(String key, String value);
	
	
	long getResValidityPeriod();
	long getResLastAccessTime();
	/**
	 * The relogin delegate's onRequestRelogin leaves it to the implementer to choose how to log in
	 * again.
	 */
	void setReloginDelegate(IReloginDelegate reloginDelegate);
	
	void setDelegateExt(IVpnRandCodeDelegate delegate);
	
	boolean vpnInit(long  timeout,int isattch);
	/*if 1 mam enable*/
	int getEnableMam();
	
	boolean isVpnLogin();
	
   void clearLoginInfo();
   
}
