package com.soldavo.cloudcompanion.activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import java.util.ArrayList;

/**
 * The SSID list of the car's answer.
 */
public class JsonDecodec {
	public static ArrayList<String> ssids = new ArrayList<String>();

	/**
	 * Reads the array at the start of json (the text after "wifimessage":, the rest of the enclosing
	 * object after it) and adds each entry's ssid.
	 */
	public static void readJson2List(String json) {
		try {
			JSONArray array = (JSONArray) new JSONTokener(json).nextValue();
			for (int i = 0; i < array.length(); i++)
				ssids.add(array.getJSONObject(i).getString("ssid"));
		} catch (JSONException | ClassCastException e) {
		}
	}
}
