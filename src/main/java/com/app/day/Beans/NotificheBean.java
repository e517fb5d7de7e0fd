/*
 * Holds one notification as flat strings copied from JSON. These are identifiers, language,
 * sector, type, link, two descriptions, five label/description pairs, a read flag and a date.
 * Every field comes from optString, so a key that is not present reads as an empty string rather
 * than null. Instances are ordered by comparing notify_date as text. Sorting therefore matches
 * time order only when every date uses the same fixed-width format with the most significant part
 * first.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class NotificheBean implements Comparable<NotificheBean>, Serializable {
    private String user_uuid,notify_uuid,notify_lang,notify_sector,notify_type,notify_link,notify_desb,notify_desc;
    /**
     * The five lab/des pairs are fixed slots numbered 1 to 5 with no count field, so an unused
     * pair shows up as two empty strings.
     */
    private String notify_lab1,notify_des1, notify_lab2,notify_des2, notify_lab3,notify_des3, notify_lab4,notify_des4, notify_lab5,notify_des5;
    /**
     * notify_read is kept as raw text rather than a boolean, so callers must compare it against
     * whatever values the server sends.
     */
    private String notify_read,notify_date;

    /**
     * Expects a non-null object; each JSON key maps one-to-one onto the field of the same name.
     */
    public NotificheBean(JSONObject jsonObject) {
        this.user_uuid=jsonObject.optString("user_uuid");
        this.notify_uuid=jsonObject.optString("notify_uuid");
        this.notify_lang=jsonObject.optString("notify_lang");
        this.notify_sector=jsonObject.optString("notify_sector");
        this.notify_type=jsonObject.optString("notify_type");
        this.notify_link=jsonObject.optString("notify_link");
        this.notify_desb=jsonObject.optString("notify_desb");
        this.notify_desc=jsonObject.optString("notify_desc");
        this.notify_lab1=jsonObject.optString("notify_lab1");
        this.notify_des1=jsonObject.optString("notify_des1");
        this.notify_lab2=jsonObject.optString("notify_lab2");
        this.notify_des2=jsonObject.optString("notify_des2");
        this.notify_lab3=jsonObject.optString("notify_lab3");
        this.notify_des3=jsonObject.optString("notify_des3");
        this.notify_lab4=jsonObject.optString("notify_lab4");
        this.notify_des4=jsonObject.optString("notify_des4");
        this.notify_lab5=jsonObject.optString("notify_lab5");
        this.notify_des5=jsonObject.optString("notify_des5");
        this.notify_read=jsonObject.optString("notify_read");
        this.notify_date=jsonObject.optString("notify_date");
    }

    public String getUser_uuid() {
        return user_uuid;
    }

    public String getNotify_uuid() {
        return notify_uuid;
    }

    public String getNotify_lang() {
        return notify_lang;
    }

    public String getNotify_sector() {
        return notify_sector;
    }

    public String getNotify_type() {
        return notify_type;
    }

    public String getNotify_link() {
        return notify_link;
    }

    public String getNotify_desb() {
        return notify_desb;
    }

    public String getNotify_desc() {
        return notify_desc;
    }

    public String getNotify_lab1() {
        return notify_lab1;
    }

    public String getNotify_des1() {
        return notify_des1;
    }

    public String getNotify_lab2() {
        return notify_lab2;
    }

    public String getNotify_des2() {
        return notify_des2;
    }

    public String getNotify_lab3() {
        return notify_lab3;
    }

    public String getNotify_des3() {
        return notify_des3;
    }

    public String getNotify_lab4() {
        return notify_lab4;
    }

    public String getNotify_des4() {
        return notify_des4;
    }

    public String getNotify_lab5() {
        return notify_lab5;
    }

    public String getNotify_des5() {
        return notify_des5;
    }

    public String getNotify_read() {
        return notify_read;
    }

    public String getNotify_date() {
        return notify_date;
    }

    /**
     * Compares the raw date strings ignoring case, with no date parsing. Two empty dates compare
     * equal, and an empty date sorts before any non-empty one.
     */
    @Override
    public int compareTo(NotificheBean o) {
        return getNotify_date().compareToIgnoreCase(o.getNotify_date());
    }
}
