/*
 * Checks that Intro's Visit button opens a browser and that MainMenu routes each button. The
 * account and upload buttons lead to LogIn while no user is stored, and to MyAccount and AlbumList
 * once Site.logIn has written one. Exit turns PREF_SETTINGS_POLL off and finishes the menu.
 */
package com.calvalin.Android.LiveWallPhotos;

import static com.calvalin.Android.LiveWallPhotos.Site.click;
import static com.calvalin.Android.LiveWallPhotos.Site.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Intro's Visit button and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Test
	public void visitOpensTheSiteInABrowser()
	{
		Intro oIntro = Robolectric.buildActivity(Intro.class).setup().get();
		click(oIntro, R.id.IntroVisitButton);
		Intent oIntent = shadowOf(oIntro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		// The expected URL is read from the same string resource, so the test follows whatever
		// that resource holds.
		assertEquals(oIntro.getString(R.string.IntroVisitURL), oIntent.getDataString());
		// Visiting the site leaves Intro open.
		assertFalse(oIntro.isFinishing());
	}

	@Test
	public void mainMenuOpensEachScreenByTheLogInAndExitTurnsThePollOff()
	{
		MainMenu oMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The playlist button opens MyPlaylist even with no user stored.
		click(oMenu, R.id.MainMenuPlaylistButton);
		assertEquals(MyPlaylist.class.getName(), started(oMenu));
		click(oMenu, R.id.MainMenuAccountButton);
		assertEquals(LogIn.class.getName(), started(oMenu));
		click(oMenu, R.id.MainMenuUploadButton);
		assertEquals(LogIn.class.getName(), started(oMenu));
		click(oMenu, R.id.MainMenuSettingsButton);
		assertEquals(LiveWallPhotosSettings.class.getName(), started(oMenu));

		// Credentials are written directly to the preferences. The same menu instance then routes
		// to the logged-in screens.
		Site.logIn("someone");
		click(oMenu, R.id.MainMenuAccountButton);
		assertEquals(MyAccount.class.getName(), started(oMenu));
		click(oMenu, R.id.MainMenuUploadButton);
		assertEquals(AlbumList.class.getName(), started(oMenu));
		// Opening AlbumList from the menu shows this loading toast.
		assertEquals("Loading Data...", ShadowToast.getTextOfLatestToast());

		click(oMenu, R.id.MainMenuExitButton);
		// The default is true, so this passes only if Exit actually wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(oMenu).getBoolean("PREF_SETTINGS_POLL", true));
		assertTrue(oMenu.isFinishing());
	}
}
