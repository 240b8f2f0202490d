/*
 * Passes its data list, row layout and key-to-view mapping unchanged to SimpleAdapter, which binds
 * each map's values to the listed views.
 */
package com.soldavo.cloudcompanion.activity;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The SSID list's adapter.
 */
public class adapter_menu extends SimpleAdapter {
	public adapter_menu(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
