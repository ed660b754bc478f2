/*
 * Loads the department tree for the signed-in user, sorts its entries into departments and child
 * units, and shows them as an expandable list. initData shows a progress dialog and hands a Msg to
 * NetworkProcessor. onMsg is the callback that makes the request, parses the reply into arrayName
 * and arrayChildName, and groups the children by pid into childMap; it then signals mHandler,
 * which hides the dialog and builds the adapter from those two structures. Tapping a child unit
 * opens ActivityDepartmentPerson for that unit's path. The right button puts every child whose
 * isOpen flag is set into the application's shared list and returns to the screen chosen by
 * application.type.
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
import com.calretor.oasystem.adapter.AdapterDepartmentNameList;
import com.calretor.oasystem.entity.ModelDepartment;
import com.calretor.oasystem.entity.ModelDepartmentChild;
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

public class ActivityDepartmentNameList extends ActivityBase {
	private NavigationLayout navigationLayout;
	private NameListEntity titleName;
	private ExpandableListView eLvNameList;
	private AdapterDepartmentNameList adapterNameList;
	private ArrayList<ModelDepartment> arrayName;
	private ArrayList<ModelDepartmentChild> arrayChildName;
	private Map<String, List<ModelDepartmentChild>> childMap;
	private int type;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	private String path;
	private ArrayList<ModelPerson> arrayData;
	private ArrayList<ModelPerson> arrayPerson;
	private ArrayList<ModelPerson> arrayArea;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();

			if (titleName != null) {
				navigationLayout.getTv_title().setText(titleName.getValue());
			}

			// The adapter is rebuilt from whatever arrayName and childMap hold at this point, so a
			// null reply or a parse failure gives an empty list rather than stale data.
			adapterNameList = new AdapterDepartmentNameList(arrayName, childMap, ActivityDepartmentNameList.this);
			eLvNameList.setAdapter(adapterNameList);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookup done during the base class's
		// onCreate finds these views.
		setContentView(R.layout.activity_namelist);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg) {

		// Request parameters; sName carries the current user's name, and the LinkedHashMap keeps
		// the parameters in insertion order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("sName", userInfo.getUserName());

		// A null result skips parsing; the handler is still signalled so the dialog is hidden.
		Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchTree", "KsTree", map);

		try {
			if (object != null) {
				JSONObject jsonObject = new JSONObject(object.toString());
				// The reply is expected to be shaped as data[0].Parent: one flat array that mixes
				// department entries with child-unit entries.
				JSONArray jsonArray = jsonObject.getJSONArray("data").getJSONObject(0).getJSONArray("Parent");
				// A missing key throws JSONException partway through. Entries already added are
				// cleared, and the handler is still signalled.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					// An entry with a "members" key becomes a department group row. Any other
					// entry must carry bmmc, path and pid, or getString throws.
					if (obj.has("members")) {
						ModelDepartment modelDepartment = new ModelDepartment();
						modelDepartment.setName(obj.getString("members"));
						modelDepartment.setPid(obj.getString("pid"));
						arrayName.add(modelDepartment);
					} else {
						ModelDepartmentChild modelDepartmentChild = new ModelDepartmentChild();
						modelDepartmentChild.setName(obj.getString("bmmc"));
						modelDepartmentChild.setPath(obj.getString("path"));
						modelDepartmentChild.setPid(obj.getString("pid"));
						arrayChildName.add(modelDepartmentChild);
					}
				}
				// Grouping runs only after the whole array has parsed, so childMap never reflects
				// a half-read reply.
				mathData();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			arrayName.clear();
			arrayChildName.clear();
		}
		mHandler.sendEmptyMessage(1000);

	}

	/**
	 * For each department, scans every child and keeps those whose pid equals the department's
	 * pid. For example, departments with pid "1" and "2" and children with pids "1", "1" and "3"
	 * give {"1": [two children], "2": []}. The child with pid "3" appears under no group. A
	 * repeated department pid simply rewrites the same list, and the LinkedHashMap keeps the
	 * groups in arrayName order.
	 */
	private void mathData() {
		for (int i = 0; i < arrayName.size(); i++) {
			ModelDepartment modelDepartment = arrayName.get(i);
			List<ModelDepartmentChild> list = new ArrayList<ModelDepartmentChild>();
			for (int j = 0; j < arrayChildName.size(); j++) {
				ModelDepartmentChild modelDepartmentChild = arrayChildName.get(j);
				// The department pid came from getString, so it is non-null and equals() cannot
				// throw here.
				if (modelDepartment.getPid().equals(modelDepartmentChild.getPid())) {
					list.add(modelDepartmentChild);
				}
			}
			childMap.put(modelDepartment.getPid(), list);
		}
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		path = getIntent().getStringExtra("path");
		// The collections must exist before onMsg starts appending to them.
		arrayName = new ArrayList<ModelDepartment>();
		arrayChildName = new ArrayList<ModelDepartmentChild>();
		childMap = new LinkedHashMap<String, List<ModelDepartmentChild>>();
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		eLvNameList = (ExpandableListView) findViewById(R.id.elvNameList);
		// Passing null removes the default expand/collapse arrow from each group row.
		eLvNameList.setGroupIndicator(null);
	}

	@Override
	protected void initData() {
		// The dialog stays up until mHandler handles the completion message sent at the end of
		// onMsg.
		CustomProgressDialog.showProgressDialog(ActivityDepartmentNameList.this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ContentInfoBriefing, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(onClickListener);
		navigationLayout.getBtn_right().setOnClickListener(onClickListener);
		eLvNameList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {

				// groupPosition indexes arrayName directly, because the adapter was built from
				// arrayName in the same order. The children are then looked up by the group's pid,
				// in the order mathData stored them.
				ModelDepartment group = arrayName.get(groupPosition);

				if (group != null) {
					ArrayList<ModelDepartmentChild> arrayChild = (ArrayList<ModelDepartmentChild>) childMap.get(group
							.getPid());
					ModelDepartmentChild c_child = arrayChild.get(childPosition);
					Intent intent = new Intent(ActivityDepartmentNameList.this, ActivityDepartmentPerson.class);
					// The child's path is the only data the person screen needs to load that
					// unit's members.
					intent.putExtra("path", c_child.getPath());
					startActivity(intent);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	@Override
	protected void setNav() {
		navigationLayout.getBtn_left().setOnClickListener(onClickListener);
		navigationLayout.getBtn_right().setText("确认");
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Left closes this screen with an exit animation; right returns the current selection
			// to the calling screen.
			switch (v.getId()) {
			case R.id.btn_left:
				finish();
				overridePendingTransition(R.anim.out, R.anim.out_in);
				break;
			case R.id.btn_right:
				goBack();
				break;
			default:
				break;
			}
		}
	};

	private void goBack() {
		OASystemAppliction application = (OASystemAppliction) getApplication();
		// ActivityReplyEmail is the target when application.type matches none of the four listed
		// kinds.
		Intent backIntent = new Intent(ActivityDepartmentNameList.this, ActivityReplyEmail.class);
		if (application.type == IntentNameManger.departments) {
			backIntent = new Intent(ActivityDepartmentNameList.this, ActivityReplyEmail.class);
		} else if (application.type == IntentNameManger.notice) {
			backIntent = new Intent(ActivityDepartmentNameList.this, ActivityCreateDepartment.class);
		} else if (application.type == IntentNameManger.mail) {
			backIntent = new Intent(ActivityDepartmentNameList.this, ActivityDepartmentsInboxReplyEmail.class);
		} else if (application.type == IntentNameManger.sms) {
			backIntent = new Intent(ActivityDepartmentNameList.this, ActivityCreateSms.class);
		}
		// Replaces the application's shared selection with a new list built from the selected
		// child units.
		oaSystemAppliction.arrayNameListEntities = new ArrayList<ModelPerson>(returnSelectData());
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target back to the front and
		// finishes the activities above it, this one included.
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
		overridePendingTransition(R.anim.out, R.anim.out_in);
	}

	/**
	 * Walks the groups in list order and each group's children in stored order, keeping those with
	 * isOpen set, so the result follows the on-screen order. A group with no childMap entry is
	 * skipped.
	 */
	private ArrayList<ModelDepartmentChild> returnSelectData() {
		ArrayList<ModelDepartmentChild> arraySelectData = new ArrayList<ModelDepartmentChild>();
		for (int i = 0; i < arrayName.size(); i++) {
			ModelDepartment modelDepartment = arrayName.get(i);
			String uid = modelDepartment.getPid();

			ArrayList<ModelDepartmentChild> arrayChildName = (ArrayList<ModelDepartmentChild>) childMap.get(uid);
			if (arrayChildName != null) {
				for (int j = 0; j < arrayChildName.size(); j++) {
					ModelDepartmentChild childName = arrayChildName.get(j);
					if (childName.isOpen())
						arraySelectData.add(childName);
				}
			}
		}
		return arraySelectData;
	}

}
