/*
 * Drives the account screens LogIn, SignUp, MyAccount and MyPlaylist under Robolectric, against
 * the local photo site. Each test checks the toast a screen shows, what the screen writes to the
 * default shared preferences, and whether it finishes. Users and albums are made through the Site
 * helpers, which call the site directly, and Site.logIn writes the credentials without going
 * through the LogIn screen. The keys PREF_USER_ID, PREF_PASSWORD, PREF_REFRESH_TIME and
 * PREF_PLAYLIST_ENTRIES are the state these screens share. A test that takes the site down brings
 * it back up in a finally block, so the tests after it still find the site running.
 */
package com.calvalin.Android.LiveWallPhotos;

import static com.calvalin.Android.LiveWallPhotos.Site.click;
import static com.calvalin.Android.LiveWallPhotos.Site.started;
import static com.calvalin.Android.LiveWallPhotos.Site.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import photosite.PhotoSite;

/** Log in, sign up, my account and my playlist, against the photo site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	/**
	 * These are the application's default preferences, where the account screens store the login
	 * and the playlist.
	 */
	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(Site.context());
	}

	private static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** The page a browser is sent to, with the user ID that its U carries. */
	private static String[] browserPage(Activity oActivity)
	{
		// getNextStartedActivity removes the intent from the queue, so each browser page can be
		// read only once.
		Intent oIntent = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		// Group 1 is the U value up to the next '&', P must be non-empty, and group 2 is
		// everything after R=. For example, "U=abc&P=xyz&R=/my-account/manage.jsp" gives "abc" and
		// "/my-account/manage.jsp".
		Matcher oMatcher = Pattern.compile("U=([^&]*)&P=[^&]+&R=(.*)").matcher(oIntent.getDataString());
		// The data string is the assertion message, so a failing run shows the whole URL.
		assertTrue(oIntent.getDataString(), oIntent.getDataString().startsWith("http://127.0.0.1:8765/rforward?") && oMatcher.find());
		// Only U is decoded, with SimpleSecurity2.decode; the R path is returned as it was sent.
		return new String[] { SimpleSecurity2.decode(oMatcher.group(1)), oMatcher.group(2) };
	}

	@Test
	public void logInStoresTheCredentialsAndARefreshTimeAndCloses()
	{
		// The new user is registered with Site.C_Password, so the password typed below is accepted
		// by the site.
		String sUser_ID = Site.newUser();
		LogIn oLog_In = Robolectric.buildActivity(LogIn.class).setup().get();
		type(oLog_In, R.id.LoginUserIDEdit, sUser_ID);
		type(oLog_In, R.id.LoginPasswordEdit, Site.C_Password);
		click(oLog_In, R.id.LoginLoginButton);
		assertEquals("Logged In Successfully.", toast());
		assertEquals(sUser_ID, preferences().getString("PREF_USER_ID", ""));
		assertEquals(Site.C_Password, preferences().getString("PREF_PASSWORD", ""));
		// The default of 0 means this check passes only if LogIn actually wrote a time.
		assertTrue(preferences().getLong("PREF_REFRESH_TIME", 0) > 0);
		assertTrue(oLog_In.isFinishing());
	}

	@Test
	public void logInAsksForWhatIsMissingAndShowsTheSitesRefusal()
	{
		String sUser_ID = Site.newUser();
		LogIn oLog_In = Robolectric.buildActivity(LogIn.class).setup().get();
		// With both fields empty, the user ID prompt comes first, so that check runs before the
		// password check.
		click(oLog_In, R.id.LoginLoginButton);
		assertEquals("Please enter a User ID.", toast());
		type(oLog_In, R.id.LoginUserIDEdit, sUser_ID);
		click(oLog_In, R.id.LoginLoginButton);
		assertEquals("Please enter Password.", toast());
		// Both fields are filled now, so the request reaches the site and the refusal toast comes
		// from it; nothing is stored and the screen stays open.
		type(oLog_In, R.id.LoginPasswordEdit, "wrong");
		click(oLog_In, R.id.LoginLoginButton);
		assertEquals("Invalid User ID or Password.", toast());
		assertEquals("", preferences().getString("PREF_USER_ID", ""));
		assertFalse(oLog_In.isFinishing());
	}

	@Test
	public void registerOpensSignUpAndLogInClosesAfterIt()
	{
		LogIn oLog_In = Robolectric.buildActivity(LogIn.class).setup().get();
		click(oLog_In, R.id.LoginRegisterButton);
		Intent oIntent = shadowOf(oLog_In).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), oIntent.getComponent().getClassName());
		// Handing RESULT_OK back from SignUp, with no data, is what makes LogIn finish.
		shadowOf(oLog_In).receiveResult(oIntent, Activity.RESULT_OK, null);
		assertTrue(oLog_In.isFinishing());
	}

	/**
	 * Fills in all four sign-up fields and presses Create. The email holds '$' and '&', characters
	 * that matter in a regex replacement and in a query string, so every sign-up here sends both
	 * to the site.
	 */
	private static SignUp signUp(String sUser_ID, String sPassword, String sConfirm)
	{
		SignUp oSign_Up = Robolectric.buildActivity(SignUp.class).setup().get();
		type(oSign_Up, R.id.SignUpUserIDEdit, sUser_ID);
		type(oSign_Up, R.id.SignUpPassEdit, sPassword);
		type(oSign_Up, R.id.SignUpConfirmEdit, sConfirm);
		type(oSign_Up, R.id.SignUpEmailEdit, "me$1&more@example.com");
		click(oSign_Up, R.id.SignUpCreateButton);
		return oSign_Up;
	}

	@Test
	public void signUpRegistersAtTheSiteAndStoresTheCredentials()
	{
		// nanoTime makes the ID new on each run, so the first sign-up is not refused as taken.
		String sUser_ID = "new" + System.nanoTime();
		assertTrue(signUp(sUser_ID, "pass1", "pass1").isFinishing());
		assertEquals("Registered Successfully.", toast());
		assertEquals(sUser_ID, preferences().getString("PREF_USER_ID", ""));
		assertEquals("pass1", preferences().getString("PREF_PASSWORD", ""));

		// The site has the user now: a second sign up with the same ID is refused with its reason.
		assertFalse(signUp(sUser_ID, "pass2", "pass2").isFinishing());
		// The refusal text quotes the ID, so this shows the screen displays the reason the site
		// gives.
		assertEquals("User ID \"" + sUser_ID + "\" is taken.", toast());
	}

	@Test
	public void withTheSiteDownSignUpAndRefreshFailAndKeepWhatIsStored()
	{
		// A user is stored first, so the end of the test can show that a failed sign-up leaves it
		// in place.
		Site.logIn("someone");
		Vector<PhotoSetEntryInfo> oEntries = new Vector<PhotoSetEntryInfo>();
		oEntries.add(new PhotoSetEntryInfo("1", "1", "a", "b", "c", "d", "someone"));
		String sPlaylist = Util.genPhotoSetEntryInfosJSONString(oEntries);
		// commit writes synchronously, so MyPlaylist reads this playlist when it is created below.
		preferences().edit().putString("PREF_PLAYLIST_ENTRIES", sPlaylist).commit();
		PhotoSite.takeDown();
		try {
			MyPlaylist oPlaylist = Robolectric.buildActivity(MyPlaylist.class).setup().get();
			click(oPlaylist, R.id.MyPlaylistRefreshButton);
			assertEquals("Error refreshing playlist. Please try again.", toast());
			// A failed refresh leaves the stored playlist string exactly as it was.
			assertEquals(sPlaylist, preferences().getString("PREF_PLAYLIST_ENTRIES", ""));

			assertFalse(signUp("new" + System.nanoTime(), "pass1", "pass1").isFinishing());
			assertEquals("Sign Up Failed.", toast());
			assertEquals("someone", preferences().getString("PREF_USER_ID", ""));
		} finally {
			PhotoSite.bringUp();
		}
	}

	@Test
	public void signUpChecksThePasswordAndItsConfirmation()
	{
		// "abc" has 3 characters, one short of the minimum of 4. "abcd" and "abce" pass the length
		// check but differ, which tests the confirmation check.
		assertFalse(signUp("someone", "abc", "abc").isFinishing());
		assertEquals("Password must be 4 characters or more.", toast());
		assertFalse(signUp("someone", "abcd", "abce").isFinishing());
		assertEquals("Confirm Password must be same as Password.", toast());
		// Neither refused sign-up stored a user ID.
		assertEquals("", preferences().getString("PREF_USER_ID", ""));
	}

	@Test
	public void myAccountShowsTheUserAndLogOutClearsTheCredentials()
	{
		MyAccount oLogged_Out = Robolectric.buildActivity(MyAccount.class).setup().get();
		// With no user stored, MyAccount starts LogIn instead of showing an account.
		assertEquals(LogIn.class.getName(), started(oLogged_Out));

		Site.logIn("someone");
		long lLogged_In = preferences().getLong("PREF_REFRESH_TIME", 0);
		MyAccount oAccount = Robolectric.buildActivity(MyAccount.class).setup().get();
		assertEquals("Your User ID: someone", Site.text(oAccount, R.id.MyAccountUserIDTitle));
		click(oAccount, R.id.MyAccountLogoutButton);
		// The default "x" means the key must still be present and hold "", not be removed.
		assertEquals("", preferences().getString("PREF_USER_ID", "x"));
		assertEquals("", preferences().getString("PREF_PASSWORD", "x"));
		// Logout does not clear the refresh time; it stays at or after the login time.
		assertTrue(preferences().getLong("PREF_REFRESH_TIME", 0) >= lLogged_In);
		assertTrue(oAccount.isFinishing());
	}

	@Test
	public void manageOpensTheAccountPageWithTheEncodedCredentials()
	{
		Site.logIn("someone");
		MyAccount oAccount = Robolectric.buildActivity(MyAccount.class).setup().get();
		click(oAccount, R.id.MyAccountManageButton);
		// The decoded U must be the logged-in user, and R must be the account management path.
		String[] asPage = browserPage(oAccount);
		assertEquals("someone", asPage[0]);
		assertEquals("/my-account/manage.jsp", asPage[1]);
	}

	@Test
	public void refreshLoadsThePlaylistFromTheSiteAndCloses() throws Exception
	{
		String sUser_ID = Site.newUser();
		String sAlbum = Site.newAlbum(sUser_ID, "Trip");
		// Both photos are uploaded with the playlist flag set, so the refresh below should fetch
		// two entries.
		Site.upload(sUser_ID, sAlbum, 0x336699, 30, 50, true);
		Site.upload(sUser_ID, sAlbum, 0x996633, 30, 50, true);
		Site.logIn(sUser_ID);
		MyPlaylist oPlaylist = Robolectric.buildActivity(MyPlaylist.class).setup().get();
		click(oPlaylist, R.id.MyPlaylistRefreshButton);
		// Util.getPhotoSetEntryCount parses the stored JSON string. A count of 2 means both
		// playlist photos arrived.
		assertEquals(2, Util.getPhotoSetEntryCount(preferences().getString("PREF_PLAYLIST_ENTRIES", "")));
		assertEquals("Playlist Refreshed.", toast());
		assertTrue(oPlaylist.isFinishing());
	}

	@Test
	public void manageOpensThePlaylistPage()
	{
		// Only a stored user is needed here; the site is not asked for anything before the browser
		// opens.
		Site.logIn("someone");
		MyPlaylist oPlaylist = Robolectric.buildActivity(MyPlaylist.class).setup().get();
		click(oPlaylist, R.id.MyPlaylistManageButton);
		String[] asPage = browserPage(oPlaylist);
		assertEquals("someone", asPage[0]);
		assertEquals("/my-account/photo-playlist.jsp", asPage[1]);
	}
}
