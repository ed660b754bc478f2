/*
 * Holds server constants: each endpoint URL is the Server prefix plus one path segment. It also
 * holds a SOAP namespace, a bare method name and two int codes. NetWorkManager.httpAccess can
 * replace the scheme, host and port of any of these URLs at runtime through the oa.server system
 * property, keeping the path.
 */
package com.calretor.oasystem.network;

public class Url {

	/**
	 * NetWorkManager keeps its own copy of this namespace, so changing this one does not change
	 * the requests it sends.
	 */
	public static final String SERVICE_NS = "http://ws.apache.org/axis2";// 服务的命名空间

	public static final String Server = "http://172.21.153.40:8080/AndroidOA/jh/";
	public static final String DoWork = "http://172.21.153.40:8080/AndroidOA/jh/exchgeneral";
	public static final String Mail = "http://172.21.153.40:8080/AndroidOA/jh/exchmail";
	public static final String MailDetail = "http://172.21.153.40:8080/AndroidOA/jh/contentMail";
	public static final String enclosure = "http://172.21.153.40:8080/AndroidOA/jh/enclosure";
	public static final String Login = "http://172.21.153.40:8080/AndroidOA/jh/exch";
	public static final String DoWorkDetail = "http://172.21.153.40:8080/AndroidOA/jh/exchdata";
	public static final String Exchexchange = "http://172.21.153.40:8080/AndroidOA/jh/exchexchange";
	public static final String exchksmail = "http://172.21.153.40:8080/AndroidOA/jh/exchksmail";
	public static final String exchTree = "http://172.21.153.40:8080/AndroidOA/jh/exchTree";
	public static final String exchother = "http://172.21.153.40:8080/AndroidOA/jh/exchother";
	public static final String exchangeRecord = "http://172.21.153.40:8080/AndroidOA/jh/exchangeRecord";
	public static final String exchmain = "http://172.21.153.40:8080/AndroidOA/jh/exchmain";
	public static final String ExchangeSubstance = "http://172.21.153.40:8080/AndroidOA/jh/exchangeSubstance";


	/**
	 * A bare name with no host or path, unlike the URL constants above.
	 */
	public static final String validationUser = "validationUser";// 登陆

	public static final int downloadHandler = 1008;
	public static final int downloadFinish = 1009;
}
