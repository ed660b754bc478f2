/*
 * Address-book entry with contact strings and a count, built from a server JSON reply by
 * parseJson. The parser copies one top-level number into every entry it creates. It also swallows
 * parse errors and returns whatever it parsed before the failure.
 */
package com.calretor.oasystem.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelAddress {
    private String dummy;
    private String ryxm_dsp;
    private String email;
    private String phone;
    private String rygw;
    private String telphone;
    /**
     * Holds the reply-wide number, not a per-entry value; every entry from one parseJson call gets
     * the same value.
     */
    private int num;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getDummy() {
        return dummy;
    }

    public void setDummy(String dummy) {
        this.dummy = dummy;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRygw() {
        return rygw;
    }

    public void setRygw(String rygw) {
        this.rygw = rygw;
    }

    public String getRyxm_dsp() {
        return ryxm_dsp;
    }

    public void setRyxm_dsp(String ryxm_dsp) {
        this.ryxm_dsp = ryxm_dsp;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }


    /**
     * Expects an object with a data array and an int number, and each element must have all six
     * string keys. Example: data with three elements and number 42 gives three entries, each with
     * num 42. A missing number throws before the loop and yields an empty list; if the second
     * element lacks email, only the first entry is returned.
     */
    public static ArrayList<ModelAddress> parseJson(String content) {
        ArrayList<ModelAddress> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            JSONArray arr = jsonObject.getJSONArray("data");
            int number=jsonObject.getInt("number");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                ModelAddress mo = new ModelAddress();
                mo.setDummy(obj.getString("dummy"));
                mo.setEmail(obj.getString("email"));
                mo.setPhone(obj.getString("phone"));
                mo.setRygw(obj.getString("rygw"));
                mo.setRyxm_dsp(obj.getString("ryxm_dsp"));
                mo.setTelphone(obj.getString("telphone"));
                mo.setNum(number);
                list.add(mo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

}
