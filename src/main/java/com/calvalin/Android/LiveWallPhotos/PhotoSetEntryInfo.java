/*
 * Holds one photo set entry as seven strings, all starting empty. They are filled field by field
 * through the setters, or all at once through the package-private seven-argument constructor,
 * which calls each setter. Every setter ignores null, keeping the current value, and trims its
 * input. The RID and picture id are also upper-cased, so " ab12 " is stored as "AB12", while the
 * four picture URLs and the user id keep their case.
 */
package com.calvalin.Android.LiveWallPhotos;

public class PhotoSetEntryInfo {
	private String msRID = "";
	private String msPicture_ID = "";
	private String msPicture_URL_LH = "";
	private String msPicture_URL_LV = "";
	private String msPicture_URL_HH = "";
	private String msPicture_URL_HV = "";
	private String msUser_ID = "";
	
	/**
	 * Leaves every field as an empty string until the setters fill it.
	 */
	PhotoSetEntryInfo() {
	}
	
	PhotoSetEntryInfo(String sRID, String sPicture_ID, String sPicture_URL_LH, String sPicture_URL_LV, String sPicture_URL_HH, String sPicture_URL_HV, String sUser_ID) {
		setRID(sRID);
		setPictureID(sPicture_ID);
		setPictureURL_LH(sPicture_URL_LH);
		setPictureURL_LV(sPicture_URL_LV);
		setPictureURL_HH(sPicture_URL_HH);
		setPictureURL_HV(sPicture_URL_HV);
		setUserID(sUser_ID);
	}
	
	/**
	 * A null RID leaves the earlier value, so ids that differ only in case or surrounding spaces
	 * read back equal.
	 */
	public void setRID(String sRID) {
        if (sRID != null) {
        	msRID = sRID.trim().toUpperCase();
        }
    }
	
	public String getRID() {
        return msRID;
    }

	public void setPictureID(String sPicture_ID) {
        if (sPicture_ID != null) {
        	msPicture_ID = sPicture_ID.trim().toUpperCase();
        }
    }
	
	public String getPictureID() {
        return msPicture_ID;
    }

	public void setPictureURL_LH(String sPicture_URL) {
        if (sPicture_URL != null) {
        	msPicture_URL_LH = sPicture_URL.trim();
        }
    }
	
	public String getPictureURL_LH() {
        return msPicture_URL_LH;
    }

	public void setPictureURL_LV(String sPicture_URL) {
        if (sPicture_URL != null) {
        	msPicture_URL_LV = sPicture_URL.trim();
        }
    }
	
	public String getPictureURL_LV() {
        return msPicture_URL_LV;
    }

	public void setPictureURL_HH(String sPicture_URL) {
        if (sPicture_URL != null) {
        	msPicture_URL_HH = sPicture_URL.trim();
        }
    }
	
	public String getPictureURL_HH() {
        return msPicture_URL_HH;
    }

	public void setPictureURL_HV(String sPicture_URL) {
        if (sPicture_URL != null) {
        	msPicture_URL_HV = sPicture_URL.trim();
        }
    }
	
	public String getPictureURL_HV() {
        return msPicture_URL_HV;
    }

	/**
	 * Unlike the ids, the user id is only trimmed, so its case is kept.
	 */
	public void setUserID(String sUser_ID) {
        if (sUser_ID != null) {
        	msUser_ID = sUser_ID.trim();
        }
    }
	
	public String getUserID() {
        return msUser_ID;
    }
}
