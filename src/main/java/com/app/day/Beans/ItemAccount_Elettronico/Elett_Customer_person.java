/*
 * Reads a person id and a nested card from a JSONObject; the card object must be present, because
 * the card constructor reads from it directly and a missing one throws NullPointerException.
 */
package com.app.day.Beans.ItemAccount_Elettronico;

import java.io.Serializable;

import org.json.JSONObject;

public class Elett_Customer_person implements Serializable {

    private String PersonId;
    private Elett_Customer_Person_Card CardPerson;

    public  Elett_Customer_person(JSONObject jsonObject){

        this.PersonId=jsonObject.optString("person_id");

        this.CardPerson=new Elett_Customer_Person_Card(jsonObject.optJSONObject("card"));

    }

    public  String getPersonId(){
        return PersonId.equals("null")? null: PersonId;
    };

    public Elett_Customer_Person_Card getCardPerson(){
        return CardPerson;
    }
}
