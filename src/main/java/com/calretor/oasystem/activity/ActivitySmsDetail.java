/*
 * Shows the details of one SMS record and lets the user call its phone number. initData shows a
 * progress dialog and queues a Msg; onMsg requests the record by the "identification" extra and
 * the user name, parses the JSON into modelSms and posts to mHandler. The handler hides the dialog
 * and, when modelSms is set, attaches AdapterSmsSystem, which shows four fixed label/value rows
 * read from modelSms. The call button dials the stored number or shows a toast when there is none.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelSms;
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

public class ActivitySmsDetail extends ActivityBase{

	private NavigationLayout navigationLayout;
	private ListView lvSmsSystem;
	private OAUserInfoManager userInfo;			//用户信息
	private MediatorUser mediatorUser;
	private ModelSms modelSms;
	private String identification;
	private ArrayList<ModelSms> arrayData;
	private AdapterSmsSystem adapterSmsSystem;
	private Button btnCall;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sms_detail);
		super.onCreate(savedInstanceState);
	}
	
	private Handler mHandler=new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Both 1000 and 1001 land here and are not told apart; the adapter is only attached
			// when modelSms is non-null, since its rows read modelSms directly.
			CustomProgressDialog.hideProgressDialog();
			
			if(modelSms!=null){
				adapterSmsSystem=new AdapterSmsSystem(ActivitySmsDetail.this);
				lvSmsSystem.setAdapter(adapterSmsSystem);
			}
			
		}
	};
	
	
	
	@Override
	public void onMsg(Msg msg) {
		
		Map<String, String> mapData=new LinkedHashMap<String, String>();
		mapData.put("unid", identification);
		mapData.put("sName", userInfo.getUserName());
		
		Object object=mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchother", "contentMessage",mapData);
		if(object!=null){
			// Only a non-null reply is parsed; a null reply leaves modelSms as it was.
			modelSms=ModelSms.parseJsonSMSDetail(object.toString());
			mHandler.sendEmptyMessage(1000);
		}else{
			mHandler.sendEmptyMessage(1001);
		}
	}

	@Override
	protected void initVariable() {
		
		userInfo=OAUserInfoManager.getInstance(this);
		mediatorUser=new MediatorUser();
		identification=getIntent().getStringExtra("identification");
	}

	@Override
	protected void initView() {
		
		navigationLayout=(NavigationLayout) findViewById(R.id.navLayout);
		lvSmsSystem=(ListView) findViewById(R.id.lvSmsDetail);
		btnCall=(Button) findViewById(R.id.btnCall);
	}

	@Override
	protected void initData() {

		CustomProgressDialog.showProgressDialog(this,"正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork,this));
		
	}

	@Override
	protected void setViewClick() {
		
		navigationLayout.getBtn_left().setOnClickListener(this);
		btnCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// TextUtils.isEmpty also treats null as empty, so an empty or missing number gives
				// the toast instead of a call.
				if(modelSms!=null&&modelSms.getPhone()!=null&&!TextUtils.isEmpty(modelSms.getPhone())){
					// ACTION_CALL dials straight away rather than opening the dialer, which needs
					// the CALL_PHONE permission.
					Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+modelSms.getPhone()));
					startActivity(intent);
				}else{
					CustomToast.getInstant(ActivitySmsDetail.this).showToast("电话号为空!!!");
				}
			}
		});
	}

	@Override
	protected void setNav() {
		
		navigationLayout.getTv_title().setText("短信详情");
	}
	
	class AdapterSmsSystem extends BaseAdapter{
		
		private Context mContext;
		private LayoutInflater mInflater;
		
		public AdapterSmsSystem(Context c){
			
			mContext=c;
			mInflater=LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// Always four rows: 0 name, 1 phone, 2 send time, 3 content; the last branch only
			// blanks rows past these.
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder mViewHolder;
			// Inflates a row only when there is no recycled view and keeps its two text views in a
			// ViewHolder tag, so reused rows skip the lookups.
			if(convertView==null){
				mViewHolder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.lv_doworkdetail_default_item, null);
				mViewHolder.tvTilte=(TextView) convertView.findViewById(R.id.tvName);
				mViewHolder.tvContent=(TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(mViewHolder);
			}else{
				mViewHolder=(ViewHolder) convertView.getTag();
			}
			
			if(position==0){
				mViewHolder.tvTilte.setText("姓名:");
				mViewHolder.tvContent.setText(modelSms.getAcceptphoneuser());
			}else if(position==1){
				mViewHolder.tvTilte.setText("电话号:");
				mViewHolder.tvContent.setText(modelSms.getPhone());
			}else if(position==2){
				mViewHolder.tvTilte.setText("发送时间:");
				mViewHolder.tvContent.setText(modelSms.getSendtime());
			}else if(position==3){
				mViewHolder.tvTilte.setText("发送内容:");
				mViewHolder.tvContent.setText(modelSms.getSubject());
			}else{
				mViewHolder.tvTilte.setText("");
				mViewHolder.tvContent.setText("");
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			public TextView tvTilte;
			public TextView tvContent;
		}
		
	}
	
}
