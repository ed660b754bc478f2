/*
 * Loads an organisation tree for the current user as XML and shows its top-level entries in a
 * list. initData shows a progress dialog and queues a Msg; onMsg fetches the XML, parses it with
 * parseNameListData into three flat lists, and posts message 0 so the handler can hide the dialog
 * and attach AdapterCompany. Tapping a top-level entry marks it open and passes it to matchData,
 * which collects its sub-departments into filterName and attaches each one's people, also
 * recording them in childMap by department uid.
 */
package com.calretor.oasystem.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterCompany;
import com.calretor.oasystem.entity.NameListEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivitySendEmailPerson extends ActivityBase{
	
	private NavigationLayout navigationLayout;
	private ExpandableListView eLvNameList;		//列表
	private OAUserInfoManager userInfo;				//用户信息
	private MediatorUser mediatorUser;
	private ListView lvSendMail;
	
	private AdapterCompany adapterCompany;
	
	private NameListEntity titleName;
	/**
	 * Top-level entries from Parent elements; the list rows come from here, so list positions
	 * index into it.
	 */
	private ArrayList<NameListEntity> arrayCompany;
	/**
	 * Sub-departments from PNode elements; pid links each to a top-level uid.
	 */
	private ArrayList<NameListEntity> arrayName;
	/**
	 * People from Person elements; their uid holds the pid attribute, the uid of the department
	 * they belong to.
	 */
	private ArrayList<NameListEntity> arrayChildName;
	/**
	 * Department uid to its people, filled by matchData.
	 */
	private Map<String, List<NameListEntity>> childMap;
	private ArrayList<NameListEntity> filterName;
	private ArrayList<NameListEntity> filterChildName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_send_email);
		super.onCreate(savedInstanceState);
	}
	
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Hides the dialog whatever the outcome; the adapter is only set when parsing produced
			// at least one top-level entry.
			CustomProgressDialog.hideProgressDialog();
			if(arrayCompany!=null&&arrayCompany.size()>0){
				adapterCompany=new AdapterCompany(ActivitySendEmailPerson.this,arrayCompany);
				lvSendMail.setAdapter(adapterCompany);
			}
			
			
		}
	};

	@Override
	public void onMsg(Msg msg) {
		
		Map<String, String> mapMsg=new LinkedHashMap<String, String>();
		mapMsg.put("userId", userInfo.getUserName());
		
		// A null reply skips parsing, and message 0 is still posted, so the dialog closes with an
		// empty list.
		Object object=mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmail","returnTree", mapMsg);
		
		try {
			if(object!=null){
				parseNameListData(object.toString());
			}
			mHandler.sendEmptyMessage(0);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(0);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void initVariable() {
		
		userInfo=OAUserInfoManager.getInstance(this);
		mediatorUser=new MediatorUser();
		arrayCompany=new ArrayList<NameListEntity>();
		arrayName=new ArrayList<NameListEntity>();
		arrayChildName=new ArrayList<NameListEntity>();
		filterName=new ArrayList<NameListEntity>();
		childMap=new LinkedHashMap<String, List<NameListEntity>>();
	}

	@Override
	protected void initView() {
		
		navigationLayout=(NavigationLayout) findViewById(R.id.navLayout);
		lvSendMail=(ListView) findViewById(R.id.lvSendMail);
	}

	@Override
	protected void initData() {
		
		CustomProgressDialog.showProgressDialog(this,"正在加载...");
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ContentInfoBriefing,this));
	}

	@Override
	protected void setViewClick() {
				
		lvSendMail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				NameListEntity tempNameListEntity=arrayCompany.get(position);
				tempNameListEntity.setOpen(true);
				matchData(tempNameListEntity);
			}
		});
		
		//返回按钮
		navigationLayout.getBtn_left().setOnClickListener(this);
	}

	@Override
	protected void setNav() {

	}

	/**
	 * Objects are created on a start tag from its attributes and added to their list on the
	 * matching end tag; self-closing tags produce both events. Results are appended, so a second
	 * call adds to the lists filled earlier.
	 */
	private void parseNameListData(String xml)throws XmlPullParserException, IOException{
		
		XmlPullParserFactory factory=XmlPullParserFactory.newInstance();		
		XmlPullParser parser=factory.newPullParser();
		NameListEntity nameListEntity=null;
		NameListEntity childName=null;
		parser.setInput(new StringReader(xml));
		int eventType=parser.getEventType();
		
		while(eventType!=XmlPullParser.END_DOCUMENT){
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String nodeText=parser.getName();
				System.out.println(nodeText);
				if(nodeText==null){
					break;
				}else if(nodeText.endsWith("ParentNode")){
					break;
				}else if(nodeText.endsWith("Parent")){
					titleName=new NameListEntity();
					titleName.setUid(parser.getAttributeValue("", "uid"));
					titleName.setValue(parser.getAttributeValue("","value"));
				}else if(nodeText.equals("PartNode")){		//根部门
					break;
				}else if(nodeText.equals("PNode")){			//子部门
					nameListEntity=new NameListEntity();
					nameListEntity.setPid(parser.getAttributeValue("", "pid"));
					nameListEntity.setUid(parser.getAttributeValue("", "uid"));
					nameListEntity.setValue(parser.getAttributeValue("", "value"));
				}else if(nodeText.equals("PersonNode")){
					break;
				}else if(nodeText.equals("Person")){		//人物
					childName=new NameListEntity();
					// The person's uid takes the pid attribute, so for <Person pid="d1" .../> the
					// uid is d1, which matchData compares against department uids.
					childName.setUid(parser.getAttributeValue("", "pid"));
					childName.setValue(parser.getAttributeValue("","value"));
				}else if(nodeText.equals("")){
					break;
				}
				break;
				
			case XmlPullParser.END_TAG:
				if(parser.getName().equals("PNode")){
					arrayName.add(nameListEntity);
				}else if(parser.getName().equals("Person")){
					arrayChildName.add(childName);
				}else if(parser.getName().equals("Parent")){
					// Only an end tag named exactly Parent adds the current top-level entry.
					arrayCompany.add(titleName);
				}
				break;
			}
			eventType=parser.next();			
		}
	}
	
	/**
	 * For a top-level entry with uid c1, every department with pid c1 goes into filterName and
	 * gets the people whose uid equals that department's uid.
	 */
	private void matchData(NameListEntity company){
		
		// Cleared and rebuilt on each tap, so it only holds the departments of the entry tapped
		// last.
		filterName.clear();
		String uid=company.getUid();
		for(NameListEntity name:arrayName){
			if(uid.equals(name.getPid())){
				filterName.add(name);
				// Each department gets a fresh list, so tapping the same entry again does not add
				// its people twice.
				name.setSubArray(new ArrayList<NameListEntity>());
				for(NameListEntity childName:arrayChildName){
					if(name.getUid().equals(childName.getUid())){
						if(name.getSubArray()==null){
							name.setSubArray(new ArrayList<NameListEntity>());
						}
						if(name!=null){
							name.getSubArray().add(childName);
						}
					}
					// Written inside the people loop, so a department gets a childMap entry only
					// when at least one person was parsed.
					childMap.put(name.getUid(), name.getSubArray());
				}
			}
		}
	}
}
