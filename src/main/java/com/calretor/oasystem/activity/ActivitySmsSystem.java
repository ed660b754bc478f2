/*
 * Shows a paged, pull-to-refresh list of sent SMS records fetched from a server for the current
 * user. initData queues a network task tagged with this activity. onMsg posts the user name and
 * currentPage, then on the UI thread clears the list for page 1, appends parsed ModelSms records
 * and signals mHandler. mHandler stops the refresh spinner and the progress dialog, rebinds
 * AdapterSmsSystem and puts the record count in the title. Pulling down, pulling up and the
 * refresh broadcast all set currentPage and call initData again, so arrayData and currentPage are
 * the state every load path shares.
 */
package com.calretor.oasystem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelSms;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能描述
 * 已发短信列表
 */
public class ActivitySmsSystem extends ActivityBase {
    private NavigationLayout navigationLayout;
    private PullToRefreshListView lvSmsSystem;
    private MediatorUser mediatorUser;
    /**
     * Backing list for the adapter, changed only inside the runOnUiThread block in onMsg: it is
     * reset on page 1 and appended to on later pages.
     */
    private ArrayList<ModelSms> arrayData;
    private AdapterSmsSystem adapterSmsSystem;
    //userInfo管理类对象
    private OAUserInfoManager userInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.do_work_layout);
        super.onCreate(savedInstanceState);
        // Lets another screen trigger a reload from page 1 by broadcasting the refresh action;
        // onDestroy unregisters this receiver to match the registration here.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(IntentNameManger.refershData);
        registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }
    //初始化ListView
    private Handler mHandler=new Handler(){
        // The handler is built with the no-argument constructor while the activity is created on
        // the main thread, so it runs on the main looper. 1001 means the reply carried a receipt
        // key; 1000 means records or no reply.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply, with or without data, ends the pull animation and the loading dialog
            // shown in initView.
            lvSmsSystem.onRefreshComplete();
            CustomProgressDialog.hideProgressDialog();
            if (msg.what==1001) {
                navigationLayout.getTv_title().setText("\u5df2\u53d1\u77ed\u4fe1\u5217\u8868(0)");
                // The adapter can still be null if the first reply is a receipt. On page 1 onMsg
                // has already cleared arrayData, so the list shows empty.
                if (adapterSmsSystem != null) adapterSmsSystem.notifyDataSetChanged();
            }else {
                // A new adapter is built on each non-receipt reply; it reads arrayData directly.
                adapterSmsSystem = new AdapterSmsSystem(ActivitySmsSystem.this);
                lvSmsSystem.setAdapter(adapterSmsSystem);
                // The count comes from the first record's getNum, not from arrayData.size(). For
                // example, 10 records whose first has num 37 give a title count of 37.
                navigationLayout.getTv_title().setText("\u5df2\u53d1\u77ed\u4fe1\u5217\u8868("
                        + (arrayData.isEmpty() ? "0" : arrayData.get(0).getNum()) + ")");
            }
        }
    };
    @Override
    public void onMsg(Msg msg) {
        //请求服务器
        Map<String ,String> map = new LinkedHashMap<>();
        // LinkedHashMap keeps sName before page in the request parameters.
        map.put("sName",userInfo.getUserName());
        map.put("page",currentPage.toString());
        Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchother", "messagePage", map);
        if (object != null) {
            // Parsing and list changes run on the UI thread, so arrayData is not modified while
            // the adapter reads it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            //清空数据源重新分页加载
            if (currentPage==1){
                // Page 1 replaces the list; higher pages append to it.
                arrayData.clear();
            }
            try {
                // A JSON object with a receipt key is treated as the no-data case. A reply that is
                // not a JSON object throws, is logged and falls through to parseJsonSMS.
                JSONObject jsonObject = new JSONObject(object.toString());
                if (jsonObject.has("receipt")){
                    // dispatchMessage calls handleMessage at once on this thread instead of
                    // queueing, so the UI updates before run returns.
                    mHandler.dispatchMessage(mHandler.obtainMessage(1001));
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<ModelSms> temp = ModelSms.parseJsonSMS(object.toString());
            // A null or empty parse adds nothing, but 1000 is still dispatched so the title and
            // adapter refresh.
            if (temp != null && temp.size() > 0) arrayData.addAll(temp);
            mHandler.dispatchMessage(mHandler.obtainMessage(1000));
                }
            });

        } else {
            // A null reply leaves arrayData untouched; the 1000 message is queued to the main
            // looper, so the handler then rebinds the existing records.
            mHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    protected void initVariable() {
        userInfo=OAUserInfoManager.getInstance(this);
        mediatorUser=new MediatorUser();
        arrayData=new ArrayList<>();
    }

    @Override
    protected void initView() {
        navigationLayout= (NavigationLayout) findViewById(R.id.navLayout);
        lvSmsSystem= (PullToRefreshListView) findViewById(R.id.lvDowork);
        //底部按钮
        imageHome= (ImageView) findViewById(R.id.btnHome);
        imageRefersh= (ImageView) findViewById(R.id.btnRefersh);
        imageExit= (ImageView) findViewById(R.id.btnExit);
        // Shown once here and hidden by mHandler when a reply arrives.
        CustomProgressDialog.showProgressDialog(ActivitySmsSystem.this,"\u6b63\u5728\u52a0\u8f7d...");
    }

    @Override
    protected void initData() {
        // Submits a task carrying CoreMsg.DoWork and this activity; onMsg sends whatever
        // currentPage holds when it runs.
        NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork,this));
    }

    @Override
    protected void setViewClick() {
        //设置下拉事件
        lvSmsSystem.setOnRefreshListener(mOnRefreshListener);
        navigationLayout.getBtn_left().setOnClickListener(this);
        navigationLayout.getBtn_right().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置当前的类型
                oaSystemAppliction.type=IntentNameManger.sms;
                Intent intent=new Intent(ActivitySmsSystem.this, ActivityCreateSms.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
            }
        });
        lvSmsSystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions run one ahead of arrayData indexes because the pull-to-refresh list
                // takes position 0 for its header, so position 1 maps to index 0.
                ModelSms model=arrayData.get(position-1);
                /**
                 * 开启短信详情界面
                 */
                Intent intent=new Intent(ActivitySmsSystem.this,ActivitySmsDetail.class);
                // The detail screen receives only the record's identification.
                intent.putExtra("identification",model.getIdentification());
                startActivity(intent);
                overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
            }
        });
        imageHome.setOnClickListener(this);
        imageRefersh.setOnClickListener(this);
        imageExit.setOnClickListener(this);
    }

    @Override
    protected void setNav() {
        navigationLayout.getTv_title().setText("\u5df2\u53d1\u77ed\u4fe1\u5217\u8868");
        navigationLayout.getBtn_right().setText("\u65b0\u5efa");
    }
    /**
     * Reads the activity's arrayData directly. Item clicks index arrayData themselves rather than
     * using getItem.
     */
    class AdapterSmsSystem extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public AdapterSmsSystem(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return arrayData.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled: a row is inflated and its text views are cached in a ViewHolder
            // tag only when no old row is passed in.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.lv_dowork_item, null);
                viewHolder.tvTilte = (TextView) view.findViewById(R.id.tvTitle);
                viewHolder.tvContent= (TextView) view.findViewById(R.id.tvContent);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            ModelSms modelSms=arrayData.get(position);
            if (modelSms!=null){
                // Joins the non-empty parts with slashes. For example, subject A, phone 123 and
                // time T give A/123/T, while phone 123 with time T gives 123/T.
                StringBuffer str=new StringBuffer();
                if (!TextUtils.isEmpty(modelSms.getSubject())){
                    str.append(modelSms.getSubject()+"/");
                }
                if (!TextUtils.isEmpty(modelSms.getPhone())){
                    str.append(modelSms.getPhone());
                }
                if (!TextUtils.isEmpty(modelSms.getSendtime())){
                    if (!TextUtils.isEmpty(str.toString())){
                        str.append("/"+modelSms.getSendtime());
                    }else {
                        str.append(modelSms.getSendtime());
                    }
                }
                // Without a recipient name the joined text becomes the title and the content line
                // is hidden. With a name, the name is the title and the joined text is the
                // content. Visibility is set in both branches because rows are recycled.
                if (TextUtils.isEmpty(modelSms.getAcceptphoneuser())){
                    viewHolder.tvTilte.setText(str.toString());
                    viewHolder.tvContent.setVisibility(View.GONE);
                }else {
                    viewHolder.tvContent.setVisibility(View.VISIBLE);
                    viewHolder.tvTilte.setText(modelSms.getAcceptphoneuser());
                    viewHolder.tvContent.setText(str.toString());
                }
            }
            return view;
        }

        private class ViewHolder {
            public TextView tvTilte;
            public TextView tvContent;
        }
    }
    /**
     * 刷新操作
     */
    // 上拉下拉回调
    private PullToRefreshBase.OnRefreshListener2<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pulling down restarts at page 1, so onMsg clears arrayData before adding.
            currentPage=1;
            initData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pulling up requests the next page, which onMsg appends to arrayData.
            currentPage=currentPage+1;
            initData();
        }
    };
    /**
     * 广播接收器
     */
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A refresh broadcast reloads from page 1, the same as pulling down.
            currentPage=1;
            initData();
        }
    };
}
