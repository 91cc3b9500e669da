/*
 * Shows one photo entry for editing and sends the edits back to a server. onCreate reads the entry
 * id from the launching intent's extras and checks the stored credentials. With both present, it
 * sets the layout, wires the submit button through registerCallbacks, then calls popData. popData
 * posts the id and credentials to the detail URL and fills the image, title, description and
 * online checkbox from the JSON reply. The button posts the edited fields to the update URL and,
 * when the reply carries both an entry id and a photo set id, opens AlbumDetail with them;
 * onActivityResult closes this screen when the login or album screen returns.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PhotoDetail extends Activity {
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a return from
	 * the login screen apart from a return from the album screen, though both lead to the same
	 * finish.
	 */
	public static final int C_ACTIVITY_CODE_LOGIN = 1;
	public static final int C_ACTIVITY_CODE_ALBUM_DETAIL = 2;
	
	/**
	 * Online mode values, sent to the server and read back as decimal strings: a checked online
	 * box maps to 0 and an unchecked one to 1.
	 */
	public static final int C_Enum_Online_Mode_Online = 0;
	public static final int C_Enum_Online_Mode_Offline = 1;
	
    /**
     * Multipart part names for both requests; the entry id and set id keys also serve as intent
     * extra keys, for reading the incoming id in onCreate and for passing ids to AlbumDetail.
     */
    public static final String C_Param_Photo_Set_ID = "Photo_Set_ID";
    public static final String C_Param_Photo_Set_Entry_RID = "Photo_Set_Entry_RID";
    public static final String C_Param_Title = "Title";
    public static final String C_Param_Description = "Description";
    public static final String C_Param_Online_Mode = "Online_Mode";
    public static final String C_Param_User_ID = "U";
    public static final String C_Param_Password = "P";
    public static final String C_Param_Secure = "S";
    
    public static final String C_Return_Name_Photo_Set_Entry_RID = "PHOTO_SET_ENTRY_RID";
    public static final String C_Return_Name_Photo_Set_ID = "PHOTO_SET_ID";

    /**
     * Keys read from the server's JSON replies: the update reply must carry the entry id and set
     * id, and the detail reply the title, description, online mode and image URL.
     */
    public static final String C_JSON_Name_Photo_Set_Entry_RID = "PHOTO_SET_ENTRY_RID";
    public static final String C_JSON_Name_Photo_Set_ID = "PHOTO_SET_ID";
    public static final String C_JSON_Name_Photo_URL_V = "PHOTO_URL_V";
    public static final String C_JSON_Name_Title = "TITLE";
    public static final String C_JSON_Name_Desc = "DESC";
    public static final String C_JSON_Name_Online_Mode = "ONLINE_MODE";
    
    /**
     * Entry id this screen edits, trimmed and taken once from the launching intent in onCreate; an
     * empty value makes onCreate close the screen, so popData and the submit handler only run with
     * a non-empty id.
     */
    private String msPhoto_Set_Entry_RID = "";
    
    /**
     * Last non-blank reply body from popData; an empty or failed request leaves the previous value
     * in place.
     */
    private String msJSON_Photo_Detail = "";
    
	/**
	 * Attaches the submit handler to the button; it must run after setContentView, since the
	 * button is used without a null check.
	 */
	private void registerCallbacks()
	{
		Button oUpdate_Button = (Button) findViewById(R.id.PhotoDetailSubmitButton);
		oUpdate_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context oContext = getApplicationContext();
				SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
				// Credentials are read again on each click, so blank stored credentials at click
				// time send the user to the login screen instead of posting.
				String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
				String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
				
				if ((sUser_ID.trim().length() < 1) || (sPassword.trim().length() < 1)) {
					Intent oMy_Intent = new Intent(oContext, LogIn.class);
					startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
				}
				else {
					EditText oTitle_Edit = (EditText) findViewById(R.id.PhotoDetailTitleEdit);
					EditText oDesc_Edit = (EditText) findViewById(R.id.PhotoDetailDescEdit);

					String sTitle = "";
					String sDesc = "";
					
					if (oTitle_Edit != null) {
						sTitle = oTitle_Edit.getText().toString().trim();
					}
					if (oDesc_Edit != null) {
						sDesc = oDesc_Edit.getText().toString().trim();
					}
					
					// Defaults to online when the checkbox is missing; a checked box sends "0" and
					// an unchecked one sends "1".
					String sOnline = Integer.toString(C_Enum_Online_Mode_Online);
					boolean bOnline = true;
					CheckBox oOnline_Check_Box = (CheckBox) findViewById(R.id.PhotoDetailOnlineCheckbox);
					if (oOnline_Check_Box != null) {
						bOnline = oOnline_Check_Box.isChecked();
					}
					if (bOnline == false) {
						sOnline = Integer.toString(C_Enum_Online_Mode_Offline);
					}
					
					// These hold the ids from the server reply, not the field; they stay empty
					// unless the reply parses, and that decides success below.
					String sPhoto_Set_ID = "";
					String sPhoto_Set_Entry_RID = "";
				    Resources oResources = oContext.getResources();
				    String sGo_URL = oResources.getString(R.string.GoPhotoUpdateURL);
				    // A new client is made per click; the finally block shuts its connection
				    // manager down whether the request worked or threw.
				    HttpClient oClient = new DefaultHttpClient();
		    		try {
		    		    HttpPost oPost = new HttpPost(sGo_URL);
		    		    
		    		    MultipartEntity oMulti_Entity = new MultipartEntity();
		    		    oMulti_Entity.addPart(C_Param_Photo_Set_Entry_RID, new StringBody(msPhoto_Set_Entry_RID));
		    		    // Title and description are encoded as UTF-8 so non-ASCII text survives,
		    		    // while the other parts use StringBody's default charset.
		    		    oMulti_Entity.addPart(C_Param_Title, new StringBody(sTitle, Charset.forName("UTF-8")));
		    		    oMulti_Entity.addPart(C_Param_Description, new StringBody(sDesc, Charset.forName("UTF-8")));
		    		    oMulti_Entity.addPart(C_Param_Online_Mode, new StringBody(sOnline));
		    			oMulti_Entity.addPart(C_Param_User_ID,
		    				new StringBody(SimpleSecurity2.encode(sUser_ID)));
		    			oMulti_Entity.addPart(C_Param_Password,
		    				new StringBody(SimpleSecurity2.encode(sPassword)));
		    			// This part carries the current time in milliseconds as a decimal string,
		    			// freshly taken for each request.
		    			oMulti_Entity.addPart(C_Param_Secure, 
		    				new StringBody(Long.toString(System.currentTimeMillis())));
		    			
		        		oPost.setEntity(oMulti_Entity);
		        		HttpResponse oResponse = oClient.execute(oPost);
		        		HttpEntity oResponse_Entity = oResponse.getEntity();
		        		if (oResponse_Entity != null) {
		        			String sJSON_Result = Util.loadFromInputStream(oResponse_Entity.getContent());
		        			
		        			try {
		        		        JSONObject oJSON_Result = new JSONObject(sJSON_Result);
		        		        // getString throws when a key is missing, which the empty catch
		        		        // absorbs; if the entry id parsed but the set id key is absent,
		        		        // only the entry id is filled and the check below still reports
		        		        // failure.
		        		        sPhoto_Set_Entry_RID = oJSON_Result.getString(C_JSON_Name_Photo_Set_Entry_RID);
		        		        if (sPhoto_Set_Entry_RID == null) {
		        		        	sPhoto_Set_Entry_RID = "";
		        		        }
		        		        else if (sPhoto_Set_Entry_RID.trim().length() < 1) {
		        		        	sPhoto_Set_Entry_RID = "";
		        		        }
		        		        sPhoto_Set_ID = oJSON_Result.getString(C_JSON_Name_Photo_Set_ID);
		        		        if (sPhoto_Set_ID == null) {
		        		        	sPhoto_Set_ID = "";
		        		        }
		        		        else if (sPhoto_Set_ID.trim().length() < 1) {
		        		        	sPhoto_Set_ID = "";
		        		        }
		        			} catch(Exception e) {
		        			}
		        			
		        	        try {
		        			    // Reads off the rest of the body before the connection manager is
		        			    // shut down; a failure here does not change the ids already
		        			    // parsed.
		        			    oResponse_Entity.consumeContent();
		        	        }
		        	        catch (Exception e) {
		        	        }
		            	}
		        	}
		        	catch (Exception e)	{
		        	}
		    		finally {
		            	try {
		            		oClient.getConnectionManager().shutdown();
		            	} catch (Exception e) {
		            	}
		        	}
		    		// Success needs both ids; a network error, a null response entity or bad JSON
		    		// leaves at least one of them empty and lands in the error branch.
		    		if ((sPhoto_Set_Entry_RID.length() > 0) && (sPhoto_Set_ID.length() > 0)) {
		    			Toast oToast = Toast.makeText(oContext, "Photo Updated Successfully.", Toast.LENGTH_LONG);
		    			// Centers the toast and halves its default offsets.
		    			oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
		    			oToast.show();
		    			
    					// The ids from the reply go to AlbumDetail as extras; its return is
    					// handled in onActivityResult, which then closes this screen.
    					Bundle oBundle = new Bundle();
    					oBundle.putString(C_Param_Photo_Set_ID, sPhoto_Set_ID);
    					oBundle.putString(C_Param_Photo_Set_Entry_RID, sPhoto_Set_Entry_RID);
    					Intent oMy_Intent = new Intent(oContext, AlbumDetail.class);
    					oMy_Intent.putExtras(oBundle);
    					startActivityForResult(oMy_Intent,C_ACTIVITY_CODE_ALBUM_DETAIL);
		    		}
		    		else {
		    			Toast oToast = Toast.makeText(oContext, "Error uploading photo. Please try again.", Toast.LENGTH_LONG);
		    			oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
		    			oToast.show();
		    		}
				}
			}
		});
	}
	
	/**
	 * Loads the entry's details and fills the views; it relies on setContentView having run and on
	 * msPhoto_Set_Entry_RID being non-empty, both ensured by onCreate.
	 */
	protected void popData() {
		Context oContext = getApplicationContext();
		SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
		String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
		String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
		String sPhoto_Set_Entry_RID = msPhoto_Set_Entry_RID;

	    Resources oResources = getResources();
		String sGet_Photo_Detail_URL = oResources.getString(R.string.GetPhotoDetailURL);

		String sJSON_Result = "";
		// Any failure in the request leaves sJSON_Result empty, which makes the JSON parse below
		// throw and close the screen.
		HttpClient oClient = new DefaultHttpClient();
    	try {
		    HttpPost oPost = new HttpPost(sGet_Photo_Detail_URL);
		    
		    MultipartEntity oMulti_Entity = new MultipartEntity();
		    oMulti_Entity.addPart(C_Param_Photo_Set_Entry_RID, new StringBody(sPhoto_Set_Entry_RID));
			oMulti_Entity.addPart(C_Param_User_ID,
				new StringBody(SimpleSecurity2.encode(sUser_ID)));
			oMulti_Entity.addPart(C_Param_Password,
				new StringBody(SimpleSecurity2.encode(sPassword)));
			oMulti_Entity.addPart(C_Param_Secure, 
				new StringBody(Long.toString(System.currentTimeMillis())));
			
    		oPost.setEntity(oMulti_Entity);
    		HttpResponse oResponse = oClient.execute(oPost);
    		HttpEntity oResponse_Entity = oResponse.getEntity();
    		if (oResponse_Entity != null) {
    			sJSON_Result = Util.loadFromInputStream(oResponse_Entity.getContent());
    			
    	        try {
    			    oResponse_Entity.consumeContent();
    	        }
    	        catch (Exception e) {
    	        }
        	}
    	}
    	catch (Exception e)	{
    	}
		finally {
        	try {
        		oClient.getConnectionManager().shutdown();
        	} catch (Exception e) {
        	}
    	}
		
		// Only a non-blank body replaces the stored copy.
		if ((sJSON_Result != null) && (sJSON_Result.trim().length() > 0)) {
			msJSON_Photo_Detail = sJSON_Result;
		}
        
        String sTitle = "";
        String sDesc = "";
        String sPhoto_URL_V = "";
        String sOnline;
        int iOnline = C_Enum_Online_Mode_Online;
        try {
	        JSONObject oJSON_Result = new JSONObject(sJSON_Result);
	        // All four keys must be present; a missing one throws and takes the closing path
	        // below, even when earlier keys were read.
	        sTitle = oJSON_Result.getString(C_JSON_Name_Title);
	        sDesc = oJSON_Result.getString(C_JSON_Name_Desc);
	        sOnline = oJSON_Result.getString(C_JSON_Name_Online_Mode);
	        sPhoto_URL_V = oJSON_Result.getString(C_JSON_Name_Photo_URL_V);
	        // Online mode stays 0 unless the value parses to a non-negative int: "1" gives 1, so
	        // the box is unchecked, while "abc" or "-2" leave 0 and the box checked.
	        if ((sOnline != null) && (sOnline.trim().length() > 0)) {
	        	int iTemp = -1;
	        	try {
	        	    iTemp = Integer.parseInt(sOnline);
	        	} catch (Exception iEx) {
	        	}
        	    if (iTemp >= 0) {
        	    	iOnline = iTemp;
        	    }
	        }
		} catch(Exception e) { // No photo to show: close rather than offer blanks to save.
			Toast oToast = Toast.makeText(oContext, "Error loading photo. Please try again.", Toast.LENGTH_LONG);
			oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
			oToast.show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
        
        // The image is fetched from the PHOTO_URL_V value; a bad URL, a failed connection or an
        // undecodable stream leaves the view unchanged, and the text fields are still filled.
        ImageView oImage_View = (ImageView) findViewById(R.id.PhotoDetailImageView);
        if (oImage_View != null) {
    	    try {
    	        URL oMy_URL = new URL(sPhoto_URL_V);
    	        URLConnection oLocal_Connection = oMy_URL.openConnection();
    	        InputStream oInput_Stream = oLocal_Connection.getInputStream();
    	        Bitmap oMy_Bitmap = BitmapFactory.decodeStream(oInput_Stream);
    	        oInput_Stream.close();
    	        if (oMy_Bitmap != null) {
    	        	oImage_View.setImageBitmap(oMy_Bitmap);
    	        }
    	    } catch (Exception oEx) {
    	    }
        }

        EditText oTitle_Edit = (EditText) findViewById(R.id.PhotoDetailTitleEdit);
		if (oTitle_Edit != null) {
			oTitle_Edit.setText(sTitle);
		}
		
        EditText oDesc_Edit = (EditText) findViewById(R.id.PhotoDetailDescEdit);
		if (oDesc_Edit != null) {
			oDesc_Edit.setText(sDesc);
		}
		
		CheckBox oOnline_Check_Box = (CheckBox) findViewById(R.id.PhotoDetailOnlineCheckbox);
		if (oOnline_Check_Box != null) {
			// Only the value 0 checks the box; any other non-negative value, such as 1, clears it.
			if (iOnline == C_Enum_Online_Mode_Online) {
				oOnline_Check_Box.setChecked(true);
			}
			else {
				oOnline_Check_Box.setChecked(false);
			}
		}
	}
    
    /**
     * Validates the incoming id and the stored credentials before any layout exists; either
     * failure leaves the screen without content, closing it directly or through the login result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get bundled Extra from calling list
		Bundle oBundle = this.getIntent().getExtras();
		
		// Attempt to default values from incoming extra
		if (oBundle != null) {
			String sMy_RID = oBundle.getString(C_Param_Photo_Set_Entry_RID);
			if (sMy_RID != null) {
				msPhoto_Set_Entry_RID = sMy_RID.trim();
			}
		}

		// An absent bundle, a missing extra and a whitespace-only id all reach this check as an
		// empty string.
		if (msPhoto_Set_Entry_RID.length() < 1) {
			Toast oToast = Toast.makeText(getApplicationContext(), "Invalid Photo ID.", Toast.LENGTH_LONG);
			oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
			oToast.show();
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			Context oContext = getApplicationContext();
			SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
			String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
			String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
			// Login is started before setContentView, so no views or button handler exist while it
			// runs; onActivityResult then finishes this screen.
			if ((sUser_ID.trim().length() < 1) || (sPassword.trim().length() < 1)) {
				Intent oMy_Intent = new Intent(oContext, LogIn.class);
				startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
			}
			else {
		        // The layout must be set first because both of the following calls look up views
		        // by id.
		        setContentView(R.layout.photodetail);
				registerCallbacks();
				popData();
			}
		}
	}
	
	/**
	 * Either known request code ends this screen with RESULT_OK, whatever the child's result code,
	 * so a return from login neither reloads nor resubmits; other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		super.onActivityResult(RequestCode, ResultCode, data);
		if (RequestCode == C_ACTIVITY_CODE_LOGIN) {
			setResult(RESULT_OK);
			finish();
		}
		else if (RequestCode == C_ACTIVITY_CODE_ALBUM_DETAIL) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
