/*
 * Shows a contact list for a department path taken from the launching Intent, lets the user search
 * it, and opens a detail screen for a tapped person. initData queues a depTxlTree task, and onMsg
 * handles it by posting the path to the server, turning each PartNode record into a
 * ModelDepartment in arrayData, then signalling mHandler with 1000 or 1001. The search dialog and
 * the pull listener queue ReceivedSearch tasks, whose results replace arrayData and signal 1002.
 * mHandler hides the progress dialog and then creates or refreshes AdapterSmsSystem, which renders
 * arrayData in place, so the list and the adapter share that one ArrayList.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelDepartment;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.OAUserInfoManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddress3 extends ActivityBase{

	private NavigationLayout navigationLayout;
	private ListView lvSmsSystem;
	private AdapterSmsSystem adapterSmsSystem;
	/**
	 * The single backing list: the adapter and item clicks read it, both response parsers write
	 * it, and a row's list position equals its index here.
	 */
	private ArrayList<ModelDepartment> arrayData;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	
	private TextView tvTitle;
	private EditText etSearch;
	private AlertDialog dialogSearch;
	/**
	 * Department path from the Intent's "path" extra, sent as the only parameter of the depTxlTree
	 * request; null if the extra is absent.
	 */
	private String path;
	
	private String title;
	
	/**
	 * Badge background colours as hex strings, filled in initVariable and turned into colour ints
	 * with Color.parseColor on every row bind.
	 */
	private ArrayList<String> arrayBackColor;
	private ArrayList<Integer> arrayFontColor;
	private Random random = new Random();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_address3);
		super.onCreate(savedInstanceState);
	}
	/**
	 * Built with no looper argument while the activity is constructed, so messages sent from onMsg
	 * are handled on that thread's looper. Codes: 1000 means the tree loaded, 1001 means no
	 * response or bad JSON, 1002 means search results loaded; each code first hides the progress
	 * dialog.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1001) {
				CustomToast.getInstant(ActivityAddress3.this).showToast("服务器错误");
				if (adapterSmsSystem != null) {
					adapterSmsSystem.notifyDataSetChanged();
				}
			}else if(msg.what == 1000){
				// The adapter is made lazily on the first successful load; later loads only notify
				// it, because it reads arrayData directly.
				if (adapterSmsSystem == null) {
					adapterSmsSystem = new AdapterSmsSystem(ActivityAddress3.this);
					lvSmsSystem.setAdapter(adapterSmsSystem);
				}else {
					adapterSmsSystem.notifyDataSetChanged();
				}
			}else if(msg.what == 1002){
				tvTitle.setText("搜索结果");
				if (adapterSmsSystem == null) {
					adapterSmsSystem = new AdapterSmsSystem(ActivityAddress3.this);
					lvSmsSystem.setAdapter(adapterSmsSystem);
				}else {
					adapterSmsSystem.notifyDataSetChanged();
				}
			}
		}
	};
	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		arrayData = new ArrayList<ModelDepartment>();
		title = this.getIntent().getStringExtra("title");
		path = this.getIntent().getStringExtra("path");
		
		arrayBackColor = new ArrayList<String>();
		arrayFontColor = new ArrayList<Integer>();
		arrayBackColor.add("#4bb664");
		arrayBackColor.add("#1e547a");
		arrayBackColor.add("#8f3324");
		arrayBackColor.add("#33a1a0");
		arrayBackColor.add("#3ea9c9");
		
		
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvSmsSystem = (ListView) findViewById(R.id.lvAddress3);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		// This spinner stays up until mHandler receives one of its result codes.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
	}

	@Override
	protected void initData() {
		// Only queues the tree request; the network call and parsing happen in onMsg under
		// CoreMsg.depTxlTree.
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.depTxlTree, this));	
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("单位通讯录");
		navigationLayout.getBtn_right().setText("搜索");
		lvSmsSystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes arrayData directly, which lines up with the rows because
				// getCount returns arrayData.size().
				ModelDepartment item = arrayData.get(position);
				Intent intent = new Intent(ActivityAddress3.this, ActivityAddressDetail.class);
				intent.putExtra("title", title);
				// The record's unid becomes the detail screen's identification extra; it is null
				// if the server omitted unid.
				intent.putExtra("identification", item.getPid());
				startActivity(intent);
				overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			}
		});
		
		navigationLayout.getBtn_right().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new EditText is made for each dialog, and it is kept in a field because onMsg
				// and the pull-up listener read the keyword from it later.
				etSearch = new EditText(ActivityAddress3.this);
				etSearch.setHint("关键字");
				dialogSearch = new AlertDialog.Builder(ActivityAddress3.this).setTitle(
						"请输入搜索关键字").setIcon(null).setView(
						etSearch).setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setNegativeButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A blank keyword does nothing beyond closing the dialog; a real
								// search restarts paging at page 1.
								if(!TextUtils.isEmpty(etSearch.getText().toString())){
									currentPage = 1;
									CustomProgressDialog.showProgressDialog(ActivityAddress3.this, "正在搜索...");
									NetworkProcessor.getImageProcessor().submitNewTask(
											new Msg(CoreMsg.ReceivedSearch, ActivityAddress3.this));
								}
							}
						}).show();
			}
		});
		
	}
	
	/**
	 * Renders arrayData rows. getItem and getItemId return placeholders, so callers read rows from
	 * arrayData by position.
	 */
	class AdapterSmsSystem extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		public AdapterSmsSystem(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder = null;
			// Child views are looked up once per inflated row and cached in the tag for recycled
			// rows; each row owns its own GradientDrawable, so recolouring one badge leaves the
			// others alone.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_address3_item, null);
				viewHolder.tvFirstName = (TextView) convertView.findViewById(R.id.firstName);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewHolder.tvDury = (TextView) convertView.findViewById(R.id.tvDuty);
				viewHolder.gd =new GradientDrawable();
				viewHolder.gd.setCornerRadius(40);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ModelDepartment item = arrayData.get(position);
			if (item != null) {
				System.out.println(((int) Math.random()*4) +"");
				System.out.println(((int) Math.random()) +"");
				// random background colour for the surname badge
				viewHolder.gd.setColor(Color.parseColor(arrayBackColor.get(random.nextInt(4))));
				viewHolder.tvFirstName.setBackgroundDrawable(viewHolder.gd);
				// Fields missing from the server response leave the row's TextView empty.
				if (item.getFirstName() != null) {
					viewHolder.tvFirstName.setText(item.getFirstName());
				} else {
					viewHolder.tvFirstName.setText("");
				}
				if (item.getName() != null) {
					viewHolder.tvName.setText(item.getName());
				}
				if (item.getDuty() != null) {
					viewHolder.tvDury.setText(item.getDuty());
				} else {
					viewHolder.tvDury.setText("");
				}
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			public GradientDrawable gd;
			public TextView tvFirstName, tvName, tvDury;
		}
	}
	
	
	
	/**
	 * Page-based loading: pulling down resets to page 1 and reloads the tree, while pulling up
	 * advances currentPage and repeats whichever query is active.
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				initData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage++;
				// A search counts as active when the dialog has been opened and its field still
				// holds text; otherwise the tree is requested again, and that request sends only
				// path, not the page.
				if(etSearch!=null && !TextUtils.isEmpty(etSearch.getText().toString())){
					NetworkProcessor.getImageProcessor().submitNewTask(
							new Msg(CoreMsg.ReceivedSearch, ActivityAddress3.this));
				}else{
					initData();
				}
		}
	};
	
	
	@Override
	public void onMsg(Msg msg) {	
		// Branches on the task type queued earlier. Both branches call mediatorUser.getOaOffice
		// with an endpoint, a method name and an ordered parameter map, and treat a null return as
		// a server failure (1001).
		switch(msg.getCoreMsg()){
			case depTxlTree:
				Map<String, String> map2 = new LinkedHashMap<String, String>();
				map2.put("path", path);
				Object object2 = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchother", "depTxlTree", map2);
				if (object2 != null) {
					try {
						JSONObject jsonObject2 = new JSONObject(object2.toString());
						// Expected shape is {"data":[{"PartNode":[...]}]}, and only the first data
						// element is read; a missing key throws JSONException, which is reported
						// as 1001.
						JSONArray jsonArray2 = jsonObject2.getJSONArray("data").getJSONObject(0).getJSONArray("PartNode");
						for (int i = 0; i < jsonArray2.length(); i++) {
							JSONObject jsonObj2 = jsonArray2.getJSONObject(i);
							// Keys duties, surname, ryxm and unid map to duty, first name, name
							// and pid; an absent key leaves that field null.
							ModelDepartment department = new ModelDepartment();
							if (jsonObj2.has("duties")) {
								department.setDuty(jsonObj2.getString("duties"));
							}
							if (jsonObj2.has("surname")) {
								department.setFirstName(jsonObj2.getString("surname"));
							}
							if (jsonObj2.has("ryxm")) {
								department.setName(jsonObj2.getString("ryxm"));
							}
							if (jsonObj2.has("unid")) {
								department.setPid(jsonObj2.getString("unid"));
							}
							// Records without ryxm are dropped, and kept records are appended
							// after whatever arrayData already holds.
							if (department.getName() != null) {
								arrayData.add(department);
							}
						}
						mHandler.sendEmptyMessage(1000);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(1001);
					}
				} else {
					mHandler.sendEmptyMessage(1001);
				}
				break;
			case ReceivedSearch:
				Map<String, String> map3 = new LinkedHashMap<String, String>();
				// The keyword is read from etSearch when the task runs, sName comes from the
				// stored user, and page comes from currentPage; for example, the first search
				// sends "1" and one pull-up later sends "2".
				map3.put("condition", etSearch.getText().toString());
				map3.put("sName", userInfo.getUserName());
				map3.put("page", currentPage.toString());
				Object object3 = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchother", "adressListSearch", map3);
				if (object3 != null) {
					// Parsing is posted to the UI thread, so arrayData is cleared and refilled on
					// the same thread the adapter reads it from.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					// Search results replace the whole list, so a later page shows only that
					// page's rows.
					arrayData.clear();
					try {
						JSONObject jsonObject3 = new JSONObject(object3.toString());
						// Here data is itself the record array, unlike the tree response, where
						// records sit under data[0].PartNode.
						JSONArray jsonArray3 = jsonObject3.getJSONArray("data");
						for (int i = 0; i < jsonArray3.length(); i++) {
							JSONObject jsonObj2 = jsonArray3.getJSONObject(i);
							ModelDepartment department = new ModelDepartment();
							if (jsonObj2.has("duties")) {
								department.setDuty(jsonObj2.getString("duties"));
							}
							if (jsonObj2.has("surname")) {
								department.setFirstName(jsonObj2.getString("surname"));
							}
							if (jsonObj2.has("ryxm")) {
								department.setName(jsonObj2.getString("ryxm"));
							}
							if (jsonObj2.has("unid")) {
								department.setPid(jsonObj2.getString("unid"));
							}
							if (department.getName() != null) {
								arrayData.add(department);
							}
						}
						// dispatchMessage runs handleMessage at once on this thread instead of
						// queueing it, so the list refreshes before run returns.
						mHandler.dispatchMessage(mHandler.obtainMessage(1002));
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(1001);
					}
						}
					});
				} else {
					mHandler.sendEmptyMessage(1001);
				}
				break;
			default:
				break;
		}
	}
	
	
}
