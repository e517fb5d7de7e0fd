/*
 * Reads a street number and a street name from JSON as strings. Each is empty when its key is
 * absent, and the number stays text rather than being parsed.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Street_Address implements Serializable {
    private String Street_No,Street_Name;

    public Street_Address(JSONObject jsonObject) {
        this.Street_No = jsonObject.optString("street_no");
        this.Street_Name = jsonObject.optString("street_name");
    }

    public String getStreet_No() {
        return Street_No;
    }

    public String getStreet_Name() {
        return Street_Name;
    }
}
