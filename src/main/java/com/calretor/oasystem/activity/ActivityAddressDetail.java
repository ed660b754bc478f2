/*
 * Shows one address-book contact and lets the user dial or text its numbers. ActivityBase.onCreate
 * runs initVariable, initView, setNav, initData and setViewClick in that order. initData shows a
 * progress dialog and submits a DoWork Msg, with this activity as callback, to NetworkProcessor.
 * onMsg then fetches the contact by its identification and parses it into modelAddressDetail.
 * onMsg never touches views itself: it posts to mHandler, which hides the dialog and fills the
 * header and the three phone rows, while onClick reads the same modelAddressDetail to build dial
 * and SMS intents.
 */
package com.calretor.oasystem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelAddress;
import com.calretor.oasystem.entity.ModelAddressDetail;
import com.calretor.oasystem.entity.ModelSms;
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

public class ActivityAddressDetail extends ActivityBase {

	private NavigationLayout navigationLayout;
	private TextView tvTitle, tvFirstName, tvName, tvDuty, tvPhone, tvPhone2,
			tvPhone3;
	private ImageView imgPhone, imgPhone2, imgPhone3, imgSms, imgSms2;
	private ListView lvSmsSystem;
	/**
	 * Key of the contact to show, read from the intent extra "identification" and sent as the unid
	 * request parameter.
	 */
	private String identification;
	private Button btnCall;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser;
	private ModelAddress modelSms;
	private AdapterSmsSystem adapterSmsSystem;
	private ArrayList<ModelSms> arrayData;
	/**
	 * Parsed contact, written by onMsg and read by mHandler and onClick; it stays null until a
	 * non-null response has been parsed.
	 */
	private ModelAddressDetail modelAddressDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before super.onCreate, because ActivityBase.onCreate calls
		// initView, which looks these views up with findViewById.
		setContentView(R.layout.activity_address_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
		// The user name from this manager is sent as the sName parameter in onMsg.
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		identification = getIntent().getStringExtra("identification");
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvSmsSystem = (ListView) findViewById(R.id.lvSmsDetail);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvFirstName = (TextView) findViewById(R.id.tvFirstName);
		tvName = (TextView) findViewById(R.id.tvName);
		tvDuty = (TextView) findViewById(R.id.tvDuty);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvPhone2 = (TextView) findViewById(R.id.tvPhone2);
		tvPhone3 = (TextView) findViewById(R.id.tvPhone3);
		imgPhone = (ImageView) findViewById(R.id.imgPhone);
		imgPhone2 = (ImageView) findViewById(R.id.imgPhone2);
		imgPhone3 = (ImageView) findViewById(R.id.imgPhone3);
		imgSms = (ImageView) findViewById(R.id.imgSms);
		imgSms2 = (ImageView) findViewById(R.id.imgSms2);
		btnCall = (Button) findViewById(R.id.btnCall);
	}

	@Override
	protected void initData() {
		// The dialog stays up until mHandler runs, which happens for both outcomes of onMsg.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		imgPhone.setOnClickListener(this);
		imgPhone2.setOnClickListener(this);
		imgPhone3.setOnClickListener(this);
		imgSms.setOnClickListener(this);
		imgSms2.setOnClickListener(this);
		btnCall.setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("短信详情");
	}

	/**
	 * Each icon acts on the number beside it: Telphone, Cornet or Officephone. ACTION_DIAL only
	 * opens the dialer, so no call is placed without the user. The office phone has no SMS icon.
	 * btnCall dials the first number, like imgPhone.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnCall:
		case R.id.imgPhone:
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + modelAddressDetail.getTelphone()));
			startActivity(intent);
			break;
		case R.id.imgSms:
			intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + modelAddressDetail.getTelphone()));
			startActivity(intent);
			break;
		case R.id.imgPhone2:
			intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + modelAddressDetail.getCornet()));
			startActivity(intent);
			break;
		case R.id.imgSms2:
			intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + modelAddressDetail.getCornet()));
			startActivity(intent);
			break;
		case R.id.imgPhone3:
			intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + modelAddressDetail.getOfficephone()));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onMsg(Msg msg) {
		// LinkedHashMap keeps the parameters in insertion order: unid first, then sName.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("unid", identification);
		map.put("sName", userInfo.getUserName());
		Object object = mediatorUser.getOaOffice(
				"http://203.0.113.40:8080/AndroidOA/jh/exchother",
				"contentTxl", map);
		// If the result is null, modelAddressDetail stays as it was and 1001 is sent; with no model
		// the handler only hides the dialog.
		if (object != null) {
			modelAddressDetail = ModelAddressDetail.parseJson(object
					.toString());
			// mHandler does not branch on 1000 or 1001; both hide the dialog, and the views are
			// filled only when modelAddressDetail is set.
			mHandler.sendEmptyMessage(1000);
		} else {
			mHandler.sendEmptyMessage(1001);
		}
	}

	/**
	 * Row adapter with a fixed count of 4 rows; getItem returns null and getItemId returns 0 for
	 * every position.
	 */
	class AdapterSmsSystem extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public AdapterSmsSystem(Context c) {
			mContext = c;
			this.mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return 4;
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
			ViewHolder viewHolder;
			// Holder pattern: a new row is inflated once and its two TextViews are cached in a
			// ViewHolder through setTag, so a recycled convertView gets its holder back with
			// getTag instead of repeating findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = this.mInflater.inflate(
						R.layout.lv_doworkdetail_default_item, null);

				viewHolder.tvTilte = (TextView) convertView
						.findViewById(R.id.tvName);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView tvTilte, tvContent;
		}
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity,
	 * and handleMessage runs on that thread, where views may be updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is hidden before the null check, so a failed load still closes it.
			CustomProgressDialog.hideProgressDialog();
			if (modelAddressDetail == null) {
				return;
			}
			tvTitle.setText(modelAddressDetail.getUnit());
			tvDuty.setText("职务: " + modelAddressDetail.getDuties());
			tvFirstName.setText(modelAddressDetail.getSurname());
			// Rounded badge behind the surname: corner radius 50, fill #41a7f1 and a 1-pixel white
			// stroke.
			GradientDrawable gd = new GradientDrawable();// 创建drawable
			gd.setCornerRadius(50);
			gd.setColor(Color.parseColor("#41a7f1"));
			gd.setStroke(1, Color.WHITE);
			tvFirstName.setBackgroundDrawable(gd);
			tvName.setText(modelAddressDetail.getName());
			// Each number row follows the same rule: a non-empty number is shown and its icons
			// made visible, while a null or empty one hides the icons and leaves the TextView with
			// its earlier text.
			if (!TextUtils.isEmpty(modelAddressDetail.getTelphone())) {
				tvPhone.setText(modelAddressDetail.getTelphone());
				imgPhone.setVisibility(View.VISIBLE);
				imgSms.setVisibility(View.VISIBLE);
			} else {
				imgPhone.setVisibility(View.GONE);
				imgSms.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(modelAddressDetail.getCornet())) {
				tvPhone2.setText(modelAddressDetail.getCornet());
				imgPhone2.setVisibility(View.VISIBLE);
				imgSms2.setVisibility(View.VISIBLE);
			} else {
				imgPhone2.setVisibility(View.GONE);
				imgSms2.setVisibility(View.GONE);
			}
			// The office phone row has only a dial icon, matching onClick, which has no SMS case
			// for it.
			if (!TextUtils.isEmpty(modelAddressDetail.getOfficephone())) {
				tvPhone3.setText(modelAddressDetail.getOfficephone());
				imgPhone3.setVisibility(View.VISIBLE);
			} else {
				imgPhone3.setVisibility(View.GONE);
			}
		}
	};
}
