/*
 * Loads a department tree for the "path" given in the launching Intent, splits its entries into
 * parent departments and child departments, and shows them in an expandable list where tapping a
 * child toggles its selection. initData shows a progress dialog and submits a Msg to
 * NetworkProcessor. onMsg requests and parses the data, fills arrayName and arrayChildName, groups
 * children by pid through mathData, then signals mHandler, which hides the dialog and installs the
 * adapter. The isOpen flag on each child marks it as selected. Confirm copies the selected
 * children into the application-wide list and returns to the screen chosen by the application's
 * type. Cancel returns without changing that list.
 */
package com.calretor.oasystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import com.calretor.oasystem.OASystemAppliction;
import com.calretor.oasystem.R;
import com.calretor.oasystem.adapter.AdapterDepartmentNameList;
import com.calretor.oasystem.entity.ModelDepartment;
import com.calretor.oasystem.entity.ModelDepartmentChild;
import com.calretor.oasystem.entity.ModelPerson;
import com.calretor.oasystem.entity.NameListEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDepartmentChildNameList extends ActivityBase {
    private NavigationLayout navigationLayout;
    private ExpandableListView eLvNameList;
    private NameListEntity titleName;
    private OAUserInfoManager userInfo;
    private MediatorUser mediatorUser;
    private ArrayList<ModelPerson> arrayPerson;
    /**
     * Read from the launching Intent in initVariable and sent as the "path" request parameter, so
     * it decides which subtree is loaded.
     */
    private String path;
    private ArrayList<ModelPerson> arrayArea;
    private ArrayList<ModelPerson> arrayData;
    private AdapterDepartmentNameList adapterNameList;
    /**
     * Maps a group's pid to its children. It is filled only by mathData, which puts an entry,
     * possibly empty, for every group, so adapter and click lookups by pid find a list once
     * parsing succeeds.
     */
    private Map<String, List<ModelDepartmentChild>> childMap;
    private ArrayList<ModelDepartmentChild> arrayChildName;
    private ArrayList<ModelDepartment> arrayName;
    private int type;
    private boolean confirmed;// 是否确认选择
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_namelist);
        super.onCreate(savedInstanceState);
    }

    /**
     * Created on the thread that constructs the activity, so handleMessage runs there and not on
     * the thread that ran onMsg. It ignores the message's what value and rebuilds the adapter from
     * the current lists; after a failure or null response, the lists are empty and the list shows
     * nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomProgressDialog.hideProgressDialog();
            if (titleName != null) {
                navigationLayout.getTv_title().setText(titleName.getValue());
            }
            adapterNameList = new AdapterDepartmentNameList(arrayName, childMap ,ActivityDepartmentChildNameList.this);
            eLvNameList.setAdapter(adapterNameList);
        }
    };
    @Override
    public void onMsg(Msg msg) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("path", path);
        // The path parameter must be set before this call because the request is built from the
        // map.
        Object object = mediatorUser.getOaOffice("http://203.0.113.40:8080/AndroidOA/jh/exchTree", "ksUnitTree", map);
        try {
            // On a null response or a JSONException the message is still sent, so the progress
            // dialog is hidden.
            if (object != null) {
                JSONObject jsonObject = new JSONObject(object.toString());
                // Only the first element of "data" is read. Entries with "members" become groups;
                // all others become children and must carry bmmc, path and pid, or getString
                // throws and stops the loop; the partly filled lists are then cleared.
                JSONArray jsonArraymembers = jsonObject.getJSONArray("data").getJSONObject(0).getJSONArray("Parent");
                for (int i = 0; i < jsonArraymembers.length(); i++) {
                    JSONObject json = jsonArraymembers.getJSONObject(i);
                    if(json.has("members")){
                        ModelDepartment modelDepartment = new ModelDepartment();
                        modelDepartment.setName(json.getString("members"));
                        modelDepartment.setPid(json.getString("pid"));
                        arrayName.add(modelDepartment);
                    }else{
                        ModelDepartmentChild modelDepartmentChild = new ModelDepartmentChild();
                        modelDepartmentChild.setName(json.getString("bmmc"));
                        modelDepartmentChild.setPath(json.getString("path"));
                        modelDepartmentChild.setPid(json.getString("pid"));
                        arrayChildName.add(modelDepartmentChild);
                    }
                }
                mathData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            arrayName.clear();
            arrayChildName.clear();
        }
        mHandler.sendEmptyMessage(1000);
    }

    /** Groups the child departments under their parent department by pid. */
    private void mathData() {
        for(int i = 0; i < arrayName.size(); i++){
            ModelDepartment modelPerson = arrayName.get(i);
            List<ModelDepartmentChild> list = new ArrayList<ModelDepartmentChild>();
            for(int j = 0; j < arrayChildName.size();j ++){
                ModelDepartmentChild modelPerson2 = arrayChildName.get(j);
                if(modelPerson.getPid().equals(modelPerson2.getPid())){
                    list.add(modelPerson2);
                }
            }
            childMap.put(modelPerson.getPid(),list);
        }
    }
    @Override
    protected void initVariable() {
        userInfo = OAUserInfoManager.getInstance(this);
        mediatorUser = new MediatorUser();
        path= getIntent().getStringExtra("path");
        arrayName = new ArrayList<ModelDepartment>();
        arrayChildName = new ArrayList<ModelDepartmentChild>();
        // LinkedHashMap keeps the groups in insertion order.
        childMap = new LinkedHashMap<String, List<ModelDepartmentChild>>();
    }

    @Override
    protected void initView() {
        navigationLayout = (NavigationLayout)findViewById(R.id.navLayout);
        eLvNameList = (ExpandableListView)findViewById(R.id.elvNameList);
        // Removes the default expand arrow; the adapter's own group views are all that is drawn.
        eLvNameList.setGroupIndicator(null);
    }

    @Override
    protected void initData() {
        CustomProgressDialog.showProgressDialog(this,"正在加载...");
        // The request runs through NetworkProcessor, which is expected to call back onMsg; the
        // dialog stays up until mHandler handles the resulting message.
        NetworkProcessor.getImageProcessor().submitNewTask(new Msg(CoreMsg.ContentInfoBriefing,this));
    }

    @Override
    protected void setViewClick() {
        navigationLayout.getBtn_left().setOnClickListener(onClickListener);
        navigationLayout.getBtn_right().setOnClickListener(onClickListener);
        eLvNameList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // groupPosition indexes arrayName directly because the adapter was built from the
                // same list in the same order.
                ModelDepartment group = arrayName.get(groupPosition);
                if(group != null){
                    // The cast holds because mathData stores an ArrayList for each group.
                    ArrayList<ModelDepartmentChild> arrayChild = (ArrayList<ModelDepartmentChild>) childMap.get(group.getPid());
                    ModelDepartmentChild childName = arrayChild.get(childPosition);
                   if(childName.isOpen()){
                       childName.setOpen(false);
                   }else{
                       childName.setOpen(true);
                   }
                    // Redraws the list so the changed isOpen flag shows at once.
                    adapterNameList.notifyDataSetChanged();
                }
                // Returning true consumes the click, so the list does not also run its default
                // child handling.
                return true;
            }
        });
    }

    @Override
    protected void setNav() {
        navigationLayout.getBtn_left().setText("取消");
        navigationLayout.getBtn_right().setText("确认");
        // Clears the left button's background so the cancel button shows only its text.
        navigationLayout.getBtn_left().setBackgroundDrawable(null);
    }
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // Both buttons end in goBack; only btn_right hands back the current selection.
            // btn_right falls through to default.
            case R.id.btn_left:
                confirmed = false;
                goBack();
                break;
            case R.id.btn_right:
                confirmed = true;
                goBack();
            default:
                break;
            }

        }
    };

    private void goBack() {
        // The destination depends on the type stored on the application object, which another
        // screen sets before opening this one. If no branch matches, the first Intent, to
        // ActivityReplyEmail, is used.
        OASystemAppliction application = (OASystemAppliction) getApplication();
        Intent backIntent = new Intent(ActivityDepartmentChildNameList.this, ActivityReplyEmail.class);
        if(application.type == IntentNameManger.departments){
            backIntent = new Intent(ActivityDepartmentChildNameList.this, ActivityReplyEmail.class);
        }else if(application.type == IntentNameManger.notice){
            backIntent = new Intent(ActivityDepartmentChildNameList.this, ActivityCreateDepartment.class);
        }else if(application.type == IntentNameManger.mail){
            backIntent = new Intent(ActivityDepartmentChildNameList.this, ActivityDepartmentsInboxReplyEmail.class);
        }else if(application.type == IntentNameManger.sms){
            backIntent = new Intent(ActivityDepartmentChildNameList.this, ActivityCreateSms.class);
        }
        // Only a confirmed exit replaces the shared list; on cancel the previous selection in the
        // application stays as it was.
        if (confirmed) {
            oaSystemAppliction.arrayNameListEntities = new ArrayList<ModelPerson>(returnSelectData());
        }
        // CLEAR_TOP brings an existing instance of the destination to the front and removes the
        // activities stacked above it, including this one, instead of adding a new copy.
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backIntent);
        overridePendingTransition(R.anim.out, R.anim.out_in);
    }

    /**
     * Walks the groups in display order and, for each group, its mapped children, collecting those
     * whose isOpen flag is set. For example, if only the second child of the first group was
     * tapped once, the result holds just that child. The result is empty when nothing is selected
     * or the data failed to load.
     */
    private ArrayList<ModelDepartmentChild> returnSelectData() {
        ArrayList<ModelDepartmentChild> arraySelectData = new ArrayList<ModelDepartmentChild>();
        for(int i =0; i < arrayName.size();i ++){
            ModelDepartment nameListEntity = arrayName.get(i);
            String uid = nameListEntity.getPid();
            ArrayList<ModelDepartmentChild> arrayChildName = (ArrayList<ModelDepartmentChild>) childMap.get(uid);
            // The null check covers a group with no map entry, which can only happen if mathData
            // did not run for it.
            if(arrayChildName != null){
                for(int j = 0; j < arrayChildName.size(); j++){
                    ModelDepartmentChild childName = arrayChildName.get(j);
                    if(childName.isOpen()){
                        arraySelectData.add(childName);
                    }
                }
            }
        }
        return arraySelectData;
    }
}
