/*
 * Single contact-detail record filled from a server JSON reply by parseJson, which reads only the
 * first element of the data array. Unlike ModelAddress.parseJson it returns null on any parse
 * failure rather than a partial result, so callers must check for null.
 */
package com.calretor.oasystem.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelAddressDetail {
    private String surname;
    private String cornet;
    private String duties;
    private String firstName;
    private String name;
    private String officephone;
    private String telphone;
    private String unit;

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getCornet() {
        return cornet;
    }

    public void setCornet(String cornet) {
        this.cornet = cornet;
    }

    public String getDuties() {
        return duties;
    }

    public void setDuties(String duties) {
        this.duties = duties;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOfficephone() {
        return officephone;
    }

    public void setOfficephone(String officephone) {
        this.officephone = officephone;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Reads data[0] and copies seven string keys; firstName is not among them, so it stays null in
     * the returned object. An empty data array makes getJSONObject(0) throw JSONException, and
     * that leads to the null return, as does any missing key.
     */
    public static ModelAddressDetail parseJson(String jsons) {
        ModelAddressDetail mo = new ModelAddressDetail();
        try {
            JSONObject jsonObject = new JSONObject(jsons);
            JSONArray arr = jsonObject.getJSONArray("data");
            JSONObject obj = arr.getJSONObject(0);
            mo.setCornet(obj.getString("cornet"));
            mo.setDuties(obj.getString("duties"));
            mo.setName(obj.getString("name"));
            mo.setOfficephone(obj.getString("officephone"));
            mo.setTelphone(obj.getString("telphone"));
            mo.setUnit(obj.getString("unit"));
            mo.setSurname(obj.getString("surname"));


        } catch (JSONException e) {
            e.printStackTrace();
            // Drops the partly filled object so that a failure never reaches callers as a record
            // with only some fields set.
            mo = null;
        }
        return mo;
    }


}
