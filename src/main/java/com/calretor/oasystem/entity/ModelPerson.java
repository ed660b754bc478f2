/*
 * Record built from server JSON by three static parsers. Each parser reads only the first element
 * of the data array and walks one child array inside it. parseJsonKsTree and parseJson both read
 * Parent and fill aera and path, while parseJsonPerson reads PartNode and fills aera, depid and
 * pid. All three catch JSONException and return the entries parsed so far, or an empty list when
 * data is empty.
 */
package com.calretor.oasystem.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelPerson {
    private String depid;
    private String pid;
    private String aera;
    private String path;
    /**
     * Starts false and no parser sets it, so it changes only through setOpen.
     */
    private boolean isOpen;

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public String getDepid() {
        return depid;
    }

    public void setDepid(String depid) {
        this.depid = depid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getAera() {
        return aera;
    }

    public void setAera(String aera) {
        this.aera = aera;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 收文办理科室
     */
    public static ArrayList<ModelPerson> parseJsonKsTree(String content) {
        // Fills aera from bmmc and path from path for each element of data[0].Parent, while depid
        // and pid stay null. Example: a Parent array of two objects yields two entries; if the
        // second lacks path, only the first is returned.
        ArrayList<ModelPerson> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray arr = jsonObject.getJSONArray("data");
            // Guards getJSONObject(0) so that an empty data array gives an empty list instead of
            // an exception.
            if (arr.length() > 0) {
                JSONObject obj = arr.getJSONObject(0);
                JSONArray parentNode = obj.getJSONArray("Parent");
                for (int i = 0; i < parentNode.length(); i++) {
                    JSONObject bs = parentNode.getJSONObject(i);
                    ModelPerson m = new ModelPerson();
                    m.setAera(bs.getString("bmmc"));
                    m.setPath(bs.getString("path"));
                    list.add(m);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 收文办理科室
     */
    public static ArrayList<ModelPerson> parseJson(String content) {
        // Reads the input step for step like parseJsonKsTree, taking data[0].Parent into aera and
        // path, so both give equal results for the same input.
        ArrayList<ModelPerson> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray arr = jsonObject.getJSONArray("data");
            if (arr.length() > 0) {
                JSONObject obj = arr.getJSONObject(0);
                JSONArray parentNode = obj.getJSONArray("Parent");
                for (int i = 0; i < parentNode.length(); i++) {
                    JSONObject bs = parentNode.getJSONObject(i);
                    ModelPerson m = new ModelPerson();
                    m.setAera(bs.getString("bmmc"));
                    m.setPath(bs.getString("path"));
                    list.add(m);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }


    public static ArrayList<ModelPerson> parseJsonPerson(String content) {
        // Reads data[0].PartNode instead and fills aera, depid and pid, leaving path null; a
        // missing PartNode key returns an empty list.
        ArrayList<ModelPerson> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray arr = jsonObject.getJSONArray("data");
            if (arr.length() > 0) {
                JSONObject obj = arr.getJSONObject(0);
                JSONArray parentNode = obj.getJSONArray("PartNode");
                for (int i = 0; i < parentNode.length(); i++) {
                    JSONObject bs = parentNode.getJSONObject(i);
                    ModelPerson m = new ModelPerson();
                    m.setAera(bs.getString("bmmc"));
                    m.setDepid(bs.getString("depid"));
                    m.setPid(bs.getString("pid"));
                    list.add(m);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }
}
