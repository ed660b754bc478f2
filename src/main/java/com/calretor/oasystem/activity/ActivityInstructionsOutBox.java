/*
 * Loads the detail of one work item from a remote OA service and lets the user sign for it, edit
 * its opinion field, save or send it, and open its attachments. Clicks queue Msg tasks on
 * NetworkProcessor; the tasks return through onMsg, which calls MediatorUser.getOaOffice and
 * reports outcomes to mHandler as numeric what codes that drive toasts, views and navigation. The
 * detail reply fills arrayEntityKeyValue and arrayAttchments, which the adapter shows and
 * getfamXmlParams later writes back as the famxml payload for save and send. The detail must be
 * parsed before saving or sending, because the record id and the field list both come from that
 * reply.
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
 * Implements DownloadInterface so it can receive onDownload calls carrying an attachment row
 * index, and NetgCallback so every queued Msg task comes back through onMsg.
 */
public class ActivityInstructionsOutBox extends ActivityBase implements DownloadInterface,NetgCallback{

	private ListView lvDoWorkDetail;
	private OAUserInfoManager userInfo;
	private NavigationLayout navigationLayout;
	private MediatorUser mediatorUser;
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	private ArrayList<AttachmentsEntity> arrayAttchments;      //附件列表
	private ArrayList<DepartmentEntity> arrayDepartment;      //自由环节
	/**
	 * Filled from the intent's identification extra in initData; every request in onMsg sends it
	 * as unid or unId, and requests that check it do nothing while it is null.
	 */
	private String fildId;      //识别ID
	/**
	 * Read from the 唯一标识 element of the detail reply and written unescaped into famxml, so it
	 * stays null until the detail has been parsed.
	 */
	private String detailFildId;      //组合xml用识别ID
	private DoWorkDetailEntity doWorkDetail;//列表总数据为一个实体

	/**
	 * Used only by the download receiver: on a failed download this value is opened in a viewer,
	 * and while it is null that step is skipped.
	 */
	private String urlPath;

	private String fileName;

	private EditText etSignin;

	/**
	 * 承办情况列表
	 */
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;


	private TextView tvSignin;//签收

	private TextView tvSave;//保存

	private TextView tvSend;//发送

	/**
	 * Starts from the doWork intent extra and becomes true after a successful sign-in; it decides
	 * whether tvSignin signs in or toggles edit mode.
	 */
	private boolean isDoWork;      //是否承办

	private AlertDialog.Builder builder;

	private AdapterDoWorkDetail adapterDoWork; //适配器

	/**
	 * The one opinion step parsed from 填写意见环节; when it is null, getfamXmlParams writes an empty
	 * 填写意见环节 element instead.
	 */
	private EntityKeyValue opinionKeyValue;
	/**
	 * Label of the opinion step. When it is empty, setChangeContent and the send click skip every
	 * opinion check, so save and send go through with the fields unchanged.
	 */
	private String opinionValue;

	private DoWorkNewDetailEntity doWorkNewDetailEntity;
	/**
	 * Taken from the type extra with default 1 and only forwarded to the department selection
	 * screen.
	 */
	private int type;
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before the base call so the content view already exists when the base
		// class's onCreate runs.
		setContentView(R.layout.activity_dowork_detail);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void initVariable() {
		userInfo =  OAUserInfoManager.getInstance(ActivityInstructionsOutBox.this);
		mediatorUser = new MediatorUser();
		arrayData = new ArrayList<String>(20);
		arrayContent = new ArrayList<String>(20);
		doWorkDetail = new DoWorkDetailEntity();
		arrayAttchments = new ArrayList<AttachmentsEntity>();
		arrayDepartment = new ArrayList<DepartmentEntity>();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
		// The adapter is given the same list objects that the parsers fill, so calling
		// notifyDataSetChanged is enough to show parsed rows and attachments.
		adapterDoWork = new AdapterDoWorkDetail(ActivityInstructionsOutBox.this, arrayEntityKeyValue, arrayAttchments,this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity();
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
	}

	@Override
	protected void initView() {
		lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// Kept invisible until message 1000 reports that the detail reply has been parsed into the
		// lists.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		isDoWork = getIntent().getBooleanExtra("doWork", false);
		tvSignin = (TextView) findViewById(R.id.tvSignin);
		tvSave = (TextView) findViewById(R.id.tvSave);
		tvSend = (TextView) findViewById(R.id.tvSend);

		if (isDoWork) {
			tvSignin.setText("编辑");
			// Tag -1 marks view mode for editWork, which parses this tag as an integer, so the tag
			// must be set before the first toggle.
			tvSignin.setTag(-1);
		}else {
			tvSignin.setText("签收");
		}
	}
	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(ActivityInstructionsOutBox.this, "正在加载...");
		fildId =	getIntent().getStringExtra("identification");
		// Only the detail request is queued here; its reply is handled in onMsg under DoWork, and
		// the progress dialog stays up until mHandler gets a message.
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

	/**
	 * Built with no Looper argument, so it is bound to the thread that creates the activity. Every
	 * message first hides the progress dialog. 1000 shows the parsed list, 1001 marks sign-in done
	 * and enters edit mode, 1002 confirms a save, 1003 acts on its obj text, 1055 asks for an
	 * opinion, 1008 reports a missing file, and 1009 only hides the dialog.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000) {
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
			}else if (msg.what == 1001) {
				CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("签收成功");
				isDoWork = true;
				tvSignin.setTag(-1);
				editWork();
			}else if (msg.what == 1002) {
				CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("保存成功");
			}else if (msg.what == 1003) {
				// obj is the reply text. "12" opens department selection with the parsed
				// departments, a freshly built famxml and detailFildId. "1044" shows the
				// server-error toast. Any other text is ignored apart from hiding the dialog.
				if (msg.obj.equals("12")) {
					Intent intent = new Intent(ActivityInstructionsOutBox.this,ActivitySelectDepartment.class);
					intent.putExtra(IntentNameManger.arrayDepartment, arrayDepartment);
					intent.putExtra(IntentNameManger.doworkDetail, getfamXmlParams());
					intent.putExtra(IntentNameManger.fileId, detailFildId);
					intent.putExtra(IntentNameManger.type, type);
					startActivity(intent);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
				}else if (msg.obj.equals("1044")) {
					CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("服务器错误");
				}
			}else if (msg.what == 1055) {
				CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("请填写意见");
			}else if (msg.what == 1008) {
				CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("文件不存在");
			}else if (msg.what == 1009) {
				CustomProgressDialog.hideProgressDialog();
			}
		};
	};


	//提交请求
	@Override
	public void onMsg(Msg msg) {
		// Each case makes one getOaOffice call with an ordered parameter map and turns the reply
		// into handler messages. Results go through mHandler, and the detail parse goes through
		// runOnUiThread, so views are touched only on the handler's thread.
		switch (msg.getCoreMsg())
		{
		case SignIn:     //签收请求
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId",userInfo.getUserName());
				Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchdata", "setSignIn", map);
				Log.i("签收:", String.valueOf(object));
				// Only the exact reply "ok" counts as signed in; null or any other text goes to
				// the server-error path.
				if (object != null && object.toString().equals("ok")) {

					mHandler.sendEmptyMessage(1001);

					// Broadcasts the refresh action after a sign-in, so receivers registered for
					// it can reload their data.
					Intent intent = new Intent(IntentNameManger.refershData);
					sendBroadcast(intent);
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
				}
			}
			break;
		case DoWork:     //详情请求
			if (fildId != null) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unid", fildId);
				map.put("userId",userInfo.getUserName());
				Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchangeSubstance", "contentSendInstructions", map);
				if (object == null) {
					mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
					break;
				}
				final String xml = object.toString();
				// Parsing runs on the UI thread because it appends to the lists the adapter
				// displays; dispatchMessage then runs the handler at once on that same thread
				// rather than queueing the message.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				try {
					parseDoWorkDetailData(xml);
					Log.i("doWorkDetail:", xml);
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.dispatchMessage(mHandler.obtainMessage(1003, "1044"));
				} catch (IOException e) {
					e.printStackTrace();
				}
					}
				});
			}
			break;
		case SetSaveWork:     //保存请求
		{
			// For this task the Msg url field carries the edit box text, or "-1" when there is
			// none. The boolean result of setChangeContent is not checked, so a save is always
			// sent.
			String changeContent = msg.getUrl();
			// Must run before getfamXmlParams, which reads the entity values this call may
			// rewrite.
			setChangeContent(changeContent);

			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("unid", fildId);
			map.put("userId",userInfo.getUserName());
			map.put("famxml",getfamXmlParams());
			Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchdata", "setSaveWork", map);
			Log.i("保存:", String.valueOf(object));
			// A null reply posts nothing, so no save toast appears.
			if (object != null) {
				mHandler.sendEmptyMessage(1002);
			}
		}
		break;
		case SetSubmitWork:      //发送请求
			// A false result means 1055 has already been posted and the dialog hidden, so no
			// request is made.
			if (setChangeContent(msg.getUrl())) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId",userInfo.getUserName());
				map.put("famxml",getfamXmlParams());
				Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/exchdata", "setSubmitWork", map);
				Log.i("提交:", String.valueOf(object));
				if (object != null) {
					try {
						// parseSendData posts its own 1003 message carrying the msg element's text
						// and refills arrayDepartment, which the "12" branch of the handler then
						// passes on.
						parseSendData(object.toString());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
				}
			}
			break;
		case downLoadData:   //下载附件数据
		{
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			//下载的请求
			Map<String, String> map = new LinkedHashMap<String, String>();
			// The attachment's path value is sent as unid and its download name as enclousure.
			map.put("unid", attachmentsEntity.getAttachmentsURL());
			map.put("enclousure", attachmentsEntity.getAttachmentsDownName());
			Object object = mediatorUser.getOaOffice("http://172.21.153.40:8080/AndroidOA/jh/enclosure", "getEnclousure", map);
			if (object != null) {
				// The reply text "-1044" is reported as a missing file, and the return leaves
				// onMsg altogether.
				if (object.toString().equals("-1044")) {    //未找到文件
					mHandler.sendEmptyMessage(1008);
					return;
				}

				try {
					JSONObject jsonObj = new JSONObject(object.toString());
					JSONObject data = jsonObj.getJSONArray("data").getJSONObject(0);
					String content = data.getString("binaryStream");
					// The local copy is stored under /OASystem/ on external storage and named by
					// the attachment's display title, the same path onDownload checks.
					String filePath = Environment.getExternalStorageDirectory().getPath()+"/OASystem/"+attachmentsEntity.getAttachmentsTitle();
					File file = new File(filePath);
					// Titles that resolve outside the folder, such as ones containing "../", are
					// reported as missing and never written.
					if (!isInsideAttachmentFolder(file)) {
						mHandler.sendEmptyMessage(1008);
						return;
					}
					// An existing file is not overwritten; only a missing one is decoded from the
					// Base64 binaryStream and written.
					if (!file.exists()) {    //文件未找到 重新下载
						byte[] bytes = Base64.decode(content.toCharArray());
						file.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(bytes);
						} catch (IOException e) {
							// A failed write deletes the partial file so a later attempt does not
							// find it and open it; the rethrown error ends in the server-error
							// message.
							file.delete();
							throw e;
						} finally {
							fos.close();
						}
					}
					// Reached both for a new file and for one that already existed.
					intentShowAttachment(file);

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
				}
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
			}
		}
		break;

		default:
			break;
		}
	}

	/**
	 * Returns false only when an opinion step exists and the text is null or empty; it then hides
	 * the dialog and posts 1055. The text "-1" leaves the values unchanged and returns true.
	 */
	private boolean setChangeContent(String changeContent) {
		boolean isSetTrue = true;

		if (!TextUtils.isEmpty(opinionValue)) {   //有意见直接修改 没有意见不修改
			if (TextUtils.isEmpty(changeContent)) {     //有意见 要填写
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				isSetTrue = false;
			}else if (!changeContent.equals("-1")) {   //有编辑框 有填写的意见
				for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
					EntityKeyValue temp = arrayEntityKeyValue.get(i);
					if (temp != null && opinionValue.equals(temp.getLabelName())) {
						// Every entity whose label equals opinionValue is rewritten with the text
						// plus the OS release, so "同意" on Android 9 becomes "同意(Android9)".
						temp.setValue(changeContent + "(Android" + Build.VERSION.RELEASE +")");
					}
				}
			}
		}
		return isSetTrue;
	}





	/**
	 * xml组合
	 * */
	private String getfamXmlParams(){
		// Builds the famxml exchange document from the current lists: the record id, one element
		// per field named by its tag with its label as the name attribute, the opinion step, and
		// the attachment titles with their paths.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
		stringBuffer.append("<数据><数据要素><唯一标识>" + detailFildId +"</唯一标识>");
		for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
			EntityKeyValue entity = arrayEntityKeyValue.get(i);
			if (entity != null) {

				System.out.println("<" + entity.getTagName()+" name='"+entity.getLabelName()+"'>"+entity.getValue()+"<"+entity.getTagName()+">");
				// Values are HTML-encoded so text such as "a<b" becomes "a&lt;b" and cannot break
				// the element; tag and label names are inserted as they are.
				stringBuffer.append("<" + entity.getTagName()+" name='"+entity.getLabelName()+"'>"+TextUtils.htmlEncode(entity.getValue())+"</"+entity.getTagName()+">");
			}
		}

		//填写意见环节
		if (opinionKeyValue != null) {
			// The opinion element is written whether or not its label also appears among the
			// listed fields.
			stringBuffer.append("<填写意见环节  name='"+TextUtils.htmlEncode(opinionKeyValue.getLabelName())+"'>"+TextUtils.htmlEncode(opinionKeyValue.getValue())+"</填写意见环节>");
		}else {
			stringBuffer.append("<填写意见环节></填写意见环节>");
		}

		stringBuffer.append("</数据要素><数据对照></数据对照><正文实体>");
		stringBuffer.append("<附件>");
		for (int i = 0; i < arrayAttchments.size(); i++) {
			AttachmentsEntity attachmentsEntity = arrayAttchments.get(i);
			// Titles are encoded, and String.valueOf turns a null title into the text "null";
			// paths are inserted as they are.
			stringBuffer.append("<名称>"+TextUtils.htmlEncode(String.valueOf(attachmentsEntity.getAttachmentsTitle()))+"</名称><内容>"+attachmentsEntity.getAttachmentsURL() + "</内容>");
		}
		stringBuffer.append("</附件>");
		stringBuffer.append("</正文实体>");
		stringBuffer.append("<数据实体>");
		stringBuffer.append("</数据实体></数据></交换>");
		return stringBuffer.toString();
	}

	private String getAttchmentsContent(){
		StringBuffer stringBuffer = new StringBuffer();
		if (doWorkDetail.getArrayAttachments()!=null && doWorkDetail.getArrayAttachments().size() > 0 ) {
			for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
				AttachmentsEntity attachmentsEntity = doWorkDetail.getArrayAttachments().get(i);
				stringBuffer.append("<名称>"+attachmentsEntity.getAttachmentsTitle()+"</名称><内容>"+attachmentsEntity.getAttachmentsURL() + "</内容>");
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * 解析发送的数据
	 * */
	private void parseSendData(String sendDataXmlData) throws XmlPullParserException, IOException{
		// Cleared first, so departments from an earlier send reply never mix with the new ones.
		arrayDepartment.clear();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();// 创建解析器
		parser.setInput(new StringReader(sendDataXmlData));// 给解析器设置数据源
		int event = parser.getEventType();// 获取类型
		while(event != XmlPullParser.END_DOCUMENT){
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				System.out.println(name);
				if (name != null) {
					if (name.endsWith("info")) {         //正确返回
						//暂时不去判断
					}else if (name.endsWith("msg")) {    //标志
						Message message = new Message();
						message.what = 1003;
						message.obj = parser.nextText()+"";
						mHandler.sendMessage(message);
					}else if (name.endsWith("标识")) {

					}else if (name.endsWith("环节")) {    //自由环节

						// Each tag ending in 环节 becomes one department: its first attribute value
						// is the department, and its text is the value.
						DepartmentEntity entity = new DepartmentEntity();
						entity.setFileid(fildId);
						entity.setDepartment(parser.getAttributeValue(0));
						entity.setDepartmentValue(parser.nextText());

						arrayDepartment.add(entity);

					}
				}
				break;
			case XmlPullParser.END_TAG:
				String name2 = parser.getName();
				if (name2.equals("环节")) {
					
				}
				break;
			default:
				break;
			}
			event = parser.next();
		}
	}

	/**
	 * 承办详情解析
	 * */
	private void parseDoWorkDetailData(String doWorkDetailXmlData) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();// 创建解析器
		parser.setInput(new StringReader(doWorkDetailXmlData));// 给解析器设置数据源
		int event = parser.getEventType();// 获取类型
		// Holds the attachment being read between the opening and closing 附件 tags; 显示名称, 名称 and 路径
		// fill whichever entity was created last.
		AttachmentsEntity attachmentsEntity = null;
		while(event != XmlPullParser.END_DOCUMENT){
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				System.out.println(name);
				if (name != null) {
					if (name.equals("数据要素")) {

					}else if (name.equals("唯一标识")) {
						// Read with nextText, which leaves the parser on this element's end tag.
						detailFildId = parser.nextText();
					}else if (name.equals("selecttemplate")) {
						addKeyValue(parser);
					}else if (name.endsWith("flow_yj1")) {
						addKeyValue(parser);
					}else if (name.equals("flow_yj2")) {
						addKeyValue(parser);
					}else if (name.equals("flow_yj3")) {
						addKeyValue(parser);
					}else if (name.equals("flow_yj6")) {
						addKeyValue(parser);
					}else if (name.equals("flow_yj5")) {
						addKeyValue(parser);
					}else if (name.equals("flow_yj4")) {
						addKeyValue(parser);
					}else if (name.equals("GwOrigUnit")) {
						addKeyValue(parser);
					}else if (name.equals("GwSubject")) {
						addKeyValue(parser);
					}else if (name.equals("GwNum")) {
						addKeyValue(parser);
					}else if (name.equals("GwIssueDate")) {
						addKeyValue(parser);
					}else if (name.equals("GwSwClass")) {
						addKeyValue(parser);
					}else if (name.equals("swfs")) {
						addKeyValue(parser);
					}else if (name.equals("GwHurry")) {
						addKeyValue(parser);
					}else if (name.equals("sendtype")) {
						addKeyValue(parser);
					}else if (name.equals("GwFileClass")) {
						addKeyValue(parser);
					}else if (name.equals("GwRegister")) {
						addKeyValue(parser);
					}else if (name.equals("sendmemo")) {
						addKeyValue(parser);
					} else if (name.equals("填写意见环节")) {
						// The element is used only when its first attribute is called name;
						// otherwise opinionKeyValue and opinionValue keep their earlier values.
						if (parser.getAttributeCount() > 0) {
							String notOrderName = parser.getAttributeName(0);
							if (notOrderName.equals("name")) {
								opinionValue = parser.getAttributeValue(0);
								opinionKeyValue = new EntityKeyValue();
								opinionKeyValue.setLabelName(opinionValue);
								opinionKeyValue.setTagName(parser.getName());
								opinionKeyValue.setValue(parser.nextText());

							}
						}
					}else if (name.equals("附件")) {
						// Each 附件 opening tag starts a new entity, and the matching closing tag
						// appends it to arrayAttchments, so one entity is added per block.
						attachmentsEntity = new AttachmentsEntity();
					}else if (name.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(parser.nextText());
					}else if (name.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(parser.nextText());
					}else if (name.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String name2 = parser.getName();
				if (name2.equals("附件")) {
					// The parser appends to the list and never clears it, so it relies on running
					// once per screen.
					arrayAttchments.add(attachmentsEntity);
				}else if (name2.equals("数据实体")) {
					// Stores the shared list object itself on doWorkDetail when 数据实体 closes.
					doWorkDetail.setArrayAttachments(arrayAttchments);
				}
				break;
			default:
				break;
			}
			event = parser.next();
		}
	}

	/**
	 * 给环节添加key,value
	 * */
	private void addKeyValue(XmlPullParser parser){
		// Elements with no attribute, or whose first attribute is empty or the literal text
		// "null", are skipped and never become rows.
		if (parser.getAttributeCount() >= 1) {
			String nameValue = parser.getAttributeValue(0);
			if (!TextUtils.isEmpty(nameValue) && !nameValue.equals("null")) {
				EntityKeyValue entity = new EntityKeyValue();
				entity.setLabelName(parser.getAttributeValue(0));
				try {
					entity.setTagName(parser.getName());
					// nextText consumes the text up to the end tag. For <GwSubject
					// name='标题'>X</GwSubject> this gives label 标题, tag GwSubject and value X.
					entity.setValue(parser.nextText());
					arrayEntityKeyValue.add(entity);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps the status from queryDownloadStatus to feedback: a toast on success, and on failure
	 * opening urlPath when it is set. Both of those outcomes hide the progress dialog.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityInstructionsOutBox.this);
			switch (status) {
			// PAUSED and PENDING have no break, so they fall through and also log the lines below
			// them before the RUNNING break.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:{
				if (urlPath!=null) {
					Intent intent2 = new Intent();
					intent2.setAction(android.content.Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(urlPath);
					intent2.setData(content_url);
					startActivity(intent2);
				}
				CustomProgressDialog.hideProgressDialog();
				Log.v("down", "STATUS_FAILED");
			}
			break;
			}
		}

	};



	/**根据数据源position得到对应的View
	 * Params:
	 * pos - 在数据源中的位置
	 * Return:
	 *  View
	 */

	public View getViewByPosition(int pos, ListView listView) { 
		// Translates an adapter position into a child index. With the first visible row at 5 and
		// four children, rows 5 to 8 are on screen, and position 7 maps to child 2.
		final int firstListItemPosition = listView.getFirstVisiblePosition(); 
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() -1; 
		if (pos < firstListItemPosition || pos > lastListItemPosition ) { 
			// A position that is off screen gets a newly built view from the adapter, not one the
			// user sees.
			return listView.getAdapter().getView(pos, null, listView); 
		} else { 
			final int childIndex = pos - firstListItemPosition; 
			return listView.getChildAt(childIndex); 
		} 
	}

	/**
	 * 附件下载
	 * */
	@Override
	public void onDownload(int index) {
		// The index must be valid for arrayAttchments, since get throws on an out-of-range value.
		AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		if (attachmentsEntity != null) {    //判断本地有没有该文件

			String filePath = Environment.getExternalStorageDirectory().getPath()+"/OASystem/"+attachmentsEntity.getAttachmentsTitle();
			File file = new File(filePath);
			if (!isInsideAttachmentFolder(file)) {
				mHandler.sendEmptyMessage(1008);
				return;
			}
			// An existing local copy opens at once; otherwise a download task is queued, and onMsg
			// writes the file and opens it.
			if (file.exists()) {    //文件存在
				intentShowAttachment(file);
			}else {
				CustomProgressDialog.showProgressDialog(ActivityInstructionsOutBox.this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData, this,attachmentsEntity));
			}
		}
	}

	private boolean isInsideAttachmentFolder(File file) {
		try {
			File folder = new File(Environment.getExternalStorageDirectory().getPath()+"/OASystem/");
			// The separator is appended so a sibling such as /OASystem2/x does not pass as inside
			// /OASystem/. Failing to resolve a canonical path counts as outside.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void intentShowAttachment(File file){
		// Queues a message that hides the progress dialog before the viewer is launched.
		mHandler.sendEmptyMessage(1009);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type is worked out from the file, so the system can pick a matching viewer app.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}


	/**
	 * 点击
	 * */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSignin:
			if (!isDoWork) {
				CustomProgressDialog.showProgressDialog(ActivityInstructionsOutBox.this, "正在签收");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SignIn, this));
			}else {
				editWork();
			}
			break;
		case R.id.tvSave:          //保存
		{
			// "-1" means no open edit box or an empty one, which tells setChangeContent to leave
			// the opinion value unchanged.
			String changeContent = "-1";
			if (adapterDoWork.currentEditIndex != -1) {  //说明有编辑框 那么获取内容
				EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).findViewById(R.id.etChangContent);
				if (ed != null) {
					changeContent = ed.getText().toString();
					if (TextUtils.isEmpty(changeContent)) {
						changeContent = "-1";
					}
				}
			}
			CustomProgressDialog.showProgressDialog(ActivityInstructionsOutBox.this, "正在保存");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSaveWork, this, changeContent));
			break;
		}
		case R.id.tvSend:          //发送
		{
			String changeContent = null;
			// Text is read only when an opinion step exists and a row is being edited. Otherwise
			// it stays null, and setChangeContent then blocks the send if an opinion step exists.
			if (!TextUtils.isEmpty(opinionValue) && adapterDoWork.currentEditIndex != -1) {  //说明有编辑框 那么获取内容
				EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).findViewById(R.id.etChangContent);
				if (ed != null) {
					changeContent = ed.getText().toString();
					if (TextUtils.isEmpty(changeContent)) {
						// Blocks an empty opinion here, before any request is made.
						CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("请填写意见");
						return;
					}
				}
			}
			CustomProgressDialog.showProgressDialog(ActivityInstructionsOutBox.this, "正在发送...");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSubmitWork, this,changeContent));

			break;
		}
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out,R.anim.out_in);
			break;
		case R.id.btn_right:
		{
			Intent intent = new Intent(this, ActivityDoWorkHistory.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
		}
		break;
		default:
			break;
		}
	}

	/**
	 * 承办编辑
	 */
	private void editWork(){
		// Tag -1 with isDoWork true switches to edit mode and sets the tag to 1; any other state
		// returns to view mode with tag -1, so repeated calls alternate.
		if (isDoWork && Integer.parseInt(tvSignin.getTag().toString()) == -1) {
			tvSignin.setTag(1);
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
			tvSave.setVisibility(View.VISIBLE);
			tvSend.setVisibility(View.VISIBLE);
			doWorkDetail.setShow(true);
		}else {
			tvSignin.setTag(-1);
			tvSignin.setText("编辑");
			tvSave.setVisibility(View.INVISIBLE);
			tvSend.setVisibility(View.INVISIBLE);
			doWorkDetail.setShow(false);
		}
		// The adapter receives the opinion label only in edit mode and null in view mode.
		adapterDoWork.opinionValue = doWorkDetail.isShow() ? opinionValue : null;
		adapterDoWork.notifyDataSetChanged();
	}

	private void createDialog(){    //签收创建对话框
		CustomToast.getInstant(ActivityInstructionsOutBox.this).showToast("签收成功");
		if (!isDoWork) {
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
		}

		etSignin = new EditText(this);
		builder = new AlertDialog.Builder(this)
				.setTitle("承办情况")
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setView(etSignin)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  

					}  
				}).setNegativeButton("取消", null);
		builder.show();  
	}

}
