/*
 * Shows the user's photo albums and leads to the screens that create an album, open one or upload
 * to one. onCreate checks the stored user id and password. Without both, it starts LogIn;
 * otherwise it wires the two buttons and starts a worker thread whose run() calls loadData and
 * then finishLoad. loadData posts the credentials to the album-list URL and leaves the reply in
 * ms_JSON_Result, the only state shared by the worker and the main thread. finishLoad's message
 * makes the handler call popData on the main thread, which builds one row per album or reacts to
 * an empty or failed reply.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/*
Current call flow
AlbumList
AlbumNew
AlbumDetail
PhotoUpload
LogIn
*/

public class AlbumList extends Activity implements Runnable
{
	// activity codes
	public final static int C_ACTIVITY_CODE_LOGIN = 1;
	/**
	 * These request codes and the login code above are passed to startActivityForResult and
	 * matched in onActivityResult, so each must stay distinct.
	 */
	public final static int C_ACTIVITY_CODE_ALBUM_NEW = 2;
	public final static int C_ACTIVITY_CODE_ALBUM_DETAIL = 3;
	public final static int C_ACTIVITY_CODE_PHOTO_UPLOAD = 4;
	
	// params
	public final static String C_Param_User_ID = "U";
	/**
	 * Part names of the multipart request built in loadData, and the name of the extra that hands
	 * an album id to AlbumDetail and PhotoUpload.
	 */
	public final static String C_Param_Password = "P";
	public final static String C_Param_Secure = "S";

	// Unique photo set id
	public final static String C_Param_Photo_Set_ID = "Photo_Set_ID";	
	
	// returns
	public final static String C_Return_Name_Albums = "ALBUMS";
	/**
	 * JSON keys read by popData: the reply holds an ALBUMS array whose objects carry these four
	 * string fields.
	 */
	public final static String C_Return_Name_Photo_Set_ID = "PHOTO_SET_ID";
	public final static String C_Return_Name_Photo_URL_S = "PHOTO_URL_S";
	public final static String C_Return_Name_Title = "TITLE";
	public final static String C_Return_Name_Desc = "DESC";
	
	// json result
	private String ms_JSON_Result = "";
	
    // handler
    private Handler mo_Handler = new Handler()
	{
        // The handler is created with the activity on the main thread, so popData runs there and
        // may touch views; the message code is not inspected, so any message triggers it.
        @Override		
        public void handleMessage(Message p_oMessage)
        {
			// pop what run() loaded
			popData();
        }
    };	
	
	/**
	 * Must run after setContentView, because both lookups return null until the albumlist layout
	 * is inflated.
	 */
	private void registerCallbacks()
	{
        // The New button opens AlbumNew, and its result comes back to onActivityResult under the
        // album-new code.
        Button oCreate_Button = (Button)findViewById(R.id.AlbumListNewButton);
        oCreate_Button.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View p_oView)
			{
				// activity
				Activity oMy_Activity = (Activity)p_oView.getContext();	
				
				// intent
				Intent oMy_Intent = new Intent(oMy_Activity, AlbumNew.class);

				// start
				oMy_Activity.startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_ALBUM_NEW);					
            }
		});
		
        // Done closes the list with RESULT_OK, which the caller sees as a completed session.
        Button oDone_Button = (Button)findViewById(R.id.AlbumListDoneButton);
        oDone_Button.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View p_oView)
			{
				// finish activity
				setResult(Activity.RESULT_OK);
				finish();
			}
		});	
	}
	
	/**
	 * Runs on the worker thread, so it only fills ms_JSON_Result and touches no views. Tracing the
	 * outcomes: if execute throws, the field becomes null and popData shows the error toast. If
	 * the reply is blank or has no entity, the field keeps its earlier value, which starts as an
	 * empty string, so popData opens AlbumNew. Only a non-blank body replaces the field.
	 */
	protected void loadData()
	{
		// applicatoin context
		Context oContext = getApplicationContext();

		// preferences
		SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);

		// user id
		String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");

		// password
		String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
		
		// url
		String sGet_Album_List_URL = getResources().getString(R.string.GetAlbumListURL);
		
		// return string
		String sJSON_Result = "";	
		
		// client
		HttpClient oClient = new DefaultHttpClient();
		// Any failure from building the request through reading the body lands in the catch below;
		// none of it is rethrown.
		try
		{
		
			// post
			HttpPost oPost = new HttpPost(sGet_Album_List_URL);
					
			// build up entity
			MultipartEntity oMulti_Entity = new MultipartEntity();
			
			// we're going to want to add user name and password
			oMulti_Entity.addPart(C_Param_User_ID, new StringBody(SimpleSecurity2.encode(sUser_ID)));
			// User id and password go through SimpleSecurity2.encode before sending, and the third
			// part carries the current time in milliseconds.
			oMulti_Entity.addPart(C_Param_Password, new StringBody(SimpleSecurity2.encode(sPassword)));
			oMulti_Entity.addPart(C_Param_Secure, new StringBody(Long.toString(System.currentTimeMillis())));
			
			// set multi part
			oPost.setEntity(oMulti_Entity);
	
			// send request
			HttpResponse oResponse = oClient.execute(oPost);
		
			// get results
			HttpEntity oResponse_Entity = oResponse.getEntity();
			
			// check for response
			if(oResponse_Entity != null)
			{		
				// parse result
				sJSON_Result = Util.loadFromInputStream(oResponse_Entity.getContent());

				// consume
				oResponse_Entity.consumeContent();
			}	
		}
		catch(Exception oException)
		{	
			// no list: popData tells of the error
			ms_JSON_Result = null;
		}	
		finally
		{
			// clean up
			try
			{
				// Shutting down the connection manager in finally releases the client's
				// connections on success and failure alike; an error during shutdown is ignored.
				oClient.getConnectionManager().shutdown();
			}
			catch(Exception oException)
			{
			
			}			
		}
		
		// check
		if(sJSON_Result != null)
		{
			// Whitespace-only text counts as empty here, matching the blank test in popData.
			if(sJSON_Result.trim().length() > 0)
			{
				// store
				ms_JSON_Result = sJSON_Result;
			}
		}
	}	
	
	/**
	 * Chooses one of three cases from ms_JSON_Result. Non-blank text is parsed into album rows.
	 * Null, meaning the request failed, shows a toast. A blank reply, read as no albums, opens
	 * AlbumNew.
	 */
	protected void popData()
	{
		// check to see if we have anything to process
		if((ms_JSON_Result != null)
			&&(ms_JSON_Result.trim().length() >= 1))
		{
			// get main layout
			final LinearLayout oMain_Layout = (LinearLayout)findViewById(R.id.AlbumListMainLayout);
			// With no main layout nothing is drawn and no message is shown.
			if(oMain_Layout != null)
			{
			
				// json 
				try
				{
					// create our object 
					JSONObject oJSON_Result = new JSONObject(ms_JSON_Result);

					// get the albums 
					JSONArray oJSON_Array_Albums = oJSON_Result.getJSONArray(C_Return_Name_Albums);
					
					// size
					int iJSON_Array_Albums_Size = oJSON_Array_Albums.length();
					 
					// loop albums
					for(int xLoop = 0; xLoop < iJSON_Array_Albums_Size; xLoop++)
					{
						// get album
						JSONObject oMy_JSON_Album = oJSON_Array_Albums.getJSONObject(xLoop);

						// check
						if(oMy_JSON_Album != null)
						{
							// get values
							String sMy_Photo_Set_ID = oMy_JSON_Album.getString(C_Return_Name_Photo_Set_ID);
							// getString throws if a key is absent; the catch sits outside the
							// loop, so one malformed album stops the loop and keeps only the rows
							// already added.
							String sMy_Picture_URL_S = oMy_JSON_Album.getString(C_Return_Name_Photo_URL_S);
							String sMy_Title = oMy_JSON_Album.getString(C_Return_Name_Title);
							String sMy_Desc = oMy_JSON_Album.getString(C_Return_Name_Desc);								
							
							// check
							if((sMy_Picture_URL_S != null)
								&&(sMy_Picture_URL_S.trim().length() >= 1))
							{
								// layout
								LinearLayout.LayoutParams oMy_Album_Layout_Params = new LinearLayout.LayoutParams(360, LinearLayout.LayoutParams.WRAP_CONTENT);
								// Each album row is 360 pixels wide, centred, with 10 pixels above
								// it.
								oMy_Album_Layout_Params.setMargins(0,10,0,0);
								oMy_Album_Layout_Params.gravity = Gravity.CENTER_HORIZONTAL;
								
								// make new linear layout
								LinearLayout oMy_Album_Layout = new LinearLayout(this);
								oMy_Album_Layout.setOrientation(LinearLayout.HORIZONTAL);
								oMy_Album_Layout.setLayoutParams(oMy_Album_Layout_Params);		

								// url
								URL oMy_Photo_URL = null;
								// A malformed URL leaves oMy_Photo_URL null, so the album is
								// skipped without a row.
								try	
								{										
									oMy_Photo_URL = new URL(sMy_Picture_URL_S);
								}
								catch(Exception oException)
								{
									// handled below
								}
								
								// check photo
								if(oMy_Photo_URL != null)
								{	
									// bitmap
									Bitmap oMy_Bitmap = null;
									// The thumbnail is fetched and decoded here, before the row is
									// built; a failed fetch or a stream BitmapFactory cannot
									// decode leaves the bitmap null and skips the album.
									try
									{
										// bitmap
										InputStream oMy_Stream = oMy_Photo_URL.openConnection().getInputStream();
										oMy_Bitmap = BitmapFactory.decodeStream(oMy_Stream);
										oMy_Stream.close();
									}
									catch(Exception oException)
									{
										// handled below
									}
									
									// check
									if(oMy_Bitmap != null)
									{
										// image view 
										ImageViewWithData oMy_Image_View = new ImageViewWithData(this, C_Param_Photo_Set_ID, sMy_Photo_Set_ID);
								
										// bitmap
										oMy_Image_View.setImageBitmap(oMy_Bitmap);
										
										// on click
										oMy_Image_View.setOnClickListener(new View.OnClickListener()
										{
											// The album id is read back from the view's own data,
											// not from the loop variable, so each row opens the
											// album it was built for.
											public void onClick(View p_oView)
											{													
												// check
												if((p_oView != null)
													&&(p_oView instanceof ImageViewWithData))
												{
													// cast
													ImageViewWithData oMy_View = (ImageViewWithData)p_oView;

													// get value
													String sMy_ID = oMy_View.getValue(C_Param_Photo_Set_ID);
													// An empty id starts nothing.
													if(sMy_ID.length() >= 1)
													{
														// bundle
														Bundle oBundle = new Bundle();
														
														// put in id
														oBundle.putString(C_Param_Photo_Set_ID, sMy_ID);

														// intent
														Intent oMy_Intent = new Intent(getApplicationContext(), AlbumDetail.class);

														// put in extras
														oMy_Intent.putExtras(oBundle);	
															
														// start activity
														startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_ALBUM_DETAIL);
													}
												}
											}
										});	
										
										// background color
										oMy_Image_View.setBackgroundColor(Color.DKGRAY);	

										// layout
										LinearLayout.LayoutParams oMy_Image_Layout_Params = new LinearLayout.LayoutParams(100,100);
										// The thumbnail is 100 by 100 pixels with a 5-pixel gap
										// before the info column.
										oMy_Image_Layout_Params.setMargins(0,0,5,0);

										// add to parent
										oMy_Image_View.setLayoutParams(oMy_Image_Layout_Params);

										// layout
										LinearLayout.LayoutParams oMy_Info_Layout_Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);

										// create info layout
										LinearLayout oMy_Info_Layout = new LinearLayout(this);
										// The info column stacks the Edit and Upload row, then the
										// title, then the description.
										oMy_Info_Layout.setOrientation(LinearLayout.VERTICAL);
										
										// add to parent
										oMy_Info_Layout.setLayoutParams(oMy_Info_Layout_Params);

										// layout
										LinearLayout.LayoutParams oMy_Action_Layout_Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

										// create action layout
										LinearLayout oMy_Action_Layout = new LinearLayout(this);
										oMy_Action_Layout.setOrientation(LinearLayout.HORIZONTAL);
										
										// add to parent
										oMy_Action_Layout.setLayoutParams(oMy_Action_Layout_Params);											
										
										// layout
										ViewGroup.LayoutParams oMy_Edit_Layout_Params = new ViewGroup.LayoutParams(110,ViewGroup.LayoutParams.WRAP_CONTENT);
										
										// button
										Button oMy_Edit_Button = new ButtonWithData(this, C_Param_Photo_Set_ID, sMy_Photo_Set_ID);					
										// Edit carries the same album id as the thumbnail and,
										// like a thumbnail tap, opens AlbumDetail.
										oMy_Edit_Button.setText("Edit");
										
										// add to parent
										oMy_Edit_Button.setLayoutParams(oMy_Edit_Layout_Params);											
										
										// edit
										oMy_Edit_Button.setOnClickListener(new View.OnClickListener()
										{
											public void onClick(View p_oView)
											{													
												// check
												if((p_oView != null)
													&&(p_oView instanceof ButtonWithData))
												{
													// cast
													ButtonWithData oMy_Button = (ButtonWithData)p_oView;

													// get value
													String sMy_ID = oMy_Button.getValue(C_Param_Photo_Set_ID);
													if(sMy_ID.length() >= 1)
													{
														// bundle
														Bundle oBundle = new Bundle();
														
														// put in id
														oBundle.putString(C_Param_Photo_Set_ID, sMy_ID);

														// intent
														Intent oMy_Intent = new Intent(getApplicationContext(), AlbumDetail.class);

														// put in extras
														oMy_Intent.putExtras(oBundle);	
															
														// start activity
														startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_ALBUM_DETAIL);
													}
												}
											}
										});	

										// layout
										ViewGroup.LayoutParams oMy_Upload_Layout_Params = new ViewGroup.LayoutParams(110,ViewGroup.LayoutParams.WRAP_CONTENT);
										
										// button
										Button oMy_Upload_Button = new ButtonWithData(this, C_Param_Photo_Set_ID, sMy_Photo_Set_ID);		
										// Upload sends the album id to PhotoUpload under its own
										// request code.
										oMy_Upload_Button.setText("Upload");
										
										// add to parent
										oMy_Upload_Button.setLayoutParams(oMy_Upload_Layout_Params);											
										
										// upload
										oMy_Upload_Button.setOnClickListener(new View.OnClickListener()
										{
											public void onClick(View p_oView)
											{													
												// check
												if((p_oView != null)
													&&(p_oView instanceof ButtonWithData))
												{
													// cast
													ButtonWithData oMy_Button = (ButtonWithData)p_oView;

													// get value
													String sMy_ID = oMy_Button.getValue(C_Param_Photo_Set_ID);
													// As for Edit, an empty id leaves the tap without
													// effect.
													if(sMy_ID.length() >= 1)
													{
														// bundle
														Bundle oBundle = new Bundle();
														
														// put in id
														oBundle.putString(C_Param_Photo_Set_ID, sMy_ID);

														// intent
														Intent oMy_Intent = new Intent(getApplicationContext(), PhotoUpload.class);

														// put in extras
														oMy_Intent.putExtras(oBundle);	
															
														// start activity
														startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_PHOTO_UPLOAD);
													}
												}
											}
										});		
																					
										// text view
										TextView oMy_Title_Text_View = new TextView(this);
										oMy_Title_Text_View.setText(sMy_Title);
							
										// add to parent
										oMy_Title_Text_View.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
										
										// text view
										TextView oMy_Desc_Text_View = new TextView(this);
										oMy_Desc_Text_View.setText(sMy_Desc);
							
										// add to parent
										oMy_Desc_Text_View.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
										
										// add to parent
										oMy_Action_Layout.addView(oMy_Edit_Button);										
										// Buttons first, so they sit left to right in the action
										// row at 110 pixels each.
										oMy_Action_Layout.addView(oMy_Upload_Button);

										// add to info
										oMy_Info_Layout.addView(oMy_Action_Layout);											
										oMy_Info_Layout.addView(oMy_Title_Text_View);
										// The row is attached to the main layout only after it is
										// complete, and only when the bitmap loaded.
										oMy_Info_Layout.addView(oMy_Desc_Text_View);
										
										// add image to my layout
										oMy_Album_Layout.addView(oMy_Image_View);	

										// add info to my layout
										oMy_Album_Layout.addView(oMy_Info_Layout);	
										
										// add to main layout
										oMain_Layout.addView(oMy_Album_Layout);	
									}
								}									
							}
						}
					}
				}
				catch(Exception oException)
				{	
				
				}	
			}
		}
		else if(ms_JSON_Result == null)
		{
			// the list could not be loaded
			Toast oToast = Toast.makeText(this, "Error loading albums. Please try again.", Toast.LENGTH_LONG);
			// Centres the toast and halves its default offsets.
			oToast.setGravity(Gravity.CENTER, oToast.getXOffset()/2, oToast.getYOffset()/2);
			oToast.show();
		}
		else
		{
			// intent
			Intent oMy_Intent = new Intent(this, AlbumNew.class);
			
			// start
			startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_ALBUM_NEW);	
		}
	}
	
	/**
	 * Each call starts a new thread that runs this activity's run(), so load and display happen
	 * once per call.
	 */
	protected void startLoad()
	{
		Thread oThread = new Thread(this);
		oThread.start();	
	}
	
	/**
	 * Called on the worker thread; sending through mo_Handler moves the display step onto the main
	 * thread.
	 */
	protected void finishLoad() 
	{ 
		// add in a message handler
		mo_Handler.sendEmptyMessage(999);
	}		

    @Override
	protected void onCreate(Bundle p_oBundle)
	{	
		super.onCreate(p_oBundle);

		// get context
		Context oContext = getApplicationContext();
	
		// preferences
		SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);

		// user id
		String sUserID = oShared_Preferences.getString("PREF_USER_ID", "");

		// password
		String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
		
		// check
		if((sUserID.trim().length() >= 1)
			&&(sPassword.trim().length() >= 1))
		{	
			// The list layout and its buttons exist only on the logged-in path; the LogIn path
			// sets no content view.
			setContentView(R.layout.albumlist);
			
			// callbacks
			registerCallbacks();			
			
			// start thread, which loads the albums; the handler then shows them
			startLoad();
		}
		else
		{
			// create intent
			Intent oMy_Intent = new Intent(oContext, LogIn.class);
			
			// start activity
			startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
		}
	}		
	
    /**
     * Every branch either finishes this activity or leaves it as it is; the album list is never
     * reloaded here.
     */
    @Override	
    protected void onActivityResult(int p_iRequestCode, int p_iResultCode, Intent p_oIntent)
	{
    	super.onActivityResult(p_iRequestCode, p_iResultCode, p_oIntent);

    	// check request code
    	if(p_iRequestCode == C_ACTIVITY_CODE_LOGIN)
    	{
			// finish activity
			setResult(Activity.RESULT_OK);
			// Any return from LogIn, whatever its result code, closes this screen with RESULT_OK
			// instead of loading albums.
			finish();
    	}
    	else if(p_iRequestCode == C_ACTIVITY_CODE_ALBUM_NEW)
    	{
			// check result changed
			if(p_iResultCode == RESULT_OK)
			{
				// finish activity
				setResult(Activity.RESULT_OK);
				// A new album reported with RESULT_OK closes the list; any other result leaves the
				// current rows shown.
				finish();
			}
		}
    	else if(p_iRequestCode == C_ACTIVITY_CODE_ALBUM_DETAIL)
    	{
			// check result changed
			if(p_iResultCode == RESULT_OK)
			{
				// finish activity
				setResult(Activity.RESULT_OK);
				// The same rule applies on return from AlbumDetail.
				finish();
			}
		}
		else if(p_iRequestCode == C_ACTIVITY_CODE_PHOTO_UPLOAD)
		{
			// check result changed
			if(p_iResultCode == RESULT_OK)
			{
				// finish activity
				setResult(Activity.RESULT_OK);
				// The same rule applies on return from PhotoUpload.
				finish();
			}			
		}
    } 
	
	/**
	 * Order matters: finishLoad must follow loadData, so that popData reads the reply this run
	 * stored and not the starting empty string.
	 */
	public void run()
	{
		// load
		loadData();
		
		// show
		finishLoad();
	}
}
