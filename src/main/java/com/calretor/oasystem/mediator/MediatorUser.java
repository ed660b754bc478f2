/*
 * Forwards requests to the shared NetWorkManager. Every public method makes the same httpAccess
 * call with its own arguments and returns that result, which is the first response property, or
 * null on a failed call. The methods differ only in name, so the URL and SOAP method name passed
 * in decide which service is reached.
 */
package com.calretor.oasystem.mediator;

import com.calretor.oasystem.network.NetWorkManager;
import com.calretor.oasystem.network.NetworkProcessor;

import java.util.Map;

public class MediatorUser {

	private NetworkProcessor networkProcessor;
	private NetWorkManager netWorkManager;
	
	public MediatorUser() {
		netWorkManager = NetWorkManager.getInstance();
	}

	public Object validationUser(String requestUrl, String method, Map<String, String> params) {
		return netWorkManager.httpAccess(requestUrl, method, params);
	}

	public Object doWork(String requestUrl, String method, Map<String, String> params) {
		return netWorkManager.httpAccess(requestUrl, method, params);
	}

	public Object outBoxPage(String requestUrl, String method, Map<String, String> params) {

		return netWorkManager.httpAccess(requestUrl, method, params);
	}

	public Object getOaOffice(String requestUrl, String method, Map<String, String> params) {

		return netWorkManager.httpAccess(requestUrl, method, params);
	}

}
