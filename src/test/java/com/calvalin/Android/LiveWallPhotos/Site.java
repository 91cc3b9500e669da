/*
 * Helpers for the tests. click, type, text and started act on an activity's views by ID and on the
 * activities it starts. The rest builds test data on the photo site with the app's own pieces:
 * Util's request helpers, SimpleSecurity2 encoding and the URL string resources. newUser brings
 * the site up and registers a user. newAlbum and upload post with that user's encoded credentials
 * and read the new ID from the JSON reply. logIn writes the same preferences LogIn stores.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

import photosite.PhotoSite;

/** Test helper: the data a test starts from, made on the photo site stand-in with the app's own calls. */
final class Site
{
	/**
	 * Every user made here gets this password, and logIn stores it, so stored credentials always
	 * match what the site registered.
	 */
	static final String C_Password = "secret";
	/**
	 * The counter is appended to nanoTime, so two users made in the same nanosecond still get
	 * different IDs. It is static, so it keeps counting across tests in one JVM.
	 */
	private static int si_Count = 0;

	static Application context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * findViewById returning null makes performClick throw, so a wrong view ID fails the test at
	 * once.
	 */
	static void click(Activity oActivity, int iView_ID)
	{
		oActivity.findViewById(iView_ID).performClick();
	}

	static void type(Activity oActivity, int iView_ID, String sText)
	{
		((TextView) oActivity.findViewById(iView_ID)).setText(sText);
	}

	static String text(Activity oActivity, int iView_ID)
	{
		return ((TextView) oActivity.findViewById(iView_ID)).getText().toString();
	}

	/** The next activity the screen started, by class name. */
	static String started(Activity oActivity)
	{
		// The intent is taken off the queue. The method returns null when the activity started
		// nothing.
		Intent oIntent = Shadows.shadowOf(oActivity).getNextStartedActivity();
		return oIntent == null ? null : oIntent.getComponent().getClassName();
	}

	private static String url(int iURL_ID, String sUser_ID, String sPassword)
	{
		// Fills the !!!USER_ID!!! and !!!PASS!!! placeholders of a URL resource with values
		// encoded by SimpleSecurity2.
		return context().getResources().getString(iURL_ID).replaceAll("!!!USER_ID!!!", SimpleSecurity2.encode(sUser_ID))
				.replaceAll("!!!PASS!!!", SimpleSecurity2.encode(sPassword));
	}

	/** Registers a new user with C_Password and returns its ID. */
	static String newUser()
	{
		// The site is brought up first, so the registration request below finds it running even if
		// an earlier test took it down.
		PhotoSite.bringUp();
		// This gives IDs like "user123456789x0": nanoTime, then "x", then the counter.
		String sUser_ID = "user" + System.nanoTime() + "x" + (si_Count++);
		String sEncoded = SimpleSecurity2.encode(C_Password);
		// The sign-up URL also takes the confirmation and an email. Its reply is not read, and the
		// ID is returned as registered.
		Util.loadFromURL(url(R.string.SignUpURL, sUser_ID, C_Password).replaceAll("!!!CONFIRM!!!", sEncoded).replaceAll("!!!EMAIL!!!", "a@b.c"));
		return sUser_ID;
	}

	/** Stores the user as logged in, as LogIn does. */
	static void logIn(String sUser_ID)
	{
		// commit writes synchronously, so a screen created right after reads these values. The
		// refresh time is the current clock.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PREF_USER_ID", sUser_ID)
				.putString("PREF_PASSWORD", C_Password).putLong("PREF_REFRESH_TIME", System.currentTimeMillis()).commit();
	}

	/**
	 * Builds the U and P request parameters: the user ID and C_Password, both encoded with
	 * SimpleSecurity2.
	 */
	private static Hashtable<String, String> credentials(String sUser_ID)
	{
		Hashtable<String, String> oParams = new Hashtable<String, String>();
		oParams.put("U", SimpleSecurity2.encode(sUser_ID));
		oParams.put("P", SimpleSecurity2.encode(C_Password));
		return oParams;
	}

	static String newAlbum(String sUser_ID, String sTitle) throws Exception
	{
		Hashtable<String, String> oParams = credentials(sUser_ID);
		oParams.put("Title", sTitle);
		oParams.put("Description", sTitle + " description");
		// Every album made here gets category "2" and share mode "1".
		oParams.put("Category_ID", "2");
		oParams.put("Share_Mode", "1");
		// The reply must be JSON with a PHOTO_SET_ID field; otherwise JSONObject throws and the
		// test fails.
		String sReply = Util.getHttpPostResponseContent(context().getResources().getString(R.string.GoAlbumNewURL), oParams);
		return new JSONObject(sReply).getString("PHOTO_SET_ID");
	}

	/** Uploads a solid image of the given colour and size and returns its RID. */
	static String upload(String sUser_ID, String sPhoto_Set_ID, int iColour, int iWidth, int iHeight, boolean bPlaylist) throws Exception
	{
		File oFile = image(iColour, iWidth, iHeight);
		HttpPost oPost = new HttpPost(context().getResources().getString(R.string.GoPhotoUploadURL));
		MultipartEntity oEntity = new MultipartEntity();
		oEntity.addPart("Photo_Set_ID", new StringBody(sPhoto_Set_ID));
		oEntity.addPart("Title", new StringBody("photo"));
		oEntity.addPart("Description", new StringBody("a photo"));
		// The Playlist part is "Y" to add the photo to the playlist, and empty otherwise.
		oEntity.addPart("Playlist", new StringBody(bPlaylist ? "Y" : ""));
		for (java.util.Map.Entry<String, String> oEntry : credentials(sUser_ID).entrySet()) {
			oEntity.addPart(oEntry.getKey(), new StringBody(oEntry.getValue()));
		}
		// The image goes last, after the text fields and credentials, in the multipart Upload_File
		// part.
		oEntity.addPart("Upload_File", new FileBody(oFile));
		oPost.setEntity(oEntity);
		// The whole reply body is read as a string and parsed for PHOTO_SET_ENTRY_RID.
		String sReply = Util.loadFromInputStream(new DefaultHttpClient().execute(oPost).getEntity().getContent());
		return new JSONObject(sReply).getString("PHOTO_SET_ENTRY_RID");
	}

	static File image(int iColour, int iWidth, int iHeight) throws Exception
	{
		// TYPE_INT_RGB keeps no alpha, so the PNG is opaque. When read back, a colour such as
		// 0x406080 shows as 0xff406080.
		BufferedImage oImage = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < iWidth; x++) {
			for (int y = 0; y < iHeight; y++) {
				oImage.setRGB(x, y, iColour);
			}
		}
		// The file goes in the app's cache directory with a .png suffix. The caller uses it
		// directly or, in upload, sends it to the site.
		File oFile = File.createTempFile("photo", ".png", context().getCacheDir());
		ImageIO.write(oImage, "png", oFile);
		return oFile;
	}
}
