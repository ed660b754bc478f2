/*
 * Shows a paged contact list fetched from a remote service, with keyword search and call or SMS
 * actions per row. initData and the search and refresh paths submit a Msg to NetworkProcessor.
 * onMsg builds a parameter map, calls mediatorUser.getOaOffice, and on success parses the result
 * into arrayData on the UI thread before signalling mHandler with 1000; on failure it signals
 * 1001. The inherited currentPage field decides the page: it is reset to 1 for a pull-down or a
 * new search and incremented for a pull-up, and page 1 replaces the list instead of appending to
 * it.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelAddress;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.OAUserInfoManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityAddress extends ActivityBase {
    private OAUserInfoManager userInfo;
    private ArrayList<ModelAddress> arrayData;
    private MediatorUser mediatorUser;
    private PullToRefreshListView lvSmsSystem;
    private AdapterSmsSystem adapterSmsSystem;
    private NavigationLayout navigationLayout;
    private EditText etSearch;
    private AlertDialog dialogSearch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it already exists during the base class's
        // creation; initView looks up its ids.
        setContentView(R.layout.do_work_layout);
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles both request types the same way; they differ only in the service method name and the
     * extra condition parameter.
     */
    @Override
    public void onMsg(Msg msg) {
        switch (msg.getCoreMsg()) {
            case DoWork: {
            	// LinkedHashMap keeps the parameters in insertion order (sName, then page) when
            	// the map is passed on.
            	Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("sName", userInfo.getUserName());
                // currentPage is an object field, so it must be non-null here.
                map.put("page", currentPage.toString());
                Object object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchother", "addressListPage",map);
                if (object != null) {
                	// List changes are posted to the UI thread, so the adapter's backing list is
                	// never changed from the calling thread.
                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                	// Page 1 replaces the list and later pages append. For example, a pull-down
                	// loads page 1 into an empty list, and two pull-ups then add pages 2 and 3
                	// after it.
                	if(currentPage==1){
                		arrayData.clear();
                	}
                	ArrayList<ModelAddress> temp = ModelAddress.parseJson(object.toString());
                	// A null or empty parse result adds nothing, and the handler still rebuilds
                	// the adapter.
                	if(temp!=null&&temp.size()>0){
                		arrayData.addAll(temp);
                	}
                	// dispatchMessage calls handleMessage directly on this UI-thread runnable
                	// instead of queueing the message.
                	mHandler.dispatchMessage(mHandler.obtainMessage(1000));
                		}
                	});
                }else{
                	// A null response counts as a server error; sendEmptyMessage queues 1001 to
                	// the handler's thread.
                	mHandler.sendEmptyMessage(1001);
                }
                break;
            }
            case ReceivedSearch:{
            	Map<String, String> map = new LinkedHashMap<String, String>();
            	// etSearch only exists after the search dialog has been opened, which is the only
            	// way this request type gets submitted.
            	map.put("condition", etSearch.getText().toString());
                map.put("sName", userInfo.getUserName());
                map.put("page", currentPage.toString());
                Object object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchother", "adressListSearch",map);
                if (object != null) {
                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                	if(currentPage==1){
                		arrayData.clear();
                	}
                	ArrayList<ModelAddress> temp = ModelAddress.parseJson(object.toString());
                	if(temp!=null&&temp.size()>0){
                		arrayData.addAll(temp);
                	}
                	mHandler.dispatchMessage(mHandler.obtainMessage(1000));
                		}
                	});
                }else{
                	mHandler.sendEmptyMessage(1001);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void initVariable() {
        // These three objects must exist before initData submits the first request, because onMsg
        // uses all of them.
        userInfo = OAUserInfoManager.getInstance(this);
        mediatorUser = new MediatorUser();
        arrayData = new ArrayList<ModelAddress>();
    }

    @Override
    protected void initView() {
        navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
        lvSmsSystem = (PullToRefreshListView) findViewById(R.id.lvDowork);
        imageHome = (ImageView) findViewById(R.id.btnHome);
        imageRefersh = (ImageView) findViewById(R.id.btnRefersh);
        imageExit = (ImageView) findViewById(R.id.btnExit);
        // The dialog shown here is hidden by mHandler on both success and failure.
        CustomProgressDialog.showProgressDialog(this, "正在加载...");
    }

    @Override
    protected void initData() {
        NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));
    }

    @Override
    protected void setViewClick() {
        lvSmsSystem.setOnRefreshListener(mOnRefreshListener);
        // The activity itself is the click listener for these buttons, so their clicks reach its
        // onClick.
        navigationLayout.getBtn_left().setOnClickListener(this);
        lvSmsSystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// list positions are offset by one for the pull-to-refresh header
            	final ModelAddress modelAddress = arrayData.get(position-1);
                // Item 0 places a call; any other choice sends an SMS.
                new AlertDialog.Builder(ActivityAddress.this).setTitle("操作").setItems(
                		new String[]{"打电话", "发短信"},
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which==0){
									// The getPhone number is preferred, getTelphone is the
									// fallback, and a toast appears when both are empty.
									if(modelAddress.getPhone()!=null&&!TextUtils.isEmpty(modelAddress.getPhone())){
									    // ACTION_CALL dials at once instead of opening the dialer,
									    // which on Android requires the CALL_PHONE permission.
									    Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+modelAddress.getPhone()));
										startActivity(intent);
									}else{
										if(modelAddress.getTelphone()!=null&&!TextUtils.isEmpty(modelAddress.getTelphone())){
										    Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+modelAddress.getTelphone()));
											startActivity(intent);
										}else{
											CustomToast.getInstant(ActivityAddress.this).showToast("电话号为空!!!");
										}
									}
								}else{
									if(modelAddress.getPhone()!=null&&!TextUtils.isEmpty(modelAddress.getPhone())){
										// An smsto: URI with ACTION_SENDTO opens a messaging app
										// addressed to the number.
										Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+modelAddress.getPhone()));
										startActivity(intent);
									}else{
										if(modelAddress.getTelphone()!=null&&!TextUtils.isEmpty(modelAddress.getTelphone())){
											Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+modelAddress.getTelphone()));
											startActivity(intent);
										}else{
											CustomToast.getInstant(ActivityAddress.this).showToast("电话号为空!!!");
										}
									}
								}
							}
						}).setNegativeButton("取消", null).show();
            }
        });
        imageHome.setOnClickListener(this);
        imageRefersh.setOnClickListener(this);
        imageExit.setOnClickListener(this);
    }

    @Override
    protected void setNav() {
        navigationLayout.getTv_title().setText("通讯录");
        navigationLayout.getBtn_right().setText("搜索");
        navigationLayout.getBtn_right().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each opening of the dialog creates a fresh, empty field. Cancelling therefore
            	// leaves etSearch empty, and later refreshes go back to the unfiltered list.
            	etSearch = new EditText(ActivityAddress.this);
            	etSearch.setHint("关键字");
            	dialogSearch = new AlertDialog.Builder(ActivityAddress.this)
            	.setTitle("请输入搜索关键字")
            	.setIcon(null)
            	.setView(etSearch)
            	.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A new search starts at page 1, so its results replace the current list.
						currentPage=1;
						CustomProgressDialog.showProgressDialog(ActivityAddress.this, "正在搜索...");
				        NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch, ActivityAddress.this));
					}
				}).show();
            }
        });
    }

    /**
     * Whether etSearch holds text decides the request type, so refreshes keep a keyword search
     * running until the field is replaced by an empty one.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            currentPage = 1;
            if(etSearch!=null&&!TextUtils.isEmpty(etSearch.getText().toString())){
            	NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch, ActivityAddress.this));
            }else{
            	initData();
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // The next page is requested; onMsg appends it because the page is no longer 1.
            currentPage++;
            if(etSearch!=null&&!TextUtils.isEmpty(etSearch.getText().toString())){
            	NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ReceivedSearch, ActivityAddress.this));
            }else{
            	 initData();
            }
        }
    };

    /**
     * The handler is created with the activity on the main thread, so messages sent from elsewhere
     * run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The pull animation and the progress dialog are cleared for both outcomes.
            lvSmsSystem.onRefreshComplete();
            CustomProgressDialog.hideProgressDialog();
            if(msg.what==1001){
            	CustomToast.getInstant(ActivityAddress.this).showToast("服务器错误");
            }else{
            	// A new adapter is built on each success instead of notifying the existing one; it
            	// reads arrayData directly.
            	adapterSmsSystem = new AdapterSmsSystem(ActivityAddress.this);
                lvSmsSystem.setAdapter(adapterSmsSystem);
                if(!arrayData.isEmpty()){
                	// The title count comes from the first record's num field, shown for example
                	// as "通讯录(42)".
                	navigationLayout.getTv_title().setText("通讯录("+arrayData.get(0).getNum()+")");
                }
            }
        }
    };

    class AdapterSmsSystem extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public AdapterSmsSystem(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }
        
        @Override
        public int getCount() {
            // The count is read from arrayData live, so it matches whatever onMsg last stored.
            return arrayData.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data; the click handler reads arrayData itself.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Views are recycled through the tag, so the two lookups run only when a row is first
            // inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
                viewHolder.tvTilte = (TextView) convertView.findViewById(R.id.tvTitle);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ModelAddress modelSms=arrayData.get(position);
            if(modelSms!=null){
            	// The contact line joins email, phone and telphone with "/". For example, "a@b",
            	// "123" and "456" give "a@b/123/456". Email alone gives "a@b/" because its slash
            	// is added unconditionally, and telphone alone gives "456".
            	StringBuffer contact = new StringBuffer();
            	if(!TextUtils.isEmpty(modelSms.getEmail())){
            		contact.append(modelSms.getEmail()+"/");
            	}
            	if(!TextUtils.isEmpty(modelSms.getPhone())){
            		contact.append(modelSms.getPhone());
            	}
            	if(!TextUtils.isEmpty(modelSms.getTelphone())){
            		if (!TextUtils.isEmpty(contact.toString())) {
						contact.append("/" + modelSms.getTelphone());
					} else {
						contact.append(modelSms.getTelphone());
					}
            	}
            	// The title is rygw followed by two spaces and Ryxm_dsp; when rygw is empty, the
            	// line starts with those two spaces.
            	StringBuffer bufferTitle = new StringBuffer();
            	if(!TextUtils.isEmpty(modelSms.getRygw())){
            		bufferTitle.append(modelSms.getRygw());
            	}
            	if(!TextUtils.isEmpty(modelSms.getRyxm_dsp())){
            		bufferTitle.append("  "+modelSms.getRyxm_dsp());
            	}
            	viewHolder.tvTilte.setText(bufferTitle.toString());
            	viewHolder.tvContent.setText(contact.toString());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView tvTilte, tvContent;
        }
    }
}
