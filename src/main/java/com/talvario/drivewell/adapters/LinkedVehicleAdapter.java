/*
 * Holds the app's Model, a target LinearLayout and a LayoutInflater taken from the app's system
 * services; the shown code declares no methods that use them.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.Model;

public class LinkedVehicleAdapter
{
	public static String TAG ="LinkedVehicleAdapter";
    public final LayoutInflater mInflater;
	public final LinearLayout mLayout;
	public final Model mModel;
	
	public LinkedVehicleAdapter(DwApp app, LinearLayout layout) {
		mModel = app.getModel();
		mLayout = layout;
		mInflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
