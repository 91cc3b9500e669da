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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URL;

import org.json.JSONObject;

public class LogIn extends Activity {

	//Request code of the sign up activity.
	public static final int C_ACTIVITY_CODE_SIGN_UP		= 1;
	
	//Replacement strings in the URL related to logging into the website.
	private final String C_Replace_User_ID				= "!!!USER_ID!!!";
	private final String C_Replace_Pass					= "!!!PASS!!!";
	
	//This method sets up button "onClick" listeners.
	private void registerCallbacks(){
		//Setup the "Log In" button's behavior.
		Button oLogin_Button = (Button) findViewById(R.id.LoginLoginButton);
		oLogin_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View oView) { 
				//Set up variables that will be used throughout this method.
				Context oContext = getApplicationContext();
				int iDuration = Toast.LENGTH_LONG;
				EditText oUser_ID_Edit = (EditText) findViewById(R.id.LoginUserIDEdit);
				EditText oPassword_Edit = (EditText) findViewById(R.id.LoginPasswordEdit);
				
				//Make sure the form is filled out properly before attempting to log in.
				if(oUser_ID_Edit != null){
					String sUser_ID = oUser_ID_Edit.getText().toString().trim();
					
					if(oPassword_Edit != null){
						String sPassword = oPassword_Edit.getText().toString().trim();
						
						if(sUser_ID.length() < 1){
							oUser_ID_Edit.requestFocus();
							
							Toast oToast = Toast.makeText(oContext, "Please enter a User ID.", iDuration);
							oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
							oToast.show();
						} else if(sPassword.length() < 1){
							oPassword_Edit.requestFocus();
							
							Toast oToast = Toast.makeText(oContext, "Please enter Password.", iDuration);
							oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
							oToast.show();
						} else {
							//Attempt to log into the website.
							SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
							Resources oResources = LogIn.this.getResources();
							
							String sSign_In_URL = oResources.getString(R.string.LogInURL);
							//Insert the encoded login information into the URL for the login request.
							sSign_In_URL = sSign_In_URL.replaceAll(C_Replace_User_ID, SimpleSecurity2.encode(sUser_ID));
							sSign_In_URL = sSign_In_URL.replaceAll(C_Replace_Pass, SimpleSecurity2.encode(sPassword));
							
							URL oSign_In_URL = null;
							try{
								oSign_In_URL = new URL(sSign_In_URL);
							} catch(Exception oE){
							}
							
							//Result of the login request.
							int iResult_Status = -1;
							String sResult_Info = "";
							
							//Attempt log in.
							String sJSON_Results = Util.loadFromURL(oSign_In_URL);
							
							//Attempt to parse the resulting JSON.
							try{
								JSONObject oJSON_Results = new JSONObject(sJSON_Results);
								iResult_Status = oJSON_Results.getInt("STATUS");
								sResult_Info = oJSON_Results.getString("INFO");
							} catch(Exception oE){
								iResult_Status = -1;
								sResult_Info = "Log In Failed.";
							}
							
							//Respond to the logging in process based on the results.
							switch(iResult_Status){
								//Login succeeded!
							case 0:
								Toast oToast = Toast.makeText(oContext, "Logged In Successfully.", iDuration);
								oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
								oToast.show();
								
								//Store the user name and password.
								SharedPreferences.Editor oEditor = oShared_Preferences.edit();
								oEditor.putLong(LiveWallPhotosService.C_Key_Refresh_Time, System.currentTimeMillis()); //Signal that a Refresh is Required
								oEditor.putString(LiveWallPhotosService.C_Key_User_ID, sUser_ID);
								oEditor.putString(LiveWallPhotosService.C_Key_Password, sPassword);
								oEditor.commit();
								
								//Signal the main menu that the user has logged in.
								LogIn.this.setResult(RESULT_OK);
								LogIn.this.finish();
								
								break;
							default:
								Toast oToast2 = Toast.makeText(oContext, sResult_Info, iDuration);
								oToast2.setGravity(Gravity.CENTER, oToast2.getXOffset() / 2, oToast2.getYOffset() / 2);
								oToast2.show();
								
								break;
							}
						}
					} else {
						Toast oToast = Toast.makeText(oContext, "Error: Password", iDuration);
						oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
						oToast.show();
					}
				} else {
					Toast oToast = Toast.makeText(oContext, "Error: User ID", iDuration);
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
				}
			}
		});
		
		//Setup the "Sign Up" button's behavior.
		Button oSign_Up_Button = (Button) findViewById(R.id.LoginRegisterButton);
		oSign_Up_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View oView) { 
				Activity oMy_Activity = (Activity) oView.getContext();
				Intent oMy_Intent = new Intent(oMy_Activity, SignUp.class);
				oMy_Activity.startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_SIGN_UP);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle oSaved_Instance_State) {
		//Run the default onCreate method.
		super.onCreate(oSaved_Instance_State);
		//Draw the contents of this layout.
		setContentView(R.layout.login);
		//Setup the button "onClick" listeners.
		registerCallbacks();
	}

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent oData) {
		super.onActivityResult(iRequestCode, iResultCode, oData);  
		
		if(iRequestCode == C_ACTIVITY_CODE_SIGN_UP && iResultCode == RESULT_OK){
			//If the user is signing up, close this activity after the signup process is completed.
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
