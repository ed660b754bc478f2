/*
 * Shows the sign-in and reply records of one outgoing file as a table. The file id comes from the
 * intent extra "fildId". initData shows a progress dialog and submits a MeetNamelist message with
 * this activity as the callback. onMsg then sends the file id and the current user name to the
 * "SignInRecord" service through mediatorUser. It parses the reply into arrayModelPerson and
 * signals mHandler with 1000. The handler hides the dialog, reveals the list and refreshes the
 * adapter, which reads arrayModelPerson directly. The left navigation button closes the screen.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelMettingPerson;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.DownloadInterface;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 外发文件--阅读记录
 */
public class ActivityOutFileReadHistory extends ActivityBase implements
        DownloadInterface, NetgCallback {

    private ListView lvPerson; // 记录清单
    private AdapterMeetingPerson adapterPerson; // 记录适配器
    /**
     * Replaced as a whole after a successful load. The adapter reads this field on every call, so
     * the new list appears once notifyDataSetChanged runs.
     */
    private ArrayList<ModelMettingPerson> arrayModelPerson; // 记录实体类
    private NavigationLayout navigationLayout;
    private OAUserInfoManager userInfo;
    private MediatorUser mediatorUser;
    /**
     * Header cells of the table; tv2 to tv5 get new labels in initView, while tv1 keeps the text
     * from the layout.
     */
    public TextView tvUnit, tvName, tvPost, tvTelephone, tvRemark;
    /**
     * Id of the file whose records are loaded, sent as "unid"; it is null when the intent has no
     * "fildId" extra.
     */
    private String fildId;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_meeting_person);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initVariable() {
        userInfo = OAUserInfoManager.getInstance(this);
        arrayModelPerson = new ArrayList<>();
        mediatorUser = new MediatorUser();
        fildId = getIntent().getStringExtra("fildId");
    }

    @Override
    protected void initView() {
        lvPerson = (ListView) findViewById(R.id.lvPerson);
        adapterPerson = new AdapterMeetingPerson(this);
        lvPerson.setAdapter(adapterPerson);
        // Kept hidden until mHandler handles message 1000, so an empty list is not shown while
        // loading.
        lvPerson.setVisibility(View.INVISIBLE);

        navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
        tvUnit = (TextView) findViewById(R.id.tv1);
        tvName = (TextView) findViewById(R.id.tv2);
        tvPost = (TextView) findViewById(R.id.tv3);
        tvTelephone = (TextView) findViewById(R.id.tv4);
        tvRemark = (TextView) findViewById(R.id.tv5);
        // The header cells are relabelled for this record table: opinion, sign-in time, reply time
        // and handler.
        tvName.setText("意见");
        tvPost.setText("签收时间");
        tvTelephone.setText("回复时间");
        tvRemark.setText("办理人");
    }

    @Override
    protected void initData() {
        // The dialog is hidden in mHandler's handleMessage.
        CustomProgressDialog.showProgressDialog(this, "正在加载...");
        // The result comes back through onMsg with CoreMsg.MeetNamelist.
        NetworkProcessor.getImageProcessor().submitNewTask(
                new Msg(CoreMsg.MeetNamelist, this));
    }

    @Override
    protected void setViewClick() {
        navigationLayout.getBtn_left().setOnClickListener(this);
    }

    @Override
    protected void setNav() {
        navigationLayout.getTv_title().setText("详情");
    }

    @Override
    public void onDownload(int postion) {

    }

    @Override
    public void onMsg(Msg msg) {
        switch (msg.getCoreMsg()) {
            case MeetNamelist:
                // Without a file id no request is made and no message reaches mHandler.
                if (fildId == null)
                    break;
                // LinkedHashMap keeps the parameters in insertion order: unid first, then sName.
                Map<String, String> map = new LinkedHashMap<>();
                map.put("unid", fildId);
                map.put("sName", userInfo.getUserName());
                Object object = mediatorUser.getOaOffice(
                        "http://172.21.153.40:8080/AndroidOA/jh/exchangeRecord",
                        "SignInRecord", map);
                // A null response still sends 1000. That hides the dialog and shows the list with
                // its current contents, which are empty on the first load.
                if (object == null) {
                    mHandler.sendEmptyMessage(1000);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Parsing and replacing the list run on the UI thread, the same thread the
                    // adapter reads from. dispatchMessage calls handleMessage at once instead of
                    // queuing the message.
                    arrayModelPerson = ModelMettingPerson.parseJsonHistroy(object
                            .toString());
                    mHandler.dispatchMessage(mHandler.obtainMessage(1000));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                // Called after finish() to set the enter and exit animation pair for the
                // transition.
                ActivityOutFileReadHistory.this.overridePendingTransition(
                        R.anim.out, R.anim.out_in);
                break;
            default:
                break;
        }
    }

    /**
     * Rows mirror arrayModelPerson by position. getItem returns null and getItemId returns 0, so
     * row data must be read from the list itself.
     */
    class AdapterMeetingPerson extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public AdapterMeetingPerson(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return arrayModelPerson.size();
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
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.activity_meeting_person_lvitem, null);
                holder.tvUnit = (TextView) convertView
                        .findViewById(R.id.tvUnit);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tvName);
                holder.tvPost = (TextView) convertView
                        .findViewById(R.id.tvPost);
                holder.tvTelephone = (TextView) convertView
                        .findViewById(R.id.tvTelephone);
                holder.tvRemark = (TextView) convertView
                        .findViewById(R.id.tvRemark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ModelMettingPerson model = arrayModelPerson
                    .get(position);
            if (model != null) {
                // Null fields are shown as empty text, so a recycled row never keeps stale text
                // for that field.
                holder.tvUnit.setText(model.getUnit() != null ? model.getUnit() : "");
                holder.tvName.setText(model.getName() != null ? model.getName() : "");
                holder.tvPost.setText(model.getRemark() != null ? model.getRemark() : "");
                holder.tvTelephone.setText(model.getPost() != null ? model.getPost() : "");
                holder.tvRemark.setText(model.getTelephone() != null ? model.getTelephone() : "");
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView tvUnit, tvName, tvPost, tvTelephone, tvRemark;
        }

    }

    // 1000: 数据加载完成，显示列表
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message hides the progress dialog; only 1000 also reveals the list and
            // refreshes it.
            CustomProgressDialog.hideProgressDialog();
            if (msg.what == 1000) {
                lvPerson.setVisibility(View.VISIBLE);
                adapterPerson.notifyDataSetChanged();
            }
        }

    };
}
