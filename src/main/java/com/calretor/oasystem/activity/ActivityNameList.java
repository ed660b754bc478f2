/*
 * Shows a two-level list of departments and their people so recipients can be picked. A background
 * message sends a request with the path from the launching intent. The first data entry's PartNode
 * array becomes ModelPerson nodes, which are split into group nodes and person nodes, and the
 * people are grouped under their department's depid in childMap. A handler then builds the adapter
 * on arrayArea and childMap. Tapping a child toggles its open flag, and the confirm button gathers
 * every open child into the application-wide selection before returning to the screen chosen by
 * the application's type.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterNameList;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.entity.NameListEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @abstract android二级列表listview效果
 */
public class ActivityNameList extends ActivityBase {
	private ExpandableListView eLvNameList;
	private ArrayList<ModelPerson> arrayData;
	private Map<String, List<ModelPerson>> childMap;
	private NavigationLayout navigationLayout;
	private ArrayList<ModelPerson> arrayName;
	private ArrayList<ModelPerson> arrayChildName;
	private AdapterNameList adapterNameList;
	private ArrayList<ModelPerson> arrayArea;
	private ArrayList<ModelPerson> arrayPerson;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	private String path;
	private NameListEntity titleName;
	private int type;
	/**
	 * Set by the navigation buttons just before goBack; only when it is true does goBack overwrite
	 * the shared selection.
	 */
	private boolean confirmed;// 是否确认选择
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is inflated before the base onCreate runs, so any view lookups made during
		// base setup find these views.
		setContentView(R.layout.activity_namelist);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onMsg(final Msg msg) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("path", path);
		Object object = mediatorUser.doWork(
				"http://203.0.113.40:8080/AndroidOA/jh/exchTree", "depTree",
				map);
		// A null result skips parsing and grouping, but the handler message below is still sent,
		// so the dialog closes and an empty list is shown.
		if (object != null) {
			try {
				JSONObject jsonObject2 = new JSONObject(object.toString());
				JSONArray jsonArray = jsonObject2.getJSONArray("data");
				JSONArray jsonArray2 = jsonArray.getJSONObject(0).getJSONArray(
						"PartNode");
				for (int i = 0; i < jsonArray2.length(); i++) {
					JSONObject obj = jsonArray2.getJSONObject(i);
					ModelPerson nameListEntity = new ModelPerson();
					// Each key is optional; a node with bmmc becomes a group, and one without it
					// is treated as a person by mathData.
					if (obj.has("bmmc")) {
						nameListEntity.setAera(obj.getString("bmmc"));
					}
					if (obj.has("depid")) {
						nameListEntity.setDepid(obj.getString("depid"));
					}
					if (obj.has("ryxm")) {
						nameListEntity.setPath(obj.getString("ryxm"));
					}
					arrayData.add(nameListEntity);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mathData();
		}
		// mHandler never inspects the what value, so any message triggers the UI refresh.
		mHandler.sendEmptyMessage(1000);
	}
	/**
	 * Groups people under departments by matching depid. Example: the nodes {bmmc=Sales, depid=5},
	 * {depid=5, ryxm=Li} and {depid=7} give one group with childMap {5: [Li]}; the depid 7 person
	 * has no group and is never shown.
	 */
	private void mathData() {
		for (int i = 0; i < arrayData.size(); i++) {
			ModelPerson model = arrayData.get(i);
			if (model != null) {
				if (model.getAera() != null) {
					arrayArea.add(model);
				} else {
					arrayPerson.add(model);
				}
			}

		}
		// Two groups that share a depid map to one key; the second put replaces the first with an
		// equal list, so both groups show the same children.
		for (int i = 0; i < arrayArea.size(); i++) {
			ModelPerson model = arrayArea.get(i);
			List<ModelPerson> list = new ArrayList<ModelPerson>();
			for (int j = 0; j < arrayPerson.size(); j++) {
				ModelPerson person = arrayPerson.get(j);
				if (model.getDepid().equals(person.getDepid())) {
					list.add(person);
				}
			}
			childMap.put(model.getDepid(), list);
		}
	}
	/**
	 * Bound to the thread that creates the activity, where adapter and view changes must happen;
	 * each message builds a new adapter instead of refreshing the old one.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (titleName != null) {
				navigationLayout.getTv_title().setText(titleName.getValue());
			}
			adapterNameList = new AdapterNameList(arrayArea, childMap,
					ActivityNameList.this);
			eLvNameList.setAdapter(adapterNameList);
		};
	};
	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		path = getIntent().getStringExtra("path");
		arrayName = new ArrayList<>();
		arrayChildName = new ArrayList<>();
		childMap = new LinkedHashMap<String, List<ModelPerson>>();
		arrayData = new ArrayList<>();
		arrayArea = new ArrayList<>();
		arrayPerson = new ArrayList<>();
	}
	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		eLvNameList = (ExpandableListView) findViewById(R.id.elvNameList);
		eLvNameList.setGroupIndicator(null);
	}
	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.ContentInfoBriefing, this));
	}
	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(onClickListener);
		navigationLayout.getBtn_right().setOnClickListener(onClickListener);
		eLvNameList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Toggles the tapped person's open flag, which is the selection state that
				// returnSelectData reads; returning true marks the click as handled.
				ModelPerson group = arrayArea.get(groupPosition);
				if (group != null) {
					ArrayList<ModelPerson> arrayChild = (ArrayList<ModelPerson>) childMap
							.get(group.getDepid());
					ModelPerson childName = arrayChild.get(childPosition);
					if (childName.isOpen()) {
						childName.setOpen(false);
					} else {
						childName.setOpen(true);
					}
					adapterNameList.notifyDataSetChanged();
				}
				return true;
			}
		});
	}
	@Override
	protected void setNav() {
		navigationLayout.getBtn_left().setText("取消");
		navigationLayout.getBtn_right().setText("确认");
		navigationLayout.getBtn_left().setBackgroundDrawable(null);

	}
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
	/**
	 * The destination defaults to ActivityReplyEmail and is replaced when the application's type
	 * matches one of the other known values; cancel still navigates but leaves the previous
	 * selection untouched.
	 */
	private void goBack() {
		OASystemAppliction e = 
				(OASystemAppliction) getApplication();
		Intent intent = new Intent(ActivityNameList.this,ActivityReplyEmail.class);
		if (e.type == IntentNameManger.departments) {
			intent = new Intent(ActivityNameList.this,ActivityReplyEmail.class);
		}else if (e.type == IntentNameManger.notice) {
			intent = new Intent(ActivityNameList.this,ActivityCreateDepartment.class);
		}else if (e.type == IntentNameManger.mail) {
			intent = new Intent(ActivityNameList.this,ActivityDepartmentsInboxReplyEmail.class);
		}else if (e.type == IntentNameManger.sms) {
			intent = new Intent(ActivityNameList.this,ActivityCreateSms.class);
		}
		if (confirmed) {
			oaSystemAppliction.arrayNameListEntities = returnSelectData();
		}
		// CLEAR_TOP brings back an existing instance of the destination and finishes the
		// activities above it, including this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);			
		this.overridePendingTransition(R.anim.out, R.anim.out_in);
	}
	/**
	 * Walks the groups in display order and, within each group, the children in list order, so the
	 * result keeps the on-screen order; with nothing toggled the result is empty, and confirming
	 * then stores an empty list.
	 */
	private ArrayList<ModelPerson> returnSelectData() {
		ArrayList<ModelPerson> arraySelectData = new ArrayList<ModelPerson>();
		for (int i = 0; i < arrayArea.size(); i++) {
			ModelPerson nameListEntity = arrayArea.get(i);
			String uid = nameListEntity.getDepid();
			ArrayList<ModelPerson> arrayChildName = (ArrayList<ModelPerson>) childMap
					.get(uid);
			if (arrayChildName != null) {
				for (int j = 0; j < arrayChildName.size(); j++) {
					ModelPerson childName = arrayChildName.get(j);
					if (childName.isOpen()) {
						arraySelectData.add(childName);
					}
				}
			}
		}
		return arraySelectData;
	}
}
