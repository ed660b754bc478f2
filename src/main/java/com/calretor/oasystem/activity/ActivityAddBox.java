/*
 * Activity that implements NetgCallback but leaves every hook empty, including the onMsg callback,
 * so it builds no views, data, clicks or navigation.
 */
package com.calretor.oasystem.activity;

import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;

public class ActivityAddBox extends ActivityBase implements NetgCallback {

	@Override
	protected void setNav() {

	}

	@Override
	public void onMsg(Msg msg) {

	}

	@Override
	protected void initVariable() {

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {

	}

}
