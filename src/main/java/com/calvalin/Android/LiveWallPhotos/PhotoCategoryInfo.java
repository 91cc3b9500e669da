/*
 * Holds a photo category's ID and title. The setters ignore null and trim their input, and the ID
 * is also upper-cased, so " ab " is stored as "AB". toString returns the title, for display.
 */
package com.calvalin.Android.LiveWallPhotos;

public class PhotoCategoryInfo
{
	private String msID = "", msTitle = "";

	PhotoCategoryInfo()
	{

	}

	PhotoCategoryInfo(String sID, String sTitle)
	{
		setID(sID);
		setTitle(sTitle);
	}

	@Override
	public String toString()
	{
		return getTitle();
	}

	public void setID(String sID)
	{
		if (sID != null) {
			msID = sID.trim().toUpperCase();
		}
	}

	public String getID()
	{
		return msID;
	}

	public void setTitle(String sTitle)
	{
		if (sTitle != null) {
			msTitle = sTitle.trim();
		}
	}

	public String getTitle()
	{
		return msTitle;
	}
}
