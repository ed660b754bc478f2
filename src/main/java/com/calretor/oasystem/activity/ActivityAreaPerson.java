/*
 * Menu screen that opens one of three selection screens when one of its three TextViews is tapped,
 * each with a push-top transition. The third entry is hidden when the application-wide type field
 * is in SMS mode. The navigation back button is handled by ActivityBase.onClick through btn_left.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasytem.manger.IntentNameManger;

/**
 * 编辑区域，搜索人员的界面
 * 
 */
public class ActivityAreaPerson extends ActivityBase {
	private NavigationLayout navigationLayout;

	private TextView tv1, tv2, tv3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that initView, called from ActivityBase.onCreate, can find
		// the views.
		setContentView(R.layout.activity_area_person);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
	
	}

	@Override
	protected void initView() {
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv3 = (TextView) findViewById(R.id.tv3);
		if(oaSystemAppliction.type == IntentNameManger.sms){// 短信模式下隐藏第三项
			tv3.setVisibility(View.GONE);
		}
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		
	}

	@Override
	protected void initData() {
	
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		tv1.setOnClickListener(this);
		tv2.setOnClickListener(this);
		tv3.setOnClickListener(this);
	}

	@Override
	protected void setNav() {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv1:
			Intent intent = new Intent(this, ActivityCountyUnit.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			break;
		case R.id.tv2:
			intent = new Intent(this, ActivityLocalTreeNameList.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			break;
		case R.id.tv3:
			intent = new Intent(this, ActivityDepartmentNameList.class);
			// Only this target receives an extra: type is set to "intent3".
			intent.putExtra("type","intent3");
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			break;

		default:
			break;
		}
	}

	@Override
	public void onMsg(Msg msg) {
	
	}

}
