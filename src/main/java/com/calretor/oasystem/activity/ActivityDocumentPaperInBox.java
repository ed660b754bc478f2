/*
 * Shows one document's detail screen: it fetches the document as XML by the identifier passed in
 * the intent, parses labelled fields and attachments into lists the adapter shows, lets the user
 * send an opinion, and downloads or opens attachments. Network work is queued through
 * NetworkProcessor as Msg objects and returns in onMsg, which calls the service through
 * MediatorUser and reports to mHandler with codes: 1000 for loaded detail, 1003 for a send result,
 * 1008 for a missing file and 1009 to only close the progress dialog. The adapter shares
 * arrayEntityKeyValue and arrayAttchments with the parser, so a parse fills them and
 * notifyDataSetChanged shows them. Attachments are saved under an OASystem folder on external
 * storage, and a file already there is opened without a download.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import java.io.OutputStream;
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
 * Implements DownloadInterface so the adapter, which receives this activity, can call onDownload
 * with a row position, and NetgCallback so queued requests come back to onMsg.
 */
public class ActivityDocumentPaperInBox extends ActivityBase implements
		DownloadInterface,NetgCallback {

	private NavigationLayout navigationLayout;
	private boolean isDoWork;
	private ListView lvDoWorkDetail;
	private EditText etSignin;
	private AlertDialog.Builder builder;
	private AlertDialog alertDialog;
	private Button btnInput,btnPerson,btnReadRecord;
	private MediatorUser mediatorUser;
	//用于显示数据
	private ArrayList<String> arrayData;
	private ArrayList<String> arrayContent;
	//文件类
	private DoWorkDetailEntity doWorkDetail;
	// 附件
	private ArrayList<AttachmentsEntity> arrayAttchments;
	private ArrayList<DepartmentEntity> arrayDepartment;
	private ArrayList<EntityKeyValue> arrayEntityKeyValue;
	private DoWorkNewDetailEntity doWorkNewDetailEntity;
	private AdapterDoWorkDetail adapterDoWork;
	// 回调用数据
	private String fildId;
	private String detailFildId;
	private int type;
	/**
	 * True when the intent lacks the extra; it decides which buttons initView shows and whether
	 * the reply button may appear after loading.
	 */
	private boolean inFile;
	// 附件下载路径
	private String urlPath;
	//意见
	private EntityKeyValue opinionKeyValue;
	private String opinionValue; 

	private OAUserInfoManager userInfo;

	// 下载状态广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The status comes from NetWorkDownload's own query, not from the broadcast intent's
			// extras.
			int status = NetWorkDownload.getNetWorkDownload().queryDownloadStatus(ActivityDocumentPaperInBox.this);
			switch (status) {
			// Paused and pending have no break, so a paused download logs all three labels and a
			// pending one logs two before the break under running.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v("down", "下载完成");
				CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("下载成功点击通知打开");
				CustomProgressDialog.hideProgressDialog();
				break;
			case DownloadManager.STATUS_FAILED:
				// 下载失败时用浏览器打开附件地址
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
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate runs, so it is already in place when the base
		// class executes.
		setContentView(R.layout.activity_docment);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initVariable() {
		userInfo = OAUserInfoManager.getInstance(this);

		mediatorUser = new MediatorUser();
		arrayData  = new ArrayList<String>(20);
		arrayContent = new ArrayList<String>(20);
		doWorkDetail = new DoWorkDetailEntity();
		arrayAttchments = new ArrayList<AttachmentsEntity>();
		arrayDepartment = new ArrayList<DepartmentEntity>();
		arrayEntityKeyValue = new ArrayList<EntityKeyValue>();
		adapterDoWork = new AdapterDoWorkDetail(this, arrayEntityKeyValue,arrayAttchments,this);
		doWorkNewDetailEntity = new DoWorkNewDetailEntity();
		// Defaults to 1 when the caller sets no type extra.
		type = getIntent().getIntExtra(IntentNameManger.type, 1);
		inFile = getIntent().getBooleanExtra("inFile", true);
		
		
	}

	@Override
	protected void initView() {
		lvDoWorkDetail =(ListView) findViewById(R.id.lvDoWorkDetail);
		lvDoWorkDetail.setAdapter(adapterDoWork);
		// Kept invisible until the handler gets code 1000 after a parse, so an empty list is not
		// shown while loading.
		lvDoWorkDetail.setVisibility(View.INVISIBLE);
		navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);

		isDoWork = getIntent().getBooleanExtra("doWork", false);
		btnInput = (Button) findViewById(R.id.btnInput);
		btnPerson = (Button) findViewById(R.id.btnPerson);
		btnReadRecord =(Button) findViewById(R.id.btnReadRecord);
		btnReadRecord.setOnClickListener(this);
		
		// Inside a file the read-record and person buttons hide, and the input button keeps its
		// layout visibility until the loaded data allows replies; outside a file only the
		// read-record button stays.
		if(inFile){
			btnReadRecord.setVisibility(View.GONE);//查看传阅记录
			btnPerson.setVisibility(View.GONE);
		}else{
			btnReadRecord.setVisibility(View.VISIBLE);
			btnInput.setVisibility(View.GONE);
			btnPerson.setVisibility(View.GONE);
		}
		
		

	}

	@Override
	protected void initData() {
		
		CustomProgressDialog.showProgressDialog(this, "正在加载...");
		// If the extra is missing, fildId stays null and the DoWork case sends no request.
		fildId = getIntent().getStringExtra("identification");//只传过来了一个唯一标示
		// The progress dialog shown above is closed by mHandler once the DoWork case reports back.
		NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.DoWork, this));

	}
	
	@Override
	protected void setViewClick() {
		navigationLayout.getBtn_left().setOnClickListener(this);
		navigationLayout.getBtn_right().setOnClickListener(this);
		btnInput.setOnClickListener(this);
	}
	
	@Override
	protected void setNav() {
		navigationLayout.getTv_title().setText("详情");
		navigationLayout.getBtn_right().setText("流转历史");

	}
	
	//Handler 处理UI反馈
			private Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// 关闭网络链接提示框
					CustomProgressDialog.hideProgressDialog();
					// Code 1000 arrives after parseDoWorkDetailData has filled the lists the
					// adapter already holds, so notifying is enough to show the rows.
					if (msg.what == 1000) {
						lvDoWorkDetail.setVisibility(View.VISIBLE);
						adapterDoWork.notifyDataSetChanged();
						//是否有意见
						for (EntityKeyValue keyValue : arrayEntityKeyValue) {
							// Within a file the input button appears if any row has tag replay and
							// value 是, and no later row hides it again; outside a file each row
							// sets it gone.
							if(inFile){
								if(keyValue.getTagName().equals("replay")&&keyValue.getValue().equals("是")){
									btnInput.setVisibility(View.VISIBLE);
								}
							}else{
								btnInput.setVisibility(View.GONE);
							}
						}
						

					}  
					else if (msg.what == 1002) {	// 保存成功
						CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("保存成功");
					} 
					else if (msg.what == 1003) {	// 发送结果
						// msg.obj is either the text of the reply's msg element or the marker 1044
						// set on failure; only an exact 1044 shows the error toast, and any other
						// text counts as sent.
						if(msg.obj.equals("1044")){
							CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("服务器错误");
						}else{
							CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("发送成功");
						}
						
					} 
					else if (msg.what == 1008) {	// 文件不存在

						CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("文件不存在");

					}
					else if(msg.what == 1009){
				
						CustomProgressDialog.hideProgressDialog();
					}
					
					
				};
			};
			
			
			/*
			 * 网络请求回调
			 */
			@Override
			public void onMsg(Msg msg) {
				/**
				 * 正文信息
				 */
				Object object;
				Map<String, String> map;
				switch (msg.getCoreMsg()) {//根据消息的类型获取网络数据
				case DoWork://正文接口
					//判断信息ID,不为null进行查询
					if (fildId != null) {
						map = new LinkedHashMap<String, String>();
						map.put("unid", fildId);
						map.put("userId", userInfo.getUserName());
						object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchangeSubstance", "contentExhcange", map);
						// A null result from the call leads to code 1009, which only closes the
						// dialog.
						if (object == null) {
							mHandler.sendEmptyMessage(1009);
							break;
						}
						final String xml = object.toString();
						// Parsing runs on the UI thread because it appends to the lists the
						// adapter reads.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
						try {
							parseDoWorkDetailData(xml);//解析网络返回数据
							Log.i("doWorkDetail:", xml);
							// dispatchMessage runs handleMessage at once on this thread instead of
							// queuing it, so the list becomes visible right after the parse.
							mHandler.dispatchMessage(mHandler.obtainMessage(1000));
						} catch (XmlPullParserException e) {
							e.printStackTrace();
							CustomProgressDialog.hideProgressDialog();
						} catch (IOException e) {
							e.printStackTrace();
							CustomProgressDialog.hideProgressDialog();
						}
							}
						});
					}
					break;
				case SetSubmitMeeting://发送意见，获取发送后的返回值
					map = new LinkedHashMap<String, String>();
					// unId and sName carry the document identifier and the current user's name.
					map.put("unId", fildId);
					map.put("sName", userInfo.getUserName());
					//自定义xml
					map.put("famxml", getfamXmlParams(msg.getUrl()));
					object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/exchexchange", "setSaveBumph", map);
					Log.i("提交:", String.valueOf(object));
					if (object != null) {
						try {
							// parseSendData posts code 1003 itself when the reply holds a tag
							// ending in msg.
							parseSendData(object.toString());
						} catch (XmlPullParserException e) {

							e.printStackTrace();
							// Every failure path reports the fixed marker 1044, so the handler
							// shows the server-error toast.
							mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
						} catch (IOException e) {

							e.printStackTrace();
							mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
						}

					} else {
						mHandler.sendMessage(mHandler.obtainMessage(1003, "1044"));
					}

					break;
				case downLoadData:
					final AttachmentsEntity entity1 = msg.getAttachmentsEntity();
					map = new LinkedHashMap<String, String>();
					// The attachment's URL field is sent as unid and its download name as
					// enclousure.
					map.put("unid", entity1.getAttachmentsURL());
					map.put("enclousure", entity1.getAttachmentsDownName());
					object = mediatorUser.getOaOffice("http://203.0.113.10:8080/AndroidOA/jh/enclosure", "getEnclousure", map);
					if (object != null) {
						// The service answers -1044 for a file it cannot find, reported to the
						// handler as code 1008.
						if (object.toString().equals("-1044")) {
							mHandler.sendEmptyMessage(1008);
						} else {
							JSONObject obj;
							try {
								obj = new JSONObject(object.toString());
								// 数据实体
								JSONArray array = obj.getJSONArray("data");
								// 文件内容以 Base64 存在 binaryStream 中，数据为空时抛出异常
								JSONObject jsonObject = array.getJSONObject(0);
								String data = jsonObject.getString("binaryStream");
								// The local name is the display title, so two attachments with the
								// same title share one file.
								String path = Environment.getExternalStorageDirectory().getPath()
										+ "/OASystem/" + entity1.getAttachmentsTitle();
								File file = new File(path);
								// A title such as ../x resolves outside the folder, fails this
								// check and lands in the catch below, which shows the failure
								// toast.
								if (!isInAttachmentFolder(file)) {
									throw new IOException("invalid attachment name");
								}
								// An existing file is reused as it is; the Base64 payload is
								// decoded only when nothing is there yet.
								if (!file.exists()) {
									byte[] fileByte = Base64.decode(data.toCharArray());
									// 写出文件
									file.getParentFile().mkdirs();
									OutputStream os = new FileOutputStream(file);
									try {
										os.write(fileByte);
									} catch (IOException e) {
										// A failed write deletes the partial file so a later
										// attempt does not find and open it; the finally block
										// still closes the stream.
										file.delete();
										throw e;
									} finally {
										os.close();
									}
								}
								intentShowAttachment(file);
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CustomProgressDialog.hideProgressDialog();
										CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("下载失败");
									}
								});
							}
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CustomProgressDialog.hideProgressDialog();
								CustomToast.getInstant(ActivityDocumentPaperInBox.this).showToast("下载失败");
							}
						});
					}
					break;

				default:
					break;
				}
			}
			/**
			 * 附件文件是否位于附件目录内
			 */
			private boolean isInAttachmentFolder(File file) throws IOException {
				// Canonical paths resolve .. parts and symbolic links, so the comparison uses the
				// real location.
				String base = new File(Environment.getExternalStorageDirectory().getPath()
						+ "/OASystem").getCanonicalPath();
				// The separator is appended so a sibling such as OASystemX does not pass as inside
				// OASystem, and the folder itself does not count as a file in it.
				return file.getCanonicalPath().startsWith(base + File.separator);
			}

			/**
			 * 自定义xml：交换/数据/数据要素/意见
			 */
			private String getfamXmlParams(String content){
				StringBuffer buffer = new StringBuffer();
				buffer.append("<?xml version='1.0' encoding='utf-8'?><交换 xmlns="+"'ns.example/data'" + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
						+ "<数据><数据要素>");
				// htmlEncode escapes markup characters, so an opinion like a<b becomes a&lt;b and
				// cannot close the element early.
				buffer.append("<意见>"+TextUtils.htmlEncode(content)+"</意见>");
				buffer.append("</数据要素></数据></交换>");
				return  buffer.toString();
			}
			
			
			/**
			 * Walks the reply to a sent opinion: a tag ending in msg posts its text as code 1003,
			 * and each tag ending in 环节 adds a DepartmentEntity to arrayDepartment; names ending
			 * in info or 标识 match but do nothing, and suffix matching lets prefixed names match
			 * too.
			 */
			private void parseSendData(String xml) throws XmlPullParserException, IOException {

				//创建一个xmlpull解析工厂
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				//使用工厂创建一个解析器
				XmlPullParser parser = factory.newPullParser();
				//将解析的内容设置到解析器中
				parser.setInput(new StringReader(xml));
				//第一次获取解析器事件
				int type = parser.getEventType();
				//没到文档末尾就继续解析
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						System.out.println(name);
						if (name != null) {
							if (name.endsWith("info")) {

							} else if (name.endsWith("msg")) {
								Message msg = new Message();
								msg.what = 1003;
								msg.obj = parser.nextText()+"";
								// Several msg tags would post several 1003 messages, each with its
								// own toast.
								mHandler.sendMessage(msg);
							} else if (name.endsWith("标识")) {

							} else if (name.endsWith("环节")) {
								DepartmentEntity departmentEntity = new DepartmentEntity();
								departmentEntity.setFileid(fildId);
								// The first attribute becomes the department, so each 环节 tag needs
								// at least one attribute.
								departmentEntity.setDepartment(parser.getAttributeValue(0));
								departmentEntity.setDepartmentValue(parser.nextText());
								arrayDepartment.add(departmentEntity);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						String endName = parser.getName();
						if (endName.equals("环节")) {
						}

						break;
					}
					//获取下一个解析器事件
					type = parser.next();
				}
			}
			

			// 解析正文详情
			private void parseDoWorkDetailData(String xml) throws XmlPullParserException, IOException {

				//创建一个xmlpull解析工厂
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				//使用工厂创建一个解析器
				XmlPullParser parser = factory.newPullParser();
				//将解析的内容设置到解析器中
				parser.setInput(new StringReader(xml));
				//第一次获取解析器事件
				int type = parser.getEventType();
				// Holds the attachment being read between its 附件 start and end tags; 显示名称, 名称 and
				// 路径 fill it, so they must appear inside a 附件 element.
				AttachmentsEntity tempAttachmentsEntity = null;
				//没到文档末尾就继续解析
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						System.out.println(name);
						if(name != null){
							if (name.equals("数据要素")) {
							} else if (name.equals("UniversalID")) {
								// detailFildId keeps the document's UniversalID; fildId from the
								// intent remains the one sent in requests.
								detailFildId = parser.nextText();
							} else if (name.equals("GwSigner")) {//签发人
									// Each listed field becomes one row in document order, through
									// addKeyValue, which drops it when its label attribute is
									// missing.
									addKeyValue(parser);

							} else if (name.endsWith("GwPrintDate")) {
								// Only this field matches by suffix, so a prefixed tag name still
								// counts; the other fields need the exact name.
								addKeyValue(parser);
							} else if (name.equals("GwFileType")) {
								addKeyValue(parser);
							} else if (name.equals("GwFstword")) {
								addKeyValue(parser);
							} else if (name.equals("GwSubject")) {//文件主题
								addKeyValue(parser);
							} else if (name.equals("Gwrequstbm")) {
								addKeyValue(parser);
							} else if (name.equals("publicyesno")) {
								addKeyValue(parser);
							} else if (name.equals("Gwmemo")) {
								addKeyValue(parser);
							} else if (name.equals("replay")) {	//是否回复
								addKeyValue(parser);
							} else if (name.equals("GwNum")) {
								addKeyValue(parser);
							} else if (name.equals("GwIssueDate")) {
								addKeyValue(parser);
							} else if (name.equals("GwSwClass")) {
								addKeyValue(parser);
							} else if (name.equals("swfs")) {
								addKeyValue(parser);
							} else if (name.equals("GwHurry")) {
								addKeyValue(parser);
							} else if (name.equals("sendtype")) {
								addKeyValue(parser);
							} else if (name.equals("GwFileClass")) {
								addKeyValue(parser);
							} else if (name.equals("GwRegister")) {
								addKeyValue(parser);
							} else if (name.equals("sendmemo")) {
								addKeyValue(parser);
							}
							else if(name.equals("填写意见环节")){
								// The opinion step is kept in opinionKeyValue and opinionValue and
								// is not added to the rows the adapter shows.
								if(parser.getAttributeCount()>0&&parser.getAttributeName(0).equals("name")){
									opinionValue  = parser.getAttributeValue(0);
									opinionKeyValue = new EntityKeyValue();
									opinionKeyValue.setLabelName(opinionValue);
									opinionKeyValue.setTagName(parser.getName());
									opinionKeyValue.setValue(parser.nextText());
								}
							}
							
							/*
							 *附件 
							 */
							else if (name.equals("附件")) {
								tempAttachmentsEntity = new AttachmentsEntity();
							} else if (name.equals("显示名称")) {
								tempAttachmentsEntity.setAttachmentsTitle(parser.nextText());
							} else if (name.equals("名称")) {
								tempAttachmentsEntity.setAttachmentsDownName(parser.nextText());
							} else if (name.equals("路径")) {
								tempAttachmentsEntity.setAttachmentsURL(parser.nextText());
							}

						}
						break;
					case XmlPullParser.END_TAG:
						String endName = parser.getName();
						// Tags read with nextText never reach this case, but 附件 has child
						// elements, so its end tag arrives here and commits the finished entity.
						if (endName.equals("附件")) {
							arrayAttchments.add(tempAttachmentsEntity);
						} else if (endName.equals("数据实体")) {
							// The detail entity gets the same list object, so later additions to
							// arrayAttchments show there too.
							doWorkDetail.setArrayAttachments(arrayAttchments);

						}
						break;
					}
					//获取下一个解析器事件
					type = parser.next();
				}
			}
			
			
			
			
			
			/**
			 * 数据添加
			 * @param parser
			 */
			private void addKeyValue( XmlPullParser parser){
				// The first attribute is the row label; a field with no attributes, an empty label
				// or the text null is skipped, and its text is left for the main loop to pass
				// over.
				if(parser.getAttributeCount()>=1){
					String ss= parser.getAttributeValue(0);
					if(!TextUtils.isEmpty(ss)&&!ss.equals("null")){
						EntityKeyValue entityKeyValue = new EntityKeyValue();
						entityKeyValue.setLabelName(parser.getAttributeValue(0));
						try {
							entityKeyValue.setTagName(parser.getName());
							// nextText leaves the parser on the end tag, so the main loop's next
							// call moves past this field.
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
			/**
			 * 获得可见区域view
			 * @param pos
			 * @param listView
			 * @return 
			 */
			public View getViewByPosition(int pos, ListView listView) {  
			    // Example: first visible 5 with 3 children gives last 7; position 6 returns child
			    // 1, while position 9 gets a fresh view from the adapter, built without a recycled
			    // view and not attached to the list.
			    final int firstListItemPosition = listView.getFirstVisiblePosition();  
			    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;  
			    if (pos < firstListItemPosition || pos > lastListItemPosition) {  
			        return listView.getAdapter().getView(pos, null, listView);  
			    } else {  
			        final int childIndex = pos - firstListItemPosition;  
			        return listView.getChildAt(childIndex);  
			    }  
			}  
			
			
			
			
			
			@Override
			public void onDownload(int position) {
				// position indexes arrayAttchments directly, so a value outside the list throws.
				AttachmentsEntity entity = arrayAttchments.get(position);
				if(entity != null){
					String path = Environment.getExternalStorageDirectory().getPath()
							+ "/OASystem/" + entity.getAttachmentsTitle();
					File file = new File(path);
					boolean inFolder;
					try {
						inFolder = isInAttachmentFolder(file);
					} catch (IOException e) {
						e.printStackTrace();
						inFolder = false;
					}
					// A title that resolves outside the folder is ignored without any message.
					if (!inFolder) {
						return;
					}
					// A file already saved is opened at once, with no request.
					if (file.exists()) {
						intentShowAttachment(file);
					} else {
						CustomProgressDialog.showProgressDialog(this, "正在下载");
						NetworkProcessor.getImageProcessor().submitNewTask(
								new Msg(CoreMsg.downLoadData, this, entity));
					}
				}
				
			}
			/**
			 * 打开附件查看
			 */
			private void intentShowAttachment(File file){
				// Code 1009 closes the download progress dialog before the viewer starts.
				mHandler.sendEmptyMessage(1009);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The MIME type is taken from the file, so the chosen viewer matches the kind of
				// attachment.
				String type = NetWorkDownload.getNetWorkDownload().getMIMEType(file);
				intent.setDataAndType(Uri.fromFile(file), type);
				startActivity(intent);
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// The tvSignin id falls through to the back button's handling, finishing with the
				// same animation.
				case R.id.tvSignin:
				case R.id.btn_left:
					finish();
					overridePendingTransition(R.anim.out, R.anim.out_in);
					break;

				case R.id.btn_right:
					// Both history screens get the document identifier under the extra name
					// fildId.
					Intent intent = new Intent(this, ActivityDoWorkHistory.class);
					intent.putExtra("fildId", fildId);
					startActivity(intent);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
					
					break;
				case R.id.btnReadRecord:
					Intent intentHistory = new Intent(this, ActivityOutFileReadHistory.class);
					intentHistory.putExtra("fildId", fildId);
					startActivity(intentHistory);
					overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
					
					break;
				case R.id.btnInput:
					etSignin = new EditText(ActivityDocumentPaperInBox.this);
					// The positive button carries the cancel label and closes with no action; the
					// negative button, labelled confirm, is the one that sends.
					builder = new AlertDialog.Builder(ActivityDocumentPaperInBox.this).setTitle("填写意见.").setIcon(android.R.drawable.ic_dialog_info).setView(etSignin).
					 setPositiveButton("取消", null)
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String content = "";
							// Empty input still sends, as an empty opinion.
							if (etSignin.getText() != null) {
								content = etSignin.getText().toString();
							}
							
							CustomProgressDialog.showProgressDialog(ActivityDocumentPaperInBox.this, "正在发送...");
							//网络请求
							NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.SetSubmitMeeting, ActivityDocumentPaperInBox.this,content));
						
						}
					});
					builder.show();
					
					break;
				}
			}
}
