/*
 * Holds a venue's icon and up to five photo URLs from the fixed keys icon and url1 to url5 of a
 * JSONObject; there is no list, so any further photos are never read.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_Photo implements Serializable {

    private String Icon;
    private String Url_1;
    private String Url_2;
    private String Url_3;
    private String Url_4;
    private String Url_5;
    public Locale_Photo(JSONObject jsonObject){

        this.Icon=jsonObject.optString("icon");
        // Each slot is independent: a missing url2 with url3 present leaves getUrl_2 returning an
        // empty string and getUrl_3 returning the address.
        this.Url_1=jsonObject.optString("url1");
        this.Url_2=jsonObject.optString("url2");
        this.Url_3=jsonObject.optString("url3");
        this.Url_4=jsonObject.optString("url4");
        this.Url_5=jsonObject.optString("url5");



    }

    public String getIcon(){
       return Icon.equals("null")? null : Icon;
    }

    public String getUrl_1(){
       return Url_1.equals("null")? null : Url_1;
    }
    public String getUrl_2(){
       return Url_2.equals("null")? null : Url_2;
    }
    public String getUrl_3(){
       return Url_3.equals("null")? null : Url_3;
    }
    public String getUrl_4(){
       return Url_4.equals("null")? null : Url_4;
    }
    public String getUrl_5(){
       return Url_5.equals("null")? null : Url_5;
    }
}
