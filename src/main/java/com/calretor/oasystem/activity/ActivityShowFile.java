/*
 * Screen for viewing a file; every ActivityBase hook is overridden with an empty body, so it adds
 * no views, data or actions of its own.
 */
package com.calretor.oasystem.activity;

import com.calretor.oasystem.network.Msg;

/**
 * 查看文件
 *
 */
public class ActivityShowFile extends ActivityBase{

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

	@Override
	protected void setNav() {

	}

}
