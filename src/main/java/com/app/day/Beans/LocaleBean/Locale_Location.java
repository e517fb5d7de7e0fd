/*
 * Holds a venue's latitude and longitude as text and its address as a nested
 * Locale_Location_Address.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_Location implements Serializable {
    private String latitude;
    private String  longitude;
     private Locale_Location_Address Address;
    public Locale_Location(JSONObject jsonObject){
        this.latitude=jsonObject.optString("latitude");
        this.longitude=jsonObject.optString("longitude");
        // The address object must be present: a missing one gives null here, and the address
        // constructor throws NullPointerException; the coordinates are neither checked nor
        // converted.
        this.Address=new Locale_Location_Address(jsonObject.optJSONObject("address"));
    }
    public  String getLatitude(){
        return latitude.equals("null")? null : latitude;
    }
    public String getLongitude(){
         return longitude.equals("null")? null : longitude;
    }
    public Locale_Location_Address getAddress(){
        return Address;
    }
}
