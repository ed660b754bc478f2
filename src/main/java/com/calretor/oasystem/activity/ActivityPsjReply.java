/*
 * Shows a list of people tied to one record, fetched from the server when the screen opens.
 * initData shows a loading dialog and queues a Msg tagged MeetNamelist. onMsg handles it by
 * calling MediatorUser.getOaOffice with the record id and user name, then parses the reply into
 * ModelMettingPerson objects on the UI thread and signals mHandler. AdapterMeetingPerson reads the
 * shared arrayModelPerson list. The ListView stays invisible until a successful load makes it
 * visible and refreshes the adapter.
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

public class ActivityPsjReply extends ActivityBase implements DownloadInterface , NetgCallback
{
	private OAUserInfoManager userInfo;
	/**
	 * Backing list of AdapterMeetingPerson. It starts empty, so getCount returns 0 before data
	 * arrives. Each load replaces it as a whole rather than appending to it.
	 */
	private ArrayList<ModelMettingPerson> arrayModelPerson;
	private NavigationLayout navigationLayout;
	private String fildId;
	private MediatorUser mediatorUser;
	
	public TextView tvUnit;
	public TextView tvName;
	public TextView tvPost;
	public TextView tvTelephone;
	public TextView tvRemark;
	
	private ListView lvPerson;
    private AdapterMeetingPerson adapterPerson;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_meeting_person);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initVariable()
	{
		userInfo = OAUserInfoManager.getInstance(this);
		arrayModelPerson = new ArrayList<ModelMettingPerson>();
		mediatorUser = new MediatorUser();
		fildId=getIntent().getStringExtra("fildId");
	}

	@Override
	protected void initView()
	{
		lvPerson = (ListView) findViewById(R.id.lvPerson);
        adapterPerson = new AdapterMeetingPerson(this);
        lvPerson.setAdapter(adapterPerson);
        // The list stays hidden until mHandler receives 1000, so a missing id or a failed request
        // leaves no list on screen.
        lvPerson.setVisibility(View.INVISIBLE);
        
        navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
        
        tvUnit = (TextView) findViewById(R.id.tv1);
        tvName = (TextView) findViewById(R.id.tv2);
        tvPost = (TextView) findViewById(R.id.tv3);
        tvTelephone = (TextView) findViewById(R.id.tv4);
        tvRemark = (TextView) findViewById(R.id.tv5);
	}
		
	/**
	 * 数据初始化
	 */
	@Override
	protected void initData()
	{
		CustomProgressDialog.showProgressDialog(ActivityPsjReply.this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.MeetNamelist, ActivityPsjReply.this)); 
	}

	@Override
	protected void setViewClick()
	{
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav()
	{
		navigationLayout.getTv_title().setText("详情");
	}
	
	// 数据在数据更新进来时执行
 	@Override
	public void onMsg(Msg msg)
	{
		switch (msg.getCoreMsg())
		{
		/**
		 * 获取名单
		 */
		case MeetNamelist:
			// Without a fildId extra no request is made, and message 0 only hides the dialog.
			if (fildId != null)
			{
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("unid", fildId);
				params.put("sName", userInfo.getUserName());
				// A null result from getOaOffice sends 0, which leaves the list hidden.
				Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchangeRecord", "InstructionsNamelist", params);
				if (object != null)
				{
					// Parsing and the list swap run on the UI thread, where the adapter reads the
					// list, so getCount and getView never see it change partway. dispatchMessage
					// then calls handleMessage straight away on that same thread instead of
					// queueing the message.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					arrayModelPerson = ModelMettingPerson.parseJsonHistroy(object.toString());
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
						}
					});
				}
				else
				{
					mHandler.sendEmptyMessage(0);
				}
			}
			else
			{
				mHandler.sendEmptyMessage(0);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 将异步线程中数据加载到填充到页面上
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			// Every code hides the dialog. Only 1000, sent after a parse, shows the list and makes
			// the adapter re-read arrayModelPerson.
			if (msg.what == 1000)
			{
				lvPerson.setVisibility(View.VISIBLE);
				adapterPerson.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// Only the left navigation button is handled; it closes the screen with the same
		// transition the other screens use. Any other id does nothing.
		switch (v.getId())
		{
		// 返回按钮监听事件
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDownload(int postion)
	{

	}
	
	/**
	 * The adapter reads the outer arrayModelPerson field each time it is called, so replacing that
	 * field and calling notifyDataSetChanged is enough to show new data. getItem returns null and
	 * getItemId returns 0, so getView indexes the list itself.
	 */
	class AdapterMeetingPerson extends BaseAdapter
    {
        /** 定义Context */
        private Context mContext;
        /** 定义LayoutInflater */
        private LayoutInflater mInflater;
        
        /**
         * 定义构造器
         * @param c
         */
        public AdapterMeetingPerson(Context c)
        {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }
 
        @Override
        public int getCount()
        {
        	return arrayModelPerson.size();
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
            ViewHolder holder = null;
            // Rows are inflated once and then reused. The ViewHolder kept as the view's tag holds
            // the five TextViews, so a recycled row skips findViewById.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_meeting_person_lvitem, null);
                holder.tvUnit = (TextView) convertView.findViewById(R.id.tvUnit);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvPost = (TextView) convertView.findViewById(R.id.tvPost);
                holder.tvTelephone = (TextView) convertView.findViewById(R.id.tvTelephone);
                holder.tvRemark = (TextView) convertView.findViewById(R.id.tvRemark);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }
 
            ModelMettingPerson model = arrayModelPerson.get(position);
            // Each setText is skipped when the getter in its condition returns null. In that case
            // the TextView keeps whatever text it already held, which for a recycled row is the
            // text of an earlier item.
            if (model != null)
            {
                if (model.getUnit() != null)
                {
                    holder.tvUnit.setText(model.getUnit());
                }
                if (model.getName() != null)
                {
                    holder.tvName.setText(model.getName());
                }
                if (model.getPost() != null)
                {
                    holder.tvPost.setText(model.getRemark());
                }
                if (model.getTelephone() != null)
                {
                	holder.tvTelephone.setText(model.getPost());
                }
                if (model.getRemark() != null)
                {
                	holder.tvRemark.setText(model.getTelephone());
                }
            }
            return convertView;
        }
 
        /** 绑定数据的类 */
        private class ViewHolder
        {
            public TextView tvUnit;
            public TextView tvName;
            public TextView tvPost;
            public TextView tvTelephone;
            public TextView tvRemark;
        }
    }
}
