/*
 * Holds the street number, name and line as text read from a JSONObject.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_Location_Address_StreetAddress implements Serializable {

        private String  StreetNumber;
        private String StreetName;
        private String Streetline;
        public Locale_Location_Address_StreetAddress (JSONObject jsonObject){
            this.StreetNumber=jsonObject.optString("street_no");
            this.StreetName=jsonObject.optString("street_name");
            this.Streetline=jsonObject.optString("street_line");
        }
        public String getStreetNumber(){
            // Here the text "null" becomes an empty string rather than null, so with street_name
            // "Via Roma" and street_no "null", joining name, a space and number gives "Via Roma "
            // and never the word null.
            return StreetNumber.equals("null")? "" : StreetNumber;
        }

        public String getStreetName(){
                 return StreetName.equals("null")? "" : StreetName;
        }

        public String getStreetline(){
            return Streetline.equals("null")? "" : Streetline;
        }
}
