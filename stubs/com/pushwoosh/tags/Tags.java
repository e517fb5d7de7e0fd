// Stand-in for com.pushwoosh.tags.Tags of the Pushwoosh push SDK. The SDK release that has the
// com.pushwoosh.Pushwoosh API is not served on Maven Central (Central only has 4.x with the old
// PushManager API). Own code written from the app's calls: a set of tag values and counter
// increments, applied by the Pushwoosh stand-in.
package com.pushwoosh.tags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tags {

    // Tag values by name: String, Integer, Long, Double, Boolean or List<String>.
    final Map<String, Object> values = new LinkedHashMap<>();
    // Amounts to add to integer tags, by name.
    final Map<String, Integer> increments = new LinkedHashMap<>();

    Tags() {
    }

    /** A tag change that adds value to the integer tag key (a missing tag counts as 0). */
    public static TagsBundle incrementInt(String key, int value) {
        TagsBundle tags = new TagsBundle();
        tags.increments.put(key, value);
        return tags;
    }

    /** Tags with the values of a JSON object: strings, numbers, booleans, and arrays as string lists. */
    public static TagsBundle fromJson(JSONObject json) {
        TagsBundle tags = new TagsBundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
                value = list;
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            tags.values.put(key, value);
        }
        return tags;
    }

    /** The tag values (not the increments), in insertion order. */
    public Map<String, Object> toMap() {
        return Collections.unmodifiableMap(values);
    }

    /** The counter increments, by tag name. */
    public Map<String, Integer> getIncrements() {
        return Collections.unmodifiableMap(increments);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String key) {
        Object value = values.get(key);
        return value instanceof List ? (List<String>) value : null;
    }

    /** The tag values as a JSON object (lists as arrays). */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            try {
                json.put(entry.getKey(), value instanceof List ? new JSONArray((List<?>) value) : value);
            } catch (JSONException e) {
                // put only fails for a non-finite double, which fromJson cannot give
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return "Tags" + values + (increments.isEmpty() ? "" : " +" + increments);
    }
}
