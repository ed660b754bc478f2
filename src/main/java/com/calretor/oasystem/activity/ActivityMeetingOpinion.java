package com.calretor.oasystem.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calretor.oasystem.R;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Title: ActivityMeetingOpinion.java
 * @Package com.calretor.oasystem.activity
 * @Description: 填写会议意见
 */
public class ActivityMeetingOpinion extends ActivityBase {
	private LinearLayout llayout;
	private NavigationLayout navigationLayout;
	private ArrayList<MeetingInfo> arrayMeeting;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	private Button btnAdd;
	private EditText noMetting;
	private String detailFildId;

	/**
	 * Closes the progress dialog opened in onClick; 1009 reports a save that failed or was
	 * refused and keeps the screen.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1009) {
				CustomToast.getInstant(ActivityMeetingOpinion.this).showToast("提交失败");
				return;
			}
			CustomToast.getInstant(ActivityMeetingOpinion.this).showToast("提交成功");
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_meeting_opinion);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case SetSubmitMeeting:
			Map<String, String> parms = new LinkedHashMap<String, String>();
			parms.put("unid", detailFildId);
			parms.put("sName", userInfo.getUserName());
			parms.put("formxml", getfamXmlParams());
			Object result = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchexchange", "setSaveMeeting", parms);
			mHandler.sendEmptyMessage(result == null || result.toString().contains(">1044<") ? 1009 : 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void initVariable() {
		arrayMeeting = new ArrayList<ActivityMeetingOpinion.MeetingInfo>();
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		detailFildId = getIntent().getStringExtra("fildId");
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		llayout = (LinearLayout) findViewById(R.id.llayout);
		noMetting = (EditText) findViewById(R.id.etInput);
		// One empty row exists from the start, so getMeetingInfo always finds at least one entry.
		addOpinion();
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void setViewClick() {
		btnAdd.setOnClickListener(this);
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_right().setText("提交");
		navigationLayout.getTv_title().setText("填写意见");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnAdd:
			addOpinion();
			break;
		case R.id.btn_right:
			CustomProgressDialog.showProgressDialog(this, "正在发送...");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSubmitMeeting, ActivityMeetingOpinion.this));
			break;
		}
	}
	/**
	 * Each row is a horizontal LinearLayout holding three EditTexts tagged 1000 (name), 1001 (job)
	 * and 1002 (phone). getMeetingInfo matches fields by these tags, not by child order.
	 */
	private void addOpinion(){
		LinearLayout.LayoutParams llParasm = new LinearLayout.LayoutParams( android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		llParasm.setMargins(15, 0, 15, 0);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(llParasm);
		
		//添加姓名
		EditText  etName = new EditText(this);
        etName.setTag(1000);
        // Width 0 with weight 1.0 gives each of the three fields an equal third of the row.
        LinearLayout.LayoutParams  llName = new LinearLayout.LayoutParams( 0,
        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        etName.setLayoutParams(llName);
		//添加职务
		EditText etJob = new EditText(this);
        etJob.setTag(1001);
        LinearLayout.LayoutParams llJ= new LinearLayout.LayoutParams( 0,
        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        etJob.setLayoutParams(llJ);
		//添加联系方式
		EditText etPhone = new EditText(this);
		etPhone.setTag(1002);
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout.LayoutParams llP= new LinearLayout.LayoutParams( 0,android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        etPhone.setLayoutParams(llP);
        
        linearLayout.addView(etName);
        linearLayout.addView(etJob);
        linearLayout.addView(etPhone);
        llayout.addView(linearLayout);
	}
	
	class MeetingInfo{
		public String name,job,phone;
	}

	/**
	 * Adds one MeetingInfo per row under llayout. Every child of llayout must be a LinearLayout,
	 * or the cast throws. Every EditText in a row needs an integer tag, or parseInt throws. Fields
	 * with no matching tag stay null.
	 */
	private void getMeetingInfo() {
		arrayMeeting.clear();
		//获取线性布局的数目
	 int count = llayout.getChildCount();
	 for (int i = 0; i < count; i++) {
		//遍历布局
		 LinearLayout linearLayout = (LinearLayout)llayout.getChildAt(i);
		 int childCount = linearLayout.getChildCount();
		 //添加
		 MeetingInfo mettingInfo =new  MeetingInfo();
		 for (int j = 0; j < childCount; j++) {
			 View view = linearLayout.getChildAt(j);
			 if(view instanceof EditText){
				 EditText et = (EditText)view;
				 if(Integer.parseInt(et.getTag().toString()) == 1000){
				   mettingInfo.name = ((EditText) view).getText().toString();	 
				 }else if(Integer.parseInt(et.getTag().toString()) == 1001){
				   mettingInfo.job  = ((EditText) view).getText().toString();
				 }else if(Integer.parseInt(et.getTag().toString()) == 1002){
				   mettingInfo.phone= ((EditText) view).getText().toString(); 
				 }
			}
		 }
		 arrayMeeting.add(mettingInfo);
	}

}
	/** 转义用户输入中的 XML 特殊字符 */
	private static String escapeXml(String text){
		// String.valueOf turns null into the text "null" instead of throwing. The ampersand is
		// replaced first so the entities added by the later replacements are not escaped a second
		// time. For example, "a<b" becomes "a&lt;b".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Builds the formxml parameter. Each field joins the values of all rows with commas, so two
	 * rows named A and B give <姓名>A,B</姓名>.
	 */
	private String getfamXmlParams(){
		getMeetingInfo();
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.oa.example/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据要素>");
		StringBuffer name = new StringBuffer();
		StringBuffer job = new StringBuffer();
		StringBuffer phone = new StringBuffer();
		for (int i = 0; i < arrayMeeting.size(); i++) {
			MeetingInfo meetingInfo = arrayMeeting.get(i);
			name.append(meetingInfo.name+",");
			job.append(meetingInfo.job+",");
			phone.append(meetingInfo.phone+",");
		}
		// Removes the trailing comma left by the loop. With no entries the buffers stay empty and
		// the elements are written with no content.
		if(name.length()>0){
			name = new StringBuffer(name.substring(0, name.length()-1));
		}
		if(job.length()>0){
			job = new StringBuffer(job.substring(0, job.length()-1));
		}
		if(phone.length()>0){
			phone = new StringBuffer(phone.substring(0, phone.length()-1));
		}
		buffer.append("<姓名>"+escapeXml(name.toString())+"</姓名>");
		buffer.append("<职务>"+escapeXml(job.toString())+"</职务>");
		buffer.append("<联系方式>"+escapeXml(phone.toString())+"</联系方式>");
		// The absence reason comes from the single input field, not from the rows, and is escaped
		// like the joined fields.
		buffer.append("<不参加会议原因>"+escapeXml(noMetting.getText().toString())+"</不参加会议原因>");
		buffer.append("</数据要素>");
		buffer.append("</数据>");
		buffer.append("</交换>");
		return buffer.toString();
	}
}
