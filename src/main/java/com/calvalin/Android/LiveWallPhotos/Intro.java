/*
 * Shows an intro screen with two buttons. One opens the system live wallpaper chooser, shows a
 * hint toast and closes this screen; the other opens the address in R.string.IntroVisitURL with
 * whatever app handles it. Any result delivered back to this activity also closes it.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Intro extends Activity
{
	private void registerCallbacks()
	{
		//Set Wallpaper Button
		Button oSet_Button = (Button)findViewById(R.id.IntroSetButton);
		oSet_Button.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View oView)
			{
				Context oContext = Intro.this.getApplicationContext();
				Activity oMy_Activity = (Activity)oView.getContext();

				// Starts the platform's live wallpaper chooser by its action string; it is started
				// without a request code, so no result comes back.
				Intent oMy_Intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
				oMy_Activity.startActivity(oMy_Intent);

				//tell them what to do after
				Toast oToast = Toast.makeText(oContext, "Select \"Live Wall Photos\" from list.", Toast.LENGTH_LONG);
				// The toast is built with the application context rather than this activity, which
				// finishes on the next statement.
				oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
				oToast.show();

				//end activity
				Intro.this.finish();
			}
			} );

		//Visit Button
		Button oVisit_Button = (Button)findViewById(R.id.IntroVisitButton);
		oVisit_Button.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View oView)
			{
				Activity oMy_Activity = (Activity)oView.getContext();
				Resources oResources = getResources();
				String sVisit_URL = oResources.getString(R.string.IntroVisitURL);
				
				// ACTION_VIEW with the parsed address lets the system choose an app to show it.
				Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sVisit_URL));
				oMy_Activity.startActivity(oIntent);
			}
			} );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);

        registerCallbacks();
    }

	protected void onDestroy()
	{
		super.onDestroy();
	}

    protected void onActivityResult(int iRequest_Code, int iResult_Code, Intent intent)
    {
        // Closes this screen for every request code and result code, including a cancel.
        super.onActivityResult(iRequest_Code, iResult_Code, intent);

        //no matter what the response, get out
        finish();
    }
}
