/*
 * Reads the postal code, city, province and country name as text from a JSONObject and builds the
 * street part through Locale_Location_Address_StreetAddress. Its getters return null for the
 * literal text "null" and an empty string for a missing key.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_Location_Address implements Serializable {

     private String PostCode;
     private Locale_Location_Address_StreetAddress StreetAddress;
     private String Città;
     private String Provincia;
     private String ConuntryName;
     public Locale_Location_Address (JSONObject jsonObject){
        this.PostCode=jsonObject.optString("post_code");
        this.Città=jsonObject.optString("city");
        this.Provincia=jsonObject.optString("province");
        this.ConuntryName=jsonObject.optString("country_name");
        // Needs street_address to be present, since the street constructor calls optString on what
        // it receives, and a null throws NullPointerException.
        this.StreetAddress=new Locale_Location_Address_StreetAddress(jsonObject.optJSONObject("street_address"));
    }
    public String getPostCode(){
       return PostCode.equals("null")? null : PostCode;
    }
    public String getCittà(){
       return Città.equals("null")? null : Città;
    }
    public String getProvincia(){
       return Provincia.equals("null")? null : Provincia;
    }

    public String getConuntryName(){
       return ConuntryName.equals("null")? null : ConuntryName;
    }

    public Locale_Location_Address_StreetAddress getStreetAddress(){
        return StreetAddress;
    }
}
