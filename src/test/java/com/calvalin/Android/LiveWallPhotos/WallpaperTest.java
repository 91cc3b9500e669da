/*
 * Drives LiveWallPhotosService engines the way a host would. show sets the HostSurface that the
 * shadowed getSurfaceHolder returns, creates the engine, and calls onCreate, onSurfaceCreated and
 * onVisibilityChanged in that order. The engine paints on its own thread, so checks poll one pixel
 * of the surface bitmap with await instead of reading it once. Timer-driven steps are advanced by
 * idling the main looper for simulated seconds. Display settings go to the preferences named by
 * SHARED_PREFERENCE_NAME, while login and playlist go to the default preferences; tearDown
 * destroys every engine a test showed.
 */
package com.calvalin.Android.LiveWallPhotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper engine, as the host creates it, painting into a HostSurface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	// The colours of the placeholder drawables.
	private static final int C_Portrait_1 = Color.rgb(200, 40, 40), C_Portrait_2 = Color.rgb(40, 160, 60);
	/**
	 * Checks accept either colour of a pair, so they hold whichever of the two placeholders the
	 * engine shows.
	 */
	private static final int C_Landscape_1 = Color.rgb(40, 80, 200), C_Landscape_2 = Color.rgb(230, 190, 30);

	/**
	 * Each test gets a new list, because JUnit creates a new instance per test.
	 */
	private final List<WallpaperService.Engine> mo_Engines = new ArrayList<WallpaperService.Engine>();

	/** The host creates the service and its engine on a surface of the given size, and shows it. */
	private HostSurface show(int iWidth, int iHeight)
	{
		// so_Current must be set before the engine is created, because the shadowed
		// getSurfaceHolder returns whatever it holds at call time.
		HostSurface oSurface = HostSurface.so_Current = new HostSurface(iWidth, iHeight);
		WallpaperService.Engine oEngine = Robolectric.setupService(LiveWallPhotosService.class).onCreateEngine();
		mo_Engines.add(oEngine);
		oEngine.onCreate(oSurface);
		oEngine.onSurfaceCreated(oSurface);
		oEngine.onVisibilityChanged(true);
		return oSurface;
	}

	@After
	public void tearDown()
	{
		// Destroying every engine stops its painting work, so no engine keeps drawing into a later
		// test.
		for (WallpaperService.Engine oEngine : mo_Engines) oEngine.onDestroy();
	}

	/** Waits for the painting thread to show one of the colours at the point. */
	private static void await(HostSurface oSurface, int x, int y, Integer... aiColours) throws InterruptedException
	{
		// The point is polled up to 500 times, 20 ms apart, for about 10 seconds. On failure the
		// message gives the last pixel in hex.
		int iPixel = 0;
		for (int xTry = 0; xTry < 500; xTry++) {
			iPixel = oSurface.mo_Bitmap.getPixel(x, y);
			if (Arrays.asList(aiColours).contains(iPixel)) return;
			Thread.sleep(20);
		}
		fail("pixel " + Integer.toHexString(iPixel) + " is none of " + Arrays.toString(aiColours));
	}

	private static void awaitCentre(HostSurface oSurface, Integer... aiColours) throws InterruptedException
	{
		// Integer division picks the centre: 480x800 gives (240, 400).
		await(oSurface, oSurface.mo_Bitmap.getWidth() / 2, oSurface.mo_Bitmap.getHeight() / 2, aiColours);
	}

	private static void idle(int iSeconds)
	{
		// idleFor moves the main looper's clock forward by the given seconds and runs the work
		// that falls due, so timers fire without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(iSeconds));
	}

	@Test
	public void demoModePaintsADefaultPhotoOfTheSurfaceShapeWithTheDoubleTapNoticeTwice() throws Exception
	{
		// A portrait 480x800 surface must show a portrait placeholder.
		HostSurface oTall = show(480, 800);
		awaitCentre(oTall, C_Portrait_1, C_Portrait_2);
		// Three 10-second steps cover 30 seconds of timer time, and the double-tap notice must
		// appear exactly twice in that span.
		for (int xTick = 0; xTick < 3; xTick++) idle(10);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Double Tap on the Background to Change Your Playlist.", ShadowToast.getTextOfLatestToast());
		awaitCentre(oTall, C_Portrait_1, C_Portrait_2);

		// A second engine on an 800x480 surface picks a landscape placeholder instead.
		awaitCentre(show(800, 480), C_Landscape_1, C_Landscape_2);
	}

	@Test
	public void playlistModePaintsTheNewestPlaylistPhotoThenTheNextAtTheChosenFrequency() throws Exception
	{
		String sUser_ID = Site.newUser();
		String sAlbum = Site.newAlbum(sUser_ID, "Trip");
		// Only the first and third uploads go on the playlist, so the white photo must never be
		// painted.
		Site.upload(sUser_ID, sAlbum, 0x8040c0, 60, 100, true);
		Site.upload(sUser_ID, sAlbum, 0xffffff, 60, 100, false);
		Site.upload(sUser_ID, sAlbum, 0x20c0c0, 60, 100, true);
		Site.logIn(sUser_ID);
		// The frequency is 30000 ms: the photo must still be shown after 10 seconds and must have
		// changed after 30.
		Site.context().getSharedPreferences(LiveWallPhotosService.SHARED_PREFERENCE_NAME, 0).edit().putString("PREF_FREQUENCY", "30000").commit();

		HostSurface oSurface = show(480, 800);
		// The newest playlist photo, the third upload, comes first. The 0xff prefix is the opaque
		// alpha the bitmap reads back.
		awaitCentre(oSurface, 0xff20c0c0);
		idle(10);
		awaitCentre(oSurface, 0xff20c0c0);
		idle(20);
		awaitCentre(oSurface, 0xff8040c0);
		// A logged-in playlist shows no double-tap notice, unlike demo mode.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void playlistModeDownloadsThePictureThatFitsTheSurface() throws Exception
	{
		String sUser_ID = Site.newUser();
		String sAlbum = Site.newAlbum(sUser_ID, "Sizes");
		int[] aiColours = { 0x102030, 0x405060, 0x708090, 0xa0b0c0 };
		String[] asURLs = new String[4];
		for (int xLoop = 0; xLoop < 4; xLoop++) {
			// The four pictures are uploaded off the playlist. Each one's URL is built from its
			// RID, and each has its own colour so the picture chosen can be told apart.
			asURLs[xLoop] = "http://127.0.0.1:8765/picture/" + Site.upload(sUser_ID, sAlbum, aiColours[xLoop], 60, 100, false);
		}
		Site.logIn(sUser_ID);
		// LH, LV, HH, HV: low and high resolution, landscape and portrait.
		Vector<PhotoSetEntryInfo> oEntry = new Vector<PhotoSetEntryInfo>();
		// The URL order matches the comment above: index 0 LH, 1 LV, 2 HH, 3 HV.
		oEntry.add(new PhotoSetEntryInfo("1", "1", asURLs[0], asURLs[1], asURLs[2], asURLs[3], sUser_ID));
		// The surfaces are paired with those URLs in order: 800x480 low landscape, 480x800 low
		// portrait, 1280x720 high landscape, 720x1280 high portrait.
		int[][] aaiSurfaces = { { 800, 480 }, { 480, 800 }, { 1280, 720 }, { 720, 1280 } };
		for (int xLoop = 0; xLoop < 4; xLoop++) {
			// The entry is written again before each engine, so every engine starts from the same
			// one-entry playlist.
			PreferenceManager.getDefaultSharedPreferences(Site.context()).edit()
					.putString("PREF_PLAYLIST_ENTRIES", Util.genPhotoSetEntryInfosJSONString(oEntry)).commit();
			// OR-ing in 0xff000000 adds the opaque alpha, so 0x102030 is checked as 0xff102030.
			awaitCentre(show(aaiSurfaces[xLoop][0], aaiSurfaces[xLoop][1]), 0xff000000 | aiColours[xLoop]);
		}
	}

	@Test
	public void scaleShrinksAPhotoTallerAndWiderThanTheSurfaceToFitItsHeight() throws Exception
	{
		String sUser_ID = Site.newUser();
		// The photo is 960x3200, wider and taller than the 480x800 surface.
		Site.upload(sUser_ID, Site.newAlbum(sUser_ID, "Tall"), 0x40a020, 960, 3200, true);
		Site.logIn(sUser_ID);
		Site.context().getSharedPreferences(LiveWallPhotosService.SHARED_PREFERENCE_NAME, 0).edit()
				.putString("PREF_DISPLAY_MODE", "SCALE").putString("PREF_BACKGROUND", "blue").commit();
		// Halved to 480x1600, then to 240x800, less the margins: (130, 10) to (350, 790).
		HostSurface oSurface = show(480, 800);
		awaitCentre(oSurface, 0xff40a020);
		// x=140 lies 10 pixels inside the photo's left edge at 130, and x=120 lies left of it, on
		// the blue background.
		await(oSurface, 140, 20, 0xff40a020);
		await(oSurface, 120, 20, Color.BLUE);
	}

	@Test
	public void aDestroyedEngineStopsItsTimerAndListensNoMore() throws Exception
	{
		show(480, 800);
		// The engine is destroyed before any setting changes.
		mo_Engines.get(0).onDestroy();
		Site.context().getSharedPreferences(LiveWallPhotosService.SHARED_PREFERENCE_NAME, 0).edit().putString("PREF_FREQUENCY", "20000").commit();
		idle(25);
		// In demo mode, 30 seconds of running produced two notices. Here, 25 seconds after destroy
		// produces none, and the frequency change starts nothing.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aPainterStoppedDuringAFrameEndsAfterIt() throws Exception
	{
		HostSurface oSurface = new HostSurface(480, 800);
		LiveWallPhotosPainter oPainter = new LiveWallPhotosPainter(oSurface, Site.context());
		// Holding the surface's lock makes the painter block when it tries to take it.
		synchronized (oSurface) {
			oPainter.start();
			while (oPainter.getState() != Thread.State.BLOCKED) Thread.sleep(5);
			// The stop request arrives while the painter is blocked mid-frame. Once the lock is
			// released below, it must finish that frame and end.
			oPainter.stopPainting();
		}
		// Waits at most 5 seconds, so a painter that kept running fails the test instead of
		// hanging it.
		oPainter.join(5000);
		assertFalse(oPainter.isAlive());
	}

	@Test
	public void doubleTapOpensTheMenuAndAfterExitWithANewLogInTheEngineLeavesDemoMode() throws Exception
	{
		HostSurface oSurface = show(480, 800);
		awaitCentre(oSurface, C_Portrait_1, C_Portrait_2);
		String sUser_ID = Site.newUser();
		Site.upload(sUser_ID, Site.newAlbum(sUser_ID, "Mine"), 0x2040ff, 60, 100, true);

		WallpaperService.Engine oEngine = mo_Engines.get(0);
		// The two ACTION_UP events come 300 ms apart, at event times 5050 and 5350. The first
		// alone starts nothing, and the second completes the double tap.
		oEngine.onTouchEvent(MotionEvent.obtain(5000, 5050, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(null, shadowOf(Site.context()).getNextStartedActivity());
		oEngine.onTouchEvent(MotionEvent.obtain(5300, 5350, MotionEvent.ACTION_UP, 10, 10, 0));
		// The engine starts MainMenu from the application context, so the intent is read from the
		// application's shadow.
		Intent oMenu_Intent = shadowOf(Site.context()).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), oMenu_Intent.getComponent().getClassName());

		MainMenu oMenu = Robolectric.buildActivity(MainMenu.class, oMenu_Intent).setup().get();
		// With the menu open and no user stored yet, the engine is still in demo mode.
		idle(3);
		awaitCentre(oSurface, C_Portrait_1, C_Portrait_2);
		// Credentials are stored before Exit, so the engine finds a user once polling is turned
		// off.
		Site.logIn(sUser_ID);
		((Button) oMenu.findViewById(R.id.MainMenuExitButton)).performClick();
		assertTrue(oMenu.isFinishing());
		SharedPreferences oPreferences = PreferenceManager.getDefaultSharedPreferences(Site.context());
		assertFalse(oPreferences.getBoolean("PREF_SETTINGS_POLL", true));
		// One second of timer time is enough for the engine to switch to the user's playlist
		// photo.
		idle(1);
		awaitCentre(oSurface, 0xff2040ff);
	}

	@Test
	public void settingsAreKeptUnderTheServiceNameAndTheRunningEngineAppliesThem() throws Exception
	{
		HostSurface oSurface = show(480, 800);
		awaitCentre(oSurface, C_Portrait_1, C_Portrait_2);
		// In the default mode the placeholder fills the corner at (5, 5).
		await(oSurface, 5, 5, C_Portrait_1, C_Portrait_2);

		// The settings screen writes to the same named preferences the running engine reads, so
		// setValue changes what the engine paints.
		LiveWallPhotosSettings oSettings = Robolectric.buildActivity(LiveWallPhotosSettings.class).setup().get();
		((ListPreference) oSettings.findPreference("PREF_DISPLAY_MODE")).setValue("SCALE");
		((ListPreference) oSettings.findPreference("PREF_BACKGROUND")).setValue("blue");
		SharedPreferences oPreferences = Site.context().getSharedPreferences(LiveWallPhotosService.SHARED_PREFERENCE_NAME, 0);
		assertEquals("blue", oPreferences.getString("PREF_BACKGROUND", ""));
		// Scaled photos are never enlarged: the small placeholder sits in the middle of the background.
		await(oSurface, 5, 5, Color.BLUE);
		awaitCentre(oSurface, C_Portrait_1, C_Portrait_2);

		((ListPreference) oSettings.findPreference("PREF_DISPLAY_MODE")).setValue("STRETCH");
		// Switching to STRETCH fills the corner with the placeholder again.
		await(oSurface, 5, 5, C_Portrait_1, C_Portrait_2);
	}
}
