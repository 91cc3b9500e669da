/*
 * Offers the signed-in user two playlist actions: refreshing the stored playlist, or opening the
 * playlist management page in a browser. When no credentials are stored it opens the login screen
 * instead. The credentials come from default shared preferences via reset and feed both actions.
 * Every path ends the screen with RESULT_OK.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

public class MyPlaylist extends Activity
{
	/**
	 * C_Max_Playlist_Photo_Entries is passed as the entry limit when the playlist is refreshed;
	 * the other two are request codes.
	 */
	public final static int C_Max_Playlist_Photo_Entries = 100,
	C_ACTIVITY_CODE_MANAGE_PLAY_LIST = 1,
	C_ACTIVITY_CODE_LOGIN = 2;

	private final String C_Replace_User_ID = "!!!USER_ID!!!", C_Replace_Password = "!!!PASS!!!",
	C_Replace_RURL = "!!!RURL!!!", C_Replace_How_Many = "!!!HOW_MANY!!!";

	private String ms_User_ID = "", ms_Password = "";

	private void registerCallbacks()
	{
		Button oRefresh_Button = (Button) findViewById(R.id.MyPlaylistRefreshButton);
		oRefresh_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				Resources oResources = MyPlaylist.this.getResources();
				Context oContext = MyPlaylist.this.getApplicationContext();
				// The boolean returned by the refresh only picks the toast text; the screen closes
				// with RESULT_OK either way.
				boolean bRefreshed = Util.resetPlaylistPhotoSetEntryInPreference(oResources, oContext, ms_User_ID,
						ms_Password, MyPlaylist.C_Max_Playlist_Photo_Entries);
				String sMessage = bRefreshed ? "Playlist Refreshed." : "Error refreshing playlist. Please try again.";
				Toast oToast = Toast.makeText(oContext, sMessage, Toast.LENGTH_LONG);
				oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
				oToast.show();
				MyPlaylist.this.setResult(RESULT_OK);
				MyPlaylist.this.finish();
			}
		});
		Button oManage_Playlist_Button = (Button) findViewById(R.id.MyPlaylistManageButton);
		oManage_Playlist_Button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View oView)
			{
				Activity oMy_Activity = (Activity) oView.getContext();
				// Fills the same link template as the account screen, but with the playlist page
				// as the return path.
				String sRForward_URL = getResources().getString(R.string.RForwardURL);
				sRForward_URL = sRForward_URL.replaceAll(C_Replace_User_ID, SimpleSecurity2
						.encode(ms_User_ID));
				sRForward_URL = sRForward_URL.replaceAll(C_Replace_Password, SimpleSecurity2
						.encode(ms_Password));
				String sRURL = "/my-account/photo-playlist.jsp"; 
				sRForward_URL = sRForward_URL.replaceAll(C_Replace_RURL, sRURL);
				Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sRForward_URL));
				oMy_Activity.startActivityForResult(oIntent, C_ACTIVITY_CODE_MANAGE_PLAY_LIST);
			}
		});
	}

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
		reset();
		// Both trimmed credentials must be non-empty; otherwise no layout is set and the login
		// screen is started instead.
		if ((ms_User_ID.trim().length() >= 1) && (ms_Password.trim().length() >= 1)) {
			setContentView(R.layout.myplaylist);
			registerCallbacks();
		} else {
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
		// Both returns end this screen with RESULT_OK, whatever iResultCode is.
		if (iRequestCode == C_ACTIVITY_CODE_MANAGE_PLAY_LIST) {
			setResult(RESULT_OK);
			finish();
		} else if (iRequestCode == C_ACTIVITY_CODE_LOGIN) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
