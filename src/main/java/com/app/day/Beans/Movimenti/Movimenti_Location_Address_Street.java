/*
 * Holds the street number and street name read from a JSON object, as strings.
 */
package com.app.day.Beans.Movimenti;

import java.io.Serializable;

import org.json.JSONObject;

public class Movimenti_Location_Address_Street implements Serializable {

    private String StreetNo;
    private String StreetName;

    public Movimenti_Location_Address_Street(JSONObject item) {
        // A missing key yields an empty string rather than null.
        StreetNo = item.optString("street_no");

        StreetName = item.optString("street_name");
    }

    public String getStreetNo() {
        return StreetNo;
    }

    public String getStreetName() {
        return StreetName;
    }
}
