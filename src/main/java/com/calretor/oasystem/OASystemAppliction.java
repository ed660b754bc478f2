/*
 * Application subclass that holds state shared across the process: an activity list created empty
 * in onCreate, message title, content and type fields, a download id, two name lists, and an exit
 * method.
 */
package com.calretor.oasystem;

import com.calretor.oasystem.activity.ActivityBase;
import com.calretor.oasystem.entity.ModelDepartmentChild;
import com.calretor.oasystem.entity.ModelPerson;
import com.garsadex.classloaderhook.HookedApplication;

import java.util.ArrayList;

public class OASystemAppliction extends HookedApplication {
    public ArrayList<ActivityBase> arrayActivity; 
    public String  title;
    public String content;
    public int  type;
    public long downLoadId; 
    public ArrayList<ModelDepartmentChild> arrayNameList;
    public ArrayList<ModelPerson> arrayNameListEntities; 
    
    @Override
    public void onCreate() {
    	super.onCreate();
        arrayActivity=new ArrayList<ActivityBase>();
    }
     
 
    public void exit() {
        // Ends the whole process at once with status 0; this method finishes no activities and
        // clears none of the fields first.
        System.exit(0);
    }

}
