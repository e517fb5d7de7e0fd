/*
 * Wraps the optional address object of a point-of-sale location; when the JSON has no address
 * object, getAddress returns null.
 */
package com.app.day.Beans.BuoniCadHoc;

import com.app.day.Beans.Address;

import java.io.Serializable;

import org.json.JSONObject;

public class Location implements Serializable {
    private Address address;

    public Location(JSONObject jsonObject) {
        JSONObject jsonAddress = jsonObject.optJSONObject("address");
        if(jsonAddress != null) {
            this.address = new Address(jsonAddress);
        }
    }

    public Address getAddress() {
        return address;
    }
}
