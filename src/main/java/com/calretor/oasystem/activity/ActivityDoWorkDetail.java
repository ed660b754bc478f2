/*
 * Shows one office work item loaded from a server as XML and lets the user sign for it, edit its
 * field values, save it, send it on and open its attachments. initData queues a DoWork task, and
 * onMsg performs each queued request by its CoreMsg kind, then reports back through mHandler,
 * whose message codes drive toasts, list refreshes and navigation. parseDoWorkDetailData fills
 * arrayEntityKeyValue and arrayAttchments, which are the same list objects the adapter draws.
 * getfamXmlParams serializes those lists back into XML for saving and sending. opinionValue names
 * the one field that must hold the user's opinion before a send goes out.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityDoWorkDetail extends ActivityBase implements DownloadInterface,NetgCallback {
	private OAUserInfoManager userInfo;
	/**
	 * Read from the intent with a default of 1 and only passed on to the department selection
	 * screen.
	 */
	private int type;
	private MediatorUser mediatorUser;
	private ListView lvDoWorkDetail;
	private NavigationLayout navigationLayout;
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	/**
	 * Holds the edit flag that editWork toggles for the adapter, and gets the attachment list once
	 * the data entity closes.
	 */
	private DoWorkDetailEntity doWorkDetail;
	/**
	 * Shared with the adapter from initVariable on, so items parsed later show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<AttachmentsEntity> arrayAttchments;
	/**
	 * True when the item is already signed for, so the first button toggles edit mode instead of
	 * signing.
	 */
	private boolean isDoWork;
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	/**
	 * Refilled by parseSendData from the send reply and handed to the department selection screen.
	 */
	private ArrayList<DepartmentEntity> arrayDepartment;
	/**
	 * The item's identification extra, sent as the unid/unId parameter of every request.
	 */
	private String fildId;
	/**
	 * The unique identifier element of the detail XML, written back into every save and send
	 * document.
	 */
	private String detailFildId;
	private String fileName;
	private AdapterDoWorkDetail adapterDoWork;
	private TextView tvSignin;
	private TextView tvSave;
	private TextView tvSend;
	/**
	 * Name attribute of the opinion element; when empty, no opinion is demanded before saving or
	 * sending.
	 */
	private String opinionValue;
	private EntityKeyValue opinionKeyValue;
	private EditText etSignin;
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;
	/**
	 * When false, the sign, save and send buttons are all hidden, so the screen is read-only.
	 */
	private boolean isShowBtn;
	/**
	 * Opened in a browser when a download reports failure, but only if it has been set.
	 */
	private String urlPath;
	private DoWorkNewDetailEntity doWorkNewDetailEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
    	// The adapter keeps these list instances, so they must be mutated in place and never
    	// replaced.
    	adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue, arrayAttchments , this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity();
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
		isShowBtn = getIntent().getBooleanExtra("isShowBtn", false);
	}

	@Override
	protected void initView() {
		lvDoWorkDetail=(ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// Kept invisible until handler code 1000 arrives, whether loading succeeded or not.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout=(NavigationLayout) findViewById(R.id.navLayout);
		isDoWork = getIntent().getBooleanExtra("doWork", false);
		tvSignin = (TextView) findViewById(R.id.tvSignin);
		tvSave = (TextView) findViewById(R.id.tvSave);
		tvSend = (TextView) findViewById(R.id.tvSend);
		// Tag -1 marks the not-editing state that editWork checks before entering edit mode.
		if(isDoWork){
			tvSignin.setText("编辑");
			tvSignin.setTag(-1);
		} else {
			tvSignin.setText("签收");
		}
		if(!isShowBtn){
			tvSignin.setVisibility(View.GONE);
			tvSave.setVisibility(View.GONE);
			tvSend.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initData() {
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		// A null identification makes the DoWork task skip its request entirely.
		fildId = getIntent().getStringExtra("identification");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));
	}

	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		tvSignin.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		// Save stays hidden even when isShowBtn is true; editWork changes its text but not its
		// visibility.
		tvSave.setVisibility(View.GONE);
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
		case R.id.btn_left:
			finish();
			overridePendingTransition(R.anim.out,R.anim.out_in);
			break;
		case R.id.btn_right:
			Intent intent=new Intent(this, ActivityDoWorkHistory.class);
			intent.putExtra("fildId", fildId);
			startActivity(intent);
			overridePendingTransition(R.anim.push_top_out,R.anim.push_top_in);
			break;
		// Before signing this signs the item; after signing the same button toggles edit mode.
		case R.id.tvSignin:
			if(!isDoWork){
				//签收
				CustomProgressDialog.showProgressDialog(this, "正在签收");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SignIn, this));
			} else {
				editWork();
			}
			break;
		case R.id.tvSave:
			//保存工作信息
			// "-1" means nothing new was typed. An empty edit box is mapped back to it, so saving
			// never fails the opinion check and never overwrites a value with an empty string.
			String content = "-1";
			// currentEditIndex is -1 when no row is being edited, so the stored values are sent
			// unchanged.
			if(adapterDoWork.currentEditIndex != -1){
				EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).findViewById(R.id.etChangContent);
				if(ed != null){
					content = ed.getText().toString();
					if(TextUtils.isEmpty(content)){
						content = "-1";
					}
				}
			}
			// Merges the typed opinion into the field list on the UI thread before the save task
			// serializes it.
			setChangeContent(content);
			CustomProgressDialog.showProgressDialog(this, "正在保存");
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSaveWork, this));
			break;
		case R.id.tvSend:
			//发送
			String sendContent = null;
			// The typed text is only checked when an opinion is demanded; otherwise sendContent
			// stays null.
			if(!TextUtils.isEmpty(opinionValue)){
				if(adapterDoWork.currentEditIndex != -1){
					EditText ed = (EditText) getViewByPosition(adapterDoWork.currentEditIndex, lvDoWorkDetail).findViewById(R.id.etChangContent);
					if(ed != null){
						sendContent = ed.getText().toString();
						if(TextUtils.isEmpty(sendContent)){
							CustomToast.getInstant(this).showToast("请填写意见");
							return;
						}
					}
				}
			} 
			CustomProgressDialog.showProgressDialog(this, "正在发送...");
			// sendContent travels in the Msg and is checked again by setChangeContent in onMsg; a
			// null there with an opinion demanded shows the fill-in toast and sends nothing.
			NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSubmitWork, this, sendContent));
			break;
		}
	}

	private void editWork() {
		// The tag is read back as text and parsed; -1 means not editing, so a click moves to tag 1
		// with the "cancel" label, and the next click returns to -1.
		if(isDoWork && Integer.parseInt((tvSignin.getTag().toString())) == -1){
			tvSignin.setTag(1);
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
			tvSend.setVisibility(View.VISIBLE);
			doWorkDetail.setShow(true);
		} else {
			tvSignin.setTag(-1);
			tvSignin.setText("编辑");
			tvSend.setVisibility(View.INVISIBLE);
			doWorkDetail.setShow(false);
		}
	    // The adapter gets opinionValue, in edit mode only, before the redraw to know which row takes the opinion.
	    adapterDoWork.opinionValue = doWorkDetail.isShow() ? opinionValue : null;
	    adapterDoWork.notifyDataSetChanged();
		
	}
	
	private void createDialog() {
		CustomToast.getInstant(this).showToast("签收成功");
		if(!isDoWork){
			tvSignin.setText("取消");
			tvSave.setText("保存");
			tvSend.setText("发送");
		}
		// The positive button has an empty listener, so either button just closes the dialog.
		etSignin = new EditText(this);
        builder = new AlertDialog.Builder(this)
        .setTitle("承办情况").setIcon(android.R.drawable.ic_dialog_info)                
        .setView(etSignin)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {                                
            @Override
            public void onClick(DialogInterface dialog, int which) {     
            }
        })
        .setNegativeButton("取消", null);
        builder.show();
	
	}

	@Override
	public void onMsg(Msg msg) {
		switch (msg.getCoreMsg()) {
		// Asks for the item's detail; a null reply still posts 1000 so the list becomes visible
		// and the progress dialog is closed.
		case DoWork:
			if(fildId != null){
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unid", fildId);
				map.put("userId", userInfo.getUserName());
				Object object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchdata", "getOaOffice", map);
				if(object == null){
					mHandler.sendEmptyMessage(1000);
					break;
				}
				final String xml = object.toString();
				// Parsing runs on the UI thread because it adds to lists the adapter is drawing
				// from.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				try {
					parseDoWorkDetailData(xml);
					Log.i("doWorkDetail:",xml);
					// dispatchMessage calls handleMessage at once, so the list is shown right
					// after parsing in the same call.
					mHandler.dispatchMessage(mHandler.obtainMessage(1000));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1000);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1000);
				}
					}
				});
			}
			break;
		// Only the literal reply "ok" counts as signed; null or any other text ends in the server
		// error toast.
		case SignIn:
			if(fildId != null){
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId", userInfo.getUserName());
				Object object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchdata", "setSignIn", map);
				Log.i("签收:", String.valueOf(object));
				if(object != null){
					//签收成功
					if(object.toString().equals("ok")){
						mHandler.sendEmptyMessage(1001);
						//更新待办数据
						Intent intent = new Intent(IntentNameManger.refershData);
						sendBroadcast(intent);
						break;
					}
				}
				mHandler.obtainMessage(1003, "1044").sendToTarget();
			}
			break;
		// The typed content was already merged by onClick; only a non-null reply posts the saved
		// toast.
		case SetSaveWork:
			Map<String, String> map1 = new LinkedHashMap<String, String>();
			map1.put("unid", fildId);
			map1.put("userId", userInfo.getUserName());
			map1.put("famxml", getfamXmlParams());
			Object object1 = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchdata", "setSaveWork", map1);
			Log.i("保存:", String.valueOf(object1));
			if(object1 != null){
				mHandler.sendEmptyMessage(1002);
			}
			break;
		case SetSubmitWork:
			// Runs the opinion check with the text from onClick; when it fails it has already
			// posted 1055, so no request is made.
			boolean isget = setChangeContent(msg.getUrl());
			if(isget){
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("unId", fildId);
				map.put("userId", userInfo.getUserName());
				map.put("famxml", getfamXmlParams());
				Object object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchdata", "setSubmitWork", map);
				Log.i("提交:", String.valueOf(object));
				if(object != null){
					try {
						// The reply's own msg element decides what the handler does next.
						parseSendData(object.toString());
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						mHandler.obtainMessage(1003, "1044").sendToTarget();
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.obtainMessage(1003, "1044").sendToTarget();
					}
				}else{
					mHandler.obtainMessage(1003, "1044").sendToTarget();
				}
			}
			break;
		// Fetches the attachment as JSON whose data[0].binaryStream holds Base64 content; the
		// literal reply "-1044" means the file does not exist.
		case downLoadData:
			AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
			Map<String,String> map3 = new LinkedHashMap<String ,String>();
			map3.put("unid", fildId);
			map3.put("enclousure", attachmentsEntity.getAttachmentsTitle());
			Object obj = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/enclosure", "getEnclousure", map3);
			if(obj != null){
				if(obj.toString().equals("-1044")){
					mHandler.sendEmptyMessage(1008);//文件不存在
					return;
				}
				try {
					JSONObject jsonObj = new JSONObject(obj.toString());
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					String con = jsonObject.getString("binaryStream");
					// Resolves the title inside the OASystem folder; a title that escapes it gives
					// null and nothing is written.
					File files = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
					if(files == null){
						mHandler.sendEmptyMessage(1008);//文件不存在
						return;
					}
					// An existing local copy is reused without being downloaded again.
					if(!files.exists()){
						byte[] bytes = Base64.decode(con.toCharArray());
						files.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(files);
						try {
							fos.write(bytes);
						} catch (IOException e) {
							// A partial file is removed so a later tap does not open a truncated
							// copy that merely exists.
							files.delete();
							throw e;
						} finally {
							fos.close();
						}
					}
					// Any JSON, decode or write failure above ends in the server error toast.
					intentShowAttachment(files);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.obtainMessage(1003, "1044").sendToTarget();
				}
			}else{
				mHandler.obtainMessage(1003, "1044").sendToTarget();
			}
			break;
		}
	}

	/**
	 * 填写意见
	 * @param content
	 * @return true 是否填写意见  
	 * */
	private boolean setChangeContent(String content){
		// Example: with opinionValue "Review" and content "agree" on release "9", the row labelled
		// "Review" gets "agree(Android9)"; "-1" leaves values alone; empty content with an opinion
		// demanded returns false.
		boolean isGetContent = true; //是否填写意见
		if (!TextUtils.isEmpty(opinionValue)) {
			if (TextUtils.isEmpty(content)) {
				CustomProgressDialog.hideProgressDialog();
				mHandler.sendEmptyMessage(1055);
				isGetContent = false;
			}else{
				if (!content.equals("-1")) {
					for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
						EntityKeyValue entityKeyValue = arrayEntityKeyValue.get(i);
						if(entityKeyValue != null){
							if(opinionValue.equals(entityKeyValue.getLabelName())){
								entityKeyValue.setValue(content + "(Android" + Build.VERSION.RELEASE + ")");
							}
						}
					}
				}
			}
		} 
		return isGetContent;
	}

	//转义后放入XML文本或属性
	private static String xmlEscape(Object value){
		// String.valueOf turns null into the text "null", and htmlEncode escapes the markup
		// characters so values cannot break the element.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * @return 待提交的数据格式
	 * */
	private String getfamXmlParams(){
		// Builds the exchange document from the current field list, the opinion element and the
		// attachment list, so it reflects any values merged by setChangeContent.
		StringBuffer str = new StringBuffer();
		str.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns='exch.jhsx.gov.cn/data' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
		str.append("<数据><数据要素><唯一标识>"+detailFildId+"</唯一标识>");
		for (int i = 0; i < arrayEntityKeyValue.size(); i++) {
			EntityKeyValue boj = arrayEntityKeyValue.get(i);
			if(boj != null){
				System.out.println("<"+boj.getTagName()+" name='"+ boj.getLabelName()+ "'>"+ boj.getValue()+ "<"+ boj.getTagName()+ ">");
				str.append("<"+boj.getTagName()+" name='"+ xmlEscape(boj.getLabelName())+ "'>"+ xmlEscape(boj.getValue())+ "</"+ boj.getTagName()+ ">");
			}
		}
		// With no opinion element in the loaded detail, an empty one is still written.
		if(opinionKeyValue != null){
			str.append("<填写意见环节  name='"+xmlEscape(opinionKeyValue.getLabelName())+"'>"+xmlEscape(opinionKeyValue.getValue())+"</填写意见环节>");
		} else {
			str.append("<填写意见环节></填写意见环节>");
		}
		str.append("</数据要素><数据对照></数据对照><正文实体>");
		str.append("<附件>");
		// Each attachment becomes a name element followed by a content element holding its URL.
		for (int i = 0; i < arrayAttchments.size(); i++) {
			AttachmentsEntity attachmentsEntity = arrayAttchments.get(i);
			str.append("<名称>"+xmlEscape(attachmentsEntity.getAttachmentsTitle())+"</名称><内容>"+xmlEscape(attachmentsEntity.getAttachmentsURL())+"</内容>");
		}
		str.append("</附件>");
		
		str.append("</正文实体>");
		str.append("<数据实体>");
		str.append("</数据实体>");
		str.append("</数据>");
		str.append("</交换>");
		return str.toString();
	}
	
	
	/**
	 * Builds name/content pairs from the detail entity's attachment list; gives an empty string
	 * when that list is null or empty.
	 */
	private String getAttchmentsContent(){
		StringBuffer strBuffer = new StringBuffer();
		if(doWorkDetail.getArrayAttachments() != null && doWorkDetail.getArrayAttachments().size() > 0){
			for (int i = 0; i < doWorkDetail.getArrayAttachments().size(); i++) {
				AttachmentsEntity attachmentsEntity = doWorkDetail.getArrayAttachments().get(i);
				strBuffer.append("<名称>"+attachmentsEntity.getAttachmentsTitle()+"</名称><内容>"+attachmentsEntity.getAttachmentsURL()+"</内容>");
			}
		}
		return strBuffer.toString();
	}
	
	//解析提交后的数据
	private void parseSendData(String xml) throws XmlPullParserException, IOException
	{
		// Cleared first so repeated sends do not pile up departments from earlier replies.
		arrayDepartment.clear();
	    XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = pullFactory.newPullParser();
		xmlPullParser.setInput(new StringReader(xml));
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
		    switch (eventType) {   
		    case XmlPullParser.START_TAG:   
		        String tag = xmlPullParser.getName();  
		        System.out.println(tag);           
		        // Tags ending in "info" are wrappers and are skipped.
		        if (tag == null || tag.endsWith("info")) {   
		            break;   
		        }  
		        // The msg text is posted as code 1003; the handler opens department selection for
		        // "12" and shows the server error toast for "1044".
		        if(tag.endsWith("msg"))
		        {
		        	Message message = new Message();
		        	message.what =1003;
		        	message.obj = xmlPullParser.nextText()+"";
		        	mHandler.sendMessage(message);
		        	break;
		        }
		        if(tag.endsWith("标识"))
		        {
		        	break;
		        }
		        // Each element ending in the step suffix becomes a department made of its first
		        // attribute value and its text.
		        if(tag.endsWith("环节"))
		        {
		        	 DepartmentEntity departmentEntity = new DepartmentEntity();
		        	 departmentEntity.setFileid(fildId);
		        	 departmentEntity.setDepartment(xmlPullParser.getAttributeValue(0));
		             departmentEntity.setDepartmentValue(xmlPullParser.nextText());
		             arrayDepartment.add(departmentEntity);
		             break;  
		         }
		        break; 
		    case XmlPullParser.END_TAG:    
				String name = xmlPullParser.getName(); 
				if(name.equals("环节")){

				}  
				break;  
			}
			eventType = xmlPullParser.next(); 
		}
	}
	
	//解析获取到的办件详情
	private void parseDoWorkDetailData(String xml) throws XmlPullParserException, IOException
	{
	    // nextText moves the parser to the element's END_TAG, so elements read that way never
	    // reach the END_TAG branch below; only the attachment wrapper and the data entity end tags
	    // matter there.
	    XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
		XmlPullParser xmlPullParser = pullFactory.newPullParser();
		xmlPullParser.setInput(new StringReader(xml));
		int eventType = xmlPullParser.getEventType();
		AttachmentsEntity attachmentsEntitys = null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
		    switch (eventType) {   
		    case XmlPullParser.START_TAG:   
		        String tag = xmlPullParser.getName();   
		        System.out.println(tag);
		        // The data element wrapper carries no value and is skipped.
		        if (tag == null || tag.equals("数据要素")) {   
		            break;   
		        }  
		        if(tag.equals("唯一标识"))
		        {
		        	detailFildId = xmlPullParser.nextText();
		        	break;
		        }
		        if(tag.equals("selecttemplate"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        // Unlike the other names this uses endsWith, so any tag ending in flow_yj1 is also
		        // collected.
		        if(tag.endsWith("flow_yj1"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("flow_yj2"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("flow_yj3"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("flow_yj6"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("flow_yj5"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("flow_yj4"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwOrigUnit"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwSubject"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwNum"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwIssueDate"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwSwClass"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("swfs"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwHurry"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("sendtype"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwFileClass"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("GwRegister"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        if(tag.equals("sendmemo"))
		        {
		        	addKeyValue(xmlPullParser);
		        	break;
		        }
		        // Only read when the first attribute is called name; that attribute becomes
		        // opinionValue and the element's text its current value.
		        if(tag.equals("填写意见环节"))
		        {
		        	 	if(xmlPullParser.getAttributeCount() > 0){
		        	 		 String str = xmlPullParser.getAttributeName(0);
		        	 		 if(str.equals("name")){
		        	 			opinionValue = xmlPullParser.getAttributeValue(0);
			        	 		opinionKeyValue = new EntityKeyValue();
			        	 		opinionKeyValue.setLabelName(opinionValue);
			        	 		opinionKeyValue.setTagName(xmlPullParser.getName());
			        	 		opinionKeyValue.setValue(xmlPullParser.nextText());
		        	 		 }
		        	 	 }
		        	break;
		        }
		        // Starts a new attachment whose child elements fill it until the wrapper closes.
		        if(tag.equals("附件"))
	        	{
	        		attachmentsEntitys = new AttachmentsEntity();
	        		break;
	        	}
	        	if(tag.equals("显示名称"))
	        	{
	        		attachmentsEntitys.setAttachmentsTitle(xmlPullParser.nextText());
	        		break;
	        	}
	        	if(tag.equals("名称"))
	        	{
	        		attachmentsEntitys.setAttachmentsDownName(xmlPullParser.nextText());
	        		break;
	        	}
	        	if(tag.equals("路径"))
	        	{
	        		attachmentsEntitys.setAttachmentsURL(xmlPullParser.nextText());
	        	}
		        break; 
		    case XmlPullParser.END_TAG:    
				String name = xmlPullParser.getName(); 
				// The finished attachment is added when its wrapper closes.
				if(name.equals("附件"))
				{
					arrayAttchments.add(attachmentsEntitys);
					break;
				}
				// After all data has been read, the detail entity takes the attachment list.
				if(name.equals("数据实体"))
				{
					doWorkDetail.setArrayAttachments(arrayAttchments);
				}	
				break;  
			}
			eventType = xmlPullParser.next(); 
		}
	}
	//关键字添加到集合里
	private void addKeyValue(XmlPullParser xmlPullParser)
	{
		// Only the first attribute is used as the label; empty labels or the text "null" drop the
		// element.
		if(xmlPullParser.getAttributeCount()>=1)
		{
			String nameValue = xmlPullParser.getAttributeValue(0);
        	if(!TextUtils.isEmpty(nameValue) && !nameValue.equals("null")){
        		EntityKeyValue entityKeyValue = new EntityKeyValue();
    			entityKeyValue.setLabelName(xmlPullParser.getAttributeValue(0));
    			try {
    				entityKeyValue.setTagName(xmlPullParser.getName());
    				// nextText reads the element's text and leaves the parser on its END_TAG; on a
    				// parse failure the element is dropped instead of being added.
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
	/**
	 * 根据listview的postion得到item
	 * @param pos
	 * @param listView
	 * @return
	 */
	public View getViewByPosition(int pos,ListView listView) {       
			// Example: first visible row 5 with 4 children gives a last visible row of 8; position
			// 7 returns child 2, while position 10 asks the adapter for a new row view.
			final int firstListItemPosition = listView.getFirstVisiblePosition();      
			final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;     
			if (pos < firstListItemPosition || pos > lastListItemPosition ) {        
					return listView.getAdapter().getView(pos, null, listView);       
			} else {        
				final int childIndex = pos - firstListItemPosition;        
				return listView.getChildAt(childIndex);        
		}   
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage always runs there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every code closes the progress dialog first, whatever else it does.
			CustomProgressDialog.hideProgressDialog();
			if (msg.what == 1000)
			{
				lvDoWorkDetail.setVisibility(View.VISIBLE);
				adapterDoWork.notifyDataSetChanged();
				return;
			}
			// isDoWork and tag -1 are set before editWork, so signing leads straight into edit
			// mode.
			if(msg.what == 1001){
				CustomToast.getInstant(ActivityDoWorkDetail.this).showToast("签收成功");
				isDoWork = true;
				tvSignin.setTag(-1);
				editWork();
				
			}
			if (msg.what == 1002) {
				CustomToast.getInstant(ActivityDoWorkDetail.this).showToast("保存成功");
			}
			// obj holds the msg text from the send reply or the fixed "1044" error text.
			if(msg.what == 1003){
				if(msg.obj.equals("12"))
				{
					Intent intent = new Intent(ActivityDoWorkDetail.this,ActivitySelectDepartment.class);
					intent.putExtra(IntentNameManger.arrayDepartment, arrayDepartment);
					intent.putExtra(IntentNameManger.doworkDetail, getfamXmlParams());
					intent.putExtra(IntentNameManger.fileId, detailFildId);
					intent.putExtra(IntentNameManger.type, type);
					startActivity(intent);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
				}
				if(msg.obj.equals("1044")){
					CustomToast.getInstant(ActivityDoWorkDetail.this).showToast("服务器错误");
				}
			}
			if(msg.what == 1055){
				CustomToast.getInstant(ActivityDoWorkDetail.this).showToast("请填写意见");
			}
			if(msg.what == 1008){
				CustomToast.getInstant(ActivityDoWorkDetail.this).showToast("文件不存在");
			}
			if(msg.what == 1009){
				CustomProgressDialog.hideProgressDialog();
			}
			
		}
	};
    private BroadcastReceiver receiver = new BroadcastReceiver() {   
        @Override
        public void onReceive(Context context, Intent intent) {
            // Paused and pending fall through to the running case, so all three only log.
            int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityDoWorkDetail.this);
            switch (status) {
                case DownloadManager.STATUS_PAUSED:   
                    Log.v("down", "STATUS_PAUSED");  
                case DownloadManager.STATUS_PENDING:   
                    Log.v("down", "STATUS_PENDING");  
                case DownloadManager.STATUS_RUNNING:   
                   //正在下载，不做任何事情  
                    Log.v("down", "STATUS_RUNNING");  
                    break;  
                case DownloadManager.STATUS_SUCCESSFUL:   
                    //完成  
                    Log.v("down", "下载完成");  
                    CustomToast.getInstant(ActivityDoWorkDetail.this).showToast("下载成功点击通知打开");
                    CustomProgressDialog.hideProgressDialog();
                    break;  
                case DownloadManager.STATUS_FAILED:   
                    if (urlPath != null) {
                    	//下载失败跳转到本地浏览器
                    	Intent browserIntent = new Intent(); 
                    	browserIntent.setAction("android.intent.action.VIEW");
                    	Uri content_url = Uri.parse(urlPath);
                    	browserIntent.setData(content_url);
                    	startActivity(browserIntent);
					}
                    CustomProgressDialog.hideProgressDialog();
                    Log.v("down", "STATUS_FAILED");  
                    break;  
            }  
        }  
    };  
	//查看附件
	@Override
	public void onDownload(int index) {
		// The index comes from the adapter's attachment rows; a file already on disk opens at
		// once, otherwise it is fetched first.
		AttachmentsEntity attachmentsEntity = arrayAttchments.get(index);
		if(attachmentsEntity != null){
			File file = getAttachmentFile(attachmentsEntity.getAttachmentsTitle());
			if(file == null){
				mHandler.sendEmptyMessage(1008);
				return;
			}
			if(file.exists()){
				intentShowAttachment(file);
			}else{
				CustomProgressDialog.showProgressDialog(ActivityDoWorkDetail.this, "正在下载");
				NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData, this, attachmentsEntity));
			}
		}
	}
	/**
	 * 附件在OASystem目录下的本地文件，不在该目录内时返回null
	 * */
	private File getAttachmentFile(String title){
		// Example: a title of "../x.pdf" resolves outside the folder and gives null; the trailing
		// separator also stops a sibling folder whose name starts with OASystem from matching.
		String dirPath = Environment.getExternalStorageDirectory().getPath()+"/"+"OASystem";
		File file = new File(dirPath+"/"+title);
		try {
			String base = new File(dirPath).getCanonicalPath() + File.separator;
			if(file.getCanonicalPath().startsWith(base)){
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 查看附件
	 * */
	private void intentShowAttachment(File file){
		// Posts 1009 so the download progress dialog closes on the main thread.
		mHandler.sendEmptyMessage(1009);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The viewer is chosen by the MIME type NetWorkDownload derives from the file; NEW_TASK
		// lets it start as a separate task.
		String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file),type);
		startActivity(intent);
	}
}
