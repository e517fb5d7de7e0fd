/*
 * Holds a point of sale read from a JSON object: its code and name strings, plus a location built
 * only when present.
 */
package com.app.day.Beans.Movimenti;

import java.io.Serializable;

import org.json.JSONObject;

public class MovimentiPos implements Serializable {

    private String Code;
    private String Name;
    private Movimenti_Location Location;

    public MovimentiPos(JSONObject item) {
        Code = item.optString("code");
        Name = item.optString("name");
        // Location stays null when location is missing or is not an object, so callers of
        // getLocation must check for null.
        JSONObject objLocation = item.optJSONObject("location");
        if(objLocation!=null)
        {
            Location = new Movimenti_Location(objLocation);
        }


    }

    public String getCode() {
        return Code;
    }

    public String getName() {
        return Name;
    }

    public Movimenti_Location getLocation() {
        return Location;
    }
}
