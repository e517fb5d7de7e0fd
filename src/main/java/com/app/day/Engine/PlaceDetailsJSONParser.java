/*
 * Pulls latitude, longitude and formatted address out of a place-details JSON response. They go
 * into a one-element list holding one map with the keys lat, lng and formatted_address, all stored
 * as strings.
 */
package com.app.day.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailsJSONParser {

	/** Receives a JSONObject and returns a list */
	public List<HashMap<String, String>> parse(JSONObject jObject){


		Double lat = 0.0;
		Double lng = 0.0;
		String formattedAddress = "";
		HashMap<String, String> hm = new HashMap<String, String>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		// A missing key, or an address that is not a string (a ClassCastException caught by the
		// second handler), returns the still-empty list. Callers therefore get either one map or
		// none.
		try {
			// Recovering latitude
			lat = jObject.getJSONObject( "result" ).getJSONObject( "geometry" ).getJSONObject( "location" ).getDouble("lat");

			// Recovering longitude
			lng = jObject.getJSONObject( "result" ).getJSONObject( "geometry" ).getJSONObject( "location" ).getDouble("lng");

			// Recovering formatted address
			formattedAddress = (String)jObject.getJSONObject( "result" ).get("formatted_address");

		} catch (JSONException e) {
			e.printStackTrace();
			return list;
		}catch (Exception e){
        	e.printStackTrace();
			return list;
		}

		hm.put("lat", Double.toString(lat));
		hm.put("lng", Double.toString(lng));
		hm.put("formatted_address", formattedAddress);

		list.add(hm);
		
		return list;
	}
}
