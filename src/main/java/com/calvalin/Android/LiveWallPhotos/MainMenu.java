/*
 * Shows the main menu and sends each button to another screen, started for a result so
 * onActivityResult can react when that screen returns. reset copies the stored user ID and
 * password from default shared preferences into fields. It runs at creation, again when the
 * account and upload buttons are clicked (before they choose between the login screen and their
 * own), and after the playlist, account and login screens return. The exit button turns off the
 * polling preference and closes the menu.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class MainMenu extends Activity
{
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; each value
	 * must stay distinct so returns can be told apart.
	 */
	public final static int C_ACTIVITY_CODE_PLAYLIST = 1,
	C_ACTIVITY_CODE_ACCOUNT = 2,
	C_ACTIVITY_CODE_UPLOAD = 3,
	C_ACTIVITY_CODE_SETTINGS = 4,
	C_ACTIVITY_CODE_EXIT = 5,
	C_ACTIVITY_CODE_LOGIN = 6,
	C_ACTIVITY_CODE_PICK_PHOTO = 7,
	C_ACTIVITY_CODE_ALBUM_NEW = 8,
	C_ACTIVITY_CODE_ALBUM_LIST = 9;

	private final String C_Replace_User_ID = "!!!USER_ID!!!", C_Replace_Password = "!!!PASS!!!",
	C_Replace_RURL = "!!!RURL!!!";

	/**
	 * Cached copy of the stored credentials; empty until reset reads preferences, and only as
	 * fresh as the last reset call.
	 */
	private String ms_User_ID = "", ms_Password = "";

	/**
	 * Logged in only when both cached values keep at least one character after trimming; a user ID
	 * of three spaces trims to length 0 and gives false.
	 */
	private boolean isLoggedIn()
	{
		boolean bReturn = false;
		if ((ms_User_ID.trim().length() >= 1) && (ms_Password.trim().length() >= 1)) bReturn = true;
		return bReturn;
	}

	private void registerCallbacks()
	{
		final Button oPlaylist_Button = (Button) findViewById(R.id.MainMenuPlaylistButton);
		oPlaylist_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				// The clicked button sits in this activity's layout, so its context is this
				// activity and the cast holds.
				Activity oMy_Activity = (Activity) oView.getContext();
				Intent oMy_Intent = new Intent(oMy_Activity, MyPlaylist.class);
				oMy_Activity.startActivityForResult(oMy_Intent, MainMenu.C_ACTIVITY_CODE_PLAYLIST);
			}
		});
		Button oAccount_Button = (Button) findViewById(R.id.MainMenuAccountButton);
		oAccount_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				// Reload credentials first so a login or logout since the last reset decides which
				// screen opens.
				MainMenu.this.reset();
				Activity oMy_Activity = (Activity) oView.getContext();
				if (!isLoggedIn()) {
					Intent oMy_Intent = new Intent(oMy_Activity, LogIn.class);
					oMy_Activity.startActivityForResult(oMy_Intent, MainMenu.C_ACTIVITY_CODE_LOGIN);
				} else {
					Intent oMy_Intent = new Intent(oMy_Activity, MyAccount.class);
					oMy_Activity.startActivityForResult(oMy_Intent, MainMenu.C_ACTIVITY_CODE_ACCOUNT);
				}
			}
		});
		final Button oUpload_Button = (Button) findViewById(R.id.MainMenuUploadButton);
		oUpload_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				MainMenu.this.reset();
				Activity oMy_Activity = (Activity) oView.getContext();
				if (!isLoggedIn()) {
					Intent oMy_Intent = new Intent(oMy_Activity, LogIn.class);
					oMy_Activity.startActivityForResult(oMy_Intent, MainMenu.C_ACTIVITY_CODE_LOGIN);
				} else {
					Toast oToast = Toast.makeText(oMy_Activity, "Loading Data...",
							Toast.LENGTH_LONG);
					// Centers the toast and halves its default offsets.
					oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
					oToast.show();
					Intent oMy_Intent = new Intent(oMy_Activity, AlbumList.class);
					oMy_Activity.startActivityForResult(oMy_Intent,
							MainMenu.C_ACTIVITY_CODE_ALBUM_LIST);
				}
			}
		});
		Button oSettings_Button = (Button) findViewById(R.id.MainMenuSettingsButton);
		oSettings_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				Activity oMy_Activity = (Activity) oView.getContext();
				Intent oMy_Intent = new Intent(oMy_Activity, LiveWallPhotosSettings.class);
				oMy_Activity.startActivityForResult(oMy_Intent, MainMenu.C_ACTIVITY_CODE_SETTINGS);
			}
		});
		Button oExit_Button = (Button) findViewById(R.id.MainMenuExitButton);
		oExit_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				// Turns polling off in stored preferences before closing; commit writes
				// synchronously, so the value is saved before finish. If the context or the
				// preferences are null, the click does nothing and the menu stays open.
				Context oContext = MainMenu.this.getApplicationContext();
				if (oContext != null) {
					SharedPreferences oShared_Preferences = PreferenceManager
							.getDefaultSharedPreferences(oContext);
					if (oShared_Preferences != null) {
						Editor oEditor = oShared_Preferences.edit();
						oEditor.putBoolean("PREF_SETTINGS_POLL", false);
						oEditor.commit();
						MainMenu.this.setResult(RESULT_OK);
						MainMenu.this.finish();
					}
				}
			}
		});
	}

	/**
	 * Reads the stored user ID and password, each defaulting to an empty string when absent, and
	 * overwrites the cached fields.
	 */
	private void reset()
	{
		Context oContext = getApplicationContext();
		SharedPreferences oShared_Preferences = PreferenceManager
				.getDefaultSharedPreferences(oContext);
		String sUser_ID = oShared_Preferences.getString("PREF_USER_ID", "");
		String sPassword = oShared_Preferences.getString("PREF_PASSWORD", "");
		ms_User_ID = sUser_ID;
		ms_Password = sPassword;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before registerCallbacks, which looks up the buttons by ID in it.
		setContentView(R.layout.mainmenu);
		reset();
		registerCallbacks();
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent oData)
	{
		super.onActivityResult(iRequestCode, iResultCode, oData);
		// Screens that can change login state trigger a reload of the cached credentials; the
		// other codes need no action.
		if (iRequestCode == MainMenu.C_ACTIVITY_CODE_PLAYLIST) {
			reset();
		} else if (iRequestCode == MainMenu.C_ACTIVITY_CODE_ACCOUNT) {
			reset();
		} else if (iRequestCode == MainMenu.C_ACTIVITY_CODE_ALBUM_LIST) {
			// Nothing to do.
		} else if (iRequestCode == MainMenu.C_ACTIVITY_CODE_SETTINGS) {
			// Nothing to do.
		} else if (iRequestCode == MainMenu.C_ACTIVITY_CODE_EXIT) {
			// Nothing to do.
		} else if (iRequestCode == MainMenu.C_ACTIVITY_CODE_LOGIN) {
			reset();
		}
	}
}
