/*
 * Holds one photo set as four strings, each starting empty: set id, picture id, picture URL and
 * user id. The package-private four-argument constructor routes every value through its setter.
 * Setters ignore null and trim their input, and the two ids are also upper-cased, so " x9 "
 * becomes "X9", while the URL and user id keep their case.
 */
package com.calvalin.Android.LiveWallPhotos;

public class PhotoSetInfo {
	private String msPhoto_Set_ID = "";
	private String msPicture_ID = "";
	private String msPicture_URL = "";
	private String msUser_ID = "";
	
	PhotoSetInfo() {
	}
	
	PhotoSetInfo(String sPhoto_Set_ID, String sPicture_ID, String sPicture_URL, String sUser_ID) {
		setPhotoSetID(sPhoto_Set_ID);
		setPictureID(sPicture_ID);
		setPictureURL(sPicture_URL);
		setUserID(sUser_ID);
	}
	
	/**
	 * A null argument leaves the earlier value, so passing null to the constructor keeps the empty
	 * default.
	 */
	public void setPhotoSetID(String sPhoto_Set_ID) {
        if (sPhoto_Set_ID != null) {
        	msPhoto_Set_ID = sPhoto_Set_ID.trim().toUpperCase();
        }
    }
	
	public String getPhotoSetID() {
        return msPhoto_Set_ID;
    }

	public void setPictureID(String sPicture_ID) {
        if (sPicture_ID != null) {
        	msPicture_ID = sPicture_ID.trim().toUpperCase();
        }
    }
	
	public String getPictureID() {
        return msPicture_ID;
    }

	public void setPictureURL(String sPicture_URL) {
        if (sPicture_URL != null) {
        	msPicture_URL = sPicture_URL.trim();
        }
    }
	
	public String getPictureURL() {
        return msPicture_URL;
    }

	public void setUserID(String sUser_ID) {
        if (sUser_ID != null) {
        	msUser_ID = sUser_ID.trim();
        }
    }
	
	public String getUserID() {
        return msUser_ID;
    }
}
