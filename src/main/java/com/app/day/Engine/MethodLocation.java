/*
 * Looks up a venue-type description by code in the shared Environment list. Also builds Android
 * Location objects to turn a venue's string coordinates into a formatted kilometre distance from a
 * given position.
 */
package com.app.day.Engine;

import android.location.Location;

import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.LocaleBean.Locale;

import java.text.DecimalFormat;

public class MethodLocation {

    /**
     * Linear search that returns the first matching code's description. A null tag, an unset list
     * or no match all give an empty string.
     */
    public static String getDescritionOfTagTypeLocal(String pTag){
        if(pTag == null)
            return "";

        if(Environment.structListTypeLocali == null)
            return "";

        for(FiltriLocali fl : Environment.structListTypeLocali){
            if(fl.getCodice().equals(pTag)){
                return fl.getDescrizione();
            }
        }

        return "";
    }

    public static Location CreateLocationFromDati(double pLatitude, double pLongitudine){
        Location location = new Location("Poynt Locale");
        location.setLatitude(pLatitude);
        location.setLongitude(pLongitudine);
        return location;
    }


    public static String getDistanceFromTwoPoint(Locale locale, Location location) {
        if(location == null)
            return "ND";

        Location locationEnd = new Location("Poynt Locale");
        // Coordinates arrive as strings. If either one is null, the end point falls back to 0,0
        // and the distance is measured to that point.
        if(locale.getLocation().getLongitude() != null) {
            if(locale.getLocation().getLatitude() != null) {
                locationEnd.setLatitude(Double.parseDouble(locale.getLocation().getLatitude()));
                locationEnd.setLongitude(Double.parseDouble(locale.getLocation().getLongitude()));
            } else {
                locationEnd.setLatitude(0);
                locationEnd.setLongitude(0);
            }
        }else {
            locationEnd.setLatitude(0);
            locationEnd.setLongitude(0);
        }

        return getDistance(location.distanceTo(locationEnd));
    }

    /**
     * Converts metres to kilometres with at most two decimals, using the default locale's
     * separator. For example, 1234.5 m gives 1.23 km.
     */
    public static String getDistance(float distanceInMeters ){
        float distanceInKm = distanceInMeters / 1000;
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(distanceInKm) + " km";
    }
}
