/*
 * Sign-up screen that checks four typed fields, builds a URL from a resource template with the
 * encoded values, and reads a JSON status back from Util.loadFromURL. onCreate sets the layout and
 * then calls registerCallbacks, which must come after setContentView because the button and fields
 * are found by id. The click handler checks the fields in a fixed order and stops at the first
 * problem with a centred toast. On status zero it saves the user ID and password to default shared
 * preferences and finishes with RESULT_OK; any other outcome shows a message and leaves the screen
 * open.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONObject;

public class SignUp extends Activity {

	/**
	 * Placeholder tokens expected inside the SignUpURL string resource; each is replaced by the
	 * matching encoded field before the URL is built.
	 */
	private final String C_Replace_User_ID	= "!!!USER_ID!!!";
	private final String C_Replace_Pass		= "!!!PASS!!!";
	private final String C_Replace_Confirm	= "!!!CONFIRM!!!";
	private final String C_Replace_Email	= "!!!EMAIL!!!";
	
	private void registerCallbacks()
	{
		Button oCreate_Button = (Button) findViewById(R.id.SignUpCreateButton);
		
		// All reading, checking and the server call happen inside this click, so the field values
		// are read fresh on each press.
		oCreate_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View oView) {
				Context oContext = SignUp.this.getApplicationContext();
				int iDuration = Toast.LENGTH_LONG;
				
				EditText oUser_ID_Text_Edit	= (EditText) SignUp.this.findViewById(R.id.SignUpUserIDEdit);
				EditText oPassword_Edit		= (EditText) SignUp.this.findViewById(R.id.SignUpPassEdit);
				EditText oConfirm_Edit		= (EditText) SignUp.this.findViewById(R.id.SignUpConfirmEdit);
				EditText oEmail_Edit		= (EditText) SignUp.this.findViewById(R.id.SignUpEmailEdit);

				// Check parameters
				if (oUser_ID_Text_Edit == null) {
					Toast oToast = Toast.makeText(oContext, "Error: User ID", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}
				
				// Trimming makes whitespace-only input count as empty, and a password typed as "
				// ab " is judged as "ab", with length 2.
				String sUser_ID = oUser_ID_Text_Edit.getText().toString().trim();
				
				if (oPassword_Edit == null) {
					Toast oToast = Toast.makeText(oContext, "Error: Password", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}

				String sPassword = oPassword_Edit.getText().toString().trim();
				
				if (oConfirm_Edit == null) {
					Toast oToast = Toast.makeText(oContext, "Error: Confirm", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}

				String sConfirm = oConfirm_Edit.getText().toString().trim();
				
				if (oEmail_Edit == null) {
					Toast oToast = Toast.makeText(oContext, "Error: Email", iDuration);
					oToast.show();
					return;
				}

				String sEmail = oEmail_Edit.getText().toString().trim();

				// Check User ID
				if (sUser_ID.length() < 1) {
					oUser_ID_Text_Edit.requestFocus();

					Toast oToast = Toast.makeText(oContext, "Please enter a User ID.", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}
				
				// Check password is entered
				if (sPassword.length() < 1) {
					oPassword_Edit.requestFocus();
					
					Toast oToast = Toast.makeText(oContext, "Please enter Password.", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}
				
				// Check password is >= 4 characters in length
				if (sPassword.length() < 4) {
					oPassword_Edit.requestFocus();
					
					Toast oToast = Toast.makeText(oContext, "Password must be 4 characters or more.", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}
				
				// Check Confirm Password is entered
				if (sConfirm.length() < 1) {
					oConfirm_Edit.requestFocus();
					
					Toast oToast = Toast.makeText(oContext, "Please enter Confirm Password.", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}
				
				// Check if Confirm Password is same as password
				if (sPassword.compareTo(sConfirm) != 0) {
					oConfirm_Edit.requestFocus();
					
					Toast oToast = Toast.makeText(oContext, "Confirm Password must be same as Password.", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					return;
				}
				
				// Register with Web Server
				SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
				
				// With no preferences there is nowhere to save the user ID and password, so the
				// click ends without any message.
				if (oShared_Preferences == null) {
					return;
				}

				// Get access to resources
				Resources oResources = SignUp.this.getResources();

				String sSign_Up_URL = oResources.getString(R.string.SignUpURL);
				
				// SimpleSecurity2.encode Base64-encodes the text, puts a time-seeded random number
				// and a tab-newline in front, Base64-encodes that again and URL-encodes it. Each
				// call can therefore give different output. The email is only URI-encoded.
				sSign_Up_URL = sSign_Up_URL.replaceAll(C_Replace_User_ID, SimpleSecurity2.encode(sUser_ID));				
				sSign_Up_URL = sSign_Up_URL.replaceAll(C_Replace_Pass, SimpleSecurity2.encode(sPassword));
				sSign_Up_URL = sSign_Up_URL.replaceAll(C_Replace_Confirm, SimpleSecurity2.encode(sConfirm));
				sSign_Up_URL = sSign_Up_URL.replaceAll(C_Replace_Email, Uri.encode(sEmail));
				
				URL oSign_Up_URL = null;

				// Create the URL
				try {
					// A malformed URL is swallowed here, which leaves oSign_Up_URL null when it is
					// passed to Util.loadFromURL.
					oSign_Up_URL = new URL(sSign_Up_URL);
				} catch (Exception oException) {
				}

				// Load from the URL
				String sJSON_Results = Util.loadFromURL(oSign_Up_URL);

				// -1 is the fallback status. Any parse error, or a missing STATUS or INFO key,
				// sets it back to -1 with a generic message.
				int iResult_Status = -1; // 0 = Success
				String sResult_Info = "";
				
				// Parse to get status
				try {
					JSONObject oJSON_Results = new JSONObject(sJSON_Results);
					iResult_Status	= oJSON_Results.getInt("STATUS");
					sResult_Info	= oJSON_Results.getString("INFO");
				} catch (Exception oException) {
					iResult_Status	= -1;
					sResult_Info	= "Sign Up Failed.";
				}					

				// Only status 0 counts as success. Every other value, whether sent by the server
				// or the -1 fallback, shows the INFO text and keeps the screen open.
				switch (iResult_Status) {
				case 0: 
					{
						Toast oToast = Toast.makeText(oContext, "Registered Successfully.", iDuration);
						oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
						oToast.show();
						
						// Save user name and password
						Editor oEditor = oShared_Preferences.edit();
						
						oEditor.putString("PREF_USER_ID", sUser_ID);
						oEditor.putString("PREF_PASSWORD", sPassword);
						
						// commit writes synchronously, so the saved user ID and password are
						// stored before finish returns RESULT_OK to the caller.
						oEditor.commit();
						
						// Close the Activity
						SignUp.this.setResult(RESULT_OK);
						SignUp.this.finish();
					}
					break;

				default:
					{
						Toast oToast = Toast.makeText(oContext, sResult_Info, iDuration);
						oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
						oToast.show();
					}
					break;
				}
			}
		});					
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.signup);

		// Now link up the callbacks
        registerCallbacks();
	}
}
