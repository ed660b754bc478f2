/*
 * Parses SMS JSON in two shapes into ModelSms objects; with no setters, fields are written only by
 * these static parsers. The list parser makes one entry per data element, each tagged with the
 * top-level count, while the detail parser fills one entry from the first element and leaves
 * identification null and num 0.
 */
package com.calretor.oasystem.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sent SMS.
 * List (messagePage): {"number":N,"data":[{"identification":..,"subject":..,"phone":..,"sendtime":..,"acceptphoneuser":..}]}
 * Detail (contentMessage): {"data":[{"subject":..,"phone":..,"sendtime":..,"acceptphoneuser":..}]}
 */
public class ModelSms {
    /**
     * The same top-level number in every list entry, not a per-row index; 0 in detail entries.
     */
    private int num;
    private String identification;
    private String subject;
    private String phone;
    private String sendtime;
    private String acceptphoneuser;

    public int getNum() {
        return num;
    }

    public String getIdentification() {
        return identification;
    }

    public String getSubject() {
        return subject;
    }

    public String getPhone() {
        return phone;
    }

    public String getSendtime() {
        return sendtime;
    }

    public String getAcceptphoneuser() {
        return acceptphoneuser;
    }

    /**
     * Like ModelAddress.parseJson: the top-level "number" (the total) is copied into every entry;
     * returns the entries read so far, never null, when parsing fails.
     */
    public static ArrayList<ModelSms> parseJsonSMS(String content) {
        ArrayList<ModelSms> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray arr = jsonObject.getJSONArray("data");
            // Read after data, so a missing number throws before any entry is added and the result
            // is empty.
            int number = jsonObject.getInt("number");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                ModelSms mo = new ModelSms();
                // getString throws on a missing key and ends the loop; entries already added stay,
                // so a bad third element yields a list of two.
                mo.identification = obj.getString("identification");
                mo.subject = obj.getString("subject");
                mo.phone = obj.getString("phone");
                mo.sendtime = obj.getString("sendtime");
                mo.acceptphoneuser = obj.getString("acceptphoneuser");
                mo.num = number;
                list.add(mo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Like ModelAddressDetail.parseJson: reads data[0]; null when parsing fails.
     */
    public static ModelSms parseJsonSMSDetail(String content) {
        ModelSms mo = new ModelSms();
        try {
            // getJSONObject(0) throws on an empty data array, so no rows comes back as null like
            // any other failure.
            JSONObject obj = new JSONObject(content).getJSONArray("data").getJSONObject(0);
            mo.subject = obj.getString("subject");
            mo.phone = obj.getString("phone");
            mo.sendtime = obj.getString("sendtime");
            mo.acceptphoneuser = obj.getString("acceptphoneuser");
        } catch (JSONException e) {
            e.printStackTrace();
            // Drops the partly filled object, so callers get null rather than an entry with some
            // fields missing.
            mo = null;
        }
        return mo;
    }
}
