/*
 * Shows the settings screen from R.xml.settings and keeps its values in the preferences named by
 * LiveWallPhotosService.SHARED_PREFERENCE_NAME; the name is set before the resource loads, so each
 * preference binds to that file.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class LiveWallPhotosSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The running wallpaper engine listens to these preferences.
		getPreferenceManager().setSharedPreferencesName(LiveWallPhotosService.SHARED_PREFERENCE_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
