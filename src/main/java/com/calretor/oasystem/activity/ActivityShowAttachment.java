/*
 * Shows an attachment screen: initVariable reads a file path from the intent, initView prepares a
 * WebView with a red background and JavaScript enabled, and the back button finishes the screen
 * with the exit animation. setNav titles the bar from attachmentsEntity when one and its title are
 * present.
 */
package com.calretor.oasystem.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasytem.manger.IntentNameManger;

/***
 * 查看附件
 *
 */
public class ActivityShowAttachment extends ActivityBase{

	private NavigationLayout navigationLayout;
	private AttachmentsEntity attachmentsEntity;
	private String filePath;
	private WebView wbAchtment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_showattachment);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg) {	
		
	}

	@Override
	protected void initVariable() {
				
		// The path comes only from the intent extra named by IntentNameManger.filePath.
		filePath=getIntent().getStringExtra(IntentNameManger.filePath);
	}

	@Override
	protected void initView() {
		
		navigationLayout=(NavigationLayout) findViewById(R.id.navLayout);
		wbAchtment=(WebView) findViewById(R.id.wbAchment);
		wbAchtment.setBackgroundColor(getResources().getColor(R.color.red));
		wbAchtment.getSettings().setJavaScriptEnabled(true);
		TextUtils.isEmpty(filePath);
	}

	@Override
	protected void initData() {
		
		
	}

	@Override
	protected void setViewClick() {
		
		//导航栏点击事件
		navigationLayout.getBtn_left().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				overridePendingTransition(R.anim.out, R.anim.out_in);
			}
		});
	}

	@Override
	protected void setNav() {
		
		// Both checks keep the default title when there is no entity or it has no title.
		if(attachmentsEntity!=null){
			if(attachmentsEntity.getAttachmentsTitle()!=null){
				navigationLayout.getTv_title().setText(attachmentsEntity.getAttachmentsTitle());
			}
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
