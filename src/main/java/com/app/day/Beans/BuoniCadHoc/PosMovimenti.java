/*
 * Holds the shop data Gson fills from a CadHoc movement, with one nested class per JSON level.
 * getFullStreetAddress walks location, then address, then street address. It builds the street
 * part and the city part in separate builders and joins them with ", " only when both have text.
 * The append helper shares one rule for every part: empty or null parts are skipped, and a
 * separator is written only after existing text.
 */
package com.app.day.Beans.BuoniCadHoc;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Shop of a CadHoc movement, read by Gson from {code, name, location:{address:{street_address:
 * {street_no, street_name}, post_code, city}}}. Each nested object may be absent.
 */
public class PosMovimenti implements Serializable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("location")
    @Expose
    private LocationMovimenti location;

    public String getName() {
        return name;
    }

    /**
     * "street_name street_no, post_code city", leaving out the parts that are missing.
     */
    public String getFullStreetAddress() {
        // A missing location or address gives "". A missing street_address only drops the street
        // part, and the city part can still come out alone.
        if (location == null || location.address == null)
            return "";
        AddressMovimenti address = location.address;
        StringBuilder street = new StringBuilder();
        if (address.streetAddress != null) {
            append(street, address.streetAddress.streetName, "");
            append(street, address.streetAddress.streetNo, " ");
        }
        StringBuilder city = new StringBuilder();
        append(city, address.postCode, "");
        append(city, address.city, " ");
        // For example, street_name "Via Roma" with no street_no, post_code "00100" and city "Roma"
        // gives "Via Roma, 00100 Roma". With no street the result is just "00100 Roma", with no
        // leading comma.
        append(street, city.toString(), ", ");
        return street.toString();
    }

    /**
     * Separators go only between parts, so the result never starts with a separator and has none
     * doubled.
     */
    private static void append(StringBuilder sb, String part, String separator) {
        if (part == null || part.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append(separator);
        sb.append(part);
    }

    public static class LocationMovimenti implements Serializable {
        @SerializedName("address")
        @Expose
        private AddressMovimenti address;
    }

    public static class AddressMovimenti implements Serializable {
        @SerializedName("street_address")
        @Expose
        private StreetAddressMovimenti streetAddress;
        @SerializedName("post_code")
        @Expose
        private String postCode;
        @SerializedName("city")
        @Expose
        private String city;
    }

    public static class StreetAddressMovimenti implements Serializable {
        @SerializedName("street_no")
        @Expose
        private String streetNo;
        @SerializedName("street_name")
        @Expose
        private String streetName;
    }
}
