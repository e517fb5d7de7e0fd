/*
 * Holds one place-prediction result: a description, an id, a place id, a reference and a list of
 * terms, each with an offset and a text value. The constructor builds the terms list once through
 * populateTerms, and setTerms can later replace it. Unlike most beans in this package it is not
 * Serializable.
 */
package com.app.day.Beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesResult {

    private String description,id,place_id,reference;
    private ArrayList<TermsBean> Terms;

    public PlacesResult(JSONObject jsonObject) {
        this.description = jsonObject.optString("description");
        this.id = jsonObject.optString("id");
        this.place_id = jsonObject.optString("place_id");
        this.reference = jsonObject.optString("reference");
        this.Terms = populateTerms(jsonObject.optJSONArray("terms"));
    }

    /**
     * Builds one TermsBean per element from its "offset" (0 if absent) and "value" ("" if absent).
     * A JSONException from getJSONObject, such as an element that is not an object, ends the loop
     * early. The stack trace is printed and the terms gathered so far are returned. A null array
     * throws NullPointerException, which is not caught here.
     */
    public ArrayList<TermsBean> populateTerms(JSONArray jsonArray){
        ArrayList<TermsBean> terms = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++){
                terms.add(new TermsBean(jsonArray.getJSONObject(i).optInt("offset"), jsonArray.getJSONObject(i).optString("value")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return terms;
    }

    public ArrayList<TermsBean> getTerms() {
        return Terms;
    }

    public void setTerms(ArrayList<TermsBean> terms) {
        Terms = terms;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlace_id() {
        return place_id;
    }

    public void setPlace_id(String place_id) {
        this.place_id = place_id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
