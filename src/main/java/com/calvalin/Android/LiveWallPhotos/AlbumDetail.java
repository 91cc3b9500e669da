/*
 * Shows one photo album for editing and saves the edits. onCreate takes the album id from the
 * launching intent and checks that a user id and password are stored in the default shared
 * preferences. It then fills the category and view-mode spinners, wires the buttons, and loads the
 * album over HTTP. popData posts the id and encoded credentials to the detail URL, fills the
 * title, description and spinners from the JSON reply, and adds a tappable thumbnail for each
 * photo it can download. The submit button checks the form and posts the edits to the update URL,
 * where a non-empty PHOTO_SET_ID in the reply counts as success. Login, upload and photo-detail
 * screens are launched for a result, and onActivityResult decides from their outcome whether this
 * screen closes.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumDetail extends Activity
{
	//==============================================================================================	Convenience
	public static final String C_Param_Photo_Set_ID = "Photo_Set_ID";
	/**
	 * Multipart part names used by both requests. Photo_Set_ID and Photo_Set_Entry_RID also serve
	 * as bundle keys for the child screens, and the entry RID key also tags each thumbnail view.
	 */
	public static final String C_Param_Title = "Title";
	public static final String C_Param_Description = "Description";
	public static final String C_Param_Category_ID = "Category_ID";
	public static final String C_Param_Share_Mode = "Share_Mode";
	public static final String C_Param_Photo_Set_Entry_RID = "Photo_Set_Entry_RID";
	/**
	 * The credential parts use short names. Their values pass through SimpleSecurity2.encode
	 * before sending, and S carries the current time in milliseconds.
	 */
	public static final String C_Param_User_ID = "U";
	public static final String C_Param_Password = "P";
	public static final String C_Param_Secure = "S";
	
	//==============================================================================================	Return Values
	public static final String C_Return_Name_Photo_Set_ID = "PHOTO_SET_ID";
	
	//==============================================================================================	JSON Members
	public static final String C_JSON_Name_Title = "TITLE";
	/**
	 * Top-level keys read from the album detail reply. PHOTO_ENTRIES holds an array of objects,
	 * each read for PHOTO_SET_ENTRY_RID and PHOTO_URL_S.
	 */
	public static final String C_JSON_Name_Desc = "DESC";
	public static final String C_JSON_Name_Category_ID = "CATEGORY_ID";
	public static final String C_JSON_Name_Share_Mode = "SHARE_MODE";
	public static final String C_JSON_Name_Photo_Entries = "PHOTO_ENTRIES";
	public static final String C_JSON_Name_Photo_Set_Entry_RID = "PHOTO_SET_ENTRY_RID";
	public static final String C_JSON_Name_Photo_Set_ID = "PHOTO_SET_ID";
	public static final String C_JSON_Name_Photo_URL_S = "PHOTO_URL_S";
	
	//==============================================================================================	Activity Return Code
	public static final int C_ACTIVITY_CODE_LOGIN = 1;
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell which child
	 * screen returned.
	 */
	public static final int C_ACTIVITY_CODE_PHOTO_UPLOAD = 2;
	public static final int C_ACTIVITY_CODE_PHOTO_DETAIL = 3;


	//==============================================================================================	Members
	private String msPhoto_Set_ID = "";
	/**
	 * Keeps the raw JSON of the last non-empty detail reply. It stays "" when a load brings back
	 * nothing.
	 */
	private String msJSON_Album_Detail = "";
	/**
	 * Backs the category spinner. popSpinners rebuilds it with a placeholder at index 0, and
	 * popData searches it by id, so popSpinners must run before popData.
	 */
	private PhotoCategoryInfo[] maPhoto_Category_Info = new PhotoCategoryInfo[0];
	/**
	 * Fixed view-mode choices. The id is sent as Share_Mode and matched against SHARE_MODE from
	 * the server, and index 0 ("Anyone") is the fallback when nothing matches.
	 */
	private ViewModeInfo[] maView_Mode_Info = new ViewModeInfo[] {
		new ViewModeInfo("0", "Anyone"),
		new ViewModeInfo("1", "Private")
	};
	

	//==============================================================================================	Register the callbacks
	private void registerCallbacks()
	{
		// Must run after setContentView, because setOnClickListener is called straight on each
		// findViewById result from the album detail layout.
		final Button oUpload_Button = (Button)findViewById(R.id.AlbumDetailUploadButton);
		oUpload_Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View oView) {
				Context oContext = getApplicationContext();
				// Passes the album id that onCreate stored to the upload screen, under the same
				// key it arrived with.
				Bundle oBundle = new Bundle(); oBundle.putString(C_Param_Photo_Set_ID, msPhoto_Set_ID);
				final Intent oMy_Intent = new Intent(oContext, PhotoUpload.class);
				oMy_Intent.putExtras(oBundle);
				
				//-----------------------------------------------------------------------------
				startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_PHOTO_UPLOAD);
			}
		});
		
		// Each check below stops at the first failure and shows one toast. The request is sent
		// only when credentials, both edit views, both spinners, a title, a real category and a
		// view mode are all present.
		final Button oUpdate_Button = (Button)findViewById(R.id.AlbumDetailSubmitButton);
		oUpdate_Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View oView) {
				Context oContext = getApplicationContext();
				SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
				// Credentials are read again on each tap. Blank or whitespace-only values send the
				// user to the login screen instead of submitting.
				String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
				String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
				if (sUser_ID.trim().length() >= 1 && sPassword.trim().length() >= 1) {
					EditText oTitle_Edit = (EditText)findViewById(R.id.AlbumDetailTitleEdit);
					EditText oDesc_Edit = (EditText)findViewById(R.id.AlbumDetailDescEdit);
					if (oTitle_Edit != null) {
						String sTitle = oTitle_Edit.getText().toString().trim();
						
						if (oDesc_Edit != null) {
							String sDesc = oDesc_Edit.getText().toString().trim();
							
							//---------------------------------------------------------------------
							Spinner oCat_Spinner = (Spinner)findViewById(R.id.AlbumDetailCategorySpinner);
							if (oCat_Spinner == null) {
								Toast oToast = Toast.makeText(oContext, "Error: Category", Toast.LENGTH_LONG); 
								oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
								oToast.show();
							}
							else {
								Spinner oView_Mode_Spinner = (Spinner)findViewById(R.id.AlbumDetailViewModeSpinner);
								if (oView_Mode_Spinner == null) {
									Toast oToast = Toast.makeText(oContext, "Error: View Mode", Toast.LENGTH_LONG); 
									oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
									oToast.show();
								}
								else {
									// The title is trimmed before this check, so a title of only
									// spaces counts as empty and focus moves back to the title
									// field.
									final int C_Min_Name_Len = 1;
									if (sTitle.length() < C_Min_Name_Len) {
										oTitle_Edit.requestFocus();
										Toast oToast = Toast.makeText(oContext, "Please enter a title.", Toast.LENGTH_LONG); 
										oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
										oToast.show();
									}
									else {
										//---------------------------------------------------------
										PhotoCategoryInfo oCat_Selected = (PhotoCategoryInfo)oCat_Spinner.getSelectedItem();
										if (oCat_Selected == null) {
											oCat_Spinner.requestFocus();
											Toast oToast = Toast.makeText(oContext, "Please select a photo category.", Toast.LENGTH_LONG); 
											oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
											oToast.show();
										}
										else {
											String sCat_Selected_ID = oCat_Selected.getID();
											// "-" is the id of the placeholder row that
											// popSpinners puts at index 0. Leaving the spinner on
											// that row blocks the submit.
											final String C_Cat_ID_NO_SELECTION = "-";
											if (sCat_Selected_ID.compareToIgnoreCase(C_Cat_ID_NO_SELECTION) == 0) {
												oCat_Spinner.requestFocus();
												Toast oToast = Toast.makeText(oContext, "Please select a category.", Toast.LENGTH_LONG); 
												oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
												oToast.show();
											}
											else {
												//-------------------------------------------------
												ViewModeInfo oView_Mode_Selected = (ViewModeInfo)oView_Mode_Spinner.getSelectedItem();
												if (oView_Mode_Selected == null) {
													oView_Mode_Spinner.requestFocus();
													Toast oToast = Toast.makeText(oContext, "Please select who could view this album.", Toast.LENGTH_LONG); 
													oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
													oToast.show();
													
													//--------------------------------------------------------------------------------------
												} else { // Submit Request
													// The value is "0" or "1", the ids held in
													// maView_Mode_Info.
													String sView_Mode_Selected_ID = oView_Mode_Selected.getID();
													
													//------------------------------------------------------------
													String sPhoto_Set_ID = "";
													
													//------------------------------------------------------------
													Resources oResources = oContext.getResources();
													// The update endpoint comes from string resources
													// and differs from the GetAlbumDetailURL that
													// popData uses for loading.
													String sGo_URL = oResources.getString(R.string.GoAlbumUpdateURL);
													
													//---------------------------------------------------------------------
													HttpClient oClient = new DefaultHttpClient();
													try {
														HttpPost oPost = new HttpPost(sGo_URL);
														
														MultipartEntity oMulti_Entity = new MultipartEntity();
														oMulti_Entity.addPart(C_Param_Photo_Set_ID, new StringBody(msPhoto_Set_ID));
														// Title and description are encoded as UTF-8 so
														// non-ASCII text survives. The other parts are built
														// without a charset argument.
														oMulti_Entity.addPart(C_Param_Title, new StringBody(sTitle, Charset.forName("UTF-8")));
														oMulti_Entity.addPart(C_Param_Description, new StringBody(sDesc, Charset.forName("UTF-8")));
														oMulti_Entity.addPart(C_Param_Category_ID, new StringBody(sCat_Selected_ID));
														oMulti_Entity.addPart(C_Param_Share_Mode, new StringBody(sView_Mode_Selected_ID));
														oMulti_Entity.addPart(C_Param_User_ID, new StringBody(SimpleSecurity2.encode(sUser_ID)));
														oMulti_Entity.addPart(C_Param_Password, new StringBody(SimpleSecurity2.encode(sPassword)));
														oMulti_Entity.addPart(C_Param_Secure, new StringBody(Long.toString(System.currentTimeMillis())));
														oPost.setEntity(oMulti_Entity);
														
														//-----------------------------------------------------							
														HttpResponse oResponse = oClient.execute(oPost);
														HttpEntity oResponse_Entity = oResponse.getEntity();
														if (oResponse_Entity != null) {
															InputStream oInput = oResponse_Entity.getContent();
															String sJSON_Result = Util.loadFromInputStream(oInput);
															
															//-------------------------------------------------
															try {
																// If the reply cannot be parsed or lacks
																// PHOTO_SET_ID, sPhoto_Set_ID stays "", and the
																// check below treats that as a failed update.
																JSONObject oJSON_Result = new JSONObject(sJSON_Result);
																
																sPhoto_Set_ID = oJSON_Result.getString(C_Return_Name_Photo_Set_ID);
																// A whitespace-only id is reset to "", so it also
																// counts as a failure.
																if (sPhoto_Set_ID == null || sPhoto_Set_ID.trim().length() < 1) {
																	sPhoto_Set_ID = "";
																}
															}
															catch (Exception e) {}
															// Runs only after the parse attempt. If reading the
															// stream throws, the outer catch skips this step and
															// the finally block still shuts the client down.
															oResponse_Entity.consumeContent();
														}
													}
													catch (Exception e) {} // All clean-up handled via finally.
													finally {
														try { oClient.getConnectionManager().shutdown(); }
														catch (Exception e) {}
													}
													
													//-------------------------------------------------
													if (sPhoto_Set_ID.length() > 0) {
														Toast oToast = Toast.makeText(oContext, "Album Successfully Updated.", Toast.LENGTH_LONG); 
														oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
														oToast.show();
														
														setResult(RESULT_OK);
														finish();
													}
													else {
														Toast oToast = Toast.makeText(oContext, "Error updating album. Please try again.", Toast.LENGTH_LONG); 
														oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
														oToast.show();
													}
												}
											}
										}
									}
								}
							}
						}
						else {
							Toast oToast = Toast.makeText(oContext, "Error: Description", Toast.LENGTH_LONG); 
							oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
							oToast.show();
						}
					}
					else {
						Toast oToast = Toast.makeText(oContext, "Error: Title", Toast.LENGTH_LONG); 
						oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
						oToast.show();
					}
				}
				else { // User Not Logged in Take them to the log in screen.
					// Login is launched for a result, and onActivityResult then closes this
					// screen.
					final Intent oMy_Intent = new Intent(oContext, LogIn.class);
					startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
				}
			}
		});
		
		//--------------------------------------------------------------------------------------
		final Button oMain_Menu_Button = (Button)findViewById(R.id.AlbumDetailMainMenuButton);
		oMain_Menu_Button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View oView) {
				// Leaving through the main menu gives the same RESULT_OK as a successful update,
				// so the caller cannot tell the two apart.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	
	//----------------------------------------------------------------------------------------------
	protected void popSpinners()
	{
		Resources oResources = getResources();
			
		Spinner oCat_Spinner = (Spinner)findViewById(R.id.AlbumDetailCategorySpinner);
		// Placeholder row with id "-". Submit refuses it, and popData leaves it selected when the
		// server's category matches nothing.
		PhotoCategoryInfo oCat_Select_Info = new PhotoCategoryInfo("-", "--- Please Select ---");
		
		//------------------------------------------------------------------
		Vector<PhotoCategoryInfo> oPhoto_Category_Info_Vector = Util.getPhotoCategoryInfoVector(oResources);
		int iPhoto_Category_Info_Vector_Size = oPhoto_Category_Info_Vector.size();
		
		// The array has one extra slot for the placeholder. For example, five categories give a
		// six-element array, with the placeholder at 0 and the categories at 1 to 5.
		maPhoto_Category_Info = new PhotoCategoryInfo[iPhoto_Category_Info_Vector_Size + 1];
		maPhoto_Category_Info[0] = oCat_Select_Info; 
		
		for (int xLoop = 0; xLoop < iPhoto_Category_Info_Vector_Size; ++xLoop) {
			PhotoCategoryInfo oMy_Info = oPhoto_Category_Info_Vector.get(xLoop);
			// A null entry leaves its slot null. popData's category search skips null slots.
			if (oMy_Info != null) {
				maPhoto_Category_Info[xLoop + 1] = oMy_Info; // Offset by one since 0 is no selection.
			}
		}
		ArrayAdapter<PhotoCategoryInfo> oCat_Adaptor =
			new ArrayAdapter<PhotoCategoryInfo>(this, android.R.layout.simple_spinner_item, maPhoto_Category_Info);
		oCat_Adaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		oCat_Spinner.setAdapter(oCat_Adaptor);
		oCat_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> oAdapter_View, View oView, int iPosition, long iID) {
            	// Only reads the chosen row here. Submit takes the selection straight from the
            	// spinner when the button is pressed.
            	PhotoCategoryInfo oPhoto_Category_Info = maPhoto_Category_Info[iPosition];
            	oPhoto_Category_Info.getID(); // This is dummy code since we harvest this value later.
          }
            public void onNothingSelected(AdapterView<?> oAdapter_View) {
            }
        });
		
		//------------------------------------------------------------------
		Spinner oView_Mode_Spinner = (Spinner)findViewById(R.id.AlbumDetailViewModeSpinner);
		ArrayAdapter<ViewModeInfo> oView_Mode_Adaptor =
			new ArrayAdapter<ViewModeInfo>(this, android.R.layout.simple_spinner_item, maView_Mode_Info);
		oView_Mode_Adaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		oView_Mode_Spinner.setAdapter(oView_Mode_Adaptor);
		oView_Mode_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> oAdapter_View, View oView, int iPosition, long iID) {
            	ViewModeInfo oView_Mode_Info = maView_Mode_Info[iPosition];
            	oView_Mode_Info.getID(); // This is dummy code since we harvest this value later.
          }
            public void onNothingSelected(AdapterView<?> oAdapter_View) {
            }
        });
	}
	
	
	//----------------------------------------------------------------------------------------------
	protected void popData()
	{
		// Called last from onCreate, after the layout, spinners and callbacks are ready. The
		// credentials are read from preferences again here.
		Context oContext = getApplicationContext();
		SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
		String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
		String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
		String sPhoto_Set_ID = msPhoto_Set_ID;
		
		//------------------------------------------------------------
		Resources oResources = getResources();
		String sGet_Album_Detail_URL = oResources.getString(R.string.GetAlbumDetailURL);
		
		//---------------------------------------------------------------------
		String sJSON_Result = "";
		// A new client is made for this one load. The finally block below shuts it down in every
		// case.
		HttpClient oClient = new DefaultHttpClient();
		try {
			HttpPost oPost = new HttpPost(sGet_Album_Detail_URL);
			
			MultipartEntity oMulti_Entity = new MultipartEntity();
			oMulti_Entity.addPart(C_Param_Photo_Set_ID, new StringBody(sPhoto_Set_ID));
			oMulti_Entity.addPart(C_Param_User_ID, new StringBody(SimpleSecurity2.encode(sUser_ID)));
			oMulti_Entity.addPart(C_Param_Password, new StringBody(SimpleSecurity2.encode(sPassword)));
			oMulti_Entity.addPart(C_Param_Secure, new StringBody(Long.toString(System.currentTimeMillis())));
			oPost.setEntity(oMulti_Entity);
			
			//-----------------------------------------------------							
			HttpResponse oResponse = oClient.execute(oPost);
			HttpEntity oResponse_Entity = oResponse.getEntity();
			if (oResponse_Entity != null) {
				InputStream oInput = oResponse_Entity.getContent();
				sJSON_Result = Util.loadFromInputStream(oInput);
				// Runs only when the stream was read without throwing, because any exception jumps
				// past it to the catch.
				oResponse_Entity.consumeContent();
			}
		}
		catch (Exception e) {} // All clean-up handled via finally.
		finally {
			try { oClient.getConnectionManager().shutdown(); }
			catch (Exception e) {}
		}
		
		// A null or blank reply leaves the cached JSON unchanged but still goes on to the parse
		// below.
		if (sJSON_Result != null && sJSON_Result.trim().length() > 0) {
			msJSON_Album_Detail = sJSON_Result; // Cache Result
		}
		String sTitle = "";
		String sDesc = "";
		String sCategory_ID = "";
		String sShare_Mode = "";
		JSONArray oJSON_Array_Photo_Entries = null;
		try {
			// An empty or unparseable reply, or any missing key, lands in the catch. All five
			// values must be present before any field is filled.
			JSONObject oJSON_Result = new JSONObject(sJSON_Result);
			sTitle = oJSON_Result.getString(C_JSON_Name_Title);
			sDesc = oJSON_Result.getString(C_JSON_Name_Desc);
			sCategory_ID = oJSON_Result.getString(C_JSON_Name_Category_ID);
			sShare_Mode = oJSON_Result.getString(C_JSON_Name_Share_Mode);
			oJSON_Array_Photo_Entries = oJSON_Result.getJSONArray(C_JSON_Name_Photo_Entries);
		} catch (Exception e) { // No album to show: close rather than offer blanks to save.
			Toast oToast = Toast.makeText(oContext, "Error loading album. Please try again.", Toast.LENGTH_LONG); 
			oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
			oToast.show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		//--------------------------------------------------
		EditText oTitle_Edit = (EditText)findViewById(R.id.AlbumDetailTitleEdit);
		// getString does not return null for a present key, so these null checks mainly guard
		// against a missing view.
		if (oTitle_Edit != null && sTitle != null) {
			oTitle_Edit.setText(sTitle);
		}
    
		EditText oDesc_Edit = (EditText)findViewById(R.id.AlbumDetailDescEdit);
		if (oDesc_Edit != null && sDesc != null) {
			oDesc_Edit.setText(sDesc);
		}

		Spinner oCat_Spinner = (Spinner)findViewById(R.id.AlbumDetailCategorySpinner);
		if (oCat_Spinner != null && sCategory_ID != null && sCategory_ID.trim().length() > 0) {
			// Starts at index 0, the placeholder. An unknown category id therefore leaves "---
			// Please Select ---" showing, and submit will ask for a category.
			int iSelected_Index = 0;
			
			//---------------------------------------------------------------
			int iCat_Info_Size = maPhoto_Category_Info.length;
			for (int xLoop = 0; xLoop < iCat_Info_Size; ++xLoop) {
				PhotoCategoryInfo oMy_Cat_Info = maPhoto_Category_Info[xLoop];
				if (oMy_Cat_Info != null) {
					// The match ignores case, and the first match wins.
					if (sCategory_ID.compareToIgnoreCase(oMy_Cat_Info.getID())==0) {
						iSelected_Index = xLoop;
						break;
					}
				}
			}
			
			// Checks the index against the adapter count before selecting, so an index past the
			// adapter's end is never passed to setSelection.
			if (iSelected_Index < oCat_Spinner.getAdapter().getCount()) {
				oCat_Spinner.setSelection(iSelected_Index);
			}
		}

		Spinner oView_Mode_Spinner = (Spinner)findViewById(R.id.AlbumDetailViewModeSpinner);
		if (oView_Mode_Spinner != null && sShare_Mode != null && sShare_Mode.trim().length() > 0) {
			// An unknown share mode falls back to index 0, which is "Anyone".
			int iSelected_Index = 0;
			
			//---------------------------------------------------------------
			int iMode_Info_Size = maView_Mode_Info.length;
			for (int xLoop = 0; xLoop < iMode_Info_Size; ++xLoop) {
				ViewModeInfo oMy_Mode_Info = maView_Mode_Info[xLoop];
				if (oMy_Mode_Info != null) {
					if (sShare_Mode.compareToIgnoreCase(oMy_Mode_Info.getID())==0) {
						iSelected_Index = xLoop;
						break;
					}
				}
			}
			
			if (iSelected_Index < oView_Mode_Spinner.getAdapter().getCount()) {
				oView_Mode_Spinner.setSelection(iSelected_Index);
			}
		}
		
		//--------------------------------------------------------------------------------------
		LinearLayout oPhotos_Layout = (LinearLayout)findViewById(R.id.AlbumDetailPhotosLayout);
		if (oPhotos_Layout != null) {
			// An exception here, such as getJSONObject on a non-object element, stops adding
			// further thumbnails but keeps the ones already added.
			try {
				int iSize = oJSON_Array_Photo_Entries.length();
				for (int xLoop = 0; xLoop < iSize; ++xLoop) {
					JSONObject oJSON_Photo_Entry = oJSON_Array_Photo_Entries.getJSONObject(xLoop);
					if (oJSON_Photo_Entry != null) {
						String sMy_RID = "";
						URL oMy_Photo_URL = null;
						Bitmap oMy_Bitmap = null;
						try {
							// The RID is read first. If it is missing, getString throws, the URL
							// is never read, and the bitmap stays null, so no image is added for
							// that entry.
							sMy_RID = oJSON_Photo_Entry.getString(C_JSON_Name_Photo_Set_Entry_RID);
							String sMy_Photo_URL_S = oJSON_Photo_Entry.getString(C_JSON_Name_Photo_URL_S);
							try {
								oMy_Photo_URL = new URL(sMy_Photo_URL_S);
							}
							catch (Exception e) {}							
							
							//-------------------------------------------------------------------------
							if (oMy_Photo_URL != null) {
								try {
									// Each image is fetched and decoded in turn, one entry after
									// another, within this call.
									InputStream oMy_Stream = oMy_Photo_URL.openConnection().getInputStream();
									oMy_Bitmap = BitmapFactory.decodeStream(oMy_Stream);
									oMy_Stream.close();
								}
								catch (Exception e) {}
							}
						} catch (Exception e) {} // Skip entries that cannot be read.
								
						//-------------------------------------------------
						if (oMy_Bitmap != null) {
							int iMy_Width = oMy_Bitmap.getWidth();
							int iMy_Height = oMy_Bitmap.getHeight();
							
							//-----------------------------------------------------------------
							ImageViewWithData oMy_Image_View = new ImageViewWithData(this, C_Param_Photo_Set_Entry_RID, sMy_RID);
							oMy_Image_View.setImageBitmap(oMy_Bitmap);
							oMy_Image_View.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							oMy_Image_View.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View oView) {
									if (oView != null && oView instanceof ImageViewWithData) {
										ImageViewWithData oMy_View = (ImageViewWithData)oView;
										String sMy_RID = oMy_View.getValue(C_Param_Photo_Set_Entry_RID);
										// An entry whose RID is "" still shows its image, but
										// tapping it opens nothing.
										if (sMy_RID.length() >= 1) {
											Bundle oBundle = new Bundle(); oBundle.putString(C_Param_Photo_Set_Entry_RID, sMy_RID);
											final Intent oMy_Intent = new Intent(getApplicationContext(), PhotoDetail.class);
											oMy_Intent.putExtras(oBundle);
											
											//-----------------------------------------------------------------------------
											startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_PHOTO_DETAIL);
										}												
									}
								}
							});
							// The layout size is the bitmap's pixel width and height, with 2 px
							// side margins. Weight 1 also gives each image an equal share of any
							// spare width in the row.
							LinearLayout.LayoutParams oMy_Image_Layout_Params = new LinearLayout.LayoutParams(iMy_Width, iMy_Height);
							oMy_Image_Layout_Params.setMargins(2, 0, 2, 0);
							oMy_Image_Layout_Params.weight = 1;
							oMy_Image_View.setLayoutParams(oMy_Image_Layout_Params);
							oPhotos_Layout.addView(oMy_Image_View);
						}
					}
				}
			} catch (Exception e) {}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The album id is trimmed. A missing bundle, a missing key or a blank id closes the screen
		// with RESULT_CANCELED before any layout is set.
		super.onCreate(savedInstanceState);
		
		//---------------------------------------------------------------------
		Bundle oMy_Bundle = getIntent().getExtras();
		if (oMy_Bundle != null) {
			String sMy_ID = oMy_Bundle.getString(C_Param_Photo_Set_ID);
			if (sMy_ID != null) {
				msPhoto_Set_ID = sMy_ID.trim();
			}
		}

		//---------------------------------------------------------------------
		if (msPhoto_Set_ID.length() < 1) {
			Context oContext = getApplicationContext();
			Toast oToast = Toast.makeText(oContext, "Invalid Photo Album ID.", Toast.LENGTH_LONG); 
			oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
			oToast.show();
			setResult(RESULT_CANCELED);
			finish();

		} else {			
			Context oContext = getApplicationContext();
			SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
			String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
			String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
			if (sUser_ID.trim().length() >= 1 && sPassword.trim().length() >= 1) {
				// Order matters here. The layout must exist before any findViewById, and
				// popSpinners must fill maPhoto_Category_Info before popData matches the album's
				// category against it.
				setContentView(R.layout.albumdetail);
				
				popSpinners();
				
				registerCallbacks();
				
				popData();
			}
			else { // User Not Logged in Take them to the log in screen.
				// Without stored credentials no layout is set, and this screen closes once the
				// login screen returns.
				final Intent oMy_Intent = new Intent(oContext, LogIn.class);
				startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
			}
		}
	}
	
	
	//----------------------------------------------------------------------------------------------
	protected void onActivityResult(final int iRequestCode, final int iResultCode, final Intent oData) {
		// Upload and photo detail close this screen only on RESULT_OK. Any other result leaves the
		// album as it was shown, without reloading it.
		super.onActivityResult(iRequestCode, iResultCode, oData);
		
		if (iRequestCode == C_ACTIVITY_CODE_LOGIN) {
			// Close this screen whatever the log in result was.
			setResult(RESULT_OK);
			finish();
			
		} else if (iRequestCode == C_ACTIVITY_CODE_PHOTO_UPLOAD) {
			if (iResultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			
		} else if (iRequestCode == C_ACTIVITY_CODE_PHOTO_DETAIL) {
			if (iResultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
