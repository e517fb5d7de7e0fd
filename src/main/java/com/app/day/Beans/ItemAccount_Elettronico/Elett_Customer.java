/*
 * Builds a customer from a JSONObject in one pass, reading the ids, type and codes as text, the
 * company name from the nested corporation object and the person through Elett_Customer_person.
 * Both corporation and person must be present: a missing one makes optJSONObject return null, and
 * the constructor throws NullPointerException.
 */
package com.app.day.Beans.ItemAccount_Elettronico;

import java.io.Serializable;

import org.json.JSONObject;

public class Elett_Customer implements Serializable {
    private String CustomerID;

    private String CustomerType ;
    private String Corporation_Name;
    private Elett_Customer_person PersonCustmomer;
    private String CustomerHomeDelivCard;
    private String Voucher_brand_code;


    public Elett_Customer(JSONObject jsonObject){
        this.CustomerID=jsonObject.optString("customer_id");
        this.CustomerType=jsonObject.optString("customer_type");

        this.Corporation_Name = jsonObject.optJSONObject("corporation").optString("company_name");

        this.PersonCustmomer=new Elett_Customer_person(jsonObject.optJSONObject("person"));
        this.CustomerHomeDelivCard=jsonObject.optString("home_delivery_card");
        this.Voucher_brand_code=jsonObject.optString("voucher_brand_code");


    }

    public  String getCustomerHomeDelivCard(){

        // Unlike the other getters, this one turns the text "null" into an empty string, not null.
        return CustomerHomeDelivCard.equals("null")?  "" : CustomerHomeDelivCard;
    }

    public String getCustomerID(){
       return CustomerID.equals("null")? null : CustomerID;
    };

    public String getCorporation_Name(){
       return Corporation_Name.equals("null")? null : Corporation_Name;
    };

    public Elett_Customer_person getPersonCustmomer(){

           return PersonCustmomer;

    };

    /**
     * Returned as read, so it may be the text "null" or, for a missing key, an empty string.
     */
    public String getCustomerType(){

        return CustomerType;
    }

    public String getVoucher_brand_code(){

        return Voucher_brand_code;
    }
}
