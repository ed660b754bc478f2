/*
 * Shows one exchanged document's fields and attachments and lets the user sign for it, edit the
 * opinion, save and send it. initData queues a DoWork Msg on NetworkProcessor, and onMsg handles
 * it. The server's XML is parsed on the UI thread into arrayEntityKeyValue, opinionKeyValue,
 * detailFildId and arrayAttchments, which the adapter displays. Button clicks queue further Msg
 * tasks (SignIn, SetSaveWork, SetSubmitWork, downLoadData), and their outcomes reach mHandler as
 * numeric codes that drive toasts, edit mode and navigation. Save and send rebuild a famxml
 * document from the same parsed state, so the detail must be parsed before either can send
 * meaningful data.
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
 * 文件详情
 * 
 */
public class ActivityDocumentPaperOutBox extends ActivityBase implements
		DownloadInterface, NetgCallback {
	private OAUserInfoManager userInfo; // 用户信息
	private MediatorUser mediatorUser;
	private ListView lvDoWorkDetail;
	private AdapterDoWorkDetail adapterDoWork;
	private DoWorkDetailEntity doWorkDetail;
	private ArrayList<AttachmentsEntity> arrayAttchments;
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	private NavigationLayout navigationLayout;
	/**
	 * True once the document has been signed for, either from the "doWork" extra or after a
	 * successful SignIn; it decides whether the sign-in button signs or toggles edit mode.
	 */
	private boolean isDoWork;
	/**
	 * Unid from the "identification" extra, used as the key for every server call; detailFildId
	 * below is the id read back from the detail XML and is the one written into famxml.
	 */
	private String fildId;
	private AlertDialog.Builder builder;
	private EditText etSignin;
	private TextView tvSignin, tvSave, tvSend;
	/**
	 * Set only while parsing the detail response; until then it is null, and getfamXmlParams would
	 * concatenate the text "null" into the id element.
	 */
	private String detailFildId;
	private ArrayList<DepartmentEntity> arrayDepartment;
	/**
	 * Shared by reference with the adapter, so rows appear as addKeyValue appends to it; the same
	 * entries are serialized by getfamXmlParams, so edits made through setChangeContent reach the
	 * server.
	 */
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	/**
	 * Parsed opinion element, written to famxml on its own; it is never added to
	 * arrayEntityKeyValue, so setChangeContent does not change its value.
	 */
	private EntityKeyValue opinionKeyValue;
	/**
	 * Label of the opinion step; when empty, sending needs no typed opinion and editWork gives the
	 * adapter no opinion label.
	 */
	private String opinionValue; // 意见环节
	private DoWorkNewDetailEntity doWorkNewDetailEntity;
	private String urlPath;
	private int type;
	private AlertDialog alertDialog;
	private String fileName;

	/**
	 * Receives result codes from onMsg and the parsers; every code first hides the progress
	 * dialog, then picks a toast, a refresh or a navigation.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000) {
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
			} else if (msg.what == 1001) {
				CustomToast.getInstant(ActivityDocumentPaperOutBox.this)
						.showToast("签收成功");
				isDoWork = true;
				// Resetting the tag to -1 makes the following editWork call take its edit-mode
				// branch, because isDoWork has just become true.
				tvSignin.setTag(-1);
				editWork();
			} else if (msg.what == 1002) {
				CustomToast.getInstant(ActivityDocumentPaperOutBox.this)
						.showToast("保存成功");
			} else if (msg.what == 1003) {
				// The obj is the text of a send-response tag ending in "msg", or "1044", which
				// onMsg posts itself when sending fails; only these two values trigger an action.
				if (msg.obj.equals("12")) {
					Intent intent = new Intent(ActivityDocumentPaperOutBox.this,
							ActivitySelectDepartment.class);
					intent.putExtra(IntentNameManger.arrayDepartment,
							arrayDepartment);
					intent.putExtra(IntentNameManger.doworkDetail,
							getfamXmlParams());
					intent.putExtra(IntentNameManger.fileId, detailFildId);
					intent.putExtra(IntentNameManger.type, type);
					ActivityDocumentPaperOutBox.this.startActivity(intent);
					ActivityDocumentPaperOutBox.this.overridePendingTransition(
							R.anim.push_top_out, R.anim.push_top_in);
				} else if (msg.obj.equals("1044")) {
					CustomToast.getInstant(ActivityDocumentPaperOutBox.this)
							.showToast("服务器错误");
				}
			} else if (msg.what == 1055) {
				CustomToast.getInstant(ActivityDocumentPaperOutBox.this)
						.showToast("请填写意见");
			} else if (msg.what == 1008) {
				CustomToast.getInstant(ActivityDocumentPaperOutBox.this)
						.showToast("文件不存在");
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate runs, so it is already in place for whatever
		// the base class does there.
		setContentView(R.layout.activity_dowork_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		arrayData = new ArrayList<String>(20);
		arrayContent = new ArrayList<String>(20);
		doWorkDetail = new DoWorkDetailEntity();
		arrayAttchments = new ArrayList<AttachmentsEntity>();
		arrayDepartment = new ArrayList<DepartmentEntity>();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
		adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue,
				arrayAttchments, this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity();
		// Defaults to 1 when the caller supplied no type; the value is only passed on to the
		// department selection screen.
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
	}

	@Override
	protected void initView() {
		lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// Kept invisible until code 1000 arrives after a successful parse, so an empty list is not
		// shown while loading.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		isDoWork = getIntent().getBooleanExtra("doWork", false);

		tvSignin = (TextView) findViewById(R.id.tvSignin);
		tvSave = (TextView) findViewById(R.id.tvSave);
		tvSend = (TextView) findViewById(R.id.tvSend);
		if (isDoWork) {
			tvSignin.setText("编辑");
			// The tag is only set here for signed documents; editWork reads it only when isDoWork
			// is true, because the && stops first, so the unset tag of an unsigned document is
			// never parsed.
			tvSignin.setTag(-1);
		} else {
			tvSignin.setText("签收");
		}
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		fildId = getIntent().getStringExtra("identification");
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));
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

	private void editWork() {
		// The tag works as a two-state toggle: -1 means view mode and enters edit mode (tag 1),
		// anything else returns to view mode with tag -1.
		if (isDoWork && Integer.parseInt(tvSignin.getTag().toString()) == -1) {
			tvSignin.setTag(1);
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
			tvSave.setVisibility(View.VISIBLE);
			tvSend.setVisibility(View.VISIBLE);
			doWorkDetail.setShow(true);

		} else {
			tvSignin.setTag(-1);
			tvSignin.setText("编辑");
			tvSave.setVisibility(View.INVISIBLE);
			tvSend.setVisibility(View.INVISIBLE);
			doWorkDetail.setShow(false);
		}
		// The adapter gets the opinion label only in edit mode, so the opinion field becomes
		// editable only while save and send are visible.
		adapterDoWork.opinionValue = doWorkDetail.isShow() ? opinionValue : null;
		adapterDoWork.notifyDataSetChanged();
	}

	/**
	 * Relabels the three buttons when the document is unsigned, then shows a dialog whose content
	 * view is a new EditText kept in etSignin.
	 */
	private void createDialog() {
		CustomToast.getInstant(this).showToast("签收成功");
		if (!isDoWork) {
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
		}

		etSignin = new EditText(this);
		builder = new AlertDialog.Builder(this).setTitle("承办情况")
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
		// Each case runs the request for one CoreMsg submitted by this activity and reports back
		// through mHandler or runOnUiThread.
		switch (msg.getCoreMsg()) {
		case DoWork:
			// Without an identification extra nothing is requested and no result code is sent.
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unid", fildId);
				map.put("userId", userInfo.getUserName());

				Object obj = mediatorUser.getOaOffice(
						"http://203.0.113.40:8080/AndroidOA/jh/exchangeSubstance",
						"contentSendExhcange", map);

				// A null reply sends 1009, which only hides the loading dialog, leaving the list
				// invisible.
				if (obj == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}
				final String xml = obj.toString();
				// Parsing runs on the UI thread because it appends to the lists the adapter is
				// displaying; dispatchMessage then handles code 1000 at once on that same thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				try {
					parseDoWorkDetailData(xml);
					Log.i("doWorkDetail:", xml);
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				}
					}
				});
			}
			break;
		case SignIn:
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId", userInfo.getUserName());

				Object obj = mediatorUser.getOaOffice(
						"http://203.0.113.40:8080/AndroidOA/jh/exchexchange",
						"signExhcange", map);

				Log.i("签收:", String.valueOf(obj));
				// Only the exact reply "ok" counts as signed; any other reply, including null,
				// just hides the progress dialog.
				if (obj != null && obj.toString().equals("ok")) {
					mHandler.sendEmptyMessage(1001);
					// The broadcast tells other screens listening for refershData that a document
					// changed state.
					Intent intent = new Intent(IntentNameManger.refershData);
					ActivityDocumentPaperOutBox.this.sendBroadcast(intent);
				} else {
					mHandler.sendEmptyMessage(1009);
				}
			}
			break;
		case SetSaveWork:
			// The Msg url carries the text typed in the edited row, or "-1" when nothing was
			// typed, as set up by the tvSave click.
			String changeContent = msg.getUrl();
			// The result is ignored here: tvSave replaces empty text with "-1", so
			// setChangeContent cannot report missing input on a save.
			setChangeContent(changeContent);
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("unid", fildId);
			map.put("userId", userInfo.getUserName());
			map.put("famxml", getfamXmlParams());

			// Any non-null reply is treated as saved; its content is only logged.
			Object obj = mediatorUser.getOaOffice(
					"http://203.0.113.40:8080/AndroidOA/jh/exchdata",
					"setSaveWork", map);

			Log.i("保存:", String.valueOf(obj));
			if (obj != null) {
				mHandler.sendEmptyMessage(1002);
			} else {
				mHandler.sendEmptyMessage(1009);
			}
			break;
		case SetSubmitWork:
			// For send, sendContent is null when there is no opinion step or no row being edited;
			// with an opinion step and null content, setChangeContent returns false and no request
			// is made.
			boolean isHaveInputContent;
			String content = msg.getUrl();
			isHaveInputContent = setChangeContent(content);
			if (isHaveInputContent) {
				Map<String, String> map2 = new LinkedHashMap<String, String>();
				map2.put("unId", fildId);
				map2.put("userId", userInfo.getUserName());
				map2.put("famxml", getfamXmlParams());

				Object obj2 = mediatorUser.getOaOffice(
						"http://203.0.113.40:8080/AndroidOA/jh/exchdata",
						"setSubmitWork", map2);

				Log.i("提交:", String.valueOf(obj2));
				if (obj2 != null) {
					try {
						// A valid reply fills arrayDepartment and posts its msg text as code 1003;
						// a parse failure or null reply posts "1044", which the handler shows as a
						// server error.
						parseSendData(obj2.toString());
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
		case downLoadData:
			AttachmentsEntity doWorkAttachmentsEntity = msg
					.getAttachmentsEntity();
			Map<String, String> map3 = new LinkedHashMap<String, String>();
			map3.put("unid", fildId);
			map3.put("enclousure",
					doWorkAttachmentsEntity.getAttachmentsTitle());

			Object obj3 = mediatorUser.getOaOffice(
					"http://203.0.113.40:8080/AndroidOA/jh/enclosure",
					"getEnclousure", map3);

			if (obj3 != null) {
				// The server answers "-1044" when the attachment is missing, reported through code
				// 1008 like every other failure in this case.
				if (obj3.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
				} else {
					try {
						JSONObject jsonObj;
						jsonObj = new JSONObject(obj3.toString());

						// The file content is Base64 text in the binaryStream field of the first
						// element of the data array.
						JSONObject jsonObj2 = jsonObj.getJSONArray("data")
								.getJSONObject(0);
						String content2 = jsonObj2.getString("binaryStream");
						File file = getAttachmentFile(doWorkAttachmentsEntity
								.getAttachmentsTitle());
						if (file == null) {
							mHandler.sendEmptyMessage(1008);
							break;
						}
						// An existing file is reused as is, so an attachment is decoded and
						// written only on its first download.
						if (!file.exists()) {
							byte[] fileC = Base64.decode(content2
									.toCharArray());
							file.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(fileC);
							} catch (IOException e) {
								// A partly written file is deleted so that the exists check above
								// does not later open a truncated copy.
								file.delete();
								throw e;
							} finally {
								fos.close();
							}
						}
						// intentShowAttachment sends 1009, which hides the progress dialog shown
						// by onDownload.
						intentShowAttachment(file);

					} catch (Exception e1) {
						e1.printStackTrace();
						mHandler.sendEmptyMessage(1008);
					}
				}
			} else {
				mHandler.sendEmptyMessage(1008);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the typed opinion into every form entry whose label matches opinionValue and reports
	 * false only when an opinion step exists and no text was given. "-1" means no change; for
	 * example content "agree" on Android 9 becomes "agree(Android9)". With no opinion step,
	 * nothing is changed and true is returned.
	 */
	private boolean setChangeContent(String content) {
		boolean isHaveInputContent = true;
		if (!TextUtils.isEmpty(opinionValue)) {
			if (TextUtils.isEmpty(content)) {
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				isHaveInputContent = false;
			} else if (!content.equals("-1")) {
				for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
					EntityKeyValue entityKeyValue = arrayEntityKeyValue.get(i);
					if (entityKeyValue != null) {
						if (opinionValue.equals(entityKeyValue.getLabelName())) {
							entityKeyValue.setValue(content
									+ "(Android"
									+ android.os.Build.VERSION.RELEASE + ")");
						}
					}
				}
			}
		}
		return isHaveInputContent;
	}

	/**
	 * 根据当前表单值和附件生成 famxml
	 */
	private String getfamXmlParams() {
		StringBuffer sb = new StringBuffer();
		// Opening of the exchange document; the data element holds the fields, the comparison
		// section, the body with attachments and an empty data entity section, closed in that
		// order below.
		sb.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据要素><唯一标识>");
		sb.append(detailFildId + "</唯一标识>");

		// 环节
		for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
			EntityKeyValue entityKeyValue = arrayEntityKeyValue.get(i);
			if (entityKeyValue != null) {
				System.out.println("<" + entityKeyValue.getTagName() + " name='"
						+ entityKeyValue.getLabelName() + "'>"
						+ entityKeyValue.getValue() + "<"
						+ entityKeyValue.getTagName() + ">");
				// Values go through htmlEncode so characters such as < or & in user text do not
				// break the XML.
				sb.append("<" + entityKeyValue.getTagName() + " name='"
						+ entityKeyValue.getLabelName() + "'>"
						+ TextUtils.htmlEncode(entityKeyValue.getValue()) + "</"
						+ entityKeyValue.getTagName() + ">");
			}
		}

		// The opinion element is written from opinionKeyValue as parsed; with no opinion step it
		// is sent empty.
		if (opinionKeyValue != null) {
			// 填写意见
			sb.append("<填写意见环节  name='" + opinionKeyValue.getLabelName() + "'>"
					+ TextUtils.htmlEncode(opinionKeyValue.getValue()) + "</填写意见环节>");
		} else {
			sb.append("<填写意见环节></填写意见环节>");
		}
		sb.append("</数据要素>");

		// 对照
		sb.append("<数据对照>");
		sb.append("</数据对照>");
		sb.append("<正文实体>");
		sb.append("<附件>");
		// Attachments are listed in the order they were parsed, each as a name and a content
		// element taken from the title and URL.
		for (int i = 0; i < arrayAttchments.size(); i++) {
			AttachmentsEntity attachmentsEntity = arrayAttchments.get(i);
			String temp = "<名称>" + TextUtils.htmlEncode(String.valueOf(attachmentsEntity.getAttachmentsTitle()))
					+ "</名称><内容>" + attachmentsEntity.getAttachmentsURL()
					+ "</内容>";
			sb.append(temp);
		}
		sb.append("</附件>");
		sb.append("</正文实体>");
		sb.append("<数据实体>");
		sb.append("</数据实体>");
		sb.append("</数据>");
		sb.append("</交换>");

		return sb.toString();
	}

	/**
	 * Joins name and content elements for each attachment held by doWorkDetail; returns an empty
	 * string when that list is null or empty.
	 */
	private String getAttchmentsContent() {
		StringBuffer sb2 = new StringBuffer();
		if (doWorkDetail.getArrayAttachments() != null) {
			if (doWorkDetail.getArrayAttachments().size() > 0) {
				for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
					AttachmentsEntity attachmentsEntity = doWorkDetail
							.getArrayAttachments().get(i);
					String temp = "<名称>" + attachmentsEntity.getAttachmentsTitle()
							+ "</名称><内容>" + attachmentsEntity.getAttachmentsURL()
							+ "</内容>";
					sb2.append(temp);
				}
			}
		}
		return sb2.toString();
	}

	/**
	 * 解析发送结果，收集可选环节
	 */
	private void parseSendData(String xml) throws XmlPullParserException,
			IOException {
		// Cleared first so a repeated send does not keep the departments of an earlier reply.
		arrayDepartment.clear();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				System.out.println(nodeName);
				// Tags ending in "info" are containers and are skipped.
				if (nodeName != null && !nodeName.endsWith("info")) {
					// The text of a tag ending in "msg" is posted as code 1003; the handler opens
					// department selection when it equals "12".
					if (nodeName.endsWith("msg")) {
						Message message = new Message();
						message.what = 1003;
						message.obj = parser.nextText() + "";
						mHandler.sendMessage(message);
						break;
					}
					if (!nodeName.endsWith("标识")) {
						// Tags ending in "环节", other than those ending in "标识", each become one
						// selectable department: the first attribute is its name and the element
						// text its value.
						if (nodeName.endsWith("环节")) {
							DepartmentEntity departmentEntity = new DepartmentEntity();
							departmentEntity.setFileid(fildId);
							departmentEntity.setDepartment(parser
									.getAttributeValue(0));
							departmentEntity.setDepartmentValue(parser
									.nextText());
							arrayDepartment.add(departmentEntity);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				parser.getName().equals("环节");
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * 解析详情数据
	 */
	private void parseDoWorkDetailData(String xml)
			throws XmlPullParserException, IOException {
		// Appends to the lists already held by the adapter; nothing is cleared beforehand.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		AttachmentsEntity doWorkAttachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// nextText, used by most branches, leaves the parser on that element's END_TAG and
				// the loop's next() steps past it, so the END_TAG case below only sees elements
				// that were not read as text, such as 附件 and 数据实体.
				String nodeName = parser.getName();
				System.out.println(nodeName);
				if (nodeName != null && !nodeName.equals("数据要素")) {
					if (nodeName.equals("唯一标识")) {
						detailFildId = parser.nextText();
						break;
					}
					if (nodeName.equals("selecttemplate")) {
						addKeyValue(parser);
						break;
					}
					// Uses endsWith, so any tag name ending in flow_yj1 is taken, whereas the
					// other field tags must match exactly.
					if (nodeName.endsWith("flow_yj1")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("flow_yj2")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("flow_yj3")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("flow_yj6")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("flow_yj5")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("flow_yj4")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwOrigUnit")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwSubject")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwNum")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwIssueDate")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwSwClass")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("swfs")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwHurry")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("sendtype")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwFileClass")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("GwRegister")) {
						addKeyValue(parser);
						break;
					}
					if (nodeName.equals("sendmemo")) {
						addKeyValue(parser);
						break;
					}
					// The opinion step is recognized only when its first attribute is named
					// "name"; its value becomes opinionValue and its text the current opinion.
					if (nodeName.equals("填写意见环节")) {
						if (parser.getAttributeCount() > 0) {
							if (parser.getAttributeName(0).equals("name")) {
								// 意见环节
								opinionValue = parser.getAttributeValue(0);
								opinionKeyValue = new EntityKeyValue();
								opinionKeyValue.setLabelName(opinionValue);
								opinionKeyValue.setTagName(parser.getName());
								opinionKeyValue.setValue(parser.nextText());
							}
						}
						break;
					}
					if (nodeName.equals("附件")) {
						// Each 附件 element starts a new attachment; the 显示名称, 名称 and 路径 branches
						// below rely on it having been created first.
						doWorkAttachmentsEntity = new AttachmentsEntity();
						break;
					}
					if (nodeName.equals("显示名称")) {
						doWorkAttachmentsEntity.setAttachmentsTitle(parser
								.nextText());
						break;
					}
					if (nodeName.equals("名称")) {
						doWorkAttachmentsEntity
								.setAttachmentsDownName(parser.nextText());
						break;
					}
					if (nodeName.equals("路径")) {
						doWorkAttachmentsEntity.setAttachmentsURL(parser
								.nextText());
						break;
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String reqNodeName = parser.getName();
				// The attachment is added when its element closes, after its title, download name
				// and path have been read.
				if (reqNodeName.equals("附件")) {
					arrayAttchments.add(doWorkAttachmentsEntity);
				}
				if (reqNodeName.equals("数据实体")) {
					// doWorkDetail receives the same list object, not a copy, once the data entity
					// section closes.
					doWorkDetail.setArrayAttachments(arrayAttchments);
				}
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Adds a form row from the current start tag: the first attribute is the label, and rows with
	 * an empty or literal "null" label are dropped. nextText reads the element's text and moves
	 * the parser to its end tag; if reading fails the row is not added.
	 */
	private void addKeyValue(XmlPullParser parser) {
		if (parser.getAttributeCount() >= 1) {
			String temp = parser.getAttributeValue(0);
			if (!TextUtils.isEmpty(temp)) {
				if (!temp.equals("null")) {
					EntityKeyValue entityKeyValue = new EntityKeyValue();
					entityKeyValue
							.setLabelName(parser.getAttributeValue(0));
					try {
						entityKeyValue.setTagName(parser.getName());
						entityKeyValue.setValue(parser.nextText());
						arrayEntityKeyValue.add(entityKeyValue);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 获取当前屏幕单个Item View
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * 下载附件
	 */
	@Override
	public void onDownload(int index) {
		// A file already in the download folder is opened at once; otherwise a downLoadData task
		// fetches it and onMsg opens it afterwards.
		AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		if (attachmentsEntity != null) {
			File file = getAttachmentFile(attachmentsEntity
					.getAttachmentsTitle());
			if (file == null) {
				CustomToast.getInstant(this).showToast("文件不存在");
				return;
			}
			if (file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor
						.getImageProcessor()
						.submitNewTask(
								new Msg(CoreMsg.downLoadData, this,
										attachmentsEntity));
			}
		}
	}

	/**
	 * Maps an attachment title to a file under OASystem on external storage, returning null when
	 * the canonical path leaves that folder, for example for a title such as "../x.pdf". The
	 * separator appended to the base path stops a sibling folder whose name merely starts with
	 * OASystem from passing the check.
	 */
	private File getAttachmentFile(String title) {
		File baseDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/OASystem/");
		File file = new File(baseDir, String.valueOf(title));
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void intentShowAttachment(File file) {
		// Code 1009 hides the download progress dialog before the viewer starts.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type comes from NetWorkDownload so ACTION_VIEW can pick an app able to open
		// this kind of file.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);// 调用方法获取文件类型
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	/**
	 * Reacts to DownloadManager notices by querying NetWorkDownload for the status; on failure it
	 * opens urlPath in a viewer when one is set, and on success it asks the user to open the file
	 * from the notification.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = NetWorkDownload.getNetWorkDownload()
					.queryDownloadStatus(ActivityDocumentPaperOutBox.this);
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
				CustomToast.getInstant(ActivityDocumentPaperOutBox.this)
						.showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				if (urlPath != null) {
					Intent it = new Intent();
					it.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(urlPath);
					it.setData(content_url);
					startActivity(it);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_left:
			ActivityDocumentPaperOutBox.this.finish();
			ActivityDocumentPaperOutBox.this.overridePendingTransition(
					R.anim.out, R.anim.out_in);
			break;
		case R.id.btn_right:
			intent = new Intent(ActivityDocumentPaperOutBox.this,
					ActivityDoWorkHistory.class);
			intent.putExtra("fildId", fildId);
			ActivityDocumentPaperOutBox.this.startActivity(intent);
			ActivityDocumentPaperOutBox.this.overridePendingTransition(
					R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.tvSignin:
			// An unsigned document asks for confirmation before queueing SignIn; a signed one
			// toggles edit mode instead.
			if (!isDoWork) {
				new AlertDialog.Builder(ActivityDocumentPaperOutBox.this)
						.setTitle("系统提示").setMessage("是否签收文件:")
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CustomProgressDialog.showProgressDialog(
										ActivityDocumentPaperOutBox.this,
										"正在签收");
								NetworkProcessor.getImageProcessor()
										.submitNewTask(
												new Msg(CoreMsg.SignIn,
														ActivityDocumentPaperOutBox.this));
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
			} else {
				editWork();
			}
			break;
		case R.id.tvSave:
			// "-1" tells setChangeContent to leave the opinion unchanged; it is used when no row
			// is being edited or the edited row is empty.
			String saveContent = "-1";
			if (adapterDoWork.currentEditIndex != -1) {
				EditText ed = (EditText) getViewByPosition(
						adapterDoWork.currentEditIndex, lvDoWorkDetail)
						.findViewById(R.id.etChangContent);
				if (ed != null) {
					saveContent = ed.getText().toString();
					if (TextUtils.isEmpty(saveContent)) {
						saveContent = "-1";
					}
				}
			}
			CustomProgressDialog.showProgressDialog(
					ActivityDocumentPaperOutBox.this, "正在保存");
			NetworkProcessor.getImageProcessor().submitNewTask(
					new Msg(CoreMsg.SetSaveWork,
							ActivityDocumentPaperOutBox.this, saveContent));
			break;
		case R.id.tvSend:
			String sendContent = null;
			// Typed text is required only when the document has an opinion step; an empty field
			// stops here with a toast and no request.
			if (!TextUtils.isEmpty(opinionValue)) {
				if (adapterDoWork.currentEditIndex != -1) {
					EditText ed = (EditText) getViewByPosition(
							adapterDoWork.currentEditIndex, lvDoWorkDetail)
							.findViewById(R.id.etChangContent);
					if (ed != null) {
						sendContent = ed.getText().toString();
						if (TextUtils.isEmpty(sendContent)) {
							CustomToast.getInstant(
									ActivityDocumentPaperOutBox.this)
									.showToast("请填写意见");
							break;
						}
					}
				}
			}
			CustomProgressDialog.showProgressDialog(
					ActivityDocumentPaperOutBox.this, "正在发送...");
			NetworkProcessor.getImageProcessor().submitNewTask(
					new Msg(CoreMsg.SetSubmitWork,
							ActivityDocumentPaperOutBox.this, sendContent));
			break;
		}
	}
}
