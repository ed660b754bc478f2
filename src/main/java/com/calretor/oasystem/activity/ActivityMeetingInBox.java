/*
 * Shows one meeting or work document in detail. It requests the document from the OA server, turns
 * the XML reply into label/value rows and attachment entries, and lists them in a ListView through
 * AdapterDoWorkDetail, which is built over arrayEntityKeyValue and arrayAttchments. initData
 * submits a DoWork Msg, and onMsg makes the request and parses the reply inside runOnUiThread;
 * handler code 1000 then reveals the list. onDownload, the DownloadInterface callback given to the
 * adapter, either opens the local copy under the OASystem directory or submits a downLoadData Msg.
 * The reply to that Msg is Base64-decoded into the file, which is then opened.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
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
 * 用于展示工作文件详情类
 */
public class ActivityMeetingInBox extends ActivityBase implements DownloadInterface,NetgCallback {

	private Button btnInput,btnPerson,btnReadRecord;
	private NavigationLayout navigationLayout;
	private ListView lvDoWorkDetail;
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	private boolean isDoWork;
	/**
	 * Rows the list shows: one per recognised detail tag whose first attribute gives a usable
	 * label, filled by addKeyValue during parsing.
	 */
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	private DoWorkDetailEntity doWorkDetail;
	/**
	 * Document id from the "identification" extra; it is sent as unid or unId in requests and
	 * passed as fildId to the opinion, person and read-record screens.
	 */
	private String fildId;
	private AdapterDoWorkDetail adapterDoWork;

	// 附件
	private ArrayList<AttachmentsEntity> arrayAttchments;

	// 部门信息
	private ArrayList<DepartmentEntity> arrayDepartment;

	private String urlPath;
	// 获取唯一标识
	private String detailFildId;	

	// down
	private String fileName;

	private AlertDialog.Builder builder;
	private AlertDialog alertDialog;
	private MediatorUser mediatorUser;

	/**
	 * 登录模块保存用户信息管理器
	 * */
	private OAUserInfoManager userInfo;
	private int type;
	private DoWorkNewDetailEntity doWorkNewDetailEntity;
	private EditText etSignin;
	//修改内容
	private EntityKeyValue opinionKeyValue;
	/**
	 * Label taken from the name attribute of the opinion element; setChangeContent matches rows
	 * against it.
	 */
	private String opinionValue;
	/**
	 * When true, the person and read-record buttons are hidden and the input button may be shown
	 * after loading; when false, the person and read-record buttons are shown and the input button
	 * is hidden.
	 */
	private boolean inFile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_docment);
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
		adapterDoWork = new AdapterDoWorkDetail(this, this.arrayEntityKeyValue,
				arrayAttchments, this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity();
		
		type = getIntent().getIntExtra(IntentNameManger.type, 1);// 默认值为1
		// Defaults to true, so a caller that sends no flag gets the in-file layout.
		inFile=getIntent().getBooleanExtra("inFile", true);
	}

	@Override
	protected void initView() {
		lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// The list stays invisible until handler code 1000 arrives after the detail has been
		// parsed.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);

		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		isDoWork = getIntent().getBooleanExtra("doWork", false);
		btnInput = (Button) findViewById(R.id.btnInput);
		btnPerson = (Button) findViewById(R.id.btnPerson);
		btnReadRecord = (Button) findViewById(R.id.btnReadRecord);
		
		if(inFile){
			btnPerson.setVisibility(View.GONE);
			btnReadRecord.setVisibility(View.GONE);
		}else{
			btnPerson.setVisibility(View.VISIBLE);
			btnReadRecord.setVisibility(View.VISIBLE);
		}
		
		
	}

	@Override
	protected void initData() {
		// Every handler code hides this dialog again, including 1009, which the request paths send
		// for a missing or unparsable reply.
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		fildId = getIntent().getStringExtra("identification");
		// The Msg carries this activity as its callback, and onMsg reads fildId when it handles
		// DoWork, so fildId is set before submitting.
		NetworkProcessor.getImageProcessor().submitNewTask(
				new Msg(CoreMsg.DoWork, this));

	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		btnInput.setOnClickListener(this);
		btnPerson.setOnClickListener(this);
		btnReadRecord.setOnClickListener(this);
	}

	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
	}

	/**
	 * Each message first hides the progress dialog, and its code then picks the follow-up. 1000
	 * reveals the parsed list, 1002 and 1003 show the save and send toasts, 1010 and 1008 show the
	 * download-failed and file-missing toasts, and 1009 or any other code does nothing more.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000) {
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
				// btnInput is made visible only in inFile mode, and only when some row has tag
				// replay and value 是. When inFile is false it is hidden once per row, so with no
				// rows its visibility is left unchanged.
				for(EntityKeyValue keyValue : arrayEntityKeyValue){
					if(inFile){
						if(keyValue.getTagName().equals("replay")&&keyValue.getValue().equals("是")){
							btnInput.setVisibility(View.VISIBLE);
						}
					}else{
						btnInput.setVisibility(View.GONE);
					}
				}
				
			}else if (msg.what == 1002) {
				CustomToast.getInstant(ActivityMeetingInBox.this).showToast(
						"保存成功");
			}else if (msg.what == 1003) {
				CustomToast.getInstant(ActivityMeetingInBox.this).showToast(
						"发送成功");
			} else if (msg.what == 1010) {
				CustomToast.getInstant(ActivityMeetingInBox.this).showToast(
						"下载失败");
			} else if (msg.what == 1008) {
				CustomToast.getInstant(ActivityMeetingInBox.this).showToast(
						"文件不存在");
			} else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			} 

		};
	};

	// 下载状态广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The status is asked from NetWorkDownload rather than read from the intent. Success
			// shows a toast and hides the dialog; failure opens urlPath, when it is set, with
			// ACTION_VIEW so another app can fetch it.
			int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityMeetingInBox.this);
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
				CustomToast.getInstant(ActivityMeetingInBox.this).showToast(
						"下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				// 下载失败时用浏览器打开
				if (urlPath != null) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse(urlPath));
					startActivity(viewIntent);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onMsg(final Msg msg) {
		// Dispatches on the Msg's CoreMsg. DoWork loads and parses the detail, SetSubmitMeeting
		// posts an opinion built by getfamXmlParams, and downLoadData fetches one attachment.
		// Parse and I/O failures are reported through mHandler codes instead of being thrown.
		switch (msg.getCoreMsg()) {

		case DoWork:
			// Without a document id nothing is requested and no handler message is sent.
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unid", fildId);
				map.put("userId", userInfo.getUserName());
				Object result = mediatorUser.getOaOffice(
						"http://172.21.153.40:8080/AndroidOA/jh/exchangeSubstance",
						"attendExpoMeeting", map);
				// A null result means there is no reply; code 1009 only hides the progress dialog.
				if (result == null) {
					mHandler.sendEmptyMessage(1009);
					break;
				}
				final String xml = result.toString();
				// Parsing is posted to the UI thread, so the lists the adapter reads change on
				// that thread. dispatchMessage then runs the handler at once, within this same
				// call, instead of queuing the message.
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
		case SetSubmitMeeting:
			// The value from msg.getUrl() is used as the opinion text here; getfamXmlParams
			// escapes it and wraps it into the famxml parameter.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("unId", fildId);
			map.put("sName", userInfo.getUserName());
			map.put("famxml", getfamXmlParams(msg.getUrl()));
			Object result = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchexchange", "setSaveMeeting",
					map);
			Log.i("提交:", String.valueOf(result));
			// A parsed reply tag ending in msg posts code 1003, the send toast.
			if (result != null) {
				try {
					parseSendData(result.toString());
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

		case downLoadData:
			// 下载文件
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			// The attachment's URL field is sent as unid and its download name as enclousure. The
			// reply is either the string -1044, which is treated as a missing file, or JSON.
			Map<String, String> param = new LinkedHashMap<String, String>();
			param.put("unid", attachmentsEntity.getAttachmentsURL());
			param.put("enclousure", attachmentsEntity.getAttachmentsDownName());
			Object resultObject = mediatorUser.getOaOffice(
					"http://172.21.153.40:8080/AndroidOA/jh/enclosure", "getEnclousure",
					param);

			if (resultObject != null) {
				if (resultObject.toString().equals("-1044")) {
					mHandler.sendEmptyMessage(1008);
				} else {
					try {
						// Only data[0].binaryStream is read, as the Base64 file content. Any JSON,
						// index or decode error falls to the catch below and shows the
						// download-failed toast.
						JSONObject jsonObject = new JSONObject(resultObject
								.toString());
						JSONArray jsonArray = jsonObject
								.getJSONArray("data");
						String content = jsonArray.getJSONObject(0)
								.getString("binaryStream");
						// A title that resolves outside the OASystem directory yields null, and
						// the download ends with only the dialog hidden.
						File dirFile = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
						if (dirFile == null) {
							mHandler.sendEmptyMessage(1009);
							break;
						}
						// An existing file is opened as it is, not overwritten. Parent directories
						// are created first so FileOutputStream can open the path.
						if (!dirFile.exists()) {
							byte[] bytes = Base64.decode(content.toCharArray());
							dirFile.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(dirFile);
							try {
								fos.write(bytes);
								fos.close();
							} catch (IOException ioe) {
								try {
									fos.close();
								} catch (IOException ignored) {
								}
								// A failed write deletes the partial file before rethrowing, so
								// the exists() checks here and in onDownload will not later open a
								// truncated copy.
								dirFile.delete();
								throw ioe;
							}
						}
						intentShowAttachment(dirFile);

					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(1010);
					}
				}
			} else {
				mHandler.sendEmptyMessage(1010);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 将意见内容写入对应的意见项
	 */
	private boolean setChangeContent(String content) {
		// Returns false only when an opinion label is known and the content is empty; it then
		// sends code 1055, which the handler only uses to hide the dialog. Content "-1" leaves the
		// rows unchanged but returns true. Otherwise every row whose label equals opinionValue
		// gets the content plus the Android release, so "agreed" on release 9 becomes
		// "agreed(Android9)".
		boolean isContent = true;
		if (!TextUtils.isEmpty(opinionValue)) {
			if (TextUtils.isEmpty(content)) {
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				isContent = false;
			} else {
				if (!content.equals("-1")) {
					for (int i = 0; i < arrayEntityKeyValue.size(); ++i) {
						EntityKeyValue keyValue = arrayEntityKeyValue.get(i);
						if (keyValue != null
								&& opinionValue.equals(keyValue.getLabelName())) {
							keyValue.setValue(content + "(Android"
									+ Build.VERSION.RELEASE + ")");
						}
					}
				}
			}
		}
		return isContent;
	}

	/**
	 * 获取提交参数
	 * 
	 * @param content
	 * @return
	 */
	private String getfamXmlParams(String content) {
		// 转义意见中的XML特殊字符
		String escapedContent = content == null ? null : TextUtils.htmlEncode(content);
		// htmlEncode turns characters such as < and & into entities so the opinion text stays
		// inside 意见. Null content becomes the literal text null through string concatenation.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?>");
		buffer.append("<交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
		buffer.append("<数据>");
		buffer.append("<数据要素>");
		buffer.append("<意见>" + escapedContent + "</意见>");
		buffer.append("</数据要素>");
		buffer.append("</数据>");
		buffer.append("</交换>");
		return buffer.toString();
	}

	/**
	 * 获取附件上传检查参数
	 * 
	 * @return
	 */
	private String getAttchmentsContent() {
		// Appends one 名称/内容 pair per attachment of doWorkDetail, with the title as the name and
		// the URL as the content. It returns an empty string when that list is null or empty.
		StringBuffer attchments = new StringBuffer();
		if (doWorkDetail.getArrayAttachments() != null
				&& doWorkDetail.getArrayAttachments().size() > 0) {

			for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); ++i) {
				AttachmentsEntity attachmentsEntity = doWorkDetail
						.getArrayAttachments().get(i);
				attchments.append("<名称>" + attachmentsEntity.getAttachmentsTitle()
						+ "</名称><内容>" + attachmentsEntity.getAttachmentsURL()
						+ "</内容>");
			}
		}
		return attchments.toString();
	}

	// 解析传阅数据
	private void parseSendData(String xml) throws XmlPullParserException,
			IOException {
		// Tags are matched with endsWith, so any name ending in msg, 标识 or 环节 counts, and names
		// ending in info are skipped before those checks.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			// 开始元素事件
			case XmlPullParser.START_TAG:
				String startTaga = parser.getName();
				System.out.println(startTaga);
				if (startTaga == null || startTaga.endsWith("info"))
					break;
				if (startTaga.endsWith("msg")) {
					// The msg text is put into message.obj, but the 1003 handler shows a fixed
					// toast.
					Message message = new Message();
					message.what = 1003;
					message.obj = parser.nextText() + "";
					mHandler.sendMessage(message);
				} else if (startTaga.endsWith("标识")) {

				} else if (startTaga.endsWith("环节")) {
					// getAttributeValue(0) needs each 环节 tag to carry at least one attribute.
					// nextText then reads its text and leaves the parser on the end tag.
					DepartmentEntity departmentEntity = new DepartmentEntity();
					departmentEntity.setFileid(fildId);
					departmentEntity.setDepartment(parser.getAttributeValue(0));
					departmentEntity.setDepartmentValue(parser.nextText());
					arrayDepartment.add(departmentEntity);
				}
				break;
			// 结束元素事件
			case XmlPullParser.END_TAG:
				String endTage = parser.getName();
				if (endTage.equals("环节")) {
				}
				break;
			}

			eventType = parser.next();
		}
	}

	/**
	 * 解析工作文件详情
	 * 
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void parseDoWorkDetailData(String xml)
			throws XmlPullParserException, IOException {
		// Fills detailFildId from UniversalID, one row per listed detail tag through addKeyValue,
		// and attachments assembled between the opening and closing 附件 tags. Matching is exact
		// except for GwPrintDate, which uses endsWith. The opinion element is kept in
		// opinionKeyValue rather than added to the shown rows.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			// 开始元素事件
			case XmlPullParser.START_TAG:
				// 返回该事件生成的当前标记（tag）名称
				String startTaga = parser.getName();
				System.out.println(startTaga);
				if (startTaga == null || startTaga.equals("数据要素"))
					break;
				else if (startTaga.equals("UniversalID")) {
					detailFildId = parser.nextText();
				} else if (startTaga.equals("GwSigner")) {
					addKeyValue(parser);
				} else if (startTaga.endsWith("GwPrintDate")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwFileType")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwFstword")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwSubject")) {
					addKeyValue(parser);
				} else if (startTaga.equals("Gwrequstbm")) {
					addKeyValue(parser);
				} else if (startTaga.equals("publicyesno")) {
					addKeyValue(parser);
				} else if (startTaga.equals("Gwmemo")) {
					addKeyValue(parser);
				} else if (startTaga.equals("replay")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwNum")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwIssueDate")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwSwClass")) {
					addKeyValue(parser);
				} else if (startTaga.equals("swfs")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwHurry")) {
					addKeyValue(parser);
				} else if (startTaga.equals("sendtype")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwFileClass")) {
					addKeyValue(parser);
				} else if (startTaga.equals("GwRegister")) {
					addKeyValue(parser);
				} else if (startTaga.equals("sendmemo")) {
					addKeyValue(parser);
				} else if (startTaga.equals("填写意见环节")) {
					if(parser.getAttributeCount()>0){
						if(parser.getAttributeName(0).equals("name")){
							opinionValue = parser.getAttributeValue(0);
							opinionKeyValue = new EntityKeyValue();
							opinionKeyValue.setLabelName(opinionValue);
							opinionKeyValue.setTagName(parser.getName());		
							opinionKeyValue.setValue(parser.nextText());
						}
					}
				}else if (startTaga.equals("附件")) {
					// A new entity is made for each 附件. Its 显示名称, 名称 and 路径 children fill it, so
					// those tags must appear inside a 附件 element or attachmentsEntity is still
					// null.
					attachmentsEntity = new AttachmentsEntity();
				} else if (startTaga.equals("显示名称")) {
					attachmentsEntity
							.setAttachmentsTitle(parser.nextText());
				} else if (startTaga.equals("名称")) {
					attachmentsEntity.setAttachmentsDownName(parser
							.nextText());
				} else if (startTaga.equals("路径")) {
					attachmentsEntity.setAttachmentsURL(parser.nextText());
				}
				break;
			// 结束元素事件
			case XmlPullParser.END_TAG:
				String endTage = parser.getName();
				if (endTage.equals("附件")) {
					// The entity is appended at its closing tag, after all its fields are set.
					arrayAttchments.add(attachmentsEntity);
				} else if (endTage.equals("数据实体")) {
					// At the closing 数据实体 tag the same list is attached to doWorkDetail, which
					// getAttchmentsContent reads.
					doWorkDetail.setArrayAttachments(arrayAttchments);
				}

				break;
			}

			eventType = parser.next();
		}
	}

	/**
	 * Adds a row only when the tag has a first attribute that is neither empty nor the text null.
	 * That attribute becomes the label, and the tag name is kept for lookups such as replay.
	 * nextText gives the value and leaves the parser on the end tag, so the outer loop's next()
	 * continues after the element. A parse error drops only this row.
	 */
	private void addKeyValue(XmlPullParser parser) {
		if(parser.getAttributeCount()>=1){
			String nameValue = parser.getAttributeValue(0);
			if (TextUtils.isEmpty(nameValue)||nameValue.equals("null"))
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
	}

	/**
	 * 根据位置获取指定View
	 * 
	 * @param pos
	 * @param listView
	 * @return
	 */
	public View getViewByPosition(int pos, ListView listView) {
		// Returns the live child view when pos is on screen, otherwise a fresh view from the
		// adapter that is not attached to the list. For example, with first visible position 5 and
		// 4 children the range is 5 to 8: pos 7 gives child 2, and pos 10 builds a new view.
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

		// index is a position in arrayAttchments, and ArrayList.get throws if it is out of range.
		// Only a missing local file leads to a network request; the dialog shown for it is later
		// hidden by code 1009 or a failure code.
		AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		if (attachmentsEntity != null) {
			File dirFile = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
			if (dirFile == null) {
				return;
			}
			if (dirFile.exists()) {
				intentShowAttachment(dirFile);
			} else {
				CustomProgressDialog.showProgressDialog(ActivityMeetingInBox.this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(
						new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
			}
		}

	}

	/**
	 * 获取附件在OASystem目录下的本地文件，不在该目录内时返回null
	 */
	private File getAttachmentFile(String title) {
		// Places the title under OASystem on external storage and compares canonical paths. The
		// trailing separator keeps a sibling such as OASystemX from passing. For example, title
		// ../x resolves to the storage root, fails the prefix test and gives null. A null title
		// becomes a file named null.
		File baseDir = new File(Environment.getExternalStorageDirectory().getPath(), "OASystem");
		File file = new File(baseDir, String.valueOf(title));
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	private void intentShowAttachment(File dirFile) {
		// Code 1009 is sent first so the download progress dialog is hidden as the viewer opens.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	// FLAG_ACTIVITY_NEW_TASK starts the viewer in a new task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The MIME type comes from NetWorkDownload so the system can pick a viewer that handles
    	// this file type.
    	String type = NetWorkDownload.getNetWorkDownload().getMIMEType(dirFile);
    	intent.setDataAndType(Uri.fromFile(dirFile), type);
    	startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The three action buttons open the opinion, person and read-record screens with the
		// document id as fildId; the left navigation button and tvSignin close this screen with an
		// exit animation.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnInput:
			intent = new Intent(ActivityMeetingInBox.this,ActivityMeetingOpinion.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.btnPerson:
			intent = new Intent(ActivityMeetingInBox.this,ActivityMeetingPerson.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.btnReadRecord:
			intent = new Intent(ActivityMeetingInBox.this,ActivityMeetingReadHistory.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
			break;
		case R.id.tvSignin:
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out, R.anim.out_in);
			break;
		default:
			break;
		}
	}

}
