/*
 * Builds a venue from a JSONObject in one constructor, reading plain values as text and handing
 * nested objects to the Locale_ helper classes. Location is always built and needs the location
 * key, while payment mode, opening hours, contacts and photos are built only when present and
 * otherwise stay null. Every text getter turns the literal text "null" into null but passes
 * through the empty string that optString gives for a missing key. Inside this package the name
 * Locale refers to this class, so code that also needs java.util.Locale must qualify one of them.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale implements Serializable {

    private String UUID;
    private String ID;
    private String Name;
    private String Codice;
    private String Status;
    private String Type;
    private String Categoria;
    private Locale_Location Location;
    private String PlaceID;
    private Locale_PagamentiMode PaymentMode;
    private Locale_Orari Orari;
    private String PriceLevel;
    private String Rating;
    private String ReviewNumber;
    private Locale_Contatti Contatti;
    private Locale_Photo Foto;

    public Locale(JSONObject jsonObject){

        this.UUID=jsonObject.optString("uuid");
        this.ID=jsonObject.optString("id");
        this.Name=jsonObject.optString("name");
        this.Codice=jsonObject.optString("code");
        this.Status=jsonObject.optString("status");
        this.Type=jsonObject.optString("type");

        // optString returns any value as text, so if categories is an array, Categoria holds its
        // JSON form; for example ["bar","pub"] becomes the string ["bar","pub"].
        this.Categoria=jsonObject.optString("categories");

        // Unlike the blocks below, this call has no null check: a missing location object reaches
        // Locale_Location as null, and that constructor throws NullPointerException.
        this.Location=new Locale_Location(jsonObject.optJSONObject("location"));
        this.PlaceID=jsonObject.optString("place_id");

        if (jsonObject.optJSONObject("payment_mode")!=null) {
            this.PaymentMode = new Locale_PagamentiMode(jsonObject.optJSONObject("payment_mode"));
        }

        if (jsonObject.optJSONObject("opening_hours")!=null) {
            this.Orari = new Locale_Orari(jsonObject.optJSONObject("opening_hours"));
        }

        this.PriceLevel=jsonObject.optString("price_level");
        // A numeric rating such as 4.5 is stored as the text 4.5, so callers must parse it
        // themselves.
        this.Rating=jsonObject.optString("rating");
        this.ReviewNumber=jsonObject.optString("reviews_number");

        if (jsonObject.optJSONObject("contacts")!=null) {
            this.Contatti = new Locale_Contatti(jsonObject.optJSONObject("contacts"));
        }

        if ( jsonObject.optJSONObject("photos")!=null) {
            this.Foto = new Locale_Photo(jsonObject.optJSONObject("photos"));
        }
    }

    public String getUUID(){
        return UUID.equals("null")? null : UUID;
    }
    public String getID(){

        return ID.equals("null")? null : ID;
    }
    public String getName(){
        return Name.equals("null")? null : Name;
    }
    public String getCodice(){

        return Codice.equals("null")? null : Codice;
    }
    public String getStatus(){
        return Status.equals("null")? null : Status;
    }
    public String getType(){
        return Type.equals("null")? null : Type;
    }
    public String getCategoria(){
        return Categoria.equals("null")? null : Categoria;
    }
    public Locale_Location getLocation(){
        return Location;
    }
    public String getPlaceID(){ return PlaceID.equals("null")? null : PlaceID;}

    public Locale_PagamentiMode getPaymentMode(){
        return PaymentMode;
    }

    public Locale_Orari getOrari(){

        return Orari;
    }
    public String getPriceLevel(){ return PriceLevel.equals("null")? null : PriceLevel;}
    public String getRating(){ return Rating.equals("null")? null : Rating;}
    public String getReviewNumber(){ return ReviewNumber.equals("null")? null : ReviewNumber;}
    public Locale_Contatti getContatti(){ return Contatti;}
    public Locale_Photo getFoto(){ return Foto;}
}
