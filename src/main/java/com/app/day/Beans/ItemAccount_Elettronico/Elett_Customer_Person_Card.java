/*
 * Holds a person's card, taking the code, validation value, blacklist flag and date as text from a
 * JSONObject. The delivery address is never read from the JSON; it stays null until
 * setCard_DeliveryAddress is called, and the date can be replaced later through its setter.
 */
package com.app.day.Beans.ItemAccount_Elettronico;

import com.app.day.Beans.CardAddressDelivery;

import java.io.Serializable;

import org.json.JSONObject;

public class Elett_Customer_Person_Card implements Serializable {


    private String CardCodice;
    private String CardValidationValue;
    private String Card_blacklist;
    private CardAddressDelivery Card_DeliveryAddress;


    private String CardDataEmissione;

    public Elett_Customer_Person_Card(JSONObject jsonObject){

        this.CardCodice=jsonObject.optString("card_code");
        this.CardValidationValue=jsonObject.optString("card_validation_value");
        this.Card_blacklist=jsonObject.optString("card_blacklist");

        this.CardDataEmissione=jsonObject.optString("card_date");

    }

    public String getCardCodice(){

        // Only the code turns the text "null" into null; the validation value and blacklist
        // getters return what optString gave, which is an empty string for a missing key.
        return CardCodice.equals("null")? null :CardCodice;

    };
    public String getCardValidationValue(){return CardValidationValue;};
    public String getCard_blacklist(){return Card_blacklist;};
    public CardAddressDelivery getCard_DeliveryAddress(){return Card_DeliveryAddress;};
    public void setCard_DeliveryAddress(CardAddressDelivery cardAddressDelivery){
        this.Card_DeliveryAddress = cardAddressDelivery;
    }

    public String getCardDataEmissione() {
        return CardDataEmissione;
    }

    public void setCardDataEmissione(String cardDataEmissione) {
        this.CardDataEmissione = cardDataEmissione;
    }
}
