/*
 * Shows one work item fetched from an OA server as XML, and lets the user sign for it, edit its
 * opinion field, save it, send it onward and open its attachments. Each user action submits a Msg
 * to NetworkProcessor with this activity as the callback, and onMsg then makes the matching
 * getOaOffice request. Results come back as numeric codes to mHandler, which first dismisses the
 * progress dialog and then updates the views. The parsed fields and attachments live in lists that
 * AdapterDoWorkDetail also holds, and save and send rebuild an XML payload from those same lists.
 * Attachments are cached under external storage and opened with an ACTION_VIEW intent.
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

public class ActivityMeetingOutBox extends ActivityBase implements DownloadInterface,NetgCallback{

	/**
	 * Supplies the user name sent as userId in every request.
	 */
	private OAUserInfoManager  userInfo;
	private MediatorUser       mediatorUser;

	private ListView         lvDoWorkDetail;
	private TextView         tvSignin;
	private TextView         tvSave;     // 保存
	private TextView         tvSend;

	private ArrayList<String>                   arrayData;
	private ArrayList<String>                   arrayContent;
	/**
	 * Filled by parseSendData from the send reply and handed to ActivitySelectDepartment when the
	 * reply code is "12".
	 */
	private ArrayList<DepartmentEntity>         arrayDepartment;
	/**
	 * The "identification" intent extra; sent as the item id in each request and passed to the
	 * history screen. When null, the DoWork and SignIn branches send nothing.
	 */
	private String                              fildId;
	/**
	 * Parsed from the 唯一标识 element of the detail XML; it becomes the first element of the famxml
	 * payload and the fileId extra for department selection.
	 */
	private String                              detailFildId;        // 办理事项id
	/**
	 * The name attribute of 填写意见环节. When non-empty, save and send require opinion text, and
	 * setChangeContent writes that text into the entries whose label matches it.
	 */
	private String                              opinionValue;     //意见环节
	private EntityKeyValue                      opinionKeyValue;

	/**
	 * Read from the intent with a default of 1 and only forwarded to ActivitySelectDepartment.
	 */
	private int                                 type;  //item entity type
	
	private  NavigationLayout                 navigationLayout;
	private DoWorkDetailEntity                doWorkDetail;
	private ArrayList<AttachmentsEntity>      arrayAttchments;
	/**
	 * The same list instance is given to the adapter, so entries added by parsing show up after
	 * notifyDataSetChanged without building a new adapter.
	 */
	private ArrayList<EntityKeyValue>         arrayEntityKeyValue;
	private DoWorkNewDetailEntity             doWorkNewDetailEntity;
	private AdapterDoWorkDetail                adapterDoWork;
	/**
	 * From the "doWork" extra. False makes tvSignin send a sign-in request; true makes it toggle
	 * edit mode. It is set to true after a successful sign-in.
	 */
	private boolean                            isDoWork;
	private android.app.AlertDialog.Builder    builder;
	private EditText                           etSignin;  //对话框用
	private android.app.AlertDialog             alertDialog;

	/**
	 * Opened with ACTION_VIEW by the download receiver when a download reports STATUS_FAILED and
	 * this is non-null.
	 */
	private  String                            urlPath;  //下载附件用,存放下载文件的网络路径
	private 	String                         fileName;    //下载文件名字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_dowork_detail);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initVariable() {

		userInfo = OAUserInfoManager.getInstance(this);
		mediatorUser = new MediatorUser();
		arrayData = new ArrayList<String> (20);
		arrayContent = new ArrayList<String> (20);
		
		doWorkDetail = new DoWorkDetailEntity();
		arrayAttchments = new ArrayList<AttachmentsEntity> ();
		arrayDepartment = new ArrayList<DepartmentEntity> ();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue> ();
		// The adapter gets this activity both as context and as its DownloadInterface, so
		// attachment taps arrive in onDownload with a list index.
		adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue, arrayAttchments,this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity(); 
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
	}

	@Override
	protected void initView() {
		lvDoWorkDetail = (ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// Stays hidden until mHandler receives code 1000, which arrives after the detail request
		// whether it succeeds or fails.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
		isDoWork = getIntent().getBooleanExtra("doWork", false);
		tvSignin = (TextView) findViewById(R.id.tvSignin);
		tvSave = (TextView) findViewById(R.id.tvSave);
		tvSend = (TextView) findViewById(R.id.tvSend);
		if (isDoWork) {
			tvSignin.setText("编辑");
			// A tag of -1 marks "not editing". editWork reads it with
			// Integer.parseInt(getTag().toString()), so the tag must be set before editWork runs.
			tvSignin.setTag(-1);
		} else {
			tvSignin.setText("签收");
		}
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		fildId = getIntent().getStringExtra("identification");
		// The reply to this request is handled by the DoWork branch of onMsg.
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
	 * 编辑待办信息
	 */
	private void editWork(){
		// Toggles edit mode. With tag -1 it moves to tag 1 and shows the save and send buttons;
		// any other tag moves back to -1 and hides them. Each press therefore alternates between
		// the two states.
		if (isDoWork && (Integer.parseInt(tvSignin.getTag().toString()) == -1)) {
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
		
		// The adapter sees opinionValue only while the item is in edit mode and gets null
		// otherwise.
		adapterDoWork.opinionValue = doWorkDetail.isShow() ? opinionValue : null;
		adapterDoWork.notifyDataSetChanged();
	}
	
	/**
	 * 显示申收提示对话框
	 */
	private void createDialog() {
		CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("签收成功");
         if (!isDoWork) {
         	tvSignin.setText("取消");
         	tvSave.setText("保存");
         	tvSend.setText("发送");
         } 
 		etSignin = new EditText(ActivityMeetingOutBox.this);
		builder = new AlertDialog.Builder(ActivityMeetingOutBox.this).setTitle("承办情况")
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
		    Object object;
			switch (msg.getCoreMsg()) {
			case DoWork:
				   if (fildId != null) {
					Map<String, String> map = new LinkedHashMap<String, String>();
					map.put("unid", fildId);
					map.put("userId", userInfo.getUserName());
					object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchangeSubstance",
							"attendExpoSendMeeting", map);
					// A null reply still sends 1000, so the progress dialog closes and the list is
					// shown, possibly empty.
					if (object == null) {
						mHandler.sendEmptyMessage(1000);
						break;
					}
					final String xml = object.toString();
					// Parsing is posted with runOnUiThread because it adds to the lists the
					// adapter is displaying. dispatchMessage then runs handleMessage right away on
					// that same thread. Success and both parse failures all end with code 1000.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					try {
						parseDoWorkDetailData(xml);
						Log.i("doWorkDetail:", xml);
						mHandler.dispatchMessage(mHandler.obtainMessage(1000));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						mHandler.dispatchMessage(mHandler.obtainMessage(1000));
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.dispatchMessage(mHandler.obtainMessage(1000));
					}
						}
					});
				}

				break;
				
			case SignIn:   //签收

				if (fildId != null) {
					Map<String, String> map = new LinkedHashMap<String, String>();
					map.put("unId", fildId);
					map.put("userId", userInfo.getUserName());
					object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
							"setSignIn", map);
					Log.i("签收:", String.valueOf(object));
					// Only the exact reply "ok" counts as signed. That case sends 1001 and
					// broadcasts IntentNameManger.refershData. Any other reply, including null,
					// sends 1009, which only hides the progress dialog.
					if (object != null) {
						if (object.toString().equals("ok")) {
						    mHandler.sendEmptyMessage(1001);
						    Intent intent = new Intent(IntentNameManger.refershData);
						    sendBroadcast(intent);
						} else {
							mHandler.sendEmptyMessage(1009);
						}
					} else {
						mHandler.sendEmptyMessage(1009);
					}
				}

				break;

			case SetSaveWork:  //保存
               // The Msg url slot carries the text from onClick; "-1" means nothing was typed.
               String content = msg.getUrl();
				// The boolean result is not checked here. If setChangeContent posts 1055, the save
				// request is still sent with the unchanged values.
				setChangeContent(content);
				
				Map<String, String> map1 = new LinkedHashMap<String, String>();
				map1.put("unid", fildId);
				map1.put("userId", userInfo.getUserName());
				map1.put("famxml", getfamXmlParams());
				object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
						"setSaveWork", map1);
				Log.i("保存:", String.valueOf(object));
				if (object != null) {
					// Any non-null reply is reported as a successful save.
					mHandler.sendEmptyMessage(1002);
				} else {
					mHandler.sendEmptyMessage(1009);
				}
				break;

			case SetSubmitWork:   //发送
				// 保存现在的内容
				if(setChangeContent(msg.getUrl())){
					Map<String, String> map = new LinkedHashMap<String, String>();
					map.put("unId", fildId);
					map.put("userId", userInfo.getUserName());
					map.put("famxml", getfamXmlParams());
					object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchdata",
							"setSubmitWork", map);
					Log.i("提交:", String.valueOf(object));
					if (object != null) {
						try {
							// parseSendData fills arrayDepartment and posts the reply's msg text
							// as code 1003, which decides the next screen.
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
				}
				
				break;
				
			case downLoadData:  //下载文件
				AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
				Map<String, String> map3 = new LinkedHashMap<String, String>();
				map3.put("unid", attachmentsEntity.getAttachmentsURL());
				map3.put("enclousure", attachmentsEntity.getAttachmentsDownName());
				Object object3 = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/enclosure",
						"getEnclousure", map3);
				
				if (object3 != null) {
					// The reply string "-1044" is handled like a null reply and reported as a
					// missing file (1008).
					if(!object3.toString().equals("-1044")){
						JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(object3.toString());
								// Expects a JSON object whose "data" array holds the Base64 file
								// content in the first element's "binaryStream" field. Any other
								// shape throws and ends in 1008.
								JSONObject jobj2 = jsonObj.getJSONArray("data").getJSONObject(0);  
								String content1 = jobj2.getString("binaryStream");
								
								File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
								// A file already on disk is opened as is, without decoding the new
								// reply.
								if (!file.exists()) {
									byte[] bytes = Base64.decode(content1.toCharArray());
									file.getParentFile().mkdirs();
									FileOutputStream fos = new FileOutputStream(file);
									boolean written = false;
									// If write or close throws, written stays false. The finally
									// block then closes the stream and deletes the partial file,
									// so a later onDownload does not find a truncated file and
									// open it. The exception still reaches the outer catch, which
									// sends 1008.
									try {
										fos.write(bytes);
										fos.close();
										written = true;
									} finally {
										if (!written) {
											try { fos.close(); } catch (IOException ignored) { }
											file.delete();
										}
									}
								}
								// intentShowAttachment sends 1009 before starting the viewer,
								// which closes the "正在下载" progress dialog.
								intentShowAttachment(file);
							} catch (Exception e2) {
								e2.printStackTrace();
								mHandler.sendEmptyMessage(1008);
							}
					}else{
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
		
	/**
	 * Returns false only when an opinion step exists and the content is null or empty; it then
	 * hides the progress dialog and posts 1055. "-1" is accepted without changing anything. Any
	 * other text is written into every entry labelled opinionValue. For example, "同意" on a device
	 * whose release is "9" becomes "同意(Android9)". With no opinion step the method always returns
	 * true.
	 */
	private boolean setChangeContent(String content) {
		if (!TextUtils.isEmpty(opinionValue)) {
			if (TextUtils.isEmpty(content)) {
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				return false;
			} else {
				if(!content.equals("-1")){
					for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
						EntityKeyValue keyValue = arrayEntityKeyValue.get(i);
						if (keyValue != null) {
							if (opinionValue.equals(keyValue.getLabelName())) {
								keyValue.setValue(content+"(Android"+Build.VERSION.RELEASE+")");
							}
						}
	
					}
				}
				return true;
		   }
		}
		return true;
	}
	
	
	/**
	 * 获取famx形参数
	 * 
	 * @return String
	 */
	private String getfamXmlParams() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='oa-server.example/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><数据><数据要素><唯一标识>"
				+ detailFildId+ "</唯一标识>");
		EntityKeyValue keyValue;
		for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
			keyValue = arrayEntityKeyValue.get(i);
			if (keyValue != null) {
				System.out.println("<"+ keyValue.getTagName() + " name='"+ keyValue.getLabelName() + "'>" + keyValue.getValue() + "<"+ keyValue.getTagName()+">");
				
				buffer.append("<"+ keyValue.getTagName() + " name='"+ keyValue.getLabelName()
						+ "'>" + TextUtils.htmlEncode(keyValue.getValue())+ "</"+ keyValue.getTagName()+ ">");
			}
		}
		// opinionKeyValue keeps the text parsed from the detail, because setChangeContent writes
		// edits only into arrayEntityKeyValue. String.valueOf turns a null value into the text
		// "null".
		if(opinionKeyValue!=null){
			buffer.append("<填写意见环节  name='"+opinionKeyValue.getLabelName()+"'>"+ TextUtils.htmlEncode(String.valueOf(opinionKeyValue.getValue()))+ "</填写意见环节>");
		}else{
			buffer.append("<填写意见环节></填写意见环节>");
		}
		
		buffer.append("</数据要素><数据对照></数据对照><正文实体>");
		buffer.append("<附件>");
		for (int i = 0; i < arrayAttchments.size(); i++) {
			AttachmentsEntity attachmentsEntity = arrayAttchments.get(i);
			buffer.append("<名称>"+ TextUtils.htmlEncode(String.valueOf(attachmentsEntity.getAttachmentsTitle())) + "</名称><内容>"
							+ attachmentsEntity.getAttachmentsURL() + "</内容>");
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
	 * 获取附件内容
	 * 
	 * @return String
	 */
	private String getAttchmentsContent() {
		StringBuffer attchments = new StringBuffer();
		if (doWorkDetail.getArrayAttachments() != null&& doWorkDetail.getArrayAttachments().size() > 0) {
			for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
				AttachmentsEntity attachmentsEntity = doWorkDetail.getArrayAttachments().get(i);
				attchments.append("<名称>" + attachmentsEntity.getAttachmentsTitle()
						+ "</名称><内容>" + attachmentsEntity.getAttachmentsURL() + "</内容>");
			}
		}
		return attchments.toString();
	}
	
	
	/**
	 * 解析返回 发送数据
	 * 
	 * @param xml
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseSendData(String xml) throws XmlPullParserException,IOException {
		arrayDepartment.clear();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				System.out.println(tagName);
				if (tagName != null && !tagName.endsWith("info")) {
					if (tagName.endsWith("msg")) {
						Message message = new Message();
						message.what = 1003;
						message.obj = parser.nextText() + "";
						mHandler.sendMessage(message);
					} else if (!tagName.endsWith("标识") && tagName.endsWith("环节")) {
						DepartmentEntity departmentEntity = new DepartmentEntity();
						departmentEntity.setFileid(fildId);
						departmentEntity.setDepartment(parser.getAttributeValue(0));
						departmentEntity.setDepartmentValue(parser.nextText());
						arrayDepartment.add(departmentEntity);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String tag_name = parser.getName();
				if (tag_name.equals("环节")) {

				}
				break;
			}
			eventType = parser.next();
		}

	}

	/**
	 * 解析返回 办件详情数据
	 * 
	 * @param xml 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseDoWorkDetailData(String xml) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		AttachmentsEntity attachmentsEntity = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				System.out.println(tagName);
				if (tagName != null && !tagName.equals("数据要素")) {
					if (tagName.equals("唯一标识")) {
						detailFildId = parser.nextText();
					} else if (tagName.equals("selecttemplate")) {
						 addKeyValue(parser);
					} else if (tagName.endsWith("flow_yj1")) {
						 addKeyValue(parser);
					} else if (tagName.equals("flow_yj2")) {
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj3")) {
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj6")) {
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj5")) {
						addKeyValue(parser);
					} else if (tagName.equals("flow_yj4")) {
						addKeyValue(parser);
					} else if (tagName.equals("GwOrigUnit")) {
						addKeyValue(parser);
					}else if (tagName.equals("GwSubject")){
						addKeyValue(parser);
					} else if (tagName.equals("GwNum")) {
						 addKeyValue(parser);
					} else if (tagName.equals("GwIssueDate")) {
						 addKeyValue(parser);
					}else if (tagName.equals("GwSwClass")){
						addKeyValue(parser);
					}else if (tagName.equals("swfs")) {
						addKeyValue(parser);
					} else if (tagName.equals("GwHurry")) {
						addKeyValue(parser);
					} else if (tagName.equals("sendtype")) {
						addKeyValue(parser);
					} else if (tagName.equals("GwFileClass")) {
						addKeyValue(parser);
					} else if (tagName.equals("GwRegister")) {
						addKeyValue(parser);
					} else if (tagName.equals("sendmemo")) {
						addKeyValue(parser);
					} else if (tagName.equals("填写意见环节")) {
						// An opinion step is recognised only when the element's first attribute is
						// named "name". Otherwise opinionValue stays null, and save and send skip
						// the opinion check.
						if(parser.getAttributeCount()>0){
							if (parser.getAttributeName(0).equals("name")) {
								opinionValue = parser.getAttributeValue(0);
								opinionKeyValue = new EntityKeyValue(); 
								opinionKeyValue.setLabelName(opinionValue);
								opinionKeyValue.setTagName(parser.getName());
								opinionKeyValue.setValue(parser.nextText());
							} 
						}
					} else if (tagName.equals("附件")) {
						attachmentsEntity = new AttachmentsEntity();
					} else if (tagName.equals("显示名称")) {
						attachmentsEntity.setAttachmentsTitle(parser.nextText());
					} else if (tagName.equals("名称")) {
						attachmentsEntity.setAttachmentsDownName(parser.nextText());
					} else if (tagName.equals("路径")) {
						attachmentsEntity.setAttachmentsURL(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String tag_name = parser.getName();
				if (tag_name.equals("附件")) {
					// Each 附件 end tag appends the current entity, so one 附件 element yields one
					// attachment.
					arrayAttchments.add(attachmentsEntity);
				} else if (tag_name.equals("数据实体")) {
					// The attachment list is attached to doWorkDetail only when the 数据实体 element
					// closes.
					doWorkDetail.setArrayAttachments(arrayAttchments);
				} 
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Adds an entry only for elements with at least one attribute whose first value is neither
	 * empty nor the literal "null"; that value becomes the label. nextText consumes the element
	 * text and leaves the parser on the end tag, so the caller's next() continues after the
	 * element. A parse error here is logged and the entry is dropped.
	 */
	private void addKeyValue(XmlPullParser parser){
		if(parser.getAttributeCount()>=1){
			String nameValue=parser.getAttributeValue(0);
			if (!TextUtils.isEmpty(nameValue) && !nameValue.equals("null")) {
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
	}

	/**
	 * Maps an adapter position to a row view. For example, with the first visible position 3 and 5
	 * children, positions 3 to 7 are on screen, and position 5 gives child index 2. Outside that
	 * range the adapter builds a fresh view with no convertView, which is not the view shown on
	 * screen.
	 */
	public View getViewByPosition(int pos, ListView listView) {  
		    final int firstListItemPosition = listView.getFirstVisiblePosition();  
		    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;  
		  
		    if (pos < firstListItemPosition || pos > lastListItemPosition ) {  
		        return listView.getAdapter().getView(pos, null, listView);  
		    } else {  
		        final int childIndex = pos - firstListItemPosition;  
		        return listView.getChildAt(childIndex);  
		    }  
	}  
	@Override
	public void onDownload(int index) {
		 AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		
		 if (attachmentsEntity != null) {
			
           File file;
           // A title that resolves outside the attachment folder makes getAttachmentFile throw.
           // The tap is then ignored, with no download and no message.
           try {
        	   file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
           } catch (IOException e) {
        	   e.printStackTrace();
        	   return;
           }
		   if (file.exists()) {
				intentShowAttachment(file);
			} else {
			     CustomProgressDialog.showProgressDialog(this, "正在下载");
			     NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData, 
			    		 this,attachmentsEntity));
		      }
	     }
		
	}

	/**
	 * Resolves a title under <external storage>/OASystem/ and rejects it when the canonical path
	 * leaves that folder. For example, "a.doc" passes, but "../x" resolves beside the folder and
	 * throws. The trailing separator on dirPath stops a sibling folder such as OASystem2 from
	 * passing the prefix test.
	 */
	private File getAttachmentFile(String title) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/OASystem/");
		File file = new File(dir.getPath() + "/" + title);
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("Invalid attachment name: " + title);
		}
		return file;
	}

	private void intentShowAttachment(File file) {
		// Code 1009 closes any progress dialog before the viewer opens.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSignin: //签收
			if (!isDoWork) {
				
				CustomProgressDialog.showProgressDialog(this, "正在签收");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SignIn, this));
			} else {
				editWork();
		    }
			break;
			
	     case R.id.tvSave:  //保存
	    	 // "-1" stands for "nothing typed". It is used when no row is being edited
	    	 // (currentEditIndex -1), when the row has no etChangContent field, or when the field
	    	 // is empty. setChangeContent then leaves the values unchanged.
	    	 String saveContent = "-1";
	    	 if (adapterDoWork.currentEditIndex != -1) {
					EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).
							findViewById(R.id.etChangContent);
					if (ed != null) {
						saveContent = ed.getText().toString();
						if (TextUtils.isEmpty(saveContent)) {
							saveContent = "-1";
						}
					}
				}
		    CustomProgressDialog.showProgressDialog(this, "正在保存");
		    NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSaveWork, this, saveContent));
		    break;
		    
	     case R.id.tvSend:
	    	 // Send starts with null instead of "-1". When an opinion step exists but no row is
	    	 // being edited, null reaches setChangeContent, which rejects it with 1055. An empty
	    	 // field is caught here with a toast before any request is made.
	    	 String content = null;
	    	 if (!TextUtils.isEmpty(opinionValue)) {
					if (adapterDoWork.currentEditIndex != -1) {
						EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).
								findViewById(R.id.etChangContent);
						if (ed != null) {
							content = ed.getText().toString();
							if (TextUtils.isEmpty(content)) {
								CustomToast.getInstant(this).showToast("请填写意见");
								return;
							}
						}
					}
				}
		    CustomProgressDialog.showProgressDialog(this, "正在发送...");
		    NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSubmitWork, this,content));
		    break;
		    
	     case R.id.btn_left:
		    finish();
		    overridePendingTransition(R.anim.out, R.anim.out_in);
		    break;
		    
	     case R.id.btn_right:  //流转历史
	    	  Intent intent=new Intent(this,ActivityDoWorkHistory.class);
	    	  // The history screen receives the item id under the "fildId" key.
	    	  intent.putExtra("fildId", fildId);
	          startActivity(intent);
	          overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
	    	 break;
	    	    
		default:
			break;
		}
	
	}

	/**
	 * Every code first hides the progress dialog; 1009 needs nothing more.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000) {
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
			}else if(msg.what == 1001){ 
				CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("签收成功");
				isDoWork = true;
				tvSignin.setTag(-1);
				// Setting the tag to -1 first makes editWork take its edit branch, so a successful
				// sign-in leaves the screen in edit mode with save and send visible.
				editWork();
			}else if(msg.what == 1002){ // 保存成功
				CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("保存成功");
			}else if(msg.what == 1003){ // 提交
				// "12" opens department selection with the departments just parsed. The famxml is
				// rebuilt from the current lists at this moment. "1044" shows a server error; any
				// other value only closes the dialog.
				if(msg.obj.equals("12")){
					Intent intent = new Intent(ActivityMeetingOutBox.this, ActivitySelectDepartment.class);
					intent.putExtra(IntentNameManger.arrayDepartment, arrayDepartment);
					intent.putExtra(IntentNameManger.doworkDetail,getfamXmlParams());
					intent.putExtra(IntentNameManger.fileId, detailFildId);
				    intent.putExtra(IntentNameManger.type, type);
					startActivity(intent);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
				}else if(msg.obj.equals("1044")){
				   CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("服务器错误");
			  }
		    }else if(msg.what == 1055){
		        CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("请填写意见");
	                
	        }else if(msg.what == 1008){
              CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("文件不存在");
                
            }else if(msg.what == 1009){
              CustomProgressDialog.hideProgressDialog();
                
            }
		}
	};
	
   /**
    * Reads the latest status from NetWorkDownload rather than from the broadcast intent. PAUSED
    * and PENDING have no break, so a paused download logs all three of the paused, pending and
    * running lines.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver() {

	   @Override
	   public void onReceive(Context context, Intent intent) {
		   int status  = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityMeetingOutBox.this);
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

		   				CustomToast.getInstant(ActivityMeetingOutBox.this).showToast("下载成功点击通知打开");
		   				CustomProgressDialog.hideProgressDialog();
		   		break;

		   		case DownloadManager.STATUS_FAILED:

		   				// On failure the stored network path, when set, is handed to an
		   				// ACTION_VIEW intent.
		   				if (urlPath != null) {
		   					Intent intent2 = new Intent();
		   					intent2.setAction(Intent.ACTION_VIEW);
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
}
