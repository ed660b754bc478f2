package com.calretor.oasystem.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a meeting or instruction-slip record list. All three parsers read {"data":[{...}]}
 * and return the rows read so far, never null, when parsing fails.
 */
public class ModelMettingPerson {
    private String unit;
    private String name;
    private String post;
    private String telephone;
    private String remark;
    private String explain;

    public String getUnit() {
        return unit;
    }

    public String getName() {
        return name;
    }

    public String getPost() {
        return post;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getRemark() {
        return remark;
    }

    public String getExplain() {
        return explain;
    }

    /**
     * Meeting attendees (MeetNamelist): unit, name, post, telephone, remark.
     */
    public static ArrayList<ModelMettingPerson> parseJson(String content) {
        return parse(content, "name", "post", "telephone", "remark", null);
    }

    /**
     * Meeting sign-in records (SignInMeetRecord): the attendee keys plus explain.
     */
    public static ArrayList<ModelMettingPerson> parseJsonMeetingHistory(String content) {
        return parse(content, "name", "post", "telephone", "remark", "explain");
    }

    /**
     * Read and reply records (InstructionsNamelist, SignInRecord). The screens show name as the
     * opinion, remark as the sign time, post as the reply time and telephone as the handler.
     */
    public static ArrayList<ModelMettingPerson> parseJsonHistroy(String content) {
        return parse(content, "opinion", "replytime", "handler", "signtime", null);
    }

    /** Rows of {"data":[...]}: unit, then the keys read into name, post, telephone, remark and explain. */
    private static ArrayList<ModelMettingPerson> parse(String content, String name, String post, String telephone,
            String remark, String explain) {
        ArrayList<ModelMettingPerson> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONObject(content).getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                ModelMettingPerson mo = new ModelMettingPerson();
                mo.unit = obj.getString("unit");
                mo.name = obj.getString(name);
                mo.post = obj.getString(post);
                mo.telephone = obj.getString(telephone);
                mo.remark = obj.getString(remark);
                mo.explain = explain == null ? null : obj.getString(explain);
                list.add(mo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
