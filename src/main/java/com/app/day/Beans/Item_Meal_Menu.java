/*
 * Menu option with a code and a description, read from the "code" and "description" JSON members
 * and changeable afterwards through setters.
 */
package com.app.day.Beans;

import org.json.JSONObject;

public class Item_Meal_Menu {

    private String codiceMenu;
    private String descrizioneMenu;

    public Item_Meal_Menu(JSONObject jsonObject) {
        // Missing members become empty strings through optString, so both getters return non-null
        // values until a setter stores null.
        this.codiceMenu = jsonObject.optString("code");
        this.descrizioneMenu = jsonObject.optString("description");
    }

    public String getCodiceMenu() {
        return codiceMenu;
    }

    public String getDescrizioneMenu() {
        return descrizioneMenu;
    }

    public void setCodiceMenu(String codiceMenu) {
        this.codiceMenu = codiceMenu;
    }

    public void setDescrizioneMenu(String descrizioneMenu) {
        this.descrizioneMenu = descrizioneMenu;
    }
}
