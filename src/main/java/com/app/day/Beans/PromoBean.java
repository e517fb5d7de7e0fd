/*
 * Holds a promotional page entry read from hyphenated JSON keys: page id, title, text, event start
 * and end, image URL, page URL, province and logo. Setters allow every field to be replaced after
 * parsing. Unlike the Serializable beans here, it cannot be passed through Java serialization.
 */
package com.app.day.Beans;

import org.json.JSONObject;

public class PromoBean {

    private int PageId;
    private String Title, Text,EventFrom,EventTo,UrlImmagine,UrlPage,Provincia,Logo;


    public PromoBean(JSONObject jsonObject) {
        // A null argument yields an empty bean where PageId stays 0 and every string stays null. A
        // present object with missing keys instead gives 0 and empty strings. Callers testing for
        // blank values must therefore handle both null and "".
        if (jsonObject!=null){
        // optInt returns 0 when "page-id" is absent or not convertible to a number, so 0 is
        // indistinguishable from a missing id.
        this.PageId=jsonObject.optInt("page-id");
        this.Title=jsonObject.optString("abstract-title");
        this.Text=jsonObject.optString("abstract-text");
        this.EventFrom=jsonObject.optString("event-from");
        this.EventTo=jsonObject.optString("event-to");
        this.UrlImmagine=jsonObject.optString("abstract-image");
        this.UrlPage=jsonObject.optString("page-url");
        this.Provincia=jsonObject.optString("province");
        this.Logo=jsonObject.optString("logo");
        }
    }


    public int getPageId() {
        return PageId;
    }

    public void setPageId(int pageId) {
        PageId = pageId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public String getEventFrom() {
        return EventFrom;
    }

    public void setEventFrom(String eventFrom) {
        EventFrom = eventFrom;
    }

    public String getEventTo() {
        return EventTo;
    }

    public void setEventTo(String eventTo) {
        EventTo = eventTo;
    }

    public String getUrlImmagine() {
        return UrlImmagine;
    }

    public void setUrlImmagine(String urlImmagine) {
        UrlImmagine = urlImmagine;
    }

    public String getUrlPage() {
        return UrlPage;
    }

    public void setUrlPage(String urlPage) {
        UrlPage = urlPage;
    }

    public String getProvincia() {
        return Provincia;
    }

    public void setProvincia(String provincia) {
        Provincia = provincia;
    }

    public String getLogo() { return Logo; }

    public void setLogo(String logo) { Logo = logo; }
}
