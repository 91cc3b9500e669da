/*
 * Lets a logged-in user create a photo album on a server and then moves on to uploading photos
 * into it. onCreate fills the category and view-mode spinners and then wires the submit button.
 * The click handler reads the stored credentials and opens LogIn when either is blank. Otherwise
 * it validates the form, posts it as multipart data to the URL in R.string.GoAlbumNewURL, and
 * reads PHOTO_SET_ID from the JSON reply. A non-empty ID opens PhotoUpload, and onActivityResult
 * closes this screen after LogIn returns or after an upload that reports success.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AlbumNew extends Activity
{
	//Activity Codes
	public static final int C_ACTIVITY_CODE_LOGIN = 1;
	/**
	 * Both request codes are matched in onActivityResult to tell a returning LogIn apart from a
	 * returning PhotoUpload.
	 */
	public static final int C_ACTIVITY_CODE_PHOTO_UPLOAD = 2;

//Params
	//Send
	public static final String C_Param_Title = "Title";
	public static final String C_Param_Description = "Description";
	/**
	 * Short part names for the credential fields: U and P carry values passed through
	 * SimpleSecurity2.encode, and S carries the send time in milliseconds.
	 */
	public static final String C_Param_User_ID = "U";
	public static final String C_Param_Password = "P";
	public static final String C_Param_Secure = "S";
	public static final String C_Param_Category_ID = "Category_ID";
	public static final String C_Param_Share_Mode = "Share_Mode";
	//Rec
	public static final String C_Return_Name_Photo_Set_ID = "PHOTO_SET_ID";
	/**
	 * The extras key under which the new ID is handed to PhotoUpload; the constant above is the
	 * key read from the server's JSON reply.
	 */
	public static final String C_Param_Photo_Set_ID = "Photo_Set_ID";


	//Populated here
	private PhotoCategoryInfo[] maPhoto_Category_Info = new PhotoCategoryInfo[0];
	/**
	 * The ID of the chosen entry is sent as the Share_Mode part: "0" for Anyone, "1" for Private.
	 */
	private ViewModeInfo[] maView_Mode_Info = new ViewModeInfo[]
	{
		new ViewModeInfo("0", "Anyone"),
		new ViewModeInfo("1", "Private")
	};

	/**
	 * The button is looked up by ID, so this must run after setContentView, or the lookup returns
	 * null and setOnClickListener throws.
	 */
	private void registerCallbacks()
	{
		//Show Button
		Button oCreate_Button = (Button)findViewById(R.id.AlbumNewSubmitButton);
		oCreate_Button.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View oView)
			{
				String sTitle;
				String sDesc;

				Context oContext = AlbumNew.this.getApplicationContext();
				//LOGIN
				SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
				// Missing preference keys read as "", which the check below treats the same as a
				// blank entry.
				String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
				String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
				
				// Whitespace-only values count as missing; the form is then not sent, and once
				// LogIn returns, onActivityResult closes this screen with RESULT_OK whatever LogIn
				// reported.
				if ((sUser_ID.trim().length() < 1)||(sPassword.trim().length() < 1))
				{
					Intent oMy_Intent = new Intent(oContext, LogIn.class);
					AlbumNew.this.startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
				}
				else
				{
					EditText oTitle_Edit = (EditText)AlbumNew.this.findViewById(R.id.AlbumNewTitleEdit);
					EditText oDesc_Edit = (EditText)AlbumNew.this.findViewById(R.id.AlbumNewDescEdit);
					
					// The view checks run in order: title, description, category, then view mode;
					// each failure shows a toast and stops, and only then are the field contents
					// checked.
					if (oTitle_Edit == null)
					{
						Toast oToast = Toast.makeText(oContext, "Error: Title", Toast.LENGTH_LONG);
					    // Centres the toast and halves its default offsets; the same placement is
					    // repeated for every toast in this handler.
					    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					    oToast.show();
					}
					else
					{
						sTitle = oTitle_Edit.getText().toString().trim();
						
						if (oDesc_Edit == null)
						{
							Toast oToast = Toast.makeText(oContext, "Error: Description", Toast.LENGTH_LONG);
						    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
						    oToast.show();
						}
						else
						{
							sDesc = oDesc_Edit.getText().toString().trim();

							Spinner oCat_Spinner = (Spinner)AlbumNew.this.findViewById(R.id.AlbumNewCategorySpinner);
							if (oCat_Spinner == null)
							{
								Toast oToast = Toast.makeText(oContext, "Error: Category", Toast.LENGTH_LONG);
							    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
							    oToast.show();							
							}
							else
							{
								Spinner oView_Mode_Spinner = (Spinner)AlbumNew.this.findViewById(R.id.AlbumNewViewModeSpinner);
								if (oView_Mode_Spinner == null)
								{		
									Toast oToast = Toast.makeText(oContext, "Error: View Mode", Toast.LENGTH_LONG);
								    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
								    oToast.show();							
								}
								else
								{
									// The title was trimmed, so "   " is rejected here; the
									// description may be empty.
									if (sTitle.length() < 1)
									{
										oTitle_Edit.requestFocus();			
										Toast oToast = Toast.makeText(oContext, "Please enter a title.", Toast.LENGTH_LONG);
									    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
									    oToast.show();							
									}
									else
									{
										PhotoCategoryInfo oCat_Selected = (PhotoCategoryInfo)oCat_Spinner.getSelectedItem();		
										if (oCat_Selected == null)
										{
											oCat_Spinner.requestFocus();		
											Toast oToast = Toast.makeText(oContext, "Please select a photo category.", Toast.LENGTH_LONG);
										    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
										    oToast.show();							
										}
										else
										{
											String sCat_Selected_ID = oCat_Selected.getID();
								
											// "-" is the ID of the "--- Please Select ---"
											// placeholder that popSpinners puts at position 0, so
											// leaving the spinner on its first entry ends here.
											if (sCat_Selected_ID.compareToIgnoreCase("-") == 0)
											{
												oCat_Spinner.requestFocus();		
												Toast oToast = Toast.makeText(oContext, "Please select a category.", Toast.LENGTH_LONG);
											    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
											    oToast.show();							
											}
											else
											{
												ViewModeInfo oView_Mode_Selected = (ViewModeInfo)oView_Mode_Spinner.getSelectedItem();		
												if (oView_Mode_Selected == null)
												{
													oView_Mode_Spinner.requestFocus();		
													Toast oToast = Toast.makeText(oContext, "Please select who could view this album.", Toast.LENGTH_LONG);
												    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
												    oToast.show();							
												}
												else
												{
													String sView_Mode_Selected_ID = oView_Mode_Selected.getID();								
								//GO
													String sPhoto_Set_ID = "";
													Resources oResources = oContext.getResources();
										        	String sGo_URL = oResources.getString(R.string.GoAlbumNewURL);
										
										        	// A new client is made on each click, and the
										        	// finally block below shuts down its connection
										        	// manager.
										        	HttpClient oClient = new DefaultHttpClient();
										        	try
										        	{
										        		HttpPost oPost = new HttpPost(sGo_URL);

										                MultipartEntity oMulti_Entity = new MultipartEntity();
										                
										                // Title and description are sent with an explicit
										                // UTF-8 charset; the category and share-mode IDs use
										                // StringBody's default charset.
										                oMulti_Entity.addPart(C_Param_Title, new StringBody(sTitle, Charset.forName("UTF-8")));
										                oMulti_Entity.addPart(C_Param_Description, new StringBody(sDesc, Charset.forName("UTF-8")));
										                oMulti_Entity.addPart(C_Param_Category_ID, new StringBody(sCat_Selected_ID));
										                oMulti_Entity.addPart(C_Param_Share_Mode, new StringBody(sView_Mode_Selected_ID));
										                
														//LOGIN
										                oMulti_Entity.addPart(C_Param_User_ID, new StringBody(SimpleSecurity2.encode(sUser_ID)));
										                oMulti_Entity.addPart(C_Param_Password, new StringBody(SimpleSecurity2.encode(sPassword)));
										                // Despite the variable name, this is only the
										                // current time as a decimal millisecond count, with
										                // no hashing applied.
										                String sSecure_Hash = Long.toString(System.currentTimeMillis());
								
										                oMulti_Entity.addPart(C_Param_Secure, new StringBody(sSecure_Hash));
										                										                
										                oPost.setEntity(oMulti_Entity);
										                HttpResponse oResponse = oClient.execute(oPost);
										                HttpEntity oResponse_Entity = oResponse.getEntity();
										                if (oResponse_Entity != null)
										                {
										                    InputStream oStream = oResponse_Entity.getContent();
													        // The whole response body is read into one string
													        // before it is parsed.
													        String sJSON_Result = Util.loadFromInputStream(oStream);
													                    
													        try
									                        {						                    	
														        // A parse failure, or a missing PHOTO_SET_ID key
														        // (org.json getString throws on it), is caught just
														        // below and leaves sPhoto_Set_ID as "".
														        JSONObject oJSON_Result = new JSONObject(sJSON_Result);
									
														        //Pull out the photo set id
														        sPhoto_Set_ID = oJSON_Result.getString(C_Return_Name_Photo_Set_ID);
								
														        // A whitespace-only ID is reset to "" so the later
														        // length check sends it to the error path.
														        if ((sPhoto_Set_ID == null) || (sPhoto_Set_ID.trim().length() < 1))
														        {
														        	sPhoto_Set_ID = "";
														        }
									                        }
									                        catch (Exception e) {}						                    

										                    // Still reached when parsing fails, because the
										                    // inner catch swallows that error; it releases
										                    // whatever remains of the response body.
										                    oResponse_Entity.consumeContent();
										                }
										        	}
										        	catch (Exception e)
										        	{
										        		//Don't care
										        	}
										        	finally
										        	{
										        		//shut down connections
										        	    try
										        	    {
										        	    	// Runs on success and on failure alike, so each
										        	    	// click's client is shut down.
										        	    	oClient.getConnectionManager().shutdown();
										        	    }
										        	    catch (Exception e)
										        	    {
										        	    	//don't care
										        	    }
										        	}
								//ERROR
										        	if (sPhoto_Set_ID.length() > 0)
										        	{
														// Reached only with a non-blank ID; a network error,
														// a reply that is not JSON, or a missing or blank ID
														// all leave "" and show the error toast instead.
														Bundle oBundle = new Bundle();
										                oBundle.putString(C_Param_Photo_Set_ID, sPhoto_Set_ID);
									                    
									    				Intent oMy_Intent = new Intent(oContext, PhotoUpload.class);
									    				oMy_Intent.putExtras(oBundle);
														// Started for a result so that onActivityResult can
														// close this screen only when PhotoUpload reports
														// RESULT_OK.
														AlbumNew.this.startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_PHOTO_UPLOAD);
										        	}
										        	else
										        	{
										        		//ERROR
														Toast oToast = Toast.makeText(oContext, "Error creating Album. Please try again.", Toast.LENGTH_LONG);
													    oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
													    oToast.show();							
										        	}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			} );
	}

	/**
	 * Builds both spinner adapters. The category array gets the placeholder in slot 0 and each
	 * loaded category one slot later, so 3 loaded categories give an array of length 4, with
	 * vector item 0 in slot 1.
	 */
	protected void popSpinners()
	{
		Resources oResources = getResources();
		Spinner oCat_Spinner = (Spinner)findViewById(R.id.AlbumNewCategorySpinner);
		PhotoCategoryInfo oCat_Select_Info = new PhotoCategoryInfo("-", "--- Please Select ---");
		
		Vector<PhotoCategoryInfo> oPhoto_Category_Info_Vector = Util.getPhotoCategoryInfoVector(oResources);
		
		int iPhoto_Category_Info_Vector_Size = oPhoto_Category_Info_Vector.size();
		
		maPhoto_Category_Info = new PhotoCategoryInfo[iPhoto_Category_Info_Vector_Size + 1];
		maPhoto_Category_Info[0] = oCat_Select_Info;
		
		for (int xLoop = 0; xLoop < iPhoto_Category_Info_Vector_Size; xLoop++)
		{
			PhotoCategoryInfo oMy_Info = oPhoto_Category_Info_Vector.get(xLoop);
			if (oMy_Info != null)
			{
				maPhoto_Category_Info[xLoop+1] = oMy_Info;
			}
		}
		
		ArrayAdapter<PhotoCategoryInfo> oCat_Adaptor = new ArrayAdapter<PhotoCategoryInfo>(this,  android.R.layout.simple_spinner_item, maPhoto_Category_Info);
		oCat_Adaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		oCat_Spinner.setAdapter(oCat_Adaptor);
		oCat_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> oAdapter_View, View oView, int iPosition, long iID)
		    {
				PhotoCategoryInfo oPhoto_Category_Info = maPhoto_Category_Info[iPosition];
				String sPhoto_Category_ID = oPhoto_Category_Info.getID();
		    }

		    public void onNothingSelected(AdapterView<?> oAdapter_View)
		    {
		    }
		  } );

		Spinner oView_Mode_Spinner = (Spinner)findViewById(R.id.AlbumNewViewModeSpinner);
		// The view-mode spinner uses the fixed two-entry array, and a spinner with items starts on
		// its first one, so "Anyone" is chosen unless the user changes it.
		ArrayAdapter<ViewModeInfo> oView_Mode_Adaptor = new ArrayAdapter<ViewModeInfo>(this,  android.R.layout.simple_spinner_item, maView_Mode_Info);
		oView_Mode_Adaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		oView_Mode_Spinner.setAdapter(oView_Mode_Adaptor);
		oView_Mode_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> oAdapter_View, View oView, int iPosition, long iID)
		    {
				ViewModeInfo oView_Mode_Info = maView_Mode_Info[iPosition];
				String sView_Mode_ID = oView_Mode_Info.getID();
		    }

		    public void onNothingSelected(AdapterView<?> oAdapter_View)
		    {
		    }
		  } );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // The layout must be set before popSpinners and registerCallbacks, since both look up
        // their views by ID.
        setContentView(R.layout.albumnew);

        popSpinners();
        
        registerCallbacks();
   }

	protected void onActivityResult(int iRequestCode, int iResultCode, Intent oData)
	{
		super.onActivityResult(iRequestCode, iResultCode, oData);

		if (iRequestCode == C_ACTIVITY_CODE_LOGIN)
		{
			// The LogIn result code is not checked: any return from LogIn closes this screen and
			// reports RESULT_OK to the caller.
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (iRequestCode == C_ACTIVITY_CODE_PHOTO_UPLOAD)
		{
			//Only want to close out on success, not on cancel
			if (iResultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
