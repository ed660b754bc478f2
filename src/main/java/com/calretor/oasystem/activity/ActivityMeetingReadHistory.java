/*
 * Shows the sign-in record for one meeting, using the same structure as the meeting-person screen.
 * The "fildId" extra and the current user's name are sent through MediatorUser under the
 * SignInMeetRecord request name, while the task is still submitted and matched as
 * CoreMsg.MeetNamelist. The reply goes through parseJsonMeetingHistory into arrayModelPerson.
 * mHandler code 1000 then hides the progress dialog, shows the list and refreshes the adapter,
 * whose rows show unit, name, telephone and explanation.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelMettingPerson;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.DownloadInterface;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityMeetingReadHistory extends ActivityBase implements  DownloadInterface,NetgCallback{

	private ListView lvPerson;
	private AdapterMeetingPerson adapterPerson;
	private OAUserInfoManager userInfo;
	/**
	 * Empty until onMsg swaps in the parsed sign-in records; getCount reads this field each time,
	 * so the swap alone changes the row count.
	 */
	private ArrayList<ModelMettingPerson> arrayModelPerson;
	private MediatorUser mediatorUser;
	
	/**
	 * When this is absent, onMsg sends no request and the handler just reveals an empty list.
	 */
	private String fildId;
	
	private NavigationLayout navigationLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the layout is in place for whatever the base class does
		// there.
		setContentView(R.layout.activity_meeting_read_histroy);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		arrayModelPerson = new ArrayList<ModelMettingPerson>();
		mediatorUser = new MediatorUser();
		
		fildId = getIntent().getStringExtra("fildId");
	}

	@Override
	protected void initView() {
		lvPerson = (ListView) findViewById(R.id.lvReadHistroy);
		adapterPerson = new AdapterMeetingPerson(this);
		lvPerson.setAdapter(adapterPerson);
		// Kept hidden until code 1000 arrives, while the progress dialog is showing.
		lvPerson.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		// The request reuses the MeetNamelist code, and onMsg's switch matches on that code, so
		// changing it here means changing the case there too.
		Msg msg = new Msg(CoreMsg.MeetNamelist,this);
		NetworkProcessor.getImageProcessor().submitNewTask(msg);
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
	}

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed on every message, covering both the loaded and the empty outcome.
			CustomProgressDialog.hideProgressDialog();
			switch (msg.what) {
			case 1000:
				lvPerson.setVisibility(View.VISIBLE);
				adapterPerson.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onDownload(int postion) {

	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case MeetNamelist:
			if (fildId != null) {
				Map<String,String> dataMap = new LinkedHashMap<String, String>();
				dataMap.put("unid", fildId);
				dataMap.put("sName",userInfo.getUserName());
				// Same endpoint as the meeting-person screen; only the request name differs.
				Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchangeRecord", "SignInMeetRecord", dataMap);
				if (object != null) {
					// Parsing and refresh run together on the main thread, and dispatchMessage
					// handles code 1000 at once rather than queueing it, so the refresh follows
					// the assignment immediately.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					arrayModelPerson = ModelMettingPerson.parseJsonMeetingHistory(object.toString());
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
						}
					});
				} else {
					// With no reply, the dialog still closes and an empty list is shown.
					mHandler.sendEmptyMessage(1000);
				}
			} else {
				mHandler.sendEmptyMessage(1000);
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// The back button closes the screen, and the transition call right after finish sets
			// the exit animation.
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;

		default:
			break;
		}
	}

	class AdapterMeetingPerson extends BaseAdapter{

		private LayoutInflater mInflater;
		private Context mContext;
		
		public AdapterMeetingPerson(Context c){
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			return arrayModelPerson.size();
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
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered; the ViewHolder in the tag
			// keeps the four text views that were found once.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_meeting_histroy_lvitem, null);
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
				holder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
				holder.tv4 = (TextView) convertView.findViewById(R.id.tv4);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			ModelMettingPerson modelPerson = arrayModelPerson.get(position);
			// Each field is set only if it is non-null, so a recycled row keeps its earlier text
			// for any missing field.
			if (modelPerson != null) {
				if (modelPerson.getUnit() != null) {
					holder.tv1.setText(modelPerson.getUnit());
				}
				if (modelPerson.getName() != null) {
					holder.tv2.setText(modelPerson.getName());
				}
				if (modelPerson.getTelephone() != null) {
					holder.tv3.setText(modelPerson.getTelephone());
				}
				if (modelPerson.getExplain() != null) {
					holder.tv4.setText(modelPerson.getExplain());
				}
			}
			return convertView;
		}
		private class ViewHolder{
			public TextView tv1;
			public TextView tv2;
			public TextView tv3;
			public TextView tv4;
			public TextView tv5;
			public TextView tv6;
		}
	}
	
}
