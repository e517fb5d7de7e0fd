/*
 * Mutable, serializable holder for the six text fields of a card delivery address; it can start
 * blank and be filled through setters, or be built in one call.
 */
package com.app.day.Beans;

import java.io.Serializable;

public class CardAddressDelivery implements Serializable {

    private String Recipient,Street_name,Post_code,City,Province,Kind_attention;

    /**
     * Every field starts as an empty string, so getters on a blank instance return "" rather than
     * null until a setter stores something else.
     */
    public CardAddressDelivery() {
        this.Recipient = "";
        this.Street_name = "";
        this.Post_code = "";
        this.City = "";
        this.Province = "";
        this.Kind_attention = "";
    }

    /**
     * Arguments are stored as given in the order recipient, street, post code, city, province,
     * attention line; null arguments are kept as null.
     */
    public CardAddressDelivery(String recipient, String street_name, String post_code, String city, String province, String kind_attention) {
        Recipient = recipient;
        Street_name = street_name;
        Post_code = post_code;
        City = city;
        Province = province;
        Kind_attention = kind_attention;
    }

    public String getRecipient() {
        return Recipient;
    }

    public void setRecipient(String recipient) {
        Recipient = recipient;
    }

    public String getStreet_name() {
        return Street_name;
    }

    public void setStreet_name(String street_name) {
        Street_name = street_name;
    }

    public String getPost_code() {
        return Post_code;
    }

    public void setPost_code(String post_code) {
        Post_code = post_code;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getProvince() {
        return Province;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public String getKind_attention() {
        return Kind_attention;
    }

    public void setKind_attention(String kind_attention) {
        Kind_attention = kind_attention;
    }
}
