package com.garsadex.ssl.vpn;

import com.garsadex.auth.AuthResultObject;

/**
 * Implemented by the caller and passed to IGarsadexAuth.init. Codes are not unique across groups.
 * AUTH_TYPE_FAIL, VPN_RELOGIN_SUCCESS and RESULT_VPN_AUTH_FAIL are all -1, and VPN_START_RELOGIN,
 * VPN_OTHER_RELOGIN_FAIL and VPN_RELOGIN_FAILED are all 0. Read a value together with the
 * parameter it arrives in, and never put two equal constants in one switch. Auth type numbers skip
 * 5, 8 and 9, and status 10 is declared after 11.
 */
public interface IVpnDelegate {
	
	/*sm短信认证类型*/
	int  AUTH_TYPE_SMS           =  2;
	/*sms1短信认证类型*/
	int  AUTH_TYPE_SMS1 		 =  3;
	/*证书认证类型*/
	int  AUTH_TYPE_CERTIFICATE	 =  0;
	/*密码认证类型*/
	int  AUTH_TYPE_PASSWORD		 =  1;
	/*硬件ID认证类型*/
	int  AUTH_TYPE_HARDID		 =  4;
	/*RADIUS 认证方式*/
	int  AUTH_TYPE_RADIUS        =  6;
	/*Token 认证方式*/
	int	 AUTH_TYPE_TOKEN         =  7; 
	/*共享登录 认证方式*/
	int  AUTH_TYPE_SHARED_LOGIN  =  10;
	/*没有的类型*/
	int  AUTH_TYPE_NONE	         =  17;	
	/*认证失败*/
	int	 AUTH_TYPE_FAIL          = -1;
	/*初始化*/
	int  AUTH_TYPE_INIT  		 = -1000;	
	/* 第一次重登录*/
	int   VPN_START_RELOGIN =  0;
	/* 第二次登录*/
	int   VPN_END_RELOGIN    = 1;
	/*其他原因 直接不登录了*/
	int     VPN_OTHER_RELOGIN_FAIL  =0;
	/*重登录失败*/
	int    VPN_RELOGIN_FAILED  = 0;
	/*重登录 成功*/
	int     VPN_RELOGIN_SUCCESS  = -1;	
	/* VPN 未启动*/
	int   VPN_STATUS_UNSTART   = 0;
	/*VPN 启动初始化*/
	int   VPN_STATUS_INITING  = 1;
	/*VPN 初始化成功*/
	int   VPN_STATUS_INIT_OK  = 2;	
	/*VPN 登录*/
	int   VPN_STATUS_LOGINING    = 3;	
	/*VPN  重新登录*/
	int    VPN_STATUS_RELOGIN    = 4;	
	/*登录到Vpn*/
	int   VPN_STATUS_AUTH_OK   = 5;	
	/* VPN 退出*/
	int   VPN_STATUS_EXITING     = 6;
	/*登录线程出错*/
	int   VPN_STATUS_ERR_THREAD   = 7;
	/*注销*/
	int   VPN_STATUS_LOGOUT         = 8;	
	/*登录状态查询超时*/
	int   VPN_STATUS_TIME_OUT       = 9;	
	/*正在取消认证*/
	int   VPN_STATUS_CANCELING = 11;
	/**查到vpn错误*/
	int   VPN_STATUS_QUERY_ERR = 10;
	
	/**
	 * Continues the status numbering after VPN_STATUS_CANCELING (11).
	 */
	int VPN_STATUS_ONLINE = 12;
	
	int VPN_STATUS_OFFLINE = 13;
	
	/*登录验证失败*/
	int  RESULT_VPN_AUTH_FAIL             =-1;

	/* VPN初始化失败*/
	int RESULT_VPN_INIT_FAIL 	        =-2;
	
	/*L3VPN启动失败*/
	int RESULT_VPN_L3VPN_FAIL       	=-3;
	
	/*没有*/
	int RESULT_VPN_NONE            	 =0;

	/* VPN初始化成功*/
	int RESULT_VPN_INIT_SUCCESS 		=1;
	
	/*登录验证成功*/
	int RESULT_VPN_AUTH_SUCCESS     	=2;

	/*登出成功*/
	int RESULT_VPN_AUTH_LOGOUT       	=3;

	/* L3VPN服务启动取消*/
	int RESULT_VPN_AUTH_CANCEL          =4;

	/* L3VPN服务启动成功*/
	int RESULT_VPN_L3VPN_SUCCESS       	=5;
    /*L3VPN服务启动其他原因*/
	
	int RESULT_VPN_OTHER                =6;
	
	

	/** REQUEST_L3VPNSERVICE； L3VPN请求*/
	int REQUEST_L3VPNSERVICE =1; 
	 
	/**
	 * Vpn认证结果返回
	 * @param type: 认证类型
	 * @param status: 认证结果类型
	 * @param result: 认证结果
	 */
	void vpnCallback(int type,int status, AuthResultObject result);

	void regetSmsCallback(int status);
	
	/*You should set key-values for login unsed:  PASSWORD_AUTH_USERNAME and PASSWORD_AUTH_PASSWORD*/
	 /*password auth by name*/
	 String 	PASSWORD_AUTH_USERNAME      = "NamePasswordAuth.name";
	 /*password auth by password*/
	 String	PASSWORD_AUTH_PASSWORD      = "NamePasswordAuth.password";
	 /*sms auth by  SMS_AUTH_CODE */
	 String  	SMS_AUTH_CODE           = "Message.Auth.Code";
	 /*certificate auth by key*/
	 String  	CERT_PASSWORD               = "CertAuth.Certs.PassWord";
	 /*certificate auth by  file name*/
	 String  	CERT_P12_FILE_NAME          = "CertAuth.Certs.P12File";
	 /*hardid auth*/
	 String  	HARDID_AUTH_HARDID          = "HardIdAuth.harid";
	 
	 /**
	  * Like the other keys, its value goes to setLoginParam as a String.
	  */
	 String    AUTH_CONNECT_TIME_OUT          = "Auth.Connect.timeout";
	 
	 /*radius token验证的键值*/
	 String 	TOKEN_AUTH_CODE			= "Token.Auth.Code";
	 
	 /*sms1的验证码键值*/
	 String  	CHALLENGE_AUTH_MSG          = "Challenge.Auth.Msg";
	 /*sms1的验证码键值*/	
	 String 	CHALLENGE_AUTH_REPLY        = "Challenge.Auth.Reply";
	 
	 String AUTO_LOGIN_OFF_KEY             = "GarsadexSdk.AutoLogin.Off.Key";
	
	 
}
