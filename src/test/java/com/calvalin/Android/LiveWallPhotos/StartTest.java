package com.calvalin.Android.LiveWallPhotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import photosite.PhotoSite;

/**
 * The start: the photo site stand-in comes up, then the app as Android starts it, through its
 * manifest: the launcher activity from the package's launch intent, and the wallpaper service that
 * answers the wallpaper action, which creates its engine. Setting the wallpaper from there follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherActivityAndWallpaperEngineStartAndSetOpensTheChooser() throws Exception
	{
		PhotoSite.bringUp();
		Application oApplication = RuntimeEnvironment.getApplication();
		PackageManager oPackage_Manager = oApplication.getPackageManager();

		Intent oLaunch_Intent = oPackage_Manager.getLaunchIntentForPackage(oApplication.getPackageName());
		Class<? extends Activity> oLauncher = Class.forName(oLaunch_Intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity oActivity = Robolectric.buildActivity(oLauncher, oLaunch_Intent).setup().get();

		Intent oWallpaper_Intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(oApplication.getPackageName());
		ResolveInfo oService_Info = oPackage_Manager.queryIntentServices(oWallpaper_Intent, 0).get(0);
		Class<? extends WallpaperService> oService = Class.forName(oService_Info.serviceInfo.name).asSubclass(WallpaperService.class);
		assertNotNull(Robolectric.setupService(oService).onCreateEngine());

		// Set opens the live wallpaper chooser, tells what to pick, and closes Intro.
		((Button) oActivity.findViewById(R.id.IntroSetButton)).performClick();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(oActivity).getNextStartedActivity().getAction());
		assertEquals("Select \"Live Wall Photos\" from list.", ShadowToast.getTextOfLatestToast());
		assertTrue(oActivity.isFinishing());
	}
}
