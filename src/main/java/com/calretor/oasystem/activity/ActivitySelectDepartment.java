/*
 * Lets the user pick one department from a list passed in the starting intent, then asks the
 * server what comes next for that choice. Tapping a row marks it as the only selected row, shows a
 * progress dialog and submits a Msg that the network processor hands back to onMsg. onMsg posts
 * the request and parses the XML reply into the shared fields info, tache and arrayPerson, then
 * sends a code to mHandler, which updates the screen. The right button reads those parsed fields,
 * so its action depends on a reply having been parsed first.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDepartment;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.entity.DoWorkDetailEntity;
import com.calretor.oasystem.entity.DoWorkDispatchEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivitySelectDepartment extends ActivityBase {
	private NavigationLayout navigationLayout;
	private ListView lvSelectDepartment;
	private AdapterDepartment adapterDepartment;
	private ArrayList<DepartmentEntity> arrayDepartmentEntities;
	private DepartmentEntity departmentEntity;
	private MediatorUser mediatorUser;
	/**
	 * Status text from the reply's msg element; onMsg and onClick compare it with "13", "11" and
	 * "1044", and it stays null until a reply is parsed.
	 */
	private String info;
	/**
	 * Text of the reply's 环节 element, passed on to ActivitySelectPerson.
	 */
	private String tache;
	/**
	 * XML payload read from the starting intent; it is sent as famxml and also forwarded to the
	 * person picker.
	 */
	private String body;
	/**
	 * Members parsed from the latest reply; each parse clears it before filling it again.
	 */
	private ArrayList<DepartmentEntity> arrayPerson;
	private DoWorkDetailEntity doWorkDetail;
	private DoWorkDispatchEntity doWorkDispatchEntity;
	private OAUserInfoManager userInfo;
	private String fileId;
	/**
	 * A value of 1, the default, returns to ActivityDoWork; any other value returns to
	 * ActivityComingWork.
	 */
	private int type;
	/**
	 * Handler built without a Looper argument, so it binds to the thread that creates the activity
	 * and runs the UI updates there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Hidden for every code, because each code marks the end of the loading that an item
			// tap started.
			CustomProgressDialog.hideProgressDialog();
			// Code 1003 shows the right button and binds it to onClick, so the user can continue
			// to the person picker.
			if (msg.what == 1003) {
				navigationLayout.getBtn_right().setVisibility(View.VISIBLE);
				navigationLayout.getBtn_right().setText("确认");
				navigationLayout.getBtn_right().setOnClickListener(ActivitySelectDepartment.this);
			} else if (msg.what == 1044) {
				CustomToast.getInstant(ActivitySelectDepartment.this).showToast("服务错误");
			} else if (msg.what == 1011) {
				// Broadcasts the refershData action so that any registered receivers can reload,
				// then returns to the list chosen by type.
				Intent intent = new Intent(IntentNameManger.refershData);
				ActivitySelectDepartment.this.sendBroadcast(intent);
				CustomToast.getInstant(ActivitySelectDepartment.this).showToast("提交成功");
				Intent backIntent;
				if (type == 1) {
					backIntent = new Intent(ActivitySelectDepartment.this, ActivityDoWork.class);
				}else {
					backIntent = new Intent(ActivitySelectDepartment.this, ActivityComingWork.class);
				}
				// With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the back
				// stack, the activities above it, including this one, are finished.
				backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backIntent);
				overridePendingTransition(R.anim.out, R.anim.out_in);
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_selectdepartment);
		super.onCreate(savedInstanceState);
	};

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case SetRetStaffList:
			DepartmentEntity departmentEntity = msg.getDepartmentEntity();
			// LinkedHashMap sends the parameters in the order they are put.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("unid", departmentEntity.getFileid());
			map.put("userId", userInfo.getUserName());
			map.put("segment", departmentEntity.getDepartmentValue());
			// Both branches put the same body, so doWorkDetail does not change the request.
			if (doWorkDetail != null) {
				map.put("famxml", body);
			} else {
				map.put("famxml", body);
			}

			Object object = mediatorUser.doWork("http://172.21.153.40:8080/AndroidOA/jh/exchdata", "setRetStaffList", map);
			// A null result is reported with the same 1044 code as a parse failure.
			if (object == null) {
				mHandler.sendEmptyMessage(1044);
				break;
			}
			try {
				parseSendData(object.toString());
				// Maps the parsed status to a handler code: "13" to 1003, "1044" to 1044 and "11"
				// to 1011. Any other status posts nothing, so the progress dialog stays on screen.
				if (info.equals("13")) {
					mHandler.sendEmptyMessage(1003);
				} else if (info.equals("1044")) {
					mHandler.sendEmptyMessage(1044);
				} else if (info.equals("11")) {
					mHandler.sendEmptyMessage(1011);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1044);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1044);
			}
			break;

		default:
			break;
		}
	};

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		arrayPerson = new ArrayList<DepartmentEntity>();
		arrayDepartmentEntities = (ArrayList<DepartmentEntity>) getIntent().getSerializableExtra(
				IntentNameManger.arrayDepartment);
		fileId = getIntent().getStringExtra(IntentNameManger.fileId);
		// Each extra is checked for presence before it is read. If both are present, the
		// doworkDetailType value wins because it is read second.
		if (getIntent().getSerializableExtra(IntentNameManger.doworkDetail) != null) {
			body = getIntent().getStringExtra(IntentNameManger.doworkDetail);
		}
		if (getIntent().getSerializableExtra(IntentNameManger.doworkDetailType) != null) {
			body = getIntent().getStringExtra(IntentNameManger.doworkDetailType);
		}
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
		adapterDepartment = new AdapterDepartment(this, arrayDepartmentEntities);
	}

	@Override
	protected void initView() {
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		lvSelectDepartment = (ListView) findViewById(R.id.lvSelectDepartment);
		lvSelectDepartment.setAdapter(adapterDepartment);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);

		lvSelectDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps single selection: only the tapped row is set selected and every other row
				// is cleared. Each tap sends one network request.
				for (int i = 0; i < arrayDepartmentEntities.size(); i++) {
					if (i == position) {
						DepartmentEntity departmentEntity = arrayDepartmentEntities.get(position);
						if (departmentEntity != null) {
							departmentEntity.setSelected(true);
							adapterDepartment.notifyDataSetChanged();
							CustomProgressDialog.showProgressDialog(ActivitySelectDepartment.this, "正在加载");
							NetworkProcessor.getImageProcessor().submitNewTask(
									new Msg(CoreMsg.SetRetStaffList, ActivitySelectDepartment.this, departmentEntity));
						}
					} else {
						arrayDepartmentEntities.get(i).setSelected(false);
					}
				}
				adapterDepartment.notifyDataSetChanged();
			}

		});

	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("下一环节");
		navigationLayout.getBtn_right().setVisibility(View.GONE);
	}

	/**
	 * Returns the payload taken from the intent unchanged.
	 */
	private String getfamXmlParams() {
		return body;
	}

	/**
	 * Builds the exchange document by joining the fields of doWorkDispatchEntity into tagged
	 * elements as strings, with the attachment pairs placed in the data entity section.
	 */
	private String getfamXmlParams2() {
		String body;
		body = "<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据元素>"
				+ "<唯一标识>" + doWorkDispatchEntity.getFileId() + "</唯一标识>" + "<文件类型 类型='2'>"
				+ doWorkDispatchEntity.getType() + "</文件类型>" + "<发文编号 类型='2'>" + doWorkDispatchEntity.getNumber()
				+ "</发文编号>" + "<拟稿单位 类型='2'>" + doWorkDispatchEntity.getUnit() + "</拟稿单位>" + "<拟稿人 类型='2'>"
				+ doWorkDispatchEntity.getDraft() + "</拟稿人>" + "<文件标题 类型='2'>" + doWorkDispatchEntity.getTitle()
				+ "</文件标题>" + "<机密等级 类型='2'>" + doWorkDispatchEntity.getGrade() + "</机密等级>" + "<文种 类型='2'>"
				+ doWorkDispatchEntity.getKind() + "</文种>" + "<共印份数 类型='2'>" + doWorkDispatchEntity.getCount()
				+ "</共印份数>" + "<校对人 类型='2'>" + doWorkDispatchEntity.getCollator() + "</校对人>" + "<签发日期 类型='2'>"
				+ doWorkDispatchEntity.getSignDate() + "</签发日期>" + "<发文日期 类型='2'>"
				+ doWorkDispatchEntity.getSendDate() + "</发文日期>" + "<主题词 类型='3'>"
				+ doWorkDispatchEntity.getSubject() + "</主题词>" + "<主送机关 类型='3'>"
				+ doWorkDispatchEntity.getMainOffice() + "</主送机关>" + "<内网公开 类型='2'>"
				+ doWorkDispatchEntity.getInNetWorkOut() + "</内网公开>" + "<抄送机关 类型='3'>"
				+ doWorkDispatchEntity.getSendOffic() + "</抄送机关>" + "<核稿 类型='2'>"
				+ doWorkDispatchEntity.getScanFile() + "</核稿>" + "<审阅 类型='2'>"
				+ doWorkDispatchEntity.getCheck() + "</审阅>" + "<科室审核 类型='3'>"
				+ doWorkDispatchEntity.getDeskw() + "</科室审核>" + "<办公室核稿 类型='3'>"
				+ doWorkDispatchEntity.getOfficew() + "</办公室核稿>" + "<局领导审签 类型='3'>"
				+ doWorkDispatchEntity.getBureauw() + "</局领导审签>" + "<其他科室审核 类型='3'>"
				+ doWorkDispatchEntity.getOther() + "</其他科室审核>" + "<局长签发 类型='3'>"
				+ doWorkDispatchEntity.getSigner() + "</局长签发>" + "</数据元素><数据实体>"
				+ "<附件>" + getAttchmentsContent() + "</附件>" + "</数据实体>" + "</数据>" + "</交换>";
		return body;
	}

	/**
	 * Prefers doWorkDetail's attachments over doWorkDispatchEntity's and writes one name/content
	 * pair per attachment, so two attachments give two pairs in a row. It returns an empty string
	 * when neither entity is set or the list is null or empty.
	 */
	private String getAttchmentsContent() {

		StringBuffer attchments = new StringBuffer();
		String s;
		if (doWorkDetail != null) {
			if (doWorkDetail.getArrayAttachments() != null && doWorkDetail.getArrayAttachments().size() > 0) {
				for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
					AttachmentsEntity attachmentsEntity = doWorkDetail.getArrayAttachments().get(i);
					attchments.append("<名称>" + attachmentsEntity.getAttachmentsTitle() + "</名称>" + "<内容>"
							+ attachmentsEntity.getAttachmentsURL() + "</内容>");
				}
			}
			s = attchments.toString();
		} else if (doWorkDispatchEntity != null) {
			if (doWorkDispatchEntity.getArrayAttachments() != null
					&& doWorkDispatchEntity.getArrayAttachments().size() > 0) {
				for (int i = 0; i < doWorkDispatchEntity.getArrayAttachments().size(); i++) {
					AttachmentsEntity attachmentsEntity = doWorkDispatchEntity.getArrayAttachments().get(i);
					attchments.append("<名称>" + attachmentsEntity.getAttachmentsTitle() + "</名称>" + "<内容>"
							+ attachmentsEntity.getAttachmentsURL() + "</内容>");
				}
			}
			s = attchments.toString();
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * Walks the pull-parser events and acts only on start tags. A msg tag sets info, a 环节 tag sets
	 * tache, and each 成员 tag adds a new DepartmentEntity to arrayPerson. A repeated msg or 环节 tag
	 * overwrites the earlier value.
	 */
	private void parseSendData(String xml) throws XmlPullParserException, IOException {
		if (arrayPerson != null)
			arrayPerson.clear();
		// 得到一个pull解析实例
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// 获得pull解析器
		XmlPullParser parser = factory.newPullParser();
		// The reply string is parsed in memory through a StringReader.
		parser.setInput(new StringReader(xml));

		int eventType = parser.getEventType();
		// 循环进行事件处理，当读到xml尾时，结束解析
		while (eventType != XmlPullParser.END_DOCUMENT) { // 判断读到哪个标签
			switch (eventType) { // 若读到开始标签
			case XmlPullParser.START_TAG:
				// 获得标签名
				String tagName = parser.getName();
				// 输出日志信息
				System.out.println(tagName);

				// The info tag is skipped. Only its child tags carry the values read here.
				if (tagName != null && !tagName.equals("info")) {
					if (tagName.equals("msg")) {
						// 提取标签文本
						info = parser.nextText();
					} else if (tagName.equals("环节")) {
						tache = parser.nextText();
					} else if (tagName.equals("成员")) {
						DepartmentEntity departmentEntity = new DepartmentEntity();
						departmentEntity.setDepartment(parser.nextText());
						arrayPerson.add(departmentEntity);
					}
				}

				break;
			}
			// 调用下一个事件
			eventType = parser.next();

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			// Status "11" means the submission already succeeded. The screen then returns to the
			// type-chosen list and broadcasts refershData, like handler code 1011 but without the
			// exit animation.
			if (info.equals("11")) {
				CustomToast.getInstant(this).showToast("提交成功");
				Intent backIntent;
				if (type == 1) {
					backIntent = new Intent(ActivitySelectDepartment.this, ActivityDoWork.class);
				}else {
					backIntent = new Intent(ActivitySelectDepartment.this, ActivityComingWork.class);
				}
				backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(backIntent);
				Intent intent = new Intent(IntentNameManger.refershData);
				ActivitySelectDepartment.this.sendBroadcast(intent);
			}  else {
				// For each selected row, opens the person picker with the parsed members, step,
				// payload, file id and type. If the reply listed no members, it shows a toast
				// instead.
				for (int i = 0; i < arrayDepartmentEntities.size(); i++) {

					DepartmentEntity departmentEntity = arrayDepartmentEntities.get(i);
					if (departmentEntity.isSelected()) {
						// arrayPerson holds the members from the most recent reply, which belongs
						// to the last tapped department.
						if (arrayPerson != null && arrayPerson.size() > 0) {
							Intent intent = new Intent(this, ActivitySelectPerson.class);
							intent.putExtra(IntentNameManger.fileId, fileId);
							intent.putExtra(IntentNameManger.body, body);
							intent.putExtra(IntentNameManger.arrayDepartment, arrayPerson);
							intent.putExtra(IntentNameManger.tache, tache);
							intent.putExtra(IntentNameManger.type, type);
							startActivity(intent);
							overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
						} else {
							CustomToast.getInstant(this).showToast("下一环节没有人员可供选择");
						}
					}

				}
			}

			break;
		default:
			break;
		}
	}
}
