/*
 * Loads the department list of the county-wide address book from the server and shows it in an
 * expandable list, where tapping a department opens ActivityAddress3 with that department's name
 * and path. initData shows a progress dialog and submits a globalTxlTree message. onMsg then sends
 * the user name to the server, parses each returned department into arrayName and signals
 * mHandler. The handler hides the dialog and builds the adapter from arrayName and childMap, so
 * the lists created in initVariable must exist before the request is sent. The click listeners
 * index arrayName by group position, which matches the adapter's order.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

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
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全县通讯录的部门列表
 * 
 */
public class ActivityAddress2 extends ActivityBase {
	private NavigationLayout navigationLayout;
	private NameListEntity titleName;
	private ExpandableListView eLvNameList;

	// 父亲容器
	private ArrayList<ModelDepartment> arrayName;
	private ArrayList<ModelPerson> arrayPerson;

	private ArrayList<ModelDepartmentChild> arrayChildName;
	private ArrayList<ModelPerson> arrayArea;
	private ArrayList<ModelPerson> arrayData;

	private Map<String, List<ModelDepartmentChild>> childMap;

	private AdapterDepartmentNameList adapterNameList;
	private MediatorUser mediatorUser;
	private int type;
	private OAUserInfoManager userInfo;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate, so it is already in place for any setup the
		// base class runs.
		setContentView(R.layout.activity_namelist);
		super.onCreate(savedInstanceState);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This runs for both successful and failed replies, so the dialog is always hidden and
			// the list rebuilt, even when arrayName is empty.
			CustomProgressDialog.hideProgressDialog();
			if (titleName != null)
				navigationLayout.getTv_title().setText(titleName.getValue());
			// A new adapter is built on every message over the same lists, so departments added by
			// earlier replies stay visible.
			adapterNameList = new AdapterDepartmentNameList(arrayName, childMap,
					ActivityAddress2.this);
			eLvNameList.setAdapter(adapterNameList);
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				goBack();
				break;
			case R.id.btn_right:
				goBack();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case globalTxlTree:// 获取部门数据
			// This insertion-ordered map holds the request parameters; the only one is the current
			// user's name under sName.
			Map<String, String> mapgName = new LinkedHashMap<String, String>();
			mapgName.put("sName", userInfo.getUserName());
			Object objName = mediatorUser.getOaOffice(
					"http://172.21.153.40:8080/AndroidOA/jh/exchother",
					"globalTxlTree", mapgName);
			// A null reply leaves arrayName unchanged, but the handler is still signalled below.
			if (objName != null) {
				try {
					// The reply must hold data[0].Parent as an array whose items have "bmmc" and
					// "path". When the reply is null or a JSONException is thrown, the message is
					// still posted so the handler runs.
					JSONObject objResult = new JSONObject(objName.toString());
					JSONArray arrayData = objResult.getJSONArray("data")
							.getJSONObject(0).getJSONArray("Parent");
					for (int i = 0; i < arrayData.length(); i++) {
						JSONObject item = arrayData.getJSONObject(i);
						ModelDepartment modelName = new ModelDepartment();
						modelName.setName(item.getString("bmmc"));
						modelName.setPid(item.getString("path"));
						// Departments are appended and never cleared, so each reply adds to the
						// list. If an item fails to parse, the list is cleared.
						arrayName.add(modelName);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					arrayName.clear();
				}
			}
			mHandler.sendEmptyMessage(1000);
			break;
		default:
			break;
		}
	}

	// 根据返回的值处理父亲与儿子容器的关系
	private void mathData() {
		// Each department is paired with the children whose pid equals its own. For example,
		// departments "a" and "b" with children of pid "a", "a" and "c" give a mapped to two
		// children and b mapped to an empty list, while the "c" child lands in no group. A later
		// department with a repeated pid replaces the earlier map entry.
		for (int i = 0; i < arrayName.size(); i++) {
			ModelDepartment middleData = arrayName.get(i);
			List<ModelDepartmentChild> tempChild = new ArrayList<ModelDepartmentChild>();

			for (int j = 0; j < arrayChildName.size(); j++) {
				ModelDepartmentChild modelData = arrayChildName.get(j);
				String bodyid = middleData.getPid();
				if (bodyid.equals(modelData.getPid())) {
					tempChild.add(modelData);
				}
			}
			childMap.put(middleData.getPid(), tempChild);

		}
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		this.mediatorUser = new MediatorUser();
		// This is null when the starting intent carries no path extra.
		path = getIntent().getStringExtra("path");
		// These are created before initData sends the request, because onMsg appends to arrayName
		// and the handler reads it together with childMap.
		arrayName = new ArrayList<ModelDepartment>();
		arrayChildName = new ArrayList<ModelDepartmentChild>();
		childMap = new LinkedHashMap<String, List<ModelDepartmentChild>>();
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
				new Msg(CoreMsg.globalTxlTree, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		eLvNameList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						ModelDepartment department = arrayName
								.get(groupPosition);
						if (department != null) {
							Intent intent = new Intent(ActivityAddress2.this,
									ActivityAddress3.class);
							intent.putExtra("title", department.getName());
							intent.putExtra("path", department.getPid());
							startActivity(intent);
							overridePendingTransition(R.anim.push_top_out,
									R.anim.push_top_in);
						}
						// Returning false lets the list handle the tap as well, so the group still
						// expands or collapses.
						return false;
					}
				});
		eLvNameList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// The lookup uses the child's group, not the child itself, so tapping a
						// child opens the same screen as tapping its department.
						ModelDepartment department = arrayName
								.get(groupPosition);
						if (department != null) {
							Intent intent = new Intent(ActivityAddress2.this,
									ActivityAddress3.class);
							intent.putExtra("title", department.getName());
							intent.putExtra("path", department.getPid());
							startActivity(intent);
							overridePendingTransition(R.anim.push_top_out,
									R.anim.push_top_in);
						}
						// Returning true marks the child tap as consumed.
						return true;
					}
				});
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("全县通讯录");
	}

	private void goBack() {
	}

	/**
	 * 发回的数据
	 */
	private ArrayList<ModelDepartmentChild> returnSelectData() {
		ArrayList<ModelDepartmentChild> arraySelectData = new ArrayList<ModelDepartmentChild>();
		for (int i = 0; i < arrayName.size(); i++) {
			ModelDepartment modelData = arrayName.get(i);
			String id = modelData.getPid();
			// The cast holds for lists stored by mathData, which are ArrayLists, and a department
			// with no entry is skipped. The result lists the open children in department order.
			ArrayList<ModelDepartmentChild> arrayChildName = (ArrayList<ModelDepartmentChild>) childMap
					.get(id);
			if (arrayChildName != null) {
				for (int j = 0; j < arrayChildName.size(); j++) {
					ModelDepartmentChild model = arrayChildName
							.get(j);
					if (model.isOpen()) {
						arraySelectData.add(model);
					}
				}
			}
		}

		return arraySelectData;

	}
}
