/*
 * Holds a venue's opening hours as one text value per weekday, read from the keys monday to
 * sunday, each stored in its own field with a matching getter. The text is kept as the source
 * gives it and is never parsed into times.
 */
package com.app.day.Beans.LocaleBean;

import java.io.Serializable;

import org.json.JSONObject;

public class Locale_Orari implements Serializable {
        private String Lunedi;
        private String Martedi;
        private String Mercoledi;
        private String Giovedi;
        private String Venerdi;
        private String Sabato;
        private String Domenica;

        public Locale_Orari(JSONObject jsonObject){
        this.Lunedi=jsonObject.optString("monday");
        this.Martedi=jsonObject.optString("tuesday");
        this.Mercoledi=jsonObject.optString("wednesday");
        this.Giovedi=jsonObject.optString("thursday");
        this.Venerdi=jsonObject.optString("friday");
        this.Sabato=jsonObject.optString("saturday");
        this.Domenica=jsonObject.optString("sunday");


    }

    public String getLunedi(){
       // A day missing from the JSON gives an empty string, which passes through, while the text
       // "null" gives null, so a caller that checks only for null still sees the empty case.
       return Lunedi.equals("null")? null : Lunedi;
    }
    public String getMartedi(){
       return Martedi.equals("null")? null : Martedi;
    }
    public String getMercoledi(){
    return Mercoledi.equals("null")? null : Mercoledi;
    }
    public String getGiovedi(){
    return Giovedi.equals("null")? null : Giovedi;
    }
    public String getVenerdi(){
    return Venerdi.equals("null")? null : Venerdi;
    }
    public String getSabato(){
    return Sabato.equals("null")? null : Sabato;
    }

    public String getDomenica(){
    return Domenica.equals("null")? null : Domenica;
    }
}
