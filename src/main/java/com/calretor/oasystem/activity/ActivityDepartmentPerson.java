/*
 * Lists the people of one unit, named by the "path" intent extra, and lets the user mark them by
 * tapping; each tap toggles the person's open flag. initData hands a Msg to NetworkProcessor,
 * whose onMsg callback requests the unit's members, turns each entry into a ModelPerson in
 * arrayName, and signals mHandler. The handler then builds the inner AdapterPerson over arrayName
 * and shows the list. Cancel and confirm both leave through goBack, which picks its target screen
 * from application.type.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDepartmentPerson extends ActivityBase {

	private NavigationLayout navigationLayout;
	private ListView lvPerson;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	private String path;
	private AdapterPerson adapterPerson;
	private ArrayList<ModelPerson> arrayName;
	private boolean confirmed;// 是否确认选择

	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			adapterPerson = new AdapterPerson(ActivityDepartmentPerson.this);
			lvPerson.setAdapter(adapterPerson);
			lvPerson.setVisibility(View.VISIBLE);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_county_person);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The unit path received from the department list is the only request parameter.
		map.put("path", path);
		Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchTree", "ksUnitTree", map);
		try {
			if (object != null) {
				JSONObject jsonObject = new JSONObject(object.toString());
				JSONArray jsonArray = jsonObject.getJSONArray("data").getJSONObject(0).getJSONArray("Parent");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					ModelPerson modelPerson = new ModelPerson();
					// The person's name goes into the aera field and is also copied into path.
					modelPerson.setAera(obj.getString("ryxm"));
					modelPerson.setPid(obj.getString("depid"));
					modelPerson.setPath(modelPerson.getAera());
					arrayName.add(modelPerson);
				}
				// The handler is signalled only after a full parse. On a null reply or a
				// JSONException no adapter is set, and any entries already added remain in
				// arrayName.
				mHandler.sendEmptyMessage(1000);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		path = getIntent().getStringExtra("path");
		// arrayName must exist before onMsg appends to it, and both the adapter and the click
		// listener read it.
		arrayName = new ArrayList<ModelPerson>();

	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvPerson = (ListView) findViewById(R.id.lvCountryPerson);
		// A tap toggles the isOpen flag of the person at that row. Rows map one-to-one to
		// arrayName, so position indexes it directly, and notifyDataSetChanged redraws the check
		// mark.
		lvPerson.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ModelPerson modelPerson = arrayName.get(position);
				if (modelPerson.isOpen()) {
					modelPerson.setOpen(false);
				} else {
					modelPerson.setOpen(true);
				}
				adapterPerson.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void initData() {
		// Unlike the department list, this screen shows no progress dialog while it loads.
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, ActivityDepartmentPerson.this));

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(onClickListener);
		navigationLayout.getBtn_right().setOnClickListener(onClickListener);
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_left().setText("取消");
		navigationLayout.getBtn_right().setText("确认");
		// Removes the left button's background so that only its text label shows.
		navigationLayout.getBtn_left().setBackgroundDrawable(null);
	}

	/**
	 * Cancel and confirm both call goBack; only confirm hands back the current selection.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				confirmed = false;
				goBack();
				break;
			case R.id.btn_right:
				confirmed = true;
				goBack();
				break;
			default:
				break;
			}
		}
	};

	private void goBack() {
		OASystemAppliction application = (OASystemAppliction) getApplication();
		Intent backIntent = new Intent(ActivityDepartmentPerson.this, ActivityReplyEmail.class);
		if (application.type == IntentNameManger.departments) {
			backIntent = new Intent(ActivityDepartmentPerson.this, ActivityReplyEmail.class);
		} else if (application.type == IntentNameManger.notice) {
			backIntent = new Intent(ActivityDepartmentPerson.this, ActivityCreateDepartment.class);
		} else if (application.type == IntentNameManger.mail) {
			backIntent = new Intent(ActivityDepartmentPerson.this, ActivityDepartmentsInboxReplyEmail.class);
		} else if (application.type == IntentNameManger.sms) {
			backIntent = new Intent(ActivityDepartmentPerson.this, ActivityCreateSms.class);
		}
		// On cancel the shared list is left unchanged, so the calling screen keeps whatever
		// selection it had before.
		if (confirmed) {
			oaSystemAppliction.arrayNameListEntities = returnSelectData();
		}
		// CLEAR_TOP returns to an existing instance of the target and finishes the screens stacked
		// above it.
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
		overridePendingTransition(R.anim.out, R.anim.out_in);
	}

	/**
	 * Collects the same ModelPerson objects whose isOpen flag is set, in arrayName order. The list
	 * is empty if nobody was tapped.
	 */
	private ArrayList<ModelPerson> returnSelectData() {
		ArrayList<ModelPerson> arraySelectData = new ArrayList<ModelPerson>();

		for (int i = 0; i < arrayName.size(); i++) {
			ModelPerson modelPerson = arrayName.get(i);
			if (modelPerson.isOpen())
				arraySelectData.add(modelPerson);
		}
		return arraySelectData;
	}

	/**
	 * Reads the activity's arrayName on each call, so the row count and content follow that list
	 * as it stands.
	 */
	class AdapterPerson extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public AdapterPerson(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arrayName.size();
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
			ViewHolder viewHolder = null;
			// A row view is inflated only when none is being recycled; its child views are cached
			// in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_namelist_child_item, null);
				viewHolder.tvChildName = (TextView) convertView.findViewById(R.id.tvChildName);
				viewHolder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
				viewHolder.divider = findViewById(R.id.divider);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ModelPerson modelPerson = arrayName.get(position);
			if (modelPerson != null)
				viewHolder.tvChildName.setText(modelPerson.getAera());

			// Visibility is set in both branches because a recycled row would otherwise keep the
			// previous person's check mark.
			if (modelPerson.isOpen()) {
				viewHolder.ivSelect.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivSelect.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView tvChildName;
			public ImageView ivSelect;
			public View divider;
		}
	}
}
