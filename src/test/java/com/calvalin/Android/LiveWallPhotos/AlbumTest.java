/*
 * Exercises the album and photo screens for a freshly registered user who owns one album,
 * "Holiday", and is logged in before each test. A screen is opened with an intent that may carry
 * an ID extra, Photo_Set_ID or Photo_Set_Entry_RID. Each test follows where a click leads by
 * taking the next started activity and reading the ID it was handed. Screens that load on their
 * own thread are waited on with settle, which keeps running the main looper until a condition
 * holds. Tests that take the site down restore it in a finally block.
 */
package com.calvalin.Android.LiveWallPhotos;

import static com.calvalin.Android.LiveWallPhotos.Site.click;
import static com.calvalin.Android.LiveWallPhotos.Site.started;
import static com.calvalin.Android.LiveWallPhotos.Site.text;
import static com.calvalin.Android.LiveWallPhotos.Site.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import photosite.PhotoSite;

/** Albums and photos, against the photo site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest
{
	/**
	 * setUp fills these fields before each test, and JUnit builds a new instance for each test, so
	 * no test sees another test's user.
	 */
	private String ms_User_ID, ms_Album;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a brand-new user, so albums made by other tests never show up in its
		// lists.
		ms_User_ID = Site.newUser();
		ms_Album = Site.newAlbum(ms_User_ID, "Holiday");
		Site.logIn(ms_User_ID);
	}

	/**
	 * A null key sends the intent with no extra; screensOpenedWithoutAnIDToastAndClose uses this.
	 * setup() takes the activity through create, start and resume.
	 */
	private static <T extends Activity> T open(Class<T> oScreen, String sKey, String sID)
	{
		Intent oIntent = new Intent(Site.context(), oScreen);
		if (sKey != null) oIntent.putExtra(sKey, sID);
		return Robolectric.buildActivity(oScreen, oIntent).setup().get();
	}

	/** The next screen started, which must be the given one, and the ID it was handed. */
	private static String next(Activity oActivity, Class<?> oScreen, String sKey)
	{
		// The intent is taken off the queue. If nothing was started it is null, and getComponent
		// throws, which fails the test.
		Intent oIntent = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(oScreen.getName(), oIntent.getComponent().getClassName());
		return oIntent.getStringExtra(sKey);
	}

	private static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until the work that a screen does on its own thread has shown its result. */
	private static void settle(Callable<Boolean> oShown) throws Exception
	{
		// The condition is checked before each wait, giving up to 500 tries of 20 ms, about 10
		// seconds. When the tries run out the method returns without failing, and the assertions
		// that follow report the problem. The sleep gives the background thread time to work, and
		// idle runs whatever it has posted to the main thread.
		for (int xTry = 0; xTry < 500 && !oShown.call(); xTry++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void albumListShowsTheAlbumsWithPhotosAndOpensTheirScreens() throws Exception
	{
		// One photo goes into the album before the list loads.
		Site.upload(ms_User_ID, ms_Album, 0x806040, 40, 30, false);
		AlbumList oList = open(AlbumList.class, null, null);
		final LinearLayout oMain = (LinearLayout) oList.findViewById(R.id.AlbumListMainLayout);
		// The album row is the fourth child of the main layout, so the test waits until more than
		// three children exist.
		settle(() -> oMain.getChildCount() > 3);
		assertEquals(4, oMain.getChildCount());
		ViewGroup oRow = (ViewGroup) oMain.getChildAt(3);
		ViewGroup oInfo = (ViewGroup) oRow.getChildAt(1);
		ViewGroup oActions = (ViewGroup) oInfo.getChildAt(0);
		// The row's second child holds the actions group first and the album title second.
		assertEquals("Holiday", ((TextView) oInfo.getChildAt(1)).getText().toString());

		// The row's first child and the first action both open AlbumDetail, and the second action
		// opens PhotoUpload, each with the album's ID.
		oRow.getChildAt(0).performClick();
		assertEquals(ms_Album, next(oList, AlbumDetail.class, "Photo_Set_ID"));
		oActions.getChildAt(0).performClick();
		assertEquals(ms_Album, next(oList, AlbumDetail.class, "Photo_Set_ID"));
		oActions.getChildAt(1).performClick();
		assertEquals(ms_Album, next(oList, PhotoUpload.class, "Photo_Set_ID"));
		click(oList, R.id.AlbumListDoneButton);
		assertTrue(oList.isFinishing());
	}

	@Test
	public void albumListWithNoAlbumsOpensAlbumNewAndWithTheSiteDownToasts() throws Exception
	{
		// This new user has no albums, so once loading ends the list starts AlbumNew.
		Site.logIn(Site.newUser());
		final AlbumList oList = open(AlbumList.class, null, null);
		settle(() -> shadowOf(oList).peekNextStartedActivity() != null);
		assertEquals(AlbumNew.class.getName(), started(oList));

		PhotoSite.takeDown();
		try {
			final AlbumList oOffline = open(AlbumList.class, null, null);
			// toast() stays null until some toast has been shown, so this waits for the failure
			// message.
			settle(() -> toast() != null);
			assertEquals("Error loading albums. Please try again.", toast());
			// When loading fails, the list starts no screen.
			assertEquals(null, started(oOffline));
		} finally {
			PhotoSite.bringUp();
		}
	}

	@Test
	public void albumNewCreatesTheAlbumAndOpensPhotoUploadForIt()
	{
		AlbumNew oNew = open(AlbumNew.class, null, null);
		Spinner oCategories = (Spinner) oNew.findViewById(R.id.AlbumNewCategorySpinner);
		// The category spinner has six entries, and position 2 reads "People".
		assertEquals(6, oCategories.getCount());
		assertEquals("People", oCategories.getItemAtPosition(2).toString());
		oCategories.setSelection(2);
		((Spinner) oNew.findViewById(R.id.AlbumNewViewModeSpinner)).setSelection(1);
		type(oNew, R.id.AlbumNewTitleEdit, "Garden");
		type(oNew, R.id.AlbumNewDescEdit, "Roses");
		click(oNew, R.id.AlbumNewSubmitButton);
		// Submitting starts PhotoUpload and hands it the new album's ID, which is reused to reopen
		// the album.
		String sAlbum = next(oNew, PhotoUpload.class, "Photo_Set_ID");

		AlbumDetail oDetail = open(AlbumDetail.class, "Photo_Set_ID", sAlbum);
		assertEquals("Garden", text(oDetail, R.id.AlbumDetailTitleEdit));
		assertEquals("Roses", text(oDetail, R.id.AlbumDetailDescEdit));
		// Category position 2 is stored with ID "2" and view mode position 1 with ID "1", so the
		// saved choices survive a reload.
		assertEquals("2", ((PhotoCategoryInfo) ((Spinner) oDetail.findViewById(R.id.AlbumDetailCategorySpinner)).getSelectedItem()).getID());
		assertEquals("1", ((ViewModeInfo) ((Spinner) oDetail.findViewById(R.id.AlbumDetailViewModeSpinner)).getSelectedItem()).getID());
	}

	@Test
	public void albumNewNeedsATitleAndACategoryAndToastsARefusal()
	{
		AlbumNew oNew = open(AlbumNew.class, null, null);
		// Title is checked before category, so the empty form asks for the title first.
		click(oNew, R.id.AlbumNewSubmitButton);
		assertEquals("Please enter a title.", toast());
		type(oNew, R.id.AlbumNewTitleEdit, "Garden");
		click(oNew, R.id.AlbumNewSubmitButton);
		assertEquals("Please select a category.", toast());

		// This user was never registered, so the site refuses the create. Choosing category 1 lets
		// the form pass its own checks, so the request does reach the site.
		Site.logIn("nobody" + System.nanoTime());
		((Spinner) oNew.findViewById(R.id.AlbumNewCategorySpinner)).setSelection(1);
		click(oNew, R.id.AlbumNewSubmitButton);
		assertEquals("Error creating Album. Please try again.", toast());
		assertEquals(null, started(oNew));
	}

	@Test
	public void albumDetailShowsThePhotosAndSavesAnUpdate() throws Exception
	{
		// upload returns the photo's RID, which the photo row must hand to PhotoDetail.
		String sRID = Site.upload(ms_User_ID, ms_Album, 0x406080, 40, 30, false);
		AlbumDetail oDetail = open(AlbumDetail.class, "Photo_Set_ID", ms_Album);
		assertEquals("Holiday", text(oDetail, R.id.AlbumDetailTitleEdit));
		LinearLayout oPhotos = (LinearLayout) oDetail.findViewById(R.id.AlbumDetailPhotosLayout);
		assertEquals(1, oPhotos.getChildCount());
		oPhotos.getChildAt(0).performClick();
		assertEquals(sRID, next(oDetail, PhotoDetail.class, "Photo_Set_Entry_RID"));
		click(oDetail, R.id.AlbumDetailUploadButton);
		assertEquals(ms_Album, next(oDetail, PhotoUpload.class, "Photo_Set_ID"));

		type(oDetail, R.id.AlbumDetailTitleEdit, "Summer");
		// A successful save toasts and finishes, and a fresh AlbumDetail shows the new title
		// loaded from the site.
		click(oDetail, R.id.AlbumDetailSubmitButton);
		assertEquals("Album Successfully Updated.", toast());
		assertTrue(oDetail.isFinishing());
		assertEquals("Summer", text(open(AlbumDetail.class, "Photo_Set_ID", ms_Album), R.id.AlbumDetailTitleEdit));

		AlbumDetail oAgain = open(AlbumDetail.class, "Photo_Set_ID", ms_Album);
		// The main menu button only has to close the screen.
		click(oAgain, R.id.AlbumDetailMainMenuButton);
		assertTrue(oAgain.isFinishing());
	}

	@Test
	public void screensOpenedWithoutAnIDToastAndClose()
	{
		// Each screen finds its ID missing during setup, toasts, and finishes before the test gets
		// control.
		assertTrue(open(AlbumDetail.class, null, null).isFinishing());
		assertEquals("Invalid Photo Album ID.", toast());
		assertTrue(open(PhotoUpload.class, null, null).isFinishing());
		assertEquals("Invalid Photo Album ID.", toast());
		assertTrue(open(PhotoDetail.class, null, null).isFinishing());
		assertEquals("Invalid Photo ID.", toast());
	}

	@Test
	public void photoUploadSendsTheChosenFileAndOpensTheAlbum() throws Exception
	{
		// A solid 40x30 PNG in the cache directory, which the gallery provider below points to.
		final File oPicture = Site.image(0x60a040, 40, 30);
		// The gallery is the host's: it answers with a content URI whose DATA column names the file.
		ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri oUri, String[] asColumns, String sSelection, String[] asArgs, String sOrder) {
				MatrixCursor oCursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				oCursor.addRow(new Object[] { oPicture.getPath() });
				return oCursor;
			}
			public String getType(Uri oUri) { return null; }
			public Uri insert(Uri oUri, ContentValues oValues) { return null; }
			public int delete(Uri oUri, String sSelection, String[] asArgs) { return 0; }
			public int update(Uri oUri, ContentValues oValues, String sSelection, String[] asArgs) { return 0; }
		});
		final PhotoUpload oUpload = open(PhotoUpload.class, "Photo_Set_ID", ms_Album);
		// Choose must start ACTION_PICK on the external images collection.
		click(oUpload, R.id.PhotoUploadChooseButton);
		Intent oPick = shadowOf(oUpload).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, oPick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, oPick.getData());
		// The returned URI has the "gallery" authority registered above, so the screen's query
		// gets that one-row cursor and shows its path.
		shadowOf(oUpload).receiveResult(oPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertEquals(oPicture.getPath(), text(oUpload, R.id.PhotoUploadFileText));

		// The title includes a non-ASCII letter, so the upload and the reload show it survives
		// both trips.
		type(oUpload, R.id.PhotoUploadTitleEdit, "Lawn café");
		click(oUpload, R.id.PhotoUploadSubmitButton);
		// The upload runs on its own thread. peek leaves the intent queued, so the
		// getNextStartedActivity that follows still returns it.
		settle(() -> shadowOf(oUpload).peekNextStartedActivity() != null);
		Intent oNext = shadowOf(oUpload).getNextStartedActivity();
		assertEquals(AlbumDetail.class.getName(), oNext.getComponent().getClassName());
		assertEquals("Photo Uploaded Successfully.", toast());
		// The RID handed to AlbumDetail is used to reopen the uploaded photo and check its title.
		String sRID = oNext.getStringExtra("Photo_Set_Entry_RID");
		assertEquals("Lawn café", text(open(PhotoDetail.class, "Photo_Set_Entry_RID", sRID), R.id.PhotoDetailTitleEdit));
	}

	@Test
	public void photoUploadWithoutAFileAsksForOne()
	{
		PhotoUpload oUpload = open(PhotoUpload.class, "Photo_Set_ID", ms_Album);
		// With no file chosen, the screen stops at a prompt and starts nothing.
		click(oUpload, R.id.PhotoUploadSubmitButton);
		assertEquals("Please select a file to upload.", toast());
		assertEquals(null, started(oUpload));
	}

	@Test
	public void photoDetailShowsThePhotoAndSavesAnUpdate() throws Exception
	{
		// The photo is uploaded with Playlist "Y", which the screen shows as a checked Online box.
		// Its title and description are Site.upload's fixed "photo" and "a photo".
		String sRID = Site.upload(ms_User_ID, ms_Album, 0x204060, 40, 30, true);
		PhotoDetail oDetail = open(PhotoDetail.class, "Photo_Set_Entry_RID", sRID);
		assertEquals("photo", text(oDetail, R.id.PhotoDetailTitleEdit));
		assertEquals("a photo", text(oDetail, R.id.PhotoDetailDescEdit));
		CheckBox oOnline = (CheckBox) oDetail.findViewById(R.id.PhotoDetailOnlineCheckbox);
		assertTrue(oOnline.isChecked());
		// The cast fails if the image view holds anything but a BitmapDrawable. A non-null bitmap
		// shows the picture was loaded.
		assertNotNull(((BitmapDrawable) ((ImageView) oDetail.findViewById(R.id.PhotoDetailImageView)).getDrawable()).getBitmap());

		type(oDetail, R.id.PhotoDetailTitleEdit, "Dusk");
		oOnline.setChecked(false);
		click(oDetail, R.id.PhotoDetailSubmitButton);
		assertEquals("Photo Updated Successfully.", toast());
		// Saving sends the user back to the photo's album.
		assertEquals(ms_Album, next(oDetail, AlbumDetail.class, "Photo_Set_ID"));

		PhotoDetail oAgain = open(PhotoDetail.class, "Photo_Set_Entry_RID", sRID);
		assertEquals("Dusk", text(oAgain, R.id.PhotoDetailTitleEdit));
		// The cleared box was saved, along with the title.
		assertFalse(((CheckBox) oAgain.findViewById(R.id.PhotoDetailOnlineCheckbox)).isChecked());

		// A photo that the site does not give closes, with no blank form to save.
		assertTrue(open(PhotoDetail.class, "Photo_Set_Entry_RID", "gone").isFinishing());
		// "gone" is not an RID the site has, so loading fails and the screen closes.
		assertEquals("Error loading photo. Please try again.", toast());
	}
}
