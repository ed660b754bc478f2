/*
 * Common base for the app's activities: onCreate runs the subclass hooks in a fixed order and
 * registers each activity in the application's arrayActivity list, and onDestroy removes it, so
 * exitApp can finish all live ones. It also provides shared click handling for the home, refresh,
 * exit and navigation back buttons, plus helper objects that are created on first use.
 */
package com.calretor.oasystem.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.R;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.ActivityFinishInterface;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.OAUserInfoManager;

public abstract class ActivityBase extends Activity implements View.OnClickListener,
		NetgCallback {
	/**
	 * Starts at 1 and is reset to 1 whenever the refresh button re-runs initData.
	 */
	protected Integer currentPage = 1;// 当前页数
	protected OASystemAppliction oaSystemAppliction;
	protected ActivityFinishInterface finish;
	protected ImageView imageHome, imageExit, imageRefersh;
	protected CustomToast customToast;
	private OAUserInfoManager userInfoMag;

	private MediatorUser mediatorUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hook order matters: initView must find views before setNav and setViewClick use them, so
		// subclasses call setContentView before this onCreate.
		oaSystemAppliction = (OASystemAppliction) getApplication();
		// 初始化数据
		initVariable();
		// 初始化布局
		initView();
		// 设置自定义的标题栏
		setNav();
		// 初始化数据
		initData();
		// 设置点击
		setViewClick();

		oaSystemAppliction.arrayActivity.add(this); // 把全部生成的Activity放到管理类中
		// 初始化自定义的toast
		customToast = CustomToast.getInstant(this);
	}

	/**
	 * 初始化数据
	 */
	protected abstract void initVariable();

	/**
	 * 初始化布局控件
	 */
	protected abstract void initView();

	/**
	 * 设置布局控件点击方法
	 */
	protected abstract void setViewClick();

	/**
	 * 设置标题导航
	 */
	protected abstract void setNav();

	/**
	 * 初始化数据
	 */
	protected abstract void initData();

	/**
	 * Consumes the Back key here; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When a finish handler is set it replaces finish(), and the exit animation plays
			// either way, unlike the btn_left click, which skips the animation in that case.
			if (finish != null) {
				finish.finishAcitivty();
			} else {
				finish();
			}
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHome:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btnRefersh:
			currentPage = 1;
			CustomProgressDialog.showProgressDialog(this, "正在加载...");
			initData();
			break;
		case R.id.btnExit:
			exitApp();
			break;
		case R.id.btn_left:
			if (finish != null) {
				finish.finishAcitivty();
				break;
			}
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		oaSystemAppliction.arrayActivity.remove(this);
	}

	public void exitApp() {
		if (oaSystemAppliction.arrayActivity.size() > 0) {
			for (ActivityBase acitivy : oaSystemAppliction.arrayActivity) {
				acitivy.finish();
			}
		}
		// After every registered activity has been asked to finish, the process is killed
		// outright.
		android.os.Process.killProcess(android.os.Process.myPid()); // 获取PID
		System.exit(0);
	}

	/**
	 * Created on the first call and kept by this activity; later calls return the same object.
	 */
	public OAUserInfoManager getOAUserInfoManager() {
		if (userInfoMag == null) {
			userInfoMag = new OAUserInfoManager(this);
		}
		return userInfoMag;
	}

	public MediatorUser getMediatorUser() {
		if (mediatorUser == null) {
			mediatorUser = new MediatorUser();
		}
		return mediatorUser;
	}

}
