/*
 * Runs the home screen of the office app: a grid of tiles, each opening another activity. The
 * tiles come from three index-aligned lists: icon, target activity class and label. initVariable
 * fills in a default set. After each resume, a server reply sets the counts and the flags, posts
 * message 1000 to mHandler, and reloadData then rebuilds the lists before the adapter refreshes.
 * initData sends a one-time update check, and a positive reply hands a download link to mHandler
 * for a confirm dialog. The back key opens an exit confirmation that ends in exitApp.
 */
package com.calretor.oasystem.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterGvHome;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase {
    /**
     * The three lists stay parallel, so index i in each describes the same tile. reloadData clears
     * and refills these same list objects rather than replacing them, and two of them are the ones
     * handed to the adapter.
     */
    private ArrayList<Class> arrayIntent;
    private ArrayList<Integer>arraySoure;
    private ArrayList<String>arrayName;
    private AdapterGvHome adapterGvHome;
    /**
     * Filled from the homePqwoiunu reply and passed to the adapter when it is built, so new counts
     * show after the next refresh.
     */
    private ModelNum modelNum;
    private GridView gvHome;
    private MediatorUser mediatorUser;
    private OAUserInfoManager userInfo;

    //为1时显示收发文件入口
    private int whetherExchange;
    //判断 是否显示短信网关接口
    private int whetherSms;
    /**
     * Two kinds of message arrive here: what 1000 from the home reply rebuilds the grid, and
     * anything else is treated as an update link in obj. The update message is built without
     * setting what, so it is 0.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if(msg.what==1000){
                reloadData();
                adapterGvHome.notifyDataSetChanged();
            }else{
                final Object link = msg.obj; // msg is recycled once handled
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("安吉移动办公")
                        .setMessage("是否更新程序?")
                        .setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // link holds the downlink string from the update reply,
                                        // opened with ACTION_VIEW for whatever app handles that
                                        // URI.
                                        Uri uri = Uri
                                                .parse(link.toString());
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton("否", null).show();
            }
        }
    };
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped position indexes arrayIntent directly, which only works while the lists
            // stay aligned with the adapter's icons and labels.
            Intent intent = new Intent(MainActivity.this, arrayIntent.get(position));
            startActivity(intent);
            overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showDefaultDialog(null, "是否退出登录?", null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent on every resume, so the counts and flags are fetched again each time
        // the user returns to this screen.
        NetworkProcessor.getImageProcessor().submitNewTask(
                new Msg(CoreMsg.homePqwoiunu, this));
    }

    @Override
    protected void initVariable() {
        // The default set has seven tiles with no exchange or SMS entries, and it is shown until
        // the first home reply triggers reloadData.
        arraySoure = new ArrayList<Integer>();
        arrayIntent = new ArrayList<Class>();
        arrayName = new ArrayList<String>();

        arraySoure.add(R.drawable.img_waiting_work);//待办文件
        arraySoure.add(R.drawable.img_yiban_work);//已办文件
        arraySoure.add(R.drawable.img_electronic_notice);//电子公告
        arraySoure.add(R.drawable.img_zuixinshouwen);//最新收文
        arraySoure.add(R.drawable.img_zuixinfawen);//最新发文
        arraySoure.add(R.drawable.mail);
        arraySoure.add(R.drawable.img_tongxunlu);//通讯录

        arrayIntent.add(ActivityComingWork.class);
        arrayIntent.add(ActivityDoWork.class);
        arrayIntent.add(ActivityNotice.class);
        arrayIntent.add(ActivityNewInText.class);
        arrayIntent.add(ActivityNewSendText.class);
        arrayIntent.add(ActivityMail.class);
        arrayIntent.add(ActivityAddress2.class);

        modelNum = new ModelNum();
        arrayName.add("待办文件");
        arrayName.add("已办文件");
        arrayName.add("电子公告");
        arrayName.add("最新收文");
        arrayName.add("最新发文");
        arrayName.add("邮件");
        arrayName.add("通讯录");
        adapterGvHome = new AdapterGvHome(this, arraySoure, modelNum, arrayName);
        mediatorUser = new MediatorUser();
        userInfo = OAUserInfoManager.getInstance(this);
    }

    /**
     * Rebuilds all three lists from the current flags. With whetherExchange=1 and whetherSms=1
     * there are 3 file tiles, 6 work and mail tiles, the SMS tile and the address book, 11 in all.
     * With both flags 0 the result is the same 7 tiles as initVariable.
     */
    public void reloadData(){
        arrayIntent.clear();
        arrayName.clear();
        arraySoure.clear();
        if(whetherExchange==1){
            arraySoure.add(R.drawable.img_waiting_file);
            arraySoure.add(R.drawable.img_yishou_file);
            arraySoure.add(R.drawable.img_yifa_file);
            arrayIntent.add(ActivityComingFile.class);
            arrayIntent.add(ActivityInFile.class);
            arrayIntent.add(ActivityOutFile.class);
            // The list was just cleared, so adding at 0, 1 and 2 gives the same order as plain
            // appends.
            arrayName.add(0,"待收文件");
            arrayName.add(1,"已收文件");
            arrayName.add(2,"已发文件");
        }
        arraySoure.add(R.drawable.img_waiting_work);//待办文件
        arraySoure.add(R.drawable.img_yiban_work);//已办文件
        arraySoure.add(R.drawable.img_electronic_notice);//电子公告
        arraySoure.add(R.drawable.img_zuixinshouwen);//最新收文
        arraySoure.add(R.drawable.img_zuixinfawen);//最新发文
        arraySoure.add(R.drawable.mail);
        // The SMS entry goes just before the address book in all three lists, and the three
        // whetherSms checks must stay matched to keep the indexes aligned.
        if(whetherSms==1){
            arraySoure.add(R.drawable.img_sms_system);
        }
        arraySoure.add(R.drawable.img_tongxunlu);

        arrayIntent.add(ActivityComingWork.class);
        arrayIntent.add(ActivityDoWork.class);
        arrayIntent.add(ActivityNotice.class);
        arrayIntent.add(ActivityNewInText.class);
        arrayIntent.add(ActivityNewSendText.class);
        arrayIntent.add(ActivityMail.class);
        if(whetherSms==1){
            arrayIntent.add(ActivitySmsSystem.class);
        }
        arrayIntent.add(ActivityAddress2.class);

        arrayName.add("待办文件");
        arrayName.add("已办文件");
        arrayName.add("电子公告");
        arrayName.add("最新收文");
        arrayName.add("最新发文");
        arrayName.add("邮件");
        if(whetherSms==1){
            arrayName.add("短信平台");
        }
        arrayName.add("通讯录");
    }


    @Override
    protected void initView() {
        // The grid is bound to the adapter that initVariable built, so initVariable has to run
        // before this.
        gvHome = (GridView) findViewById(R.id.gvHome);
        gvHome.setAdapter(adapterGvHome);
    }
    @Override
    protected void setNav() {
    }

    @Override
    protected void setViewClick() {
        gvHome.setOnItemClickListener(onItemClickListener);
    }

    @Override
    protected void initData() {
        // The update check is sent once here, not on each resume as with the home request.
        NetworkProcessor.getImageProcessor().submitNewTask(
                new Msg(CoreMsg.updateDown, this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does not close the screen; it asks first, and returning true below stops
                // the default handling. Other keys go to the superclass.
                showDefaultDialog(null, "是否退出安吉移动办公系统?", null, null);
                break;
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }
    /**
     * A null title leaves the dialog untitled, and null button labels fall back to 确认 and 取消. A
     * label that is blank after trimming leaves that button out. The positive button always calls
     * exitApp, whatever msg says; the negative one just closes the dialog.
     */
    public void showDefaultDialog(String title, String msg, String btnOkStr,
                                  String btnCancelStr) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(msg);
        if (btnOkStr == null)
            btnOkStr = "确认";
        if (btnCancelStr == null)
            btnCancelStr = "取消";
        if (!"".equals(btnOkStr.trim()))
            builder.setPositiveButton(btnOkStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApp();
                        }
                    });
        if (!"".equals(btnCancelStr.trim()))
            builder.setNegativeButton(btnCancelStr,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        builder.show();
    }

    @Override
    public void onMsg(Msg msg) {
        JSONObject jsonObject;
        switch (msg.getCoreMsg()) {
            case homePqwoiunu:
                // The user name is the only parameter, sent as userId.
                Map<String, String> childMap = new LinkedHashMap<String, String>();
                childMap.put("userId", userInfo.getUserName());
                // A null result skips the parsing, so the counts and tiles keep their earlier
                // values.
                Object obj = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmain",
                        "homePqwoiunu", childMap);
                if (obj != null) {
                    try {
                        JSONObject temp3 = new JSONObject(obj.toString());
                        JSONArray temp1 = temp3.getJSONArray("data");
                        // Only the first element of the data array is read.
                        jsonObject = temp1.getJSONObject(0);
                        modelNum.exchange = jsonObject.getInt("exchange");
                        modelNum.offiece = jsonObject.getInt("offiece");
                        // getInt and getString throw if a key is missing or not numeric. A throw
                        // jumps to the catch, so message 1000 is never sent. Any modelNum fields
                        // set before the throw keep their new values.
                        whetherSms = jsonObject.getInt("whetherSms");
                        // An empty whetherExchange string leaves the earlier value in place, which
                        // is 0 until a reply sets it.
                        if(!TextUtils.isEmpty(jsonObject.getString("whetherExchange"))){
                            whetherExchange = jsonObject.getInt("whetherExchange");
                        }
                        // The rebuild is passed to mHandler rather than done here, so the lists
                        // change and the adapter is told on the handler's thread.
                        mHandler.sendEmptyMessage(1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case updateDown:
                Object obj2 = mediatorUser.doWork("http://203.0.113.40:8080/AndroidOA/jh/exchmain",
                        "updateDown", null);
                if (obj2 != null) {
                    try {
                        JSONObject temp3 = new JSONObject(obj2.toString());
                        JSONArray temp1 = temp3.getJSONArray("data");
                        jsonObject = temp1.getJSONObject(0);
                        int rsct = jsonObject.getInt("result");
                        // Only result 1 offers an update; any other value does nothing.
                        if (rsct == 1) {
                            Message message = new Message();
                            // The link goes in obj with what left at 0, which sends it to the
                            // dialog branch of mHandler.
                            message.obj = jsonObject.getString("downlink");
                            mHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:break;
        }
    }
    /**
     * Count holder shared by reference with the adapter; only exchange and offiece are set in this
     * class.
     */
    public class ModelNum {
        public Integer exchange, offiece,mail,ksmail;
    }
}
