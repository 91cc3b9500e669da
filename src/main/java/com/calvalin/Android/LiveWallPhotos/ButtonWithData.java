/*
 * Adds a small string key/value store to a Button, with case-insensitive, trimmed keys and ""
 * returned for missing entries.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.content.Context;
import android.widget.Button;

import java.util.Hashtable;

public class ButtonWithData extends Button
{
	Hashtable<String, String> moData = new Hashtable<String, String>();

	public ButtonWithData(Context oContext)
	{
		super(oContext);
	}
	
	public ButtonWithData(Context oContext, String sKey, String sValue)
	{
		//Call other constructor
		this(oContext);
		//Set key value
		setValue(sKey, sValue);
	}
	
	public void setValue(String sKey, String sValue)
	{
		// Null or blank keys are ignored, and a null value is stored as "", so no lookup ever
		// returns null.
		if (sKey != null)
		{
			String sUpper_Key = sKey.trim().toUpperCase();
			if (sUpper_Key.length() >= 1)
			{
				String sStored_Value = (sValue == null) ? "" : sValue;
				moData.put(sUpper_Key, sStored_Value);
			}
		}
	}

	public String getValue(String sKey)
	{
		String sReturn = "";

		if (sKey != null)
		{
			String sUpper_Key = sKey.trim().toUpperCase();
			if (sUpper_Key.length() >= 1)
			{
				// Hashtable.get returns null for an absent key, which is mapped to ""; a null or
				// blank key also yields "".
				sReturn = moData.get(sUpper_Key);
				if (sReturn == null)
				{
					sReturn = "";
				}
			}
		}

		return sReturn;
	}

}
