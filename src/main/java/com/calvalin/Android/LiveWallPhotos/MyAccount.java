/*
 * Shows the signed-in user's account screen with logout and manage-account buttons, or, when no
 * credentials are stored, opens the login screen instead. reset copies the user ID and password
 * from default shared preferences into fields that the title and the manage-account link both
 * read. Whichever path runs, this screen finishes with RESULT_OK once the login screen or the
 * browser returns.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MyAccount extends Activity
{
	/**
	 * Request codes for the browser and login screens this activity starts, matched in
	 * onActivityResult.
	 */
	public final static int C_ACTIVITY_CODE_MANAGE_ACCOUNT = 1,
	C_ACTIVITY_CODE_LOGIN = 2;

	private final String C_Replace_User_ID = "!!!USER_ID!!!", C_Replace_Password = "!!!PASS!!!",
	C_Replace_RURL = "!!!RURL!!!";

	private String ms_User_ID = "", ms_Password = "";

	private void registerCallbacks()
	{
		Button oLog_Out_Button = (Button) findViewById(R.id.MyAccountLogoutButton);
		oLog_Out_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				Context oContext = MyAccount.this.getApplicationContext();
				SharedPreferences oShared_Preferences = PreferenceManager
						.getDefaultSharedPreferences(oContext);
				Editor oEditor = oShared_Preferences.edit();
				// Logging out blanks both stored credentials and stamps the refresh time with the
				// current clock.
				oEditor.putLong("PREF_REFRESH_TIME", System.currentTimeMillis());
				oEditor.putString("PREF_USER_ID", "");
				oEditor.putString("PREF_PASSWORD", "");
				oEditor.commit();
				// Re-reads preferences so the cached fields are emptied too.
				MyAccount.this.reset();
				Toast oToast = Toast.makeText(oContext, "Logged Out Successfully.",
						Toast.LENGTH_LONG);
				oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
				oToast.show();
				MyAccount.this.setResult(RESULT_OK);
				MyAccount.this.finish();
			}
		});
		Button oManage_Account_Button = (Button) findViewById(R.id.MyAccountManageButton);
		oManage_Account_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				Activity oMy_Activity = (Activity) oView.getContext();
				// Builds the manage-account link from a resource template by swapping in the
				// encoded user ID, encoded password and return path. replaceAll treats each
				// placeholder as a regular expression, but they hold only letters, underscores and
				// exclamation marks, so they match literally.
				String sRForward_URL = getResources().getString(R.string.RForwardURL);
				String sEncoded_User_ID = SimpleSecurity2.encode(ms_User_ID);
				String sEncoded_Password = SimpleSecurity2.encode(ms_Password);
				sRForward_URL = sRForward_URL.replaceAll(C_Replace_User_ID, sEncoded_User_ID);
				sRForward_URL = sRForward_URL.replaceAll(C_Replace_Password, sEncoded_Password);
				String sRURL = "/my-account/manage.jsp"; 
				sRForward_URL = sRForward_URL.replaceAll(C_Replace_RURL, sRURL);
				// Opens the built link with whichever app handles ACTION_VIEW for it.
				Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sRForward_URL));
				oMy_Activity.startActivityForResult(oIntent, C_ACTIVITY_CODE_MANAGE_ACCOUNT);
			}
		});
	}

	private void reset()
	{
		Context oContext = getApplicationContext();
		SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
		String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
		String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
		ms_User_ID = sUser_ID;
		ms_Password = sPassword;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		reset();
		// Same test as the menu's login check: both trimmed values must be non-empty.
		if ((ms_User_ID.trim().length() >= 1) && (ms_Password.trim().length() >= 1)) {
			setContentView(R.layout.myaccount);
			TextView oText_View = (TextView) findViewById(R.id.MyAccountUserIDTitle);
			// Skips the title when the layout has no such view.
			if (oText_View != null) {
				oText_View.setText("Your User ID: " + ms_User_ID);
			}
			registerCallbacks();
		} else {
			// No layout is set on this branch; the activity only waits for the login screen to
			// return.
			Intent oMy_Intent = new Intent(this, LogIn.class);
			startActivityForResult(oMy_Intent, C_ACTIVITY_CODE_LOGIN);
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent oData)
	{
		super.onActivityResult(iRequestCode, iResultCode, oData);
		// Both returns end this screen with RESULT_OK whatever iResultCode is, so the calling menu
		// reloads credentials afterwards.
		if (iRequestCode == C_ACTIVITY_CODE_MANAGE_ACCOUNT) {
			setResult(RESULT_OK);
			finish();
		} else if (iRequestCode == C_ACTIVITY_CODE_LOGIN) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
