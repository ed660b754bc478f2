/*
 * An activity whose lifecycle hooks and message callback are all empty, so it sets up no views,
 * data or click handling of its own.
 */
package com.calretor.oasystem.activity;

import com.calretor.oasystem.network.Msg;

public class ActivityElectronicNotice extends ActivityBase {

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

	@Override
	protected void setNav() {

	}

	@Override
	public void onMsg(Msg msg) {

	}

}
