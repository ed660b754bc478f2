/*
 * Shows the detail of one instruction document, opens its attachments, and links to the reply,
 * read-record and flow-history screens. initData submits a DoWork task, and onMsg fetches XML for
 * the id passed as "identification". parseDoWorkDetailData fills the key-value and attachment
 * lists that the adapter shares, and handler message 1000 then reveals the list. A tap on an
 * attachment reaches onDownload, which opens a file already under /OASystem/ or submits a
 * downLoadData task that decodes the server's Base64 payload into that file before opening it.
 * Results come back as numeric handler codes, and handleMessage hides the progress dialog before
 * it acts on any of them.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 批示件 /发文/收文的详情
 */
public class ActivityFromPsj extends ActivityBase implements DownloadInterface, NetgCallback {
	private ListView lvDoWorkDetail;
	private NavigationLayout navigationLayout;
	private MediatorUser mediatorUser;
	private OAUserInfoManager userInfo;
	/**
	 * arrayAttchments and arrayEntityKeyValue are the same list objects given to adapterDoWork, so
	 * the parsers fill the adapter's data in place and only notifyDataSetChanged is needed.
	 */
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	private ArrayList<AttachmentsEntity> arrayAttchments; // 内容里面的附件
	private ArrayList<DepartmentEntity> arrayDepartment;
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	private AdapterDoWorkDetail adapterDoWork;
	private DoWorkDetailEntity doWorkDetail;
	private DoWorkNewDetailEntity doWorkNewDetailEntity;

	private Button btnInput; // 签字,编辑
	private Button btnReplay; // 人员选择
	private Button btnReadRecord; // 查看阅读记录
	private EditText etSignin;
	/**
	 * opinionValue holds the label name that setChangeContent compares with each entry's
	 * getLabelName to find the opinion row.
	 */
	private EntityKeyValue opinionKeyValue;
	private String opinionValue; // 意见的key
	
	private String urlPath; // 下载文件对应的Url

	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;

	/**
	 * detailFildId is filled from the UniversalID tag of the detail XML; fildId is the id the
	 * caller passed in, and it is the one sent to the server and to child screens.
	 */
	private String detailFildId; // 附件的Id

	private String fildId; // 第一个列表点击进来获得唯一的ID

	/**
	 * Defaults to true when the intent has no "inFile" extra; it decides which buttons initView
	 * shows and whether handler 1000 may reveal btnInput.
	 */
	private boolean inFile; // 是否是发文, 收文, 只收文里面才有办理过程,处室办理, 处室切换
	private boolean isDoWork; // 是否是我的已办，我的处理

	private int type;
	
	private String fileName;      // 下载后文件的名字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_docment);
		super.onCreate(savedInstanceState);
	}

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
		// With no extra, type falls back to 1 and inFile to true.
		type = getIntent().getIntExtra(IntentNameManger.type, 1); // 发文
		inFile = getIntent().getBooleanExtra("inFile", true); // 发文
	}

	protected void initView() {
		lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// The list stays invisible until handler message 1000 arrives after a successful parse, so
		// a half-filled list is never shown.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		isDoWork = getIntent().getBooleanExtra("doWork", false);
		btnInput = (Button) findViewById(R.id.btnInput);
		btnReplay = (Button) findViewById(R.id.btnPerson);
		btnReadRecord = (Button) findViewById(R.id.btnReadRecord);
		// For inFile only btnInput can appear, and only later; otherwise the reply and read-record
		// buttons are shown and the reply button is relabelled.
		if (inFile) {
			btnReplay.setVisibility(View.GONE);
			btnReadRecord.setVisibility(View.GONE);
		} else {
			btnReplay.setVisibility(View.VISIBLE);
			btnReadRecord.setVisibility(View.VISIBLE);
			btnReplay.setText("批示件回复");
		}
	}

	// 加载详情数据
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		// fildId is read here, not in initVariable; the DoWork branch of onMsg does nothing while
		// it is null.
		fildId = getIntent().getStringExtra("identification"); // 前个界面传第的唯一Id
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));
	}

	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		btnInput.setOnClickListener(this);
		btnReplay.setOnClickListener(this);
		btnReadRecord.setOnClickListener(this);
	}

	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
		navigationLayout.getBtn_right().setText("流转历史");
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		case DoWork: // 办理详情
			// Without an id no request is made and no handler message is sent.
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unid", fildId);
				map.put("userId", userInfo.getUserName());
				Object object = mediatorUser
						.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchangeSubstance",
								"contentInstructions", map);
				// A null reply from getOaOffice sends 1009, which only closes the progress dialog.
				if (object == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}
				final String xml = object.toString();
				// Parsing runs on the UI thread because it appends to the lists backing the
				// adapter; dispatchMessage then calls handleMessage at once instead of queueing
				// 1000.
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
		case SetSubmitMeeting: // 提交
			// The request carries the id, the user name and the opinion XML built from
			// msg.getUrl(); a reply of any kind is parsed by parseSendData, and parse errors or a
			// null reply send 1009.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("unId", fildId);
			map.put("sName", userInfo.getUserName());
			map.put("famxml", getfamXmlParams(msg.getUrl())); // 获得xml
			Object object = mediatorUser
					.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchexchange",
							"setSaveMeeting", map);
			Log.i("提交:", String.valueOf(object));
			if (object != null) {
				try {
					parseSendData(object.toString());
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1009);
				}
			} else {
				mHandler.sendEmptyMessage(1009);
			}
			break;
		case downLoadData: // 在通知里面进行重新下载
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			Map<String, String> mapFiel = new LinkedHashMap<String, String>();
			mapFiel.put("unid", fildId);
			mapFiel.put("enclousure", attachmentsEntity.getAttachmentsTitle());
			Object objectfile = mediatorUser.getOaOffice(
					"http://172.21.153.40:8080/AndroidOA/jh/enclosure",
					"getEnclousure", mapFiel);
			if (objectfile != null) {
				// The literal reply "-1044" means the server has no such file and is reported as
				// 1008 ("文件不存在").
				if (objectfile.toString().equals("-1044")) { // 对应服务器找不到文件
					mHandler.sendEmptyMessage(1008);
					break;
				}
				try {
					JSONObject jsonObject1 = new JSONObject(objectfile
							.toString());
					// Expects JSON of the form {"data":[{"binaryStream":"..."}]}; any other shape
					// throws and falls to the catch below, which sends 1008.
					JSONArray jsonArray1 = jsonObject1.getJSONArray("data");
					jsonObject1 = jsonArray1.getJSONObject(0);
					String string = jsonObject1.getString("binaryStream"); 
					File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle()); // 下载文件到/OASystem/
					// A null file means the title resolves outside /OASystem/, so nothing is
					// written.
					if (file == null) {
						mHandler.sendEmptyMessage(1008);
						break;
					}
					// An existing file is reused without decoding, so a name that is already
					// cached opens without a rewrite.
					if (!file.exists()) { // 文件不存在则下载
						char[] binaryStream = string.toCharArray();
						byte[] b = Base64.decode(binaryStream); // 进行解码
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(b);
							fos.close();
						} catch (IOException e) {
							// On a write failure the stream is closed and the partial file deleted
							// so onDownload will not open a truncated copy next time; the rethrown
							// error reaches the outer catch and sends 1008.
							try {
								fos.close();
							} catch (IOException ignored) {
							}
							file.delete();
							throw e;
						}
					}
					intentShowAttachment(file);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1008);
				}
			} else {
				mHandler.sendEmptyMessage(1008);
			}
			break;
		default:
			break;
		}
	}

	// 提交完文件之后获得到的内容  取出Value
	private boolean setChangeContent(String msg) {
		// Returns false only when an opinion label is set and msg is empty; in that case it also
		// closes the dialog and sends 1055, which handleMessage treats only as a dialog close.
		boolean writeContent = true;
		if (!TextUtils.isEmpty(opinionValue)) { // key
			if (TextUtils.isEmpty(msg)) {
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				writeContent = false;
			} else {
				// A reply of "-1" leaves every value unchanged but still returns true.
				if (!msg.equals("-1")) {
					for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
						EntityKeyValue entityKeyValue = arrayEntityKeyValue
								.get(i);
						if (entityKeyValue != null) { // 找到Key相同的值
							if (opinionValue.equals(entityKeyValue
									.getLabelName())) {
								// Every entry whose label matches is updated, not only the first;
								// for example "同意" on Android 13 becomes "同意(Android13)".
								entityKeyValue.setValue(msg + "(Android"
										+ android.os.Build.VERSION.RELEASE
										+ ")");
							}
						}
					}
				}
			}
		}
		return writeContent;
	}

	// 生成提交意见用的xml
	private String getfamXmlParams(String msg) {
		StringBuffer mBuffer = new StringBuffer();
		mBuffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据要素>");
		// 意见内容需转义, 以免破坏xml结构
		mBuffer.append("<意见>" + (msg == null ? null : TextUtils.htmlEncode(msg)) + "</意见>");
		mBuffer.append("</数据要素>");
		mBuffer.append("</数据>");
		mBuffer.append("</交换>");
		return mBuffer.toString();
	}

	// 获取附件的名字 和路径
	private String getAttchmentsContent() {
		// Each attachment adds a 名称 element followed by a 内容 element holding its URL; with no
		// attachments the result is an empty string.
		StringBuffer sAttachments = new StringBuffer();
		if (doWorkDetail.getArrayAttachments() != null
				&& doWorkDetail.getArrayAttachments().size() > 0) {
			for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
				AttachmentsEntity attachmentsEntity = doWorkDetail
						.getArrayAttachments().get(i);
				sAttachments.append("<名称>"
						+ attachmentsEntity.getAttachmentsTitle() + "</名称>");
				sAttachments.append("<内容>"
						+ attachmentsEntity.getAttachmentsURL() + "</内容>");
			}
		}
		return sAttachments.toString();
	}

	// 点提交之后返回的字段
	private void parseSendData(String sendData) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(sendData));
		int event = xmlPullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String tag = xmlPullParser.getName();
				System.out.println(tag);
				// Tags ending in "info" are skipped. A tag ending in "msg" posts 1003 with its
				// text, and each 环节 tag adds a DepartmentEntity built from its first attribute and
				// its text.
				if (tag != null && !tag.endsWith("info")) {
					if (tag.endsWith("msg")) { // 意见返回值
						Message message = new Message();
						message.what = 1003;
						// nextText moves the parser onto the matching end tag, so the loop's
						// next() resumes after the element.
						message.obj = xmlPullParser.nextText() + "";
						mHandler.sendMessage(message);
					} else if (tag.endsWith("标识")) { // 正文的标识

					} else if (tag.endsWith("环节")) { // 办理流程
						DepartmentEntity departmentEntity = new DepartmentEntity();
						departmentEntity.setFileid(fildId);
						departmentEntity.setDepartment(xmlPullParser
								.getAttributeValue(0));
						departmentEntity.setDepartmentValue(xmlPullParser
								.nextText());
						arrayDepartment.add(departmentEntity);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (xmlPullParser.getName().equals("环节")) { // 流程结束
				}
				break;
			default:
				break;
			}
			event = xmlPullParser.next();
		}
	}

	// 解析办理详情的数据

	private void parseDoWorkDetailData(String xmlRecordData)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(new StringReader(xmlRecordData));
		int event = xmlPullParser.getEventType();
		// The 显示名称, 名称 and 路径 branches write into this entity, so those tags are expected only
		// inside a 附件 element that has already created it.
		AttachmentsEntity attachmentsEntity = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String tag = xmlPullParser.getName();
				System.out.println(tag);
				// The detail tags below each become one list row through addKeyValue; the row
				// label comes from the tag's first attribute, not from the tag name.
				if (tag != null && !tag.equals("数据要素")) {
					if (tag.equals("UniversalID")) {
						detailFildId = xmlPullParser.nextText();
					} else if (tag.equals("GwSubject")) { // 主题词
						addKeyValue(xmlPullParser);
					} else if (tag.endsWith("GwSigner")) { // 我的详情签发人
						addKeyValue(xmlPullParser);
					} else if (tag.equals("Gwpsr")) {
						addKeyValue(xmlPullParser);
					} else if (tag.equals("Gwpsrq")) { // 批示日期
						addKeyValue(xmlPullParser);
					} else if (tag.equals("Gwpswh")) { // 批示文号
						addKeyValue(xmlPullParser);
					} else if (tag.equals("Gwpsswh")) { // 附件名称
						addKeyValue(xmlPullParser);
					} else if (tag.equals("psmemo")) { // 批示内容
						addKeyValue(xmlPullParser);
					} else if (tag.equals("Gwmemo")) { // 正文
						addKeyValue(xmlPullParser);
					} else if (tag.equals("replay")) {  // 回复
						addKeyValue(xmlPullParser);
					} else if (tag.equals("附件")) { // 收文
						attachmentsEntity = new AttachmentsEntity();
					} else if (tag.equals("显示名称")) { // 只显示名称
						attachmentsEntity.setAttachmentsTitle(xmlPullParser.nextText());
					} else if (tag.equals("名称")) { // 文件名称
						attachmentsEntity.setAttachmentsDownName(xmlPullParser
								.nextText());
					} else if (tag.equals("路径")) { // 下载路径
						attachmentsEntity.setAttachmentsURL(xmlPullParser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// A closed 附件 element appends its entity to the adapter's list, so attachments
				// show up in the order they occur in the XML.
				if (xmlPullParser.getName().equals("附件")) {
					arrayAttchments.add(attachmentsEntity);
				} else if (xmlPullParser.getName().equals("数据实体")) {
					// The same list reference is stored in doWorkDetail, which lets
					// getAttchmentsContent read what the parser collected.
					doWorkDetail.setArrayAttachments(arrayAttchments);
				}
				break;
			default:
				break;
			}
			event = xmlPullParser.next();
		}
	}

	// 获取实体类的key_value值
	private void addKeyValue(XmlPullParser xmlPullParser) {
		// A tag with no attributes, or whose first attribute is empty or the text "null", adds no
		// row and leaves the parser on the start tag.
		if (xmlPullParser.getAttributeCount() >= 1) {
			String akey = xmlPullParser.getAttributeValue(0);
			if (!TextUtils.isEmpty(akey) && !akey.equals("null")) { 
				EntityKeyValue entityKeyValue = new EntityKeyValue();
				entityKeyValue.setLabelName(xmlPullParser.getAttributeValue(0));
				try {
					entityKeyValue.setTagName(xmlPullParser.getName());
					// nextText advances the parser to the end tag; if it throws, the row is
					// dropped and parsing continues.
					entityKeyValue.setValue(xmlPullParser.nextText());
					arrayEntityKeyValue.add(entityKeyValue); 
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 取得列表中指定位置的条目视图
	public View getViewByPosition(int pos, ListView listView) {
		// A visible position returns the on-screen child, and any other position gets a freshly
		// built view from the adapter. For example, with first visible 5 and 4 children the last
		// is 8, so pos 7 maps to child index 2, while pos 10 builds a new view.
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

	@Override
	public void onDownload(int index) {
		// index comes from the adapter and must be within arrayAttchments.
		AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		if (attachmentsEntity != null) {
			File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
			if (file == null) {
				CustomToast.getInstant(ActivityFromPsj.this).showToast("文件不存在");
				return;
			}
			// A file already cached under /OASystem/ opens straight away; otherwise the download
			// task fetches it by title, and the dialog stays up until a handler message arrives.
			if (file.exists()) {
				intentShowAttachment(file);
			} else {
				CustomProgressDialog.showProgressDialog(this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
			}
		}
	}

	// 附件在/OASystem/下对应的文件, 不在该目录下时返回null
	private File getAttachmentFile(String title) {
		String dirPath = Environment.getExternalStorageDirectory().getPath()
				+ "/OASystem/";
		File file = new File(dirPath + title);
		try {
			// The target is accepted only when its canonical path begins with the canonical
			// /OASystem/ path plus a separator; a title such as "../x" resolves outside that path
			// and yields null, as does any IOException.
			String base = new File(dirPath).getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 接收下载状态广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The status is taken from the NetWorkDownload query, not from the broadcast's extras.
			int status = NetWorkDownload.getNetWorkDownload()
					.queryDownloadStatus(ActivityFromPsj.this);
			switch (status) {
			// PAUSED and PENDING have no break, so they log the later labels as well and stop at
			// RUNNING's break.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL: // 下载完成
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityFromPsj.this).showToast(
						"下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				// On failure the stored urlPath, when set, is handed to an ACTION_VIEW intent so
				// another app can open it.
				if (urlPath != null) {
					Intent intentPDF = new Intent();
					intentPDF.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(urlPath);
					intentPDF.setData(content_url);
					startActivity(intentPDF);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			}
		}
	};

	// 打开附件
	private void intentShowAttachment(File file) {
		// 1009 only closes the progress dialog; it is sent here because the download path reaches
		// this method without any other message.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is set because the call can also come from the download task's path, not only
		// from a click.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type from NetWorkDownload lets the system pick a viewer for the file's type.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		// 跳转
		startActivity(intent);
	}

	// 获得线程结束之后的方法
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every message code, including 1055, closes the progress dialog first.
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000) {
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
				// btnInput becomes visible only for inFile when some entry tagged "replay" has the
				// value "是"; outside inFile it is hidden, and with no entries it keeps its current
				// state.
				for (EntityKeyValue entityKeyValue : arrayEntityKeyValue) {
					if (inFile) {
						if (entityKeyValue.getTagName().equals("replay")) {    // 批示件回复
							if (entityKeyValue.getValue().equals("是")) {
								btnInput.setVisibility(View.VISIBLE);
							}
						}
					} else {
						btnInput.setVisibility(View.GONE);
					}
				}
			} else if (msg.what == 1002) { // 保存成功
				CustomToast.getInstant(ActivityFromPsj.this).showToast("保存成功");
			} else if (msg.what == 1003) {
				CustomToast.getInstant(ActivityFromPsj.this).showToast("发送成功");
			} else if (msg.what == 1008) { // 服务器找不到文件
				CustomToast.getInstant(ActivityFromPsj.this).showToast("文件不存在");
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} 
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnInput: // 批示件回复 编辑
			 // Each target screen gets the caller's id under the key "fildId", not detailFildId.
			 Intent intentMeeting = new Intent(this,  ActivityPsjOpinion.class);
			 intentMeeting.putExtra("fildId", fildId);
			 startActivity(intentMeeting);
			 overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.btnPerson:
			Intent intentPerson = new Intent(this, ActivityPsjReply.class);   // 人员选择跳转
			intentPerson.putExtra("fildId", fildId);
			startActivity(intentPerson);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.btnReadRecord:    // 查看阅读记录 
			Intent intentHistory = new Intent(this,   ActivityOutFileReadHistory.class);
			intentHistory.putExtra("fildId", fildId);
			startActivity(intentHistory);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		// tvSignin shares the close branch, so both finish with the exit animation.
		case R.id.tvSignin: // 事项签收
		case R.id.btn_left: // 关闭
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		// The right navigation button, labelled "流转历史" in setNav, opens the flow history for the
		// same id.
		case R.id.btn_right: // 办理流程
			Intent intent = new Intent(this, ActivityDoWorkHistory.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		}
	}
}
