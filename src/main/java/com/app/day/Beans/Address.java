/*
 * Holds a postal address read from a JSON object, with the street part delegated to a nested
 * Street_Address built from the "street_address" member.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Address implements Serializable{

    private Street_Address StreetAddress;
    private String PostCode;
    private String City;

    public Address(JSONObject jsonObject) {
        // optJSONObject yields null when "street_address" is absent or not an object, and that
        // null is passed on to Street_Address as is.
        this.StreetAddress = new Street_Address(jsonObject.optJSONObject("street_address"));
        this.PostCode = jsonObject.optString("post_code");
        this.City = jsonObject.optString("city");
    }

    public Street_Address getStreetAddress() {
        return StreetAddress;
    }

    public String getPostCode() {
        return PostCode;
    }

    public String getCity() {
        return City;
    }
}
