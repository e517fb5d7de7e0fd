/*
 * Plain mutable pair of two strings with no parsing or checks; the constructor stores both values
 * exactly as passed, null included.
 */
package com.app.day.Beans;

public class DettaglioRicarica {
    private String Campo_1, Campo_2;

    public DettaglioRicarica(String campo_1, String campo_2) {
        Campo_1 = campo_1;
        Campo_2 = campo_2;
    }

    public String getCampo_1() {
        return Campo_1;
    }

    public void setCampo_1(String campo_1) {
        Campo_1 = campo_1;
    }

    public String getCampo_2() {
        return Campo_2;
    }

    public void setCampo_2(String campo_2) {
        Campo_2 = campo_2;
    }
}
