/*
 * Shows the detail of one received document and lets the user sign for it, edit the opinion field,
 * save, send it on, and open its attachments. initData queues a DoWork task, and onMsg fetches the
 * document XML from the server with mediatorUser.getOaOffice. parseDoWorkDetailData then fills
 * arrayEntityKeyValue and arrayAttchments, which the adapter displays by reference. The sign-in,
 * save, send and download clicks also queue tasks that come back through onMsg. Their results are
 * posted to mHandler as integer codes, and mHandler updates the UI. Save and send both serialize
 * the current rows with getfamXmlParams, so the detail must be parsed before either is used.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDoWorkDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.DepartmentEntity;
import com.calretor.oasystem.entity.DoWorkDetailEntity;
import com.calretor.oasystem.entity.DoWorkNewDetailEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.DownloadInterface;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetWorkDownload;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.encryption.Base64;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 收文详情
 * 
 * 类名称：ActivityComingFileDetail
 */
public class ActivityComingFileDetail extends ActivityBase implements DownloadInterface, NetgCallback {

	private TextView tvSignin;
	private TextView tvSave;
	private TextView tvSend;
	private ListView lvDoWorkDetail;
	private AdapterDoWorkDetail adapterDoWork;
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	private NavigationLayout navigationLayout;
	/**
	 * Holds the edit-mode flag read through isShow(), and receives the attachment list once
	 * parsing reaches the end of 数据实体.
	 */
	private DoWorkDetailEntity doWorkDetail;
	private AlertDialog.Builder builder;
	private AlertDialog alertDialog;
	private EditText etSignin;
	/**
	 * Document id from the "identification" extra, sent as unid/unId in each request and passed on
	 * to the history screen.
	 */
	private String fildId;
	/**
	 * Text of the 唯一标识 element in the detail XML. It goes into the outgoing exchange XML and to
	 * department selection.
	 */
	private String detailFildId;
	/**
	 * The adapter holds this same list, so parsing appends to it rather than replacing it.
	 */
	private ArrayList<AttachmentsEntity> arrayAttchments;
	private ArrayList<DepartmentEntity> arrayDepartment;
	/**
	 * True when the screen is opened with the "doWork" extra or after a successful sign-in. It
	 * decides whether the sign-in button signs in or toggles editing.
	 */
	private boolean isDoWork;
	/**
	 * Rows shown by the adapter, filled by addKeyValue and written back out by getfamXmlParams.
	 */
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	private EntityKeyValue opinionKeyValue;
	/**
	 * Name attribute of 填写意见环节. When it is non-empty, an opinion is required, and the row whose
	 * label equals it receives the typed text.
	 */
	private String opinionValue;
	private DoWorkNewDetailEntity doWorkNewDetailEntity;
	private OAUserInfoManager userInfo;
	private MediatorUser mediatorUser; /* 用户信息 */
	/**
	 * Taken from the intent with a default of 1 and forwarded unchanged to
	 * ActivitySelectDepartment.
	 */
	private int type;
	private String fileName;

	/**
	 * The lists are created before the adapter because the adapter keeps these exact references.
	 * Later code mutates them and calls notifyDataSetChanged.
	 */
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();

		arrayData = new ArrayList<String>(20);
		arrayContent = new ArrayList<String>(20);
		doWorkDetail = new DoWorkDetailEntity();
		arrayAttchments = new ArrayList<AttachmentsEntity>();
		arrayDepartment = new ArrayList<DepartmentEntity>();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
		adapterDoWork = new AdapterDoWorkDetail(ActivityComingFileDetail.this, arrayEntityKeyValue, arrayAttchments, this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity();
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
	}

	/**
	 * Setting the layout before super.onCreate means the views already exist when the base class
	 * runs its own setup.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_dowork_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// The list stays hidden until handler code 1000 arrives after parsing.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);

		isDoWork = getIntent().getBooleanExtra("doWork", false);
		tvSignin = (TextView) findViewById(R.id.tvSignin);
		tvSave = (TextView) findViewById(R.id.tvSave);
		tvSend = (TextView) findViewById(R.id.tvSend);
		// In doWork mode the tag -1 means "not editing". editWork reads this tag, so it must be
		// set before the first click.
		if (isDoWork) {
			tvSignin.setText("编辑");
			tvSignin.setTag(-1);
		} else {
			tvSignin.setText("签收");
		}
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		// fildId is read before the task is queued because the DoWork branch of onMsg needs it.
		fildId = getIntent().getStringExtra("identification");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		tvSignin.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		tvSend.setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
		navigationLayout.getBtn_right().setText("流转历史");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 签收
		case R.id.tvSignin:
			// Before sign-in, the button sends the sign-in request. Afterwards it toggles edit
			// mode.
			if (!isDoWork) {
				CustomProgressDialog.showProgressDialog(this, "正在签收");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SignIn, this));
			} else {
				editWork();
			}
			break;
		// 保存
		case R.id.tvSave:
			// "-1" means no new opinion text: setChangeContent leaves the rows untouched for it.
			// It is never empty, so the save is always submitted.
			String changeContent = "-1";
			// currentEditIndex is -1 when no row is being edited. Otherwise the row's EditText is
			// read, and an empty text falls back to "-1".
			if (adapterDoWork.currentEditIndex != -1) {
				EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).findViewById(
						R.id.etChangContent);
				if (ed != null) {
					changeContent = ed.getText().toString();
					if (TextUtils.isEmpty(changeContent))
						changeContent = "-1";
				}
			}
			setChangeContent(changeContent);
			CustomProgressDialog.showProgressDialog(this, "正在保存");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSaveWork, this));
			break;
		// 发送
		case R.id.tvSend:
			// Stays null unless an opinion is required and a row is being edited. A null value
			// reaches setChangeContent in onMsg, which then rejects the send with code 1055.
			String sendContent = null;
			if (!TextUtils.isEmpty(opinionValue) && adapterDoWork.currentEditIndex != -1) {
				EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).findViewById(
						R.id.etChangContent);
				if (ed != null) {
					sendContent = ed.getText().toString();
					if (TextUtils.isEmpty(sendContent)) {
						CustomToast.getInstant(this).showToast("请填写意见");
						// break leaves the switch before the progress dialog and the task, so
						// nothing is sent when the opinion box is empty.
						break;
					}
				}
			}
			CustomProgressDialog.showProgressDialog(this, "正在发送...");
			// The opinion text travels in the Msg and is read back in onMsg with msg.getUrl().
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSubmitWork, this, sendContent));
			break;
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			Intent intent = new Intent(this, ActivityDoWorkHistory.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		}
	}

	/** 编辑 */
	private void editWork() {
		// Tag -1 with isDoWork true enters edit mode (tag becomes 1, Save and Send visible). Any
		// other state leaves edit mode and resets the tag to -1. For example, a sign-in success
		// sets isDoWork and tag -1 first, so the following call opens the editor.
		if (!isDoWork || Integer.parseInt(tvSignin.getTag().toString()) != -1) {
			tvSignin.setTag(-1);
			tvSignin.setText("编辑");
			tvSave.setVisibility(View.INVISIBLE);
			tvSend.setVisibility(View.INVISIBLE);
			doWorkDetail.setShow(false);
		} else {
			tvSignin.setTag(1);
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
			tvSave.setVisibility(View.VISIBLE);
			tvSend.setVisibility(View.VISIBLE);
			doWorkDetail.setShow(true);
		}
		// The adapter receives opinionValue only while editing and null otherwise.
		adapterDoWork.opinionValue = doWorkDetail.isShow() ? opinionValue : null;
		adapterDoWork.notifyDataSetChanged();
	}

	/** 签收弹出框 */
	private void createDialog() {
		CustomToast.getInstant(this).showToast("签收成功");
		if (!isDoWork) {
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
		}
		etSignin = new EditText(this);
		builder = new AlertDialog.Builder(ActivityComingFileDetail.this).setTitle("承办情况")
				.setIcon(android.R.drawable.ic_dialog_info).setView(etSignin)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				}).setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onMsg(Msg msg) {
		// Each branch calls getOaOffice with a form map and reports the outcome to mHandler as a
		// numeric code. Code 1003 carries a string payload.
		switch (msg.getCoreMsg()) {
		// 公文详情
		case DoWork:
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unid", fildId);
				map.put("userId", userInfo.getUserName());
				Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
						"getOaOffice", map);
				if (object == null) {
					// Code 0 has no branch in mHandler, so it only hides the progress dialog.
					mHandler.sendEmptyMessage(0);
					break;
				}
				final String xml = object.toString();
				// Parsing and the adapter refresh run on the UI thread. dispatchMessage calls
				// handleMessage directly instead of queueing.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				try {
					parseDoWorkDetailData(xml);
					Log.i("doWorkDetail:", xml);
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					// After a parser error the rows parsed so far are still shown.
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
				} catch (IOException e) {
					e.printStackTrace();
				}
					}
				});
			}
			break;
		// 签收
		case SignIn:
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId", userInfo.getUserName());
				Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
						"setSignIn", map);
				Log.i("签收:", String.valueOf(object));
				if (object != null) {
					// Only the literal reply "ok" counts as success. It also broadcasts the
					// refershData action so listeners can reload.
					if (object.toString().equals("ok")) {
						mHandler.sendEmptyMessage(1001);
						Intent intent = new Intent(IntentNameManger.refershData);
						sendBroadcast(intent);
						break;
					}
				}
				// Any other reply, including null, shows "服务器错误" through the "1044" payload.
				mHandler.obtainMessage(1003, "1044").sendToTarget();
			}
			break;
		// 保存
		case SetSaveWork:
			Map<String, String> saveMap = new LinkedHashMap<String, String>();
			saveMap.put("unid", fildId);
			saveMap.put("userId", userInfo.getUserName());
			// The current rows, including any opinion written by the Save click, are serialized
			// into famxml.
			saveMap.put("famxml", getfamXmlParams());
			Object saveResult = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
					"setSaveWork", saveMap);
			Log.i("保存:", String.valueOf(saveResult));
			// Any non-null reply is treated as a successful save; its content is not inspected.
			if (saveResult != null) {
				mHandler.sendEmptyMessage(1002);
			} else {
				mHandler.obtainMessage(1003, "1044").sendToTarget();
			}
			break;
		// 发送
		case SetSubmitWork:
			boolean bRet = setChangeContent(msg.getUrl());
			// When this is false, setChangeContent has already hidden the dialog and posted 1055,
			// so no request is made.
			if (bRet) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId", userInfo.getUserName());
				map.put("famxml", getfamXmlParams());
				Object object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
						"setSubmitWork", map);
				Log.i("提交:", String.valueOf(object));
				if (object != null) {
					try {
						// The reply's msg element is posted as a 1003 payload. For example, "12"
						// opens department selection using the departments parsed in the same
						// pass.
						parseSendData(object.toString());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						mHandler.obtainMessage(1003, "1044").sendToTarget();
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.obtainMessage(1003, "1044").sendToTarget();
					}
				} else {
					mHandler.obtainMessage(1003, "1044").sendToTarget();
				}
			}
			break;
		// 下载附件
		case downLoadData:
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			Map<String, String> getMap = new LinkedHashMap<String, String>();
			// The server receives the attachment's path as unid and its stored name as enclousure.
			getMap.put("unid", attachmentsEntity.getAttachmentsURL());
			getMap.put("enclousure", attachmentsEntity.getAttachmentsDownName());
			Object getEnclousure = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/enclosure",
					"getEnclousure", getMap);
			if (getEnclousure != null) {
				// A "-1044" reply is reported as "文件不存在" (code 1008).
				if (getEnclousure.toString().equals("-1044"))
					mHandler.sendEmptyMessage(1008);
				else {
					try {
						JSONObject jsonObj = new JSONObject(getEnclousure.toString());
						// The reply is expected as JSON whose data array's first object holds the
						// file content, Base64-encoded, under binaryStream.
						JSONObject jsonObject = jsonObj.getJSONArray("data").getJSONObject(0);
						String content = jsonObject.getString("binaryStream");
						File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
						// A null file means the title resolved outside the OASystem folder, so
						// nothing is written.
						if (file == null) {
							mHandler.sendEmptyMessage(1008);
							break;
						}
						// An existing file is opened as is and not downloaded again.
						if (!file.exists()) {
							byte[] bytes = Base64.decode(content.toCharArray());
							file.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(bytes);
							} catch (IOException e) {
								// A partly written file is deleted so a later attempt does not
								// find it and open it as complete.
								file.delete();
								throw e;
							} finally {
								fos.close();
							}
						}

						intentShowAttachment(file);

					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(1008);
					}
				}
			} else {
				mHandler.obtainMessage(1003, "1044").sendToTarget();
			}
			break;
		}
	}

	/** 附件在本地 OASystem 目录下的文件，不在该目录内时返回 null */
	private File getAttachmentFile(String title) {
		String basePath = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/OASystem/")
				.toString();
		File file = new File(new StringBuilder(basePath).append(title).toString());
		try {
			String canonicalBase = new File(basePath).getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(canonicalBase))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applies only when an opinion is required. Empty content is refused. "-1" keeps the rows as
	 * they are. Other text is suffixed with the OS release and stored in every row whose label
	 * equals opinionValue, e.g. "同意" on release 9 becomes "同意(Android9)". In every other case it
	 * returns true.
	 */
	private boolean setChangeContent(String content) {
		boolean bRet = true;
		if (!TextUtils.isEmpty(opinionValue)) {
			if (TextUtils.isEmpty(content)) {
				// The callers show a progress dialog first, so a refusal hides it here.
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				bRet = false;
			} else if (!content.equals("-1")) {
				for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
					EntityKeyValue keyValue = arrayEntityKeyValue.get(i);
					if (keyValue != null && opinionValue.equals(keyValue.getLabelName()))
						keyValue.setValue(new StringBuilder(content).append("(Android").append(Build.VERSION.RELEASE)
								.append(")").toString());
				}
			}
		}
		return bRet;
	}

	/** 转义写入 XML 的文本，null 原样返回 */
	private static String escapeXml(String text) {
		// htmlEncode escapes &, <, > and both quote kinds, so values cannot break the
		// single-quoted name attributes.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * 映射
	 * 
	 * @return
	 */
	private String getfamXmlParams() {
		// Builds the exchange document: the unique id, one element per row named by its tag, the
		// opinion element, and the attachments as name/content pairs. Element names come from the
		// parsed tag names and are not escaped.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='ns.example/data'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
		buffer.append("<数据>");
		buffer.append("<数据要素>");
		buffer.append("<唯一标识>");
		buffer.append(detailFildId);
		buffer.append("</唯一标识>");
		for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
			EntityKeyValue keyValue = arrayEntityKeyValue.get(i);
			if (keyValue != null) {
				System.out.println("<" + keyValue.getTagName() + " name='" + keyValue.getLabelName() + "'>"
						+ keyValue.getValue() + "<" + keyValue.getTagName() + ">");
				buffer.append("<" + keyValue.getTagName() + " name='" + escapeXml(keyValue.getLabelName()) + "'>"
						+ escapeXml(keyValue.getValue()) + "</" + keyValue.getTagName() + ">");
			}
		}
		// The opinion element is always written, as an empty element when none was parsed.
		if (opinionKeyValue != null)
			buffer.append("<填写意见环节  name='" + escapeXml(opinionKeyValue.getLabelName()) + "'>"
					+ escapeXml(opinionKeyValue.getValue()) + "</填写意见环节>");
		else
			buffer.append("<填写意见环节></填写意见环节>");
		buffer.append("</数据要素>");
		buffer.append("<数据对照></数据对照>");
		buffer.append("<正文实体>");
		buffer.append("<附件>");
		// Attachments are written in the order parsing added them.
		for (int i = 0; i < arrayAttchments.size(); i++) {
			AttachmentsEntity attachmentsEntity = arrayAttchments.get(i);
			buffer.append("<名称>" + escapeXml(attachmentsEntity.getAttachmentsTitle()) + "</名称><内容>");
			buffer.append(escapeXml(attachmentsEntity.getAttachmentsURL()));
			buffer.append("</内容>");
		}
		buffer.append("</附件>");
		buffer.append("</正文实体>");
		buffer.append("<数据实体>");
		buffer.append("</数据实体>");
		buffer.append("</数据>");
		buffer.append("</交换>");
		return buffer.toString();
	}

	/**
	 * 获得所有附件
	 * 
	 * @return
	 */
	private String getAttchmentsContent() {
		StringBuffer attchments = new StringBuffer();
		if (doWorkDetail.getArrayAttachments() != null && doWorkDetail.getArrayAttachments().size() > 0) {
			for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
				AttachmentsEntity attachmentsEntity = doWorkDetail.getArrayAttachments().get(i);
				attchments.append("<名称>" + attachmentsEntity.getAttachmentsTitle() + "</名称><内容>");
				attchments.append(attachmentsEntity.getAttachmentsURL());
				attchments.append("</内容>");
			}
		}
		return attchments.toString();
	}

	private void parseSendData(String xml) throws XmlPullParserException, IOException {
		// Cleared first so that repeated sends do not pile up departments.
		arrayDepartment.clear();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				nodeName = parser.getName();
				System.out.println(nodeName);
				// Tags ending in "info" are skipped. A tag ending in "msg" supplies the handler
				// payload. Tags ending in 环节 but not in 标识 each become a department entry.
				if (nodeName != null && !nodeName.endsWith("info")) {
					if (nodeName.endsWith("msg")) {
						Message message = new Message();
						message.what = 1003;
						message.obj = new StringBuilder(parser.nextText()).toString();
						mHandler.sendMessage(message);
					} else if (!nodeName.endsWith("标识") && nodeName.endsWith("环节")) {
						DepartmentEntity departmentEntity = new DepartmentEntity();
						departmentEntity.setFileid(fildId);
						// The first attribute is taken as the department name and the element text
						// as its value.
						departmentEntity.setDepartment(parser.getAttributeValue(0));
						departmentEntity.setDepartmentValue(parser.nextText());
						arrayDepartment.add(departmentEntity);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				nodeName.equals("环节");
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * 解析公文详情数据
	 * 
	 * @param xml
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseDoWorkDetailData(String xml) throws XmlPullParserException, IOException {
		// Known field tags become rows through addKeyValue, and 填写意见环节 becomes the separate
		// opinion entry. Inside 附件, the elements 显示名称, 名称 and 路径 fill one attachment, which is
		// added when 附件 closes. The lists are appended to, not cleared, so each screen parses only
		// once.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				nodeName = parser.getName();
				System.out.println(nodeName);
				if (nodeName != null && !nodeName.equals("数据要素")) {
					if (nodeName.equals("唯一标识")) {
						detailFildId = parser.nextText();
					} else if (nodeName.equals("selecttemplate")) {
						addKeyValue(parser);
					} else if (nodeName.endsWith("flow_yj1")) {
						addKeyValue(parser);
					} else if (nodeName.equals("flow_yj2")) {
						addKeyValue(parser);
					} else if (nodeName.equals("flow_yj3")) {
						addKeyValue(parser);
					} else if (nodeName.equals("flow_yj6")) {
						addKeyValue(parser);
					} else if (nodeName.equals("flow_yj5")) {
						addKeyValue(parser);
					} else if (nodeName.equals("flow_yj4")) {
						addKeyValue(parser);
					} else if (nodeName.equals("GwOrigUnit")) {// 来文单位
						addKeyValue(parser);
					} else if (nodeName.equals("GwSubject")) {// 内容
						addKeyValue(parser);
					} else if (nodeName.equals("GwNum")) {// 收文字号
						addKeyValue(parser);
					} else if (nodeName.equals("GwIssueDate")) {// 签发日期
						addKeyValue(parser);
					} else if (nodeName.equals("GwSwClass")) {// 公文种类
						addKeyValue(parser);
					} else if (nodeName.equals("swfs")) {// 拟办人
						addKeyValue(parser);
					} else if (nodeName.equals("GwHurry")) {// 办理缓急
						addKeyValue(parser);
					} else if (nodeName.equals("sendtype")) {// 传送方式
						addKeyValue(parser);
					} else if (nodeName.equals("GwFileClass")) {// 保密等级
						addKeyValue(parser);
					} else if (nodeName.equals("GwRegister")) {// 登记人
						addKeyValue(parser);
					} else if (nodeName.equals("sendmemo")) {// 备注
						addKeyValue(parser);
					} else if (nodeName.equals("填写意见环节")) {
						if (parser.getAttributeCount() > 0) {
							// The opinion is kept only when the element's first attribute is
							// "name".
							if (parser.getAttributeName(0).equals("name")) {
								opinionValue = parser.getAttributeValue(0);
								opinionKeyValue = new EntityKeyValue();
								opinionKeyValue.setLabelName(opinionValue);
								opinionKeyValue.setTagName(parser.getName());
								opinionKeyValue.setValue(parser.nextText());
							}
						}
					} else if (nodeName.equals("附件")) {
						attachmentsEntity = new AttachmentsEntity();
					} else if (nodeName.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(parser.nextText());
					} else if (nodeName.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(parser.nextText());
					} else if (nodeName.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				// The 附件 end tag is seen here because its start branch does not call nextText.
				// Elements read with nextText have their end tag consumed, and the loop's next()
				// moves past it.
				if (nodeName.equals("附件")) {
					arrayAttchments.add(attachmentsEntity);
				} else if (nodeName.equals("数据实体")) {
					doWorkDetail.setArrayAttachments(arrayAttchments);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Elements without attributes, or whose first attribute is empty or the text "null", are
	 * skipped. The label is the first attribute, the tag is the element name and the value is the
	 * element text. A read error drops the row without stopping the parse.
	 */
	private void addKeyValue(XmlPullParser parser) {
		if (parser.getAttributeCount() < 1)
			return;
		String nameValue = parser.getAttributeValue(0);
		if (TextUtils.isEmpty(nameValue) || nameValue.equals("null"))
			return;
		EntityKeyValue keyValue = new EntityKeyValue();
		keyValue.setLabelName(parser.getAttributeValue(0));
		try {
			keyValue.setTagName(parser.getName());
			keyValue.setValue(parser.nextText());
			arrayEntityKeyValue.add(keyValue);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows on screen return the live child. For example, with first visible 3 and five children,
	 * positions 3 to 7 map to children 0 to 4. Position 9 gets a freshly built view from the
	 * adapter, which holds none of the text typed by the user.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000) {
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
			} else if (msg.what == 1001) {
				CustomToast.getInstant(ActivityComingFileDetail.this).showToast("签收成功");
				// Switches to doWork mode and sets tag -1 before editWork, which makes editWork
				// open the editor at once.
				isDoWork = true;
				tvSignin.setTag(-1);
				editWork();
			} else if (msg.what == 1002) {
				CustomToast.getInstant(ActivityComingFileDetail.this).showToast("保存成功");
			} else if (msg.what == 1003) {
				// Each sender supplies a string payload. "12" opens department selection with the
				// parsed departments, the exchange XML, the detail id and type.
				if (msg.obj.equals("12")) {
					Intent intent = new Intent(ActivityComingFileDetail.this, ActivitySelectDepartment.class);
					intent.putExtra(IntentNameManger.arrayDepartment, arrayDepartment);
					intent.putExtra(IntentNameManger.doworkDetail, getfamXmlParams());
					intent.putExtra(IntentNameManger.fileId, detailFildId);
					intent.putExtra(IntentNameManger.type, type);
					startActivity(intent);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
				} else if (msg.obj.equals("1044"))
					CustomToast.getInstant(ActivityComingFileDetail.this).showToast("服务器错误");
			} else if (msg.what == 1055)
				CustomToast.getInstant(ActivityComingFileDetail.this).showToast("请填写意见");
			else if (msg.what == 1008)
				CustomToast.getInstant(ActivityComingFileDetail.this).showToast("文件不存在");
		}
	};

	private void intentShowAttachment(File file) {
		// Posts 1009 only to close the download progress dialog.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The viewer is launched with a file Uri and the MIME type that NetWorkDownload derives
		// from the file.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Paused and pending fall through to the running case, so each logs its own line and
			// those below it.
			int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityComingFileDetail.this);
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityComingFileDetail.this).showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				if (urlPath != null) {
					Intent intent2 = new Intent();
					intent2.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(urlPath);
					intent2.setData(content_url);
					startActivity(intent2);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			}
		}
	};

	private String urlPath;

	@Override
	public void onDownload(int index) {
		AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		if (attachmentsEntity != null) {
			File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
			if (file == null)
				mHandler.sendEmptyMessage(1008);
			else if (file.exists())
				intentShowAttachment(file);
			else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
			}
		}
	}
}
