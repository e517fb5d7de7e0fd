/*
 * Reads city, post code and street details from the address object nested inside a location JSON
 * object.
 */
package com.app.day.Beans.Movimenti;

import java.io.Serializable;

import org.json.JSONObject;

public class Movimenti_Location implements Serializable {

    private String City;
    private String PostCode;
    private Movimenti_Location_Address_Street Address;

    public Movimenti_Location(JSONObject item) {
        // address must be present as an object; otherwise optJSONObject returns null and this line
        // throws NullPointerException.
        City = item.optJSONObject("address").optString("city");

        PostCode = item.optJSONObject("address").optString("post_code");

        // street_address is passed on even when absent, so it too must be present for the street
        // constructor to work.
        JSONObject objStreet_Address = item.optJSONObject("address").optJSONObject("street_address");
        Address = new Movimenti_Location_Address_Street(objStreet_Address);
    }

    public String getCity() {
        return City;
    }

    public String getPostCode() {
        return PostCode;
    }

    public Movimenti_Location_Address_Street getAddress() {
        return Address;
    }
}
