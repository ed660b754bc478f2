/*
 * Overrides ActivityBase's setup, navigation, message and click hooks, all with empty bodies, so
 * none of them do any work in this activity.
 */
package com.calretor.oasystem.activity;

import android.view.View;

import com.calretor.oasystem.network.Msg;

/**
 * 已读回执 
 * 
 */
public class ActivityReadRecords extends ActivityBase {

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

	@Override
	public void onClick(View v) {

	}

}
