/*
 * Holds a venue's card and app payment flags as text from a JSONObject; a JSON true arrives as the
 * text true, so callers compare strings, and the getters turn the text "null" into null.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_PagamentiMode implements Serializable {

    private String card;
    private String app;
     public Locale_PagamentiMode (JSONObject jsonObject){

         this.card=jsonObject.optString("card");
         this.app=jsonObject.optString("app");

     }

  public String getCard(){
         return card.equals("null")? null : card;
     }
  public  String getApp(){
        return app.equals("null")? null : app;
     }


}
