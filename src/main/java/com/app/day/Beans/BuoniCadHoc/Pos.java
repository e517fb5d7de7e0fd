/*
 * Parses a point of sale from JSON: code and name are read as strings, and the nested location is
 * built only when a location object exists, so getLocation may return null while code and name
 * never do.
 */
package com.app.day.Beans.BuoniCadHoc;

import java.io.Serializable;

import org.json.JSONObject;

public class Pos implements Serializable {
    private String code;
    private String name;
    private Location location;

    public Pos(JSONObject jsonObject) {
        code = jsonObject.optString("code");
        name = jsonObject.optString("name");
        JSONObject jsonLocation = jsonObject.optJSONObject("location");
        if(jsonLocation != null) {
            this.location = new Location(jsonLocation);
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
