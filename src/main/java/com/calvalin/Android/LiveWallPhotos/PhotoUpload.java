/*
 * Lets a signed-in user pick a gallery image, add a title, a description and a playlist flag, and
 * post it all as one multipart request to a server address read from resources. onCreate accepts
 * only a non-blank photo set ID extra. The choose button and onActivityResult fill msFile_Path.
 * The submit button copies the form into fields and calls startUpload, which shows a progress
 * dialog and runs run() on a worker thread. uploadData leaves the new entry RID in
 * msPhoto_Set_Entry_RID, and finishUpload posts to mo_Handler, which on the UI thread dismisses
 * the dialog, restores rotation and opens AlbumDetail on success.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

// Allows to upload a photo.

public class PhotoUpload extends Activity implements Runnable
{
   //=========================================
   // CONSTANTS

   static public final String C_Param_Photo_Set_ID           = "Photo_Set_ID";
   static public final String C_Param_Photo_Set_Entry_RID    = "Photo_Set_Entry_RID";
   static public final String C_Param_Title                  = "Title";
   static public final String C_Param_Description            = "Description";
   static public final String C_Param_Upload_File            = "Upload_File";
   static public final String C_Param_Playlist               = "Playlist";
   /**
    * These three part names carry the user ID and password, each passed through
    * SimpleSecurity2.encode, and the current time in milliseconds.
    */
   static public final String C_Param_User_ID                = "U";
   static public final String C_Param_Password               = "P";
   static public final String C_Param_Secure                 = "S";

   /**
    * JSON key read from the server reply; its value becomes msPhoto_Set_Entry_RID, and an absent
    * or blank value counts as failure.
    */
   static public final String C_Return_Name_Photo_Set_Entry_RID     = "PHOTO_SET_ENTRY_RID";

   /**
    * Request codes told apart in onActivityResult. The login code has no branch there, so after
    * login the form stays as it was and the next submit rereads the saved preferences.
    */
   static public final int C_ACTIVITY_CODE_CHOOSE_FILE= 1;
   static public final int C_ACTIVITY_CODE_LOGIN      = 2;
   static public final int C_ACTIVITY_CODE_ALBUM_DETAIL  = 3;

   /**
    * Submit copies the form into these fields before startUpload, so the worker thread reads
    * fields rather than views.
    */
   private String  msFile_Path               = "";
   private String  msTitle                   = "";
   private String  msDesc                    = "";
   private String  msPlaylist                = "";
   private String  msUser_ID                 = "";
   private String  msPassword                = "";

   /**
    * msPhoto_Set_ID comes from the intent extras. msPhoto_Set_Entry_RID is written by the worker
    * thread and read by the handler, where empty means the upload failed.
    */
   private String  msPhoto_Set_ID            = "";
   private String  msPhoto_Set_Entry_RID     = "";

   /**
    * The handler resets this to null, so the next upload creates a fresh dialog instead of reusing
    * a dismissed one.
    */
   private ProgressDialog mo_Progress_Dialog = null; // this is either set to a ProgressDialog object or null

   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Bundle oBundle;
      String sMy_ID;
      Toast oToast;

      // Missing extras, a missing key or a whitespace-only value all leave the ID empty, and the
      // check below then rejects it.
      oBundle = getIntent().getExtras();
      if(oBundle != null)
      {
         sMy_ID = oBundle.getString(C_Param_Photo_Set_ID);
         if(sMy_ID != null)
         {
            msPhoto_Set_ID = sMy_ID.trim();
         }
      }

      if(msPhoto_Set_ID.length() < 1)
      {
         // Return to previous activity
         oToast = Toast.makeText(this.getApplicationContext(), "Invalid Photo Album ID.", Toast.LENGTH_LONG);
         // The centred toast is offset by half its default offsets; the same positioning is
         // repeated for every toast here.
         oToast.setGravity(Gravity.CENTER, (oToast.getXOffset()/2), (oToast.getYOffset()/2));
         oToast.show();
         setResult(Activity.RESULT_CANCELED);
         finish();
      }
      else
      {
         setContentView(R.layout.photoupload);
         // Must follow setContentView, because it looks the buttons up in that layout.
         registerCallbacks();
      }
   }

   private void startUpload()
   {
      // If a dialog is already showing it is kept, so a second call does not stack dialogs.
      if(mo_Progress_Dialog == null)
      {
         mo_Progress_Dialog = ProgressDialog.show(this, "Uploading Data", "Please wait...", true);
      }

      // The activity is itself the Runnable, so the network request runs off the UI thread.
      Thread oThread = new Thread(this);
      oThread.start();
   }

   private void finishUpload()
   {
      // The handler ignores the message code 888; any message makes it report the result held in
      // msPhoto_Set_Entry_RID.
      mo_Handler.sendEmptyMessage(888);
   }

   /**
    * Built during activity construction without a Looper argument, so it is bound to that thread
    * and handleMessage runs where views and dialogs may be touched.
    */
   private Handler mo_Handler = new Handler()
   {
      @Override
      public void handleMessage(Message oMessage)
      {
         if(mo_Progress_Dialog != null)
         {
            mo_Progress_Dialog.dismiss();
            mo_Progress_Dialog = null;
         }

         // Turns rotation back on, undoing the NOSENSOR lock set when submit was pressed.
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

         if(msPhoto_Set_Entry_RID.length() > 0)
         {
            // Successful
            Toast oToast = Toast.makeText(PhotoUpload.this, "Photo Uploaded Successfully.", Toast.LENGTH_LONG);
            oToast.setGravity(Gravity.CENTER, (oToast.getXOffset()/2), (oToast.getYOffset()/2));
            oToast.show();

            // Show the album detail
            Bundle oBundle = new Bundle();

            oBundle.putString(C_Param_Photo_Set_ID,        msPhoto_Set_ID);
            oBundle.putString(C_Param_Photo_Set_Entry_RID, msPhoto_Set_Entry_RID);

            Intent oMy_Intent = new Intent(PhotoUpload.this, AlbumDetail.class);
            oMy_Intent.putExtras(oBundle);
            // Uses the album-detail request code so that onActivityResult finishes this activity
            // when AlbumDetail returns.
            startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_ALBUM_DETAIL);
         }
         else
         {
            // Error
            Toast oToast = Toast.makeText(PhotoUpload.this, "Error uploading photo. Please try again.", Toast.LENGTH_LONG);
            oToast.setGravity(Gravity.CENTER, (oToast.getXOffset()/2), (oToast.getYOffset()/2));
            oToast.show();
         }
      }
   };

   /**
    * uploadData must finish writing msPhoto_Set_Entry_RID before finishUpload posts the message,
    * or the handler would report a stale result.
    */
   public void run()
   {
      uploadData();

      finishUpload();
   }

   private void uploadData()
   {
      // Stays empty on every failure path: an exception, no response entity, or a reply without
      // the RID.
      String sResult = "";
      HttpClient oClient = new DefaultHttpClient();

      try
      {
         Context oContext   = getApplicationContext();
         Resources oResources = oContext.getResources();
         String sGo_URL = oResources.getString(R.string.GoPhotoUploadURL);
         HttpPost oPost = new HttpPost(sGo_URL);

         FileBody oFile_Content = new FileBody(new File(msFile_Path));

         MultipartEntity oMulti_Entity = new MultipartEntity();
         oMulti_Entity.addPart(C_Param_Photo_Set_ID, new StringBody(msPhoto_Set_ID));
         // Title and description are sent as UTF-8; the other string parts use StringBody's
         // default charset.
         oMulti_Entity.addPart(C_Param_Title, new StringBody(msTitle, Charset.forName("UTF-8")));
         oMulti_Entity.addPart(C_Param_Description, new StringBody(msDesc, Charset.forName("UTF-8")));
         oMulti_Entity.addPart(C_Param_Playlist, new StringBody(msPlaylist));
         oMulti_Entity.addPart(C_Param_User_ID, new StringBody(SimpleSecurity2.encode(msUser_ID)));
         oMulti_Entity.addPart(C_Param_Password, new StringBody(SimpleSecurity2.encode(msPassword)));
         oMulti_Entity.addPart(C_Param_Secure, new StringBody(String.valueOf(System.currentTimeMillis())));
         oMulti_Entity.addPart(C_Param_Upload_File, oFile_Content);
         oPost.setEntity(oMulti_Entity);

         // A failure here, or a missing upload file, jumps to the outer catch, leaving sResult
         // empty.
         HttpResponse oResponse = oClient.execute(oPost);
         HttpEntity oResponse_Entity = oResponse.getEntity();
         if (oResponse_Entity != null)
         {
            sResult = Util.loadFromInputStream(oResponse_Entity.getContent());
            try
            {
               JSONObject oJSON_Result = new JSONObject(sResult);
               // getString throws when the key is absent, which the inner catch turns into an
               // empty result.
               sResult = oJSON_Result.getString(C_Return_Name_Photo_Set_Entry_RID);
               if((sResult == null) || (sResult.trim().length() < 1))
               {
                  sResult = ""; // reset
               }
            }
            catch (Exception ex)
            {
               sResult = "";
            }

            // Reads the rest of the response before the finally block shuts the connection manager
            // down.
            oResponse_Entity.consumeContent();
         }
      }
      catch (Exception e)
      {
         // handled below
      }
      finally
      {
         // Always runs, and errors from the shutdown are discarded so that they do not hide the
         // result.
         try { oClient.getConnectionManager().shutdown(); } catch (Exception ignore) {}
      }

      msPhoto_Set_Entry_RID = sResult;
   }

   private void registerCallbacks()
   {
      Button oChoose_Button = (Button) findViewById(R.id.PhotoUploadChooseButton);
      oChoose_Button.setOnClickListener(
            new View.OnClickListener()
            {
               public void onClick(View oView)
               {
                  // The view's context is this activity, so the picker's answer comes back to
                  // onActivityResult under the choose-file code.
                  Activity oMy_Activity = (Activity)oView.getContext();
                  Intent oIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  oMy_Activity.startActivityForResult(oIntent, C_ACTIVITY_CODE_CHOOSE_FILE);
               }
            }
      );

      Button oUpload_Button = (Button) findViewById(R.id.PhotoUploadSubmitButton);
      oUpload_Button.setOnClickListener(
            new View.OnClickListener()
            {
               public void onClick(View oView)
               {
                  Toast oToast;

                  Context oContext = getApplicationContext();

                  // Check that user has already logged in
                  SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);

                  String sUser_ID  = oShared_Preferences.getString("PREF_USER_ID", "");
                  String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");

                  // Both saved values must be non-blank after trimming. They are then sent
                  // untrimmed; without them the LogIn screen is opened instead.
                  if((sUser_ID.trim().length() >= 1) && (sPassword.trim().length() >= 1))
                  {
                     // Get parameters from forms

                     EditText oTitle_Edit = (EditText) findViewById(R.id.PhotoUploadTitleEdit);
                     EditText oDesc_Edit = (EditText) findViewById(R.id.PhotoUploadDescEdit);
                     String sTitle = "";
                     String sDesc  = "";

                     if(oTitle_Edit != null)
                     {
                        sTitle = oTitle_Edit.getText().toString().trim();
                     }
                     if(oDesc_Edit != null)
                     {
                        sDesc = oDesc_Edit.getText().toString().trim();
                     }

                     // If the checkbox is missing the flag stays true. It is sent as "Y" when set
                     // and as an empty string when not.
                     boolean bPlaylist = true; // Make default just for Playlist...
                     CheckBox oPlaylist_Check_Box = (CheckBox) findViewById(R.id.PhotoUploadPlaylistCheckbox);
                     if(oPlaylist_Check_Box != null)
                     {
                        bPlaylist = oPlaylist_Check_Box.isChecked();
                     }
                     String sPlaylist = "Y";
                     if(! bPlaylist)
                     {
                        sPlaylist = "";
                     }

                     Button oChoose_Button = (Button) findViewById(R.id.PhotoUploadChooseButton);
                     // No file has been chosen yet, so the upload is refused and focus moves to
                     // the choose button.
                     if(msFile_Path.length() < 1)
                     {
                        if(oChoose_Button != null)
                        {
                           oChoose_Button.requestFocus();
                        }
                        oToast = Toast.makeText(oContext, "Please select a file to upload.", Toast.LENGTH_LONG);
                        oToast.setGravity(Gravity.CENTER, (oToast.getXOffset()/2), (oToast.getYOffset()/2));
                        oToast.show();
                        return;
                     }

                     // Save data
                     msTitle       = sTitle;
                     // These fields are assigned before the thread starts, so the worker sees
                     // them.
                     msDesc        = sDesc;
                     msPlaylist    = sPlaylist;
                     msUser_ID     = sUser_ID;
                     msPassword    = sPassword;

                     // Disable screen rotation
                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

                     // Start Uploading in new thread
                     startUpload(); // Handler will then report the result
                  }
                  else
                  {
                     // Log in
                     Intent oMy_Intent = new Intent(oContext, LogIn.class);
                     startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
                     return;
                  }
               }
            }
      );
   }

   @Override
   protected void onActivityResult(int iRequestCode, int iResultCode, Intent oData)
   {
      super.onActivityResult(iRequestCode, iResultCode, oData);

      if(iRequestCode == C_ACTIVITY_CODE_CHOOSE_FILE)
      {
         // Return from filename activity
         // Set return value from file chooser
         if(oData != null)
         {
            Uri oMy_URI = oData.getData();
            if(oMy_URI != null)
            {
               String[] asPhoto_File_Path;

               // A single-column projection on the image DATA column turns the picked content URI
               // into a file path.
               asPhoto_File_Path = new String[] { android.provider.MediaStore.Images.Media.DATA };

               Cursor oMy_Cursor = getContentResolver().query(oMy_URI, asPhoto_File_Path, null, null, null);
               if(oMy_Cursor != null)
               {
                  // Reads column 0 of the first row, the only column requested.
                  oMy_Cursor.moveToFirst();
                  String sMy_Image_File_Path = oMy_Cursor.getString(0);
                  oMy_Cursor.close();

                  // A null or blank path is ignored, keeping any file chosen earlier.
                  if((sMy_Image_File_Path != null) && (sMy_Image_File_Path.trim().length() > 0))
                  {
                     msFile_Path = sMy_Image_File_Path; // Save to class variable

                     TextView oFile_Text_View = (TextView) findViewById(R.id.PhotoUploadFileText);
                     if(oFile_Text_View != null)
                     {
                        oFile_Text_View.setText(msFile_Path);
                     }
                  }
               }
            }
         }
      }
      else if(iRequestCode == C_ACTIVITY_CODE_ALBUM_DETAIL)
      {
         // Whatever result AlbumDetail returns, this activity ends with RESULT_OK.
         setResult(Activity.RESULT_OK);
         finish();
      }
   }
}
