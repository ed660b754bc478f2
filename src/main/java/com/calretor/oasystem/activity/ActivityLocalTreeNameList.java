/*
 * Shows the user's department tree as an expandable list of departments with their people, lets
 * the user tick people, and on confirm returns them to the screen that opened the list.
 * initVariable creates every collection before initData shows a progress dialog and submits a task
 * message that carries this activity. onMsg then requests the tree, parses it into arrayData and
 * groups it through mathData, and always ends by posting to mHandler, which builds the adapter.
 * Taps on children flip each person's isOpen flag, and goBack reads those flags through
 * returnSelectData.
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
 * 本地通讯录
 */
public class ActivityLocalTreeNameList extends ActivityBase {

	// view
	private ExpandableListView eLvNameList;
	private NavigationLayout navigationLayout;

	// Variable
	private ArrayList<ModelPerson> arrayName;// 存储名字数组
	private NameListEntity titleName;// 存储头部名字实体
	private ArrayList<ModelPerson> arrayChildName;// 存储名字数组；
	/**
	 * Keyed by a department's depid; each value holds the people whose depid matches, and the
	 * LinkedHashMap keeps departments in the order they were added.
	 */
	private Map<String, List<ModelPerson>> childMap;// 存储名字数组实体；
	private String path;// 保存全路径
	private ArrayList<ModelPerson> arrayData;
	private ArrayList<ModelPerson> arrayArea;
	private ArrayList<ModelPerson> arrayPerson;
	private AdapterNameList adapterNameList;
	/**
	 * Set by the navigation buttons; goBack publishes the selection only when it is true.
	 */
	private boolean confirmed;// 是否确认选择

	// obj

	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;

	/**
	 * Runs once onMsg finishes, whether or not the request returned data; with no data the adapter
	 * is built over empty lists, so an empty list is shown.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (titleName != null) {
				navigationLayout.getTv_title().setText(titleName.getValue());
			}
			adapterNameList = new AdapterNameList(arrayArea, childMap,
					ActivityLocalTreeNameList.this);
			eLvNameList.setAdapter(adapterNameList);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_namelist);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg) {

		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("sName", userInfo.getUserName());
		String URL = "http://203.0.113.40:8080/AndroidOA/jh/exchTree";
		// A null result skips both parsing and mathData, but the handler message below is still
		// sent so the progress dialog closes.
		Object object = mediatorUser.doWork(URL, "localTree", map);
		if (object != null) {

			// 解析数据
			try {
				JSONObject jsonObj = new JSONObject(object.toString());

				JSONArray jsonArray = jsonObj.getJSONArray("data");
				// The response needs at least two entries in data, the second holding the PartNode
				// array; with fewer entries nothing is added.
				if (jsonArray.length() >= 2) {
					JSONObject jsonObj1 = jsonArray.getJSONObject(0);
					JSONObject jsonObj2 = jsonArray.getJSONObject(1);

					JSONArray jsonArray2 = jsonObj1.getJSONArray("Parent");

					jsonArray2 = jsonObj2.getJSONArray("PartNode");
					for(int i =0;i<jsonArray2.length();i++){
						JSONObject obj = jsonArray2.getJSONObject(i);
						
						// Keys missing from an entry leave that field null; an entry without bmmc
						// is later treated as a person rather than a department.
						ModelPerson modelPerson = new ModelPerson();
						if(obj.has("bmmc")){
							modelPerson.setAera(obj.getString("bmmc"));
						}
						if(obj.has("depid")){
							modelPerson.setDepid(obj.getString("depid"));
						}
						if(obj.has("ryxm")){
							modelPerson.setPath(obj.getString("ryxm"));
						}
						
						
						arrayData.add(modelPerson);
					}

				}

			} catch (JSONException e1) {
				// A parse error stops the loop at the failing entry, but entries already added are
				// still grouped by mathData.
				e1.printStackTrace();
			}
			mathData();
		}
		mHandler.sendEmptyMessage(1000);

	}

	/**
	 * Splits entries on getAera: non-null entries become groups, the rest become people, and each
	 * group's child list collects the people with an equal depid. Example: A(bmmc, depid 5),
	 * B(depid 5), C(depid 7) gives groups [A] and childMap {5: [B]}; C matches no group and is not
	 * listed. Two groups with the same depid share one key, so the later put replaces the earlier
	 * list with the same members.
	 */
	private void mathData() {

		for (int i = 0; i < arrayData.size(); i++) {
			ModelPerson modelPerson = arrayData.get(i);
			if (modelPerson != null) {
				if (modelPerson.getAera() != null) {
					arrayArea.add(modelPerson);
				} else {
					arrayPerson.add(modelPerson);
				}
			}
		}

		for (int i = 0; i < arrayArea.size(); i++) {
			ModelPerson modelPerson = arrayArea.get(i);
			List<ModelPerson> list = new ArrayList<ModelPerson>();
			for (int j = 0; j < arrayPerson.size(); j++) {
				ModelPerson modelPerson2 = arrayPerson.get(j);
				if (modelPerson.getDepid().equals(modelPerson2.getDepid())) {
					list.add(modelPerson2);
				}
			}
			childMap.put(modelPerson.getDepid(), list);
		}

	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		path = getIntent().getStringExtra("path");
		arrayName = new ArrayList<ModelPerson>();
		arrayChildName = new ArrayList<ModelPerson>();
		childMap = new LinkedHashMap<String, List<ModelPerson>>();
		arrayData = new ArrayList<ModelPerson>();
		arrayArea = new ArrayList<ModelPerson>();
		arrayPerson = new ArrayList<ModelPerson>();

	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		eLvNameList = (ExpandableListView) findViewById(R.id.elvNameList);
		// Passing null removes the default expand/collapse arrow from the group rows.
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

				// groupPosition indexes arrayArea in the same order the adapter received, and
				// childPosition indexes that group's list in childMap.
				ModelPerson group = arrayArea.get(groupPosition);
				if (group != null) {
					ArrayList<ModelPerson> arrayChild = (ArrayList<ModelPerson>) childMap
							.get(group.getDepid());
					ModelPerson childName = arrayChild.get(childPosition);
					// isOpen doubles as the selection flag that returnSelectData reads.
					if (childName.isOpen()) {
						childName.setOpen(false);
					} else {
						childName.setOpen(true);
					}

					adapterNameList.notifyDataSetChanged();
				}

				// Returning true marks the click as handled.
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
			// Both buttons leave the screen; only the right one sets confirmed so the selection is
			// kept.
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
		// ActivityReplyEmail is the target when application.type matches none of the four compared
		// values.
		Intent backIntent = new Intent(this, ActivityReplyEmail.class);
		if (application.type == IntentNameManger.departments) {
			backIntent = new Intent(this, ActivityReplyEmail.class);

		} else if (application.type == IntentNameManger.notice) {
			backIntent = new Intent(this, ActivityCreateDepartment.class);

		} else if (application.type == IntentNameManger.mail) {
			backIntent = new Intent(this, ActivityDepartmentsInboxReplyEmail.class);
			
		} else if (application.type == IntentNameManger.sms) {
			backIntent = new Intent(this, ActivityCreateSms.class);
		}
		if (confirmed) {
			// On cancel the application's previous arrayNameListEntities is left as it was.
			oaSystemAppliction.arrayNameListEntities = returnSelectData();
		}
		// If the target is already in the back stack, the activities above it, this one included,
		// are finished and the intent goes to that instance.
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
		overridePendingTransition(R.anim.out, R.anim.out_in);

	}

	/**
	 * Walks the groups in display order and then each group's children, collecting every person
	 * whose isOpen is true; a group with no childMap entry is skipped.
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
