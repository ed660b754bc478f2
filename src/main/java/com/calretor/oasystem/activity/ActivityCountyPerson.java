/*
 * Lists the department nodes under the path passed in the launching intent, and opens
 * ActivityNameList for the tapped node. initData shows a loading dialog and submits a message.
 * onMsg posts that path to the depTree service, reads data[0].PartNode from the JSON reply into
 * ModelPerson objects in arrayData, splits them with mathData, and then signals mHandler. The
 * handler hides the dialog and attaches a new AdapterPerson. Both the adapter and the click
 * listener index arrayData, so each row position maps to the same node.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 县工作人员信息界面
 * 
 *
 */
public class ActivityCountyPerson extends ActivityBase
{
	private MediatorUser           mediatorUser;
	private NavigationLayout       navigationLayout;
	private ListView               lvCountryPerson;
	private OAUserInfoManager      userInfo;
	private ArrayList<ModelPerson> arrayData;
	private ArrayList<ModelPerson> arrayPerson;
	private ArrayList<ModelPerson> arrayArea;
	private ArrayList<DepartmentEntity> arrayDepartment;
	private AdapterPerson          adapterPerson;
	private String                 path;
	private int                  type;
	

	/**
	 * Created on the thread that builds the activity, so messages sent from onMsg are handled on
	 * that thread's looper.
	 */
	private Handler                mHandler         = new Handler()
													{

														@Override
														public void handleMessage(
																Message msg)
														{
															// Whatever the response was, it hides the dialog and
															// builds a fresh adapter over arrayData; msg.what is
															// not inspected.
															super.handleMessage(msg);
															CustomProgressDialog
																	.hideProgressDialog();
															adapterPerson = new AdapterPerson(ActivityCountyPerson.this);
															lvCountryPerson.setAdapter(adapterPerson);
														}
													};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_county_person);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMsg(Msg msg)
	{
		// onMsg ignores msg and always makes this depTree request with the path from the intent.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("path", path);
		Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchTree", "depTree", map);
		if (object != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(object.toString());
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				// Only the first element of data is read; its PartNode array supplies one
				// ModelPerson per node.
				JSONArray jsonArray2 = jsonArray.getJSONObject(0).getJSONArray("PartNode");
				for (int i = 0; i < jsonArray2.length(); i++)
				{
					JSONObject o = jsonArray2.getJSONObject(i);
					ModelPerson person = new ModelPerson();
					// A missing key leaves the matching ModelPerson field unset, so a node without
					// bmmc is sorted into arrayPerson by mathData.
					if (o.has("bmmc"))
					{
						person.setAera(o.getString("bmmc"));
					}
					if (o.has("depid"))
					{
						person.setDepid(o.getString("depid"));
					}
					if (o.has("ryxm"))
					{
						// The ryxm value is stored through setPath.
						person.setPath(o.getString("ryxm"));
					}

					 arrayData.add(person);
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			mathData();
		}
		// Sent whether or not a response arrived, so the loading dialog is hidden on every path.
		mHandler.sendEmptyMessage(1000);

	}

	@Override
	protected void initVariable()
	{
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		// The depid chosen on the previous screen arrives here as path, so each level of the tree
		// is loaded by a new instance of a list screen.
		path = getIntent().getStringExtra("path");
		arrayData = new ArrayList<ModelPerson>();
		arrayArea = new ArrayList<ModelPerson>();
		arrayPerson = new ArrayList<ModelPerson>();

	}

	@Override
	protected void initView()
	{
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvCountryPerson = (ListView) findViewById(R.id.lvCountryPerson);
	}

	@Override
	protected void initData()
	{
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));

	}

	// 按是否有区域名称把数据分为区域和人员
	private void mathData()
	{
		// Splits the nodes by area name: for example, nodes with bmmc A, none, B give arrayArea
		// [A, B] and arrayPerson [none].
		for (int i = 0; i < arrayData.size(); i++)
		{
			ModelPerson person = arrayData.get(i);
			if (person != null)
			{
				if (person.getAera() != null)
					arrayArea.add(person);
				else
					arrayPerson.add(person);
			}
		}
	}

	@Override
	protected void setViewClick()
	{
		lvCountryPerson.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The ListView here has no pull-to-refresh header, so position indexes arrayData
				// directly, with no offset of one.
				ModelPerson person = arrayData.get(position);
				Intent intent = new Intent(ActivityCountyPerson.this, ActivityNameList.class);
				// The node's depid becomes the next screen's path extra.
				intent.putExtra("path",person.getDepid() );

				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);

			}
		});

		navigationLayout.getBtn_left().setOnClickListener(this);

	}

	@Override
	protected void setNav()
	{
	}

	class AdapterPerson extends BaseAdapter
	{

		private LayoutInflater mInflater;

		@SuppressWarnings("unused")
		private Context        mContext;

		public AdapterPerson(Context c)
		{
			this.mContext = c;
			this.mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount()
		{
			return arrayData.size();

		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
				viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			ModelPerson entity = arrayData.get(position);
			if (entity != null)
			{
				// Only the area name is shown; the second text line is hidden for every row that
				// has an entity.
				viewHolder.tvTilte.setText(entity.getAera());
				viewHolder.tvContent.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder
		{
			public TextView tvTilte;
			public TextView tvContent;
		}

	}

}
