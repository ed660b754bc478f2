/*
 * Shows the detail of one document, named by the "fileId" intent extra, and opens its attachments.
 * initData queues a ContentInfoBriefing Msg; onMsg fetches the server's XML, parses it into
 * periodicalInfoDetailEntity and arrayAttachmentsEntities, and posts a code to mHandler, which
 * adds the row labels and refreshes the adapter. Tapping an attachment reaches onDownload, which
 * opens a cached copy under the external storage "OASystem" folder or queues a downLoadData Msg.
 * That Msg fetches JSON holding the file as Base64, writes it to disk and hands it to a viewer.
 * Handler codes 1008 and 1009 close the progress dialog that both paths open.
 */
package com.calretor.oasystem.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterPeriodicalInfoDetail;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.PeriodicalInfoDetailEntity;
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

public class ActivityPeriodicalInfoDetail extends ActivityBase implements DownloadInterface, NetgCallback
{
	private NavigationLayout navigationLayout;                       //自定义navigation
	private ListView lvPeriodicalInfoDetail;                         //listView
	private MediatorUser mediatorUser;                               //中介者获取数据
	private PeriodicalInfoDetailEntity periodicalInfoDetailEntity;	 //实体对象
	private ArrayList<String> arrayTitle;                            //title角标
	private ArrayList<AttachmentsEntity> arrayAttachmentsEntities;   //附件实体对象集合
	private AdapterPeriodicalInfoDetail adapterPeriodicalInfoDetail; //适配器
	private OAUserInfoManager userInfo;								 //用户信息
	/**
	 * Set once in initVariable from the "fileId" extra; used as the query key and passed on to the
	 * read-history screen.
	 */
	private String fildId;                                           //文件当前id
	private String urlPath; 
	private String fileName;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_periodicalinfo_detail);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void initVariable()
	{
		// The entity and label list built here are passed to the adapter, and the parser and
		// reloadData fill them later rather than replacing them.
		userInfo = OAUserInfoManager.getInstance(this);    
		mediatorUser = new MediatorUser();
		fildId = getIntent().getStringExtra("fileId");
		arrayTitle = new ArrayList<String>();				   
		arrayAttachmentsEntities = new ArrayList<AttachmentsEntity>();
		periodicalInfoDetailEntity = new PeriodicalInfoDetailEntity();
		adapterPeriodicalInfoDetail = new AdapterPeriodicalInfoDetail(this,arrayTitle,periodicalInfoDetailEntity,this);
	}
	@Override
	protected void initView()
	{
		navigationLayout = (NavigationLayout)findViewById(R.id.navLayout); //标题控件赋值
		lvPeriodicalInfoDetail = (ListView)findViewById(R.id.lvPeriodicalInfoDetail);
		lvPeriodicalInfoDetail.setAdapter(adapterPeriodicalInfoDetail);
		// This loading dialog stays up until the detail is shown or fails to load.
		CustomProgressDialog.showProgressDialog(this,"正在加载...");       //进度框
	}
	@Override
	protected void initData()
	{
		// The fetch does not run here: the Msg is queued, and the processor calls back into onMsg
		// with CoreMsg.ContentInfoBriefing.
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ContentInfoBriefing,this));
	}
	@Override
	protected void setViewClick()
	{
		// Both buttons report to this activity's onClick, which tells them apart by view id.
		navigationLayout.getBtn_left().setOnClickListener(this); //左按钮
		navigationLayout.getBtn_right().setOnClickListener(this);
	}
	@Override
	protected void setNav()
	{
		navigationLayout.getTv_title().setText("详情");   //titel名称
		navigationLayout.getBtn_right().setText("阅读记录");
	}

	@Override
	public void onMsg(Msg msg)
	{
		  // Every path in each branch ends by posting a code to mHandler or opening a file, so the
		  // progress dialog is always closed.
		  switch (msg.getCoreMsg())
	      {
	          //通告详细信息
	          case ContentInfoBriefing:
	          {
	               // Without a file id nothing is requested, and 1009 only hides the dialog, so
	               // the list stays empty.
	               if(fildId!=null)
	               {
	            	    Map<String, String> mapTemp_2 = new LinkedHashMap<String, String>();
	            	    mapTemp_2.put("unId", fildId);
	            	    // The user name from OAUserInfoManager is sent as "userId".
	            	    mapTemp_2.put("userId",userInfo.getUserName());
	            	    Object object = mediatorUser.getOaOffice("http://oa-server.example:8080/AndroidOA/jh/exchgeneral",
	           	   		"contentInfoBriefing",mapTemp_2);
	            	    if(object!=null)
	            	    {
	           	        try
						{
							parsePeriodcalInfoDetailData(object.toString());
							// Code 0 reaches the handler's default branch, which calls reloadData.
							mHandler.sendEmptyMessage(0);
						}
						catch (XmlPullParserException e) 
						{
							e.printStackTrace();
							mHandler.sendEmptyMessage(1009);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
							mHandler.sendEmptyMessage(1009);
						}
	            	    }
	            	    else
	            	    {
	            	    	mHandler.sendEmptyMessage(1009);
	            	    }
	               }
	               else
	               {
	            	    mHandler.sendEmptyMessage(1009);
	               }
	               break;
	          }
	          case downLoadData:
	          {
	        	  // The entity comes from the Msg built in onDownload, so its title, name and path
	        	  // were filled by the XML parser.
	        	  AttachmentsEntity attachmentsEntity = msg.getAttachmentsEntity();
	       	   	  Map<String, String> mapTemp_2 = new LinkedHashMap<String, String>();
	       	   	  mapTemp_2.put("unid",attachmentsEntity.getAttachmentsURL());
	       	   	  mapTemp_2.put("enclousure",attachmentsEntity.getAttachmentsDownName());
	       	   	  Object object = mediatorUser.getOaOffice("http://oa-server.example:8080/AndroidOA/jh/enclosure",
	       	   			"getEnclousure",mapTemp_2);
	       	   	  if(object!=null)
	       	   	  {
	       	   		  // The server answers "-1044" when the file is missing; code 1008 closes the
	       	   		  // dialog and shows a "file does not exist" toast.
	       	   		  if(object.toString().equals("-1044"))
	       	   		  {
	       	   			  mHandler.sendEmptyMessage(1008);
	       	   		  }
	       	   		  else
	       	   		  {
	       	   			  try 
	       	   			  {
	       	   				  // Only the first element of the "data" array is read; its
	       	   				  // "binaryStream" field holds the file as Base64 text.
	       	   				  JSONObject jsonObject = new JSONObject(object.toString());      
	       	   				  JSONArray arrayArray = jsonObject.getJSONArray("data");
	       	   				  JSONObject jsonObject2 = arrayArray.getJSONObject(0);
	       	   				  String blobValues  = jsonObject2.getString("binaryStream");
	       	   				  String filePath = Environment.getExternalStorageDirectory().getPath()+"/OASystem/";
	       	   				  // Runs the same directory check as onDownload; a rejected name
	       	   				  // raises IOException, so the outer catch sends 1009 and nothing is
	       	   				  // written.
	       	   				  File file = resolveAttachmentFile(filePath, attachmentsEntity.getAttachmentsTitle());
	       	   				  if(file == null)
	       	   				  {
	       	   					  throw new IOException("invalid attachment name: " + attachmentsEntity.getAttachmentsTitle());
	       	   				  }
	       	   				  // If the file appeared since onDownload checked, it is opened as it
	       	   				  // is and not written again.
	       	   				  if(!file.exists())
	       	   				  {
	       	   					  byte[] Files=Base64.decode(blobValues.toCharArray()); 
	       	   					  // Creates the OASystem folder on first use, since
	       	   					  // FileOutputStream fails when the parent does not exist.
	       	   					  file.getParentFile().mkdirs();
	       	   					  FileOutputStream out = new FileOutputStream(file);
	       	   					  try
	       	   					  {
	       	   						  out.write(Files);
	       	   					  }
	       	   					  catch (IOException e)
	       	   					  {
	       	   						  // A failed write leaves a partial file, which is deleted so
	       	   						  // a later onDownload does not find it and open it as cached.
	       	   						  file.delete();
	       	   						  throw e;
	       	   					  }
	       	   					  finally
	       	   					  {
	       	   						  out.close();
	       	   					  }
	       	   				  }
	       	   				  // Also reached when the file already exists; intentShowAttachment
	       	   				  // closes the dialog itself.
	       	   				  intentShowAttachment(file);
	       	   			  } 
	       	   			catch (Exception e) 
	       	   			  {
	       	   				e.printStackTrace();
	       	   				mHandler.sendEmptyMessage(1009);
	       	   			  }
	       	   		  }
	       	   	  }
	       	   	  else
	       	   	  {
	       	   		  mHandler.sendEmptyMessage(1009);
	       	   	  }
	       	   	
	       	      
	       	   	break;
	       	  }
	      }
	}
	  //handler刷新ui
	  private Handler mHandler = new Handler()
	   {

			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				// 1008 hides the progress dialog and shows the missing-file toast; 1009 hides the
				// dialog. Every other code, including the 0 sent after parsing, rebuilds the list.
				if(1008==msg.what)
				{
					CustomProgressDialog.hideProgressDialog();
					CustomToast.getInstant(ActivityPeriodicalInfoDetail.this).showToast("文件不存在");
				}else if(msg.what==1009)
				{
					CustomProgressDialog.hideProgressDialog();
				}else
				{
					reloadData();
				}
			}
		};
	/**
	 * Each call appends five labels in a fixed order, so a second call in the same session would
	 * list every row twice.
	 */
	private void reloadData()
	{
		arrayTitle.add("文件分类:"); //分类
		arrayTitle.add("收文标题:"); //标题
		arrayTitle.add("创建时间:"); //创建时间(截止时间)                                         
		arrayTitle.add("文件内容:"); //文件内容
		arrayTitle.add("附件");    //附件
		CustomProgressDialog.hideProgressDialog();
		adapterPeriodicalInfoDetail.notifyDataSetChanged();		// 刷新adapter
	}
	//解析通告详细信息数据
	private void parsePeriodcalInfoDetailData(String result) throws XmlPullParserException, IOException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// 设置xml解析的数据源
		parser.setInput(new StringReader(result));
		// Holds the attachment that is open: created on the "附件" start tag and added to the list
		// on its end tag.
		AttachmentsEntity entity = null;
		// 要解析的数据类型
		int type = parser.getEventType();
		// 当不是文档结束时
		while (type != parser.END_DOCUMENT)
		{
			switch (type)
			{
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					System.out.println(tagName);
					if(null!=tagName 
					   && !tagName.endsWith("数据要素"))
					{
						// Matched with endsWith, so any tag whose name ends in "category" fills
						// the category, not only an exact "category".
						if(tagName.endsWith("category"))
					    {
						   // nextText leaves the parser on the element's end tag, and
						   // parser.next() then moves past it, so the END_TAG case never sees the
						   // ends of text elements. Only "附件" and "数据", read without nextText,
						   // reach that branch.
						   periodicalInfoDetailEntity.setCategory(parser.nextText());
					    }else if(tagName.equals("overDate"))
						{
						   periodicalInfoDetailEntity.setOverDate(parser.nextText());
						}else if(tagName.equals("body"))
						{
						   periodicalInfoDetailEntity.setBody(parser.nextText());
						}else if(tagName.equals("Subject"))                 //文件标题
						{
						   periodicalInfoDetailEntity.setTitle(parser.nextText());
						}else if(tagName.equals("附件"))				    //添加对象
						{
							entity = new AttachmentsEntity();
						}else if(tagName.equals("显示名称"))
						{
							// Expects these three tags to sit inside an "附件" element; before the
							// first one, entity is still null.
							entity.setAttachmentsTitle(parser.nextText());
						}else if(tagName.equals("名称"))
						{
							entity.setAttachmentsDownName(parser.nextText());
						}else if(tagName.equals("路径"))
						{
							entity.setAttachmentsURL(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("附件"))
					{
						arrayAttachmentsEntities.add(entity);
					}else if(parser.getName().equals("数据"))
					{
						// The attachment list is set on the entity only when the closing "数据" tag
						// is reached; until then getArrayAttachments returns whatever the entity
						// held before.
						periodicalInfoDetailEntity.setArrayAttachments(arrayAttachmentsEntities);
					}
					break;
			}
			// 继续往下读取标签类型
			type = parser.next();
		}
	}
	   //下载附件逻辑
	    @Override
	    public void onDownload(int position)
	    {
	    	 // position indexes the list built by the parser, in document order.
	    	 AttachmentsEntity attachmentsEntity = periodicalInfoDetailEntity.getArrayAttachments().get(position);
	    	 if(null!=attachmentsEntity)
	    	 {
	    		 String filePath = Environment.getExternalStorageDirectory().getPath()+"/OASystem/";
	    		 File file = resolveAttachmentFile(filePath, attachmentsEntity.getAttachmentsTitle());
	    		 if(file == null)
	    		 {
	    			 // A name that resolves outside the folder is ignored without any message.
	    			 return;
	    		 }
	    		 if(file.exists())
	    		 {
	    			intentShowAttachment(file);
	    		 }
	    		 else
	    		 {
	    			 // The dialog shown here is closed by code 1008 or 1009, or when
	    			 // intentShowAttachment runs.
	    			 CustomProgressDialog.showProgressDialog(this,"正在下载");
	    			 NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.downLoadData,this,attachmentsEntity));
	    		 }
	    	 }
	    }
	    //附件本地路径,限定在附件目录内
	    private File resolveAttachmentFile(String filePath, String name)
	    {
	    	try
	    	{
	    		File base = new File(filePath);
	    		File file = new File(filePath + name);
	    		// The separator is added so that a sibling such as "/OASystem2/x" does not pass
	    		// the prefix test for "/OASystem". A title such as "../a.txt" becomes a canonical
	    		// path one level up, fails the test and gives null.
	    		String basePath = base.getCanonicalPath() + File.separator;
	    		if(!file.getCanonicalPath().startsWith(basePath))
	    		{
	    			return null;
	    		}
	    		return file;
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		return null;
	    	}
	    }
	    //意图打开附件
	    private void intentShowAttachment(File file)
	    {
	    	// Sends 1009 first so the dialog closes even when no app can open the file.
	    	mHandler.sendEmptyMessage(1009);
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		// NEW_TASK lets the viewer start in its own task.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// The MIME type is worked out from the file, and ACTION_VIEW picks a matching app.
    		String type =NetWorkDownload.getNetWorkDownload().getMIMEType(file);// 获取文件file的MediaType
    		intent.setDataAndType(Uri.fromFile(file), type);// 设置intent的data和Type属性。
    		startActivity(intent);// 自动匹配应用程序
	    }
	//下载条升级观察者
		private BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
					// The status is read from NetWorkDownload's query, not from the broadcast's
					// extras.
					int status = NetWorkDownload.getNetWorkDownload()
							.queryDownloadStatus(ActivityPeriodicalInfoDetail.this);
					switch (status) 
					{

					case DownloadManager.STATUS_PAUSED:
						Log.v("down", "STATUS_PAUSED");
					case DownloadManager.STATUS_PENDING:
						Log.v("down", "STATUS_PENDING");
					case DownloadManager.STATUS_RUNNING:
						Log.v("down", "STATUS_RUNNING");
						break;
					case DownloadManager.STATUS_SUCCESSFUL:
 						Log.v("down", "下载完成");
						CustomToast.getInstant(ActivityPeriodicalInfoDetail.this).showToast("下载成功点击通知打开");
						CustomProgressDialog.hideProgressDialog();
						break;
					case DownloadManager.STATUS_FAILED:
    					// On failure, urlPath, when set, is opened with ACTION_VIEW as another way
    					// to reach the file.
    					if (urlPath != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(Intent.ACTION_VIEW);
							Uri content_uri = Uri.parse(urlPath);
							intent2.setData(content_uri);
							startActivity(intent2);
						}
    					CustomProgressDialog.hideProgressDialog();
						Log.v("down", "STATUS_FAILED");
						break;
					}
				
			}
		};
	@Override
	//点击按钮处理事件
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.btn_left:				
					// The exit animation is set right after finish so it applies to this screen
					// closing.
					finish();									// 直接结束当前页面
					overridePendingTransition(R.anim.out,R.anim.out_in);
				break;
			case R.id.btn_right:
			{
				 Intent intent = new Intent(this, ActivityReadHistory.class);
		         // The read-history screen receives the same id used to load this detail.
		         intent.putExtra(IntentNameManger.fileId, fildId);		   
	             startActivity(intent);
	             overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
				break;
			}
		}
	}
}
