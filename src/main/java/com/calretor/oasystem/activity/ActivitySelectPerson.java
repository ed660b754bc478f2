/*
 * Lets the user pick people from a list handed over in the intent, choose an ordering mode and
 * submit the choice to the server. initVariable reads the list and the request values from intent
 * extras, and each list tap toggles a person's selected flag and adds or removes them in
 * arraySelectPersion. The submit button locks itself, shows a progress dialog and queues a Msg
 * whose onMsg callback builds the request and posts 1003 (sent), 1005 (failed) or 1004 (nothing
 * selected) to mHandler. The handler reports the outcome, and after a send it broadcasts a refresh
 * and jumps back to the screen chosen by type.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDepartment;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.entity.DoWorkDetailEntity;
import com.calretor.oasystem.entity.DoWorkDispatchEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 选择人员
 *
 */
public class ActivitySelectPerson extends ActivityBase{
	
	private NavigationLayout navigationLayout;
	private ListView lvSelectPerson;		//人员列表
	/**
	 * Backing list of the adapter; list positions index straight into it, so its order must match
	 * what the ListView shows.
	 */
	private ArrayList<DepartmentEntity> arrayDepartmentEntities;		//人员原始数组
	/**
	 * Selected people in tap order; this order is the order of names in the submitted staff
	 * string.
	 */
	private ArrayList<DepartmentEntity> arraySelectPersion=new ArrayList<DepartmentEntity>();
	private AdapterDepartment adapterDepartment;
	private OAUserInfoManager userInfo;		
	private MediatorUser mediatorUser;
	private DoWorkDetailEntity doWorkDetail;
	private DoWorkDispatchEntity doWorkDispatchEntity;
	private DepartmentEntity departmentEntity;
	private String fileId;
	private String body;
	private String tache;
	private int type;			//类型(1 返回处理件, 其他返回收文件)
	/**
	 * Sent as ryorder: 1 unordered, 2 ordered, 3 for any other radio choice; starts at 1 to match
	 * the default choice.
	 */
	private int orderBy=1;
	private RadioGroup rGroup;
	private RadioButton radioButton;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before the base onCreate runs, so any findViewById done during
		// it sees this layout.
		setContentView(R.layout.activity_selectperson);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Created on the activity's thread, so the UI work for results posted by onMsg runs here
	 * rather than where onMsg runs.
	 */
	private Handler mHandler=new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// 1003 means the submit got a non-null reply; 1004 and 1005 instead re-enable the
			// submit button so the user can retry.
			if(msg.what==1003){
				//通知界面刷新
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivitySelectPerson.this).showToast("提交成功");
				Intent intent=new Intent(IntentNameManger.refershData);
				sendBroadcast(intent);
				//返回指定界面
				Intent backIntent=null;
				if(type==1){			//处理工作
					backIntent=new Intent(ActivitySelectPerson.this, ActivityDoWork.class);
				}else{					//收文件
					backIntent=new Intent(ActivitySelectPerson.this, ActivityComingWork.class);
				}
				// With CLEAR_TOP, if the target screen is already in the task, the screens above
				// it, this one included, are finished instead of stacking a new copy.
				backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backIntent);
				overridePendingTransition(R.anim.out, R.anim.out_in);
			}else if(msg.what==1004){
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivitySelectPerson.this).showToast("最少选择一个人员");
				navigationLayout.getBtn_right().setClickable(true);
				navigationLayout.getBtn_right().setTextColor(getResources().getColor(android.R.color.white));
			}else if(msg.what==1005){
				CustomProgressDialog.hideProgressDialog();
				CustomToast.getInstant(ActivitySelectPerson.this).showToast("提交失败");
				navigationLayout.getBtn_right().setClickable(true);
				navigationLayout.getBtn_right().setTextColor(getResources().getColor(android.R.color.white));
			}
		}
	};

	@Override
	public void onMsg(Msg msg) {
		
		Map<String, String> mapData=new LinkedHashMap<String, String>();
		mapData.put("unid",fileId);
		mapData.put("userId", userInfo.getUserName());
		mapData.put("segment", tache);
		mapData.put("ryorder", String.valueOf(orderBy));
				
		// The size check keeps the trailing-comma trim below from running on an empty buffer,
		// where length-1 would be -1.
		if(arraySelectPersion.size()>0){
			StringBuffer consgnee=new StringBuffer();
			DepartmentEntity department=null;
			// Joins getDepartment() values with commas, then drops the last comma; for picks A
			// then B the buffer "A,B," becomes "A,B".
			for(int i=0;i<arraySelectPersion.size();i++){
				department=arraySelectPersion.get(i);
				consgnee.append(department.getDepartment()+",");
			}
			mapData.put("staff", consgnee.substring(0,consgnee.length()-1));
			mapData.put("famxml", body);
			Object object=mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchdata","setStaffListDeliver",mapData);
			// Only a null reply counts as failure; any non-null object is treated as success.
			if(object!=null){
				mHandler.sendEmptyMessage(1003);
			}else{
				mHandler.sendEmptyMessage(1005);
			}
			
			// Re-enables the submit button right after the request; on success the handler then
			// leaves this screen anyway.
			navigationLayout.getBtn_right().setClickable(true);
			navigationLayout.getBtn_right().setTextColor(getResources().getColor(android.R.color.white));
		}else{
			mHandler.sendEmptyMessage(1004);
		}
	}

	@Override
	protected void initVariable() {
		
		userInfo=OAUserInfoManager.getInstance(this);
		mediatorUser=new MediatorUser();
		// The adapter is built from this extra, so the list must be present for the screen to show
		// anything.
		arrayDepartmentEntities=(ArrayList<DepartmentEntity>) getIntent().getSerializableExtra(IntentNameManger.arrayDepartment);
		doWorkDetail=(DoWorkDetailEntity) getIntent().getSerializableExtra(IntentNameManger.doworkDetail);
		doWorkDispatchEntity=(DoWorkDispatchEntity) getIntent().getSerializableExtra(IntentNameManger.doworkDetailType);
		fileId=getIntent().getStringExtra(IntentNameManger.fileId);
		body=getIntent().getStringExtra(IntentNameManger.body);
		tache=getIntent().getStringExtra(IntentNameManger.tache);
		// Defaults to 1, so a missing extra returns to ActivityDoWork after a successful submit.
		type=getIntent().getIntExtra(IntentNameManger.type, 1);
		adapterDepartment=new AdapterDepartment(this,arrayDepartmentEntities);
		
		rGroup=(RadioGroup) findViewById(R.id.rGroup);
		radioButton=(RadioButton) findViewById(R.id.rbUnordered);
		radioButton1=(RadioButton) findViewById(R.id.rbOrdered);
		radioButton2=(RadioButton) findViewById(R.id.rbInverted);
	}

	@Override
	protected void initView() {
		
		navigationLayout=(NavigationLayout) findViewById(R.id.navLayout);
		lvSelectPerson=(ListView) findViewById(R.id.lvSelectDepartment);
		lvSelectPerson.setAdapter(adapterDepartment);
	}

	
	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {
		
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				if(checkedId==radioButton.getId()){
					orderBy=1;
				}else if(checkedId==radioButton1.getId()){
					orderBy=2;
				}else{
					orderBy=3;
				}
			}
		});
				
		lvSelectPerson.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// A first tap marks the person and appends them; a second tap clears the mark and
				// drops them, and the adapter refresh redraws the marks.
				DepartmentEntity departmentEntity=arrayDepartmentEntities.get(position);
				if(departmentEntity!=null){
					if(!departmentEntity.isSelected()){
						departmentEntity.setSelected(true);
						arraySelectPersion.add(departmentEntity);
					}else{
						departmentEntity.setSelected(false);
						arraySelectPersion.remove(departmentEntity);
					}
				}
				adapterDepartment.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setText("提交");
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_left:			//返回
			
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;

		case R.id.btn_right:	//提交
			
			// Greys out and disables submit until a result code re-enables it, so a second tap
			// can't queue another request.
			navigationLayout.getBtn_right().setTextColor(getResources().getColor(R.color.gred));
			navigationLayout.getBtn_right().setClickable(false);
			CustomProgressDialog.showProgressDialog(this,"正在提交...");
			// The request itself is built in onMsg when the queued Msg is processed, not here.
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetStaffListDeliver,this));
			break;
			
		default:
			break;
		}
	}
}
