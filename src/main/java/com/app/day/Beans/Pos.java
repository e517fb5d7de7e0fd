/*
 * Parses a point of sale into a code, a name and a Location.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Pos implements Serializable {
    private String Code,Name;
    private Location Location;

    public Pos(JSONObject jsonObject) {
        this.Code = jsonObject.optString("code");
        this.Name = jsonObject.optString("name");
        // A Location is always constructed, even when "location" is absent, in which case the
        // nested object passed on is null.
        this.Location = new Location(jsonObject.optJSONObject("location"));
    }

    public String getCode() {
        return Code;
    }

    public String getName() {
        return Name;
    }

    public Location getLocation() {
        return Location;
    }
}
