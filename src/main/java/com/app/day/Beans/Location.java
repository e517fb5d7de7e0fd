/*
 * Wraps the "address" object of a location JSON in an Address. The nested object is passed as
 * optJSONObject returns it, which is null when the key is absent.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Location implements Serializable {
    private Address Address;

    public Location(JSONObject jsonObject) {
        Address = new Address(jsonObject.optJSONObject("address"));
    }

    public com.app.day.Beans.Address getAddress() {
        return Address;
    }
}
