/*
 * Holds one review as strings from JSON: uuid, progressive, author name and URL, language, rating,
 * text, absolute time and relative time.
 */
package com.app.day.Beans;

import java.io.Serializable;

import org.json.JSONObject;

public class RatingReview implements Serializable {


    private String UUID, Progressive, Author_Name, Author_Url, Language, Rating, Text, Time, RelativeTime;
    public RatingReview(JSONObject jsonObject) {


        this.UUID = jsonObject.optString(("uuid"));
        this.Progressive = jsonObject.optString("progressive");
        // Both author fields need an "author" object. When it is missing, optJSONObject returns
        // null and the optString call on it throws NullPointerException. The object is looked up
        // once for each field.
        this.Author_Name = jsonObject.optJSONObject("author").optString("name");
        this.Author_Url = jsonObject.optJSONObject("author").optString("url");
        this.Language = jsonObject.optString("language");
        // Rating and time stay as text, so any numeric use needs parsing by the caller.
        this.Rating = jsonObject.optString("rating");
        this.Text = jsonObject.optString("text");
        this.Time = jsonObject.optString("time");
        this.RelativeTime = jsonObject.optString("relative_time");

    }

    public String getUUID() {
        return UUID;
    }

    public  String getProgressive() {
        return Progressive;
    }

    public  String getAuthor_Name() {
        return Author_Name;
    }

    public  String getAuthor_Url() {
        return Author_Url;
    }

    public  String getLanguage() {
        return Language;
    }

    public  String getRating() {
        return Rating;
    }

    public  String getText() {
        return Text;
    }

    public String getRelativeTime() {
        return RelativeTime;
    }

    public String getTime() {
        return Time;
    }
}
