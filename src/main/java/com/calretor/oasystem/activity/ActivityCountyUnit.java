/*
 * Lists area entries fetched from the server and opens a name list for the entry tapped. initData
 * shows a progress dialog and submits a DoWork message to the network processor, which hands it
 * back through onMsg. onMsg fills arrayData from the response and posts to mHandler, whose handler
 * hides the dialog and binds a new AdapterPerson. Both the adapter and the item-click listener
 * read the shared arrayData field. The adapter is only attached in the handler, which runs after
 * onMsg has assigned that list.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityCountyUnit extends ActivityBase {
	
	/**
	 * Adapter over the outer activity's arrayData field; it keeps no list of its own, so its count
	 * and rows follow whatever list that field points at when the ListView asks.
	 */
	class AdapterPerson extends BaseAdapter {
		
		private Context mContext;
		private LayoutInflater mInflater;
		
		public AdapterPerson(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return arrayData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			public TextView tvTilte;
			public TextView tvContent;
		}

		/**
		 * Reuses a recycled row when one is given, reading its cached ViewHolder from the tag
		 * instead of looking the views up again; each row shows the entry's area as the title and
		 * hides the content line.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ModelPerson modelPerson = arrayData.get(position);
			if (modelPerson != null) {
				viewHolder.tvTilte.setText(modelPerson.getAera());
				viewHolder.tvContent.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	private ListView lvCountryPerson;
	private OAUserInfoManager userInfo;
	private String fildId;
	private ArrayList<ModelPerson> arrayData;
	private NavigationLayout navigationLayout;
	private ArrayList<DepartmentEntity> arrayDepartment;
	private AdapterPerson adapterPerson;
	private String type;

	private MediatorUser mediatorUser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the layout before calling the base onCreate, so a view lookup made during that call
		// can find the inflated views.
		setContentView(R.layout.activity_county_person);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg) {
		// Requests the global tree for the logged-in user name; a null reply gives an empty list,
		// so after this the adapter and click listener see a list rather than null.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("sName", userInfo.getUserName());
		Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchTree",
				"globalTree", map);
		if (object != null) {
			arrayData = ModelPerson.parseJson(object.toString());
		} else {
			arrayData = new ArrayList<ModelPerson>();
		}
		mHandler.sendEmptyMessage(1000);
	}
	private Handler mHandler = new Handler() {
		// Ignores the message code; whatever arrives, it hides the dialog and builds a fresh
		// adapter over the current arrayData.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			adapterPerson = new AdapterPerson(ActivityCountyUnit.this);
			lvCountryPerson.setAdapter(adapterPerson);
		}
	};

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		type = getIntent().getStringExtra("type");
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvCountryPerson = (ListView) findViewById(R.id.lvCountryPerson);
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		fildId = getIntent().getStringExtra("identification");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));
	}

	@Override
	protected void setViewClick() {
		lvCountryPerson.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes arrayData directly, matching the adapter's rows one to one;
				// the entry's path is passed on as the "path" extra.
				ModelPerson model = arrayData.get(position);
				Intent intent = new Intent(ActivityCountyUnit.this, ActivityNameList.class);
				intent.putExtra("path", model.getPath());
				startActivity(intent);
				ActivityCountyUnit.this.overridePendingTransition(R.anim.push_top_out,
						R.anim.push_top_in);
			}
		});
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		
	}

}
