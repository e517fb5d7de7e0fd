/*
 * Holds a street number and name read once from JSON into final fields, so an instance never
 * changes after construction.
 */
package com.app.day.Beans.BuoniCadHoc;

import org.json.JSONObject;

public class StreetAddress {

    private final String streetNo;
    private final String streetName;

    public StreetAddress(JSONObject jsonObject) {
        this.streetNo = jsonObject.optString("street_no");
        this.streetName = jsonObject.optString("street_name");
    }

    public String getStreetNo() {
        return streetNo;
    }

    public String getStreetName() {
        return streetName;
    }
}
