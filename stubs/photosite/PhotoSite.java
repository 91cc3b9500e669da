/*
 * Stand-in for the photo website (see README): the site itself can't be had here, so this small
 * server answers, on 127.0.0.1:8765 where the app's URL strings point, the calls that the app makes,
 * with the replies that the app reads. Users, albums and photos live in memory while its JVM runs.
 * Credentials arrive as SimpleSecurity2.encode made them; every call that takes them checks the pair
 * against the users that signed up here, and a wrong or unknown pair gets no data.
 */
package photosite;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoSite extends NanoHTTPD
{
	public static final int C_Port = 8765;
	public static final String C_Base_URL = "http://127.0.0.1:" + C_Port;
	public static final String C_Categories_File = "stubs/photosite/categories.txt";

	private static class Album
	{
		String sID, sUser_ID, sTitle, sDesc, sCategory_ID, sShare_Mode;
		List<Photo> oPhotos = new ArrayList<Photo>();
	}

	private static class Photo
	{
		String sRID, sTitle, sDesc, sOnline_Mode = "0";
		boolean bPlaylist;
		byte[] abData;
		Album oAlbum;
	}

	private final Map<String, String> mo_Passwords = new HashMap<String, String>();
	private final Map<String, Album> mo_Albums = new LinkedHashMap<String, Album>();
	private final Map<String, Photo> mo_Photos = new LinkedHashMap<String, Photo>();
	private int mi_Next_ID = 1;
	private static PhotoSite so_Site;

	private PhotoSite()
	{
		super("127.0.0.1", C_Port);
	}

	/** Brings the site up in this JVM; where one already listens on the port, that one serves. */
	public static synchronized void bringUp()
	{
		try {
			PhotoSite oSite = new PhotoSite();
			oSite.start(SOCKET_READ_TIMEOUT, true);
			so_Site = oSite;
		} catch (BindException oException) {
			// already up
		} catch (IOException oException) {
			throw new IllegalStateException(oException);
		}
	}

	/** Takes the site that this JVM brought up down, as when the network is out; bringUp starts an empty one. */
	public static synchronized void takeDown()
	{
		if (so_Site != null) so_Site.stop();
		so_Site = null;
	}

	/** Reverses SimpleSecurity2.encode: URL encoding (a query arrives decoded already), base64 around a random prefix, base64. */
	static String reveal(String sValue, boolean bURL_Encoded)
	{
		try {
			if (bURL_Encoded) sValue = URLDecoder.decode(sValue, "UTF-8");
			String sPrivate = new String(Base64.getDecoder().decode(sValue), StandardCharsets.UTF_8);
			String sText = sPrivate.substring(sPrivate.indexOf("\t\n") + 2);
			return new String(Base64.getDecoder().decode(sText), StandardCharsets.UTF_8);
		} catch (Exception oException) {
			return null;
		}
	}

	@Override
	public synchronized Response serve(IHTTPSession oSession)
	{
		boolean bPost = oSession.getMethod() == Method.POST;
		Map<String, String> oFiles = new HashMap<String, String>();
		Map<String, String> oParams = new HashMap<String, String>();
		try {
			if (bPost) parseForm(oSession, oFiles);
			for (Map.Entry<String, List<String>> oEntry : oSession.getParameters().entrySet()) {
				String sValue = oEntry.getValue().get(0);
				// A form field sent with a content type of its own arrives as a file; an empty one has no file.
				String sFile = oFiles.get(oEntry.getKey());
				if (sValue == null && sFile != null) {
					sValue = sFile.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(sFile)), StandardCharsets.UTF_8);
				}
				oParams.put(oEntry.getKey(), sValue);
			}
			String sPath = oSession.getUri();
			if (sPath.startsWith("/picture/")) {
				Photo oPhoto = mo_Photos.get(sPath.substring("/picture/".length()));
				if (oPhoto == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
				return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(oPhoto.abData), oPhoto.abData.length);
			}
			if (sPath.equals("/signup")) return json(signUp(oParams));
			if (sPath.equals("/categories")) return json(categories());
			String sUser_ID = userID(oParams, bPost);
			if (sPath.equals("/login")) {
				return json(sUser_ID == null ? status(1, "Invalid User ID or Password.") : status(0, "Logged In."));
			}
			if (sUser_ID == null) return json(null);
			switch (sPath) {
			case "/playlist": return json(playlist(sUser_ID, Integer.parseInt(oParams.get("N"))));
			case "/album-new": return json(albumNew(sUser_ID, oParams));
			case "/album-list": return json(albumList(sUser_ID));
			case "/album-detail": return json(albumDetail(album(sUser_ID, oParams)));
			case "/album-update": return json(albumUpdate(album(sUser_ID, oParams), oParams));
			case "/photo-upload": return json(photoUpload(album(sUser_ID, oParams), oParams, oFiles.get("Upload_File")));
			case "/photo-detail": return json(photoDetail(photo(sUser_ID, oParams)));
			case "/photo-update": return json(photoUpdate(photo(sUser_ID, oParams), oParams));
			default: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
			}
		} catch (Exception oException) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(oException));
		}
	}

	private static void parseForm(IHTTPSession oSession, Map<String, String> oFiles) throws IOException
	{
		try {
			oSession.parseBody(oFiles);
		} catch (ResponseException oException) {
			// a form with no fields
		}
	}

	private static Response json(JSONObject oReply)
	{
		return newFixedLengthResponse(Response.Status.OK, "application/json", oReply == null ? "" : oReply.toString());
	}

	private static JSONObject status(int iStatus, String sInfo) throws Exception
	{
		return new JSONObject().put("STATUS", iStatus).put("INFO", sInfo);
	}

	private String userID(Map<String, String> oParams, boolean bURL_Encoded)
	{
		String sUser_ID = reveal(oParams.get("U"), bURL_Encoded);
		String sPassword = reveal(oParams.get("P"), bURL_Encoded);
		if (sUser_ID == null || sPassword == null || !sPassword.equals(mo_Passwords.get(sUser_ID))) return null;
		return sUser_ID;
	}

	private Album album(String sUser_ID, Map<String, String> oParams)
	{
		Album oAlbum = mo_Albums.get(String.valueOf(oParams.get("Photo_Set_ID")));
		return (oAlbum != null && oAlbum.sUser_ID.equals(sUser_ID)) ? oAlbum : null;
	}

	private Photo photo(String sUser_ID, Map<String, String> oParams)
	{
		Photo oPhoto = mo_Photos.get(String.valueOf(oParams.get("Photo_Set_Entry_RID")));
		return (oPhoto != null && oPhoto.oAlbum.sUser_ID.equals(sUser_ID)) ? oPhoto : null;
	}

	private static String pictureURL(Photo oPhoto)
	{
		return C_Base_URL + "/picture/" + oPhoto.sRID;
	}

	private JSONObject signUp(Map<String, String> oParams) throws Exception
	{
		String sUser_ID = reveal(oParams.get("U"), false);
		String sPassword = reveal(oParams.get("P"), false);
		if (sUser_ID == null || sUser_ID.trim().isEmpty() || sPassword == null || sPassword.trim().isEmpty()) {
			return status(1, "Please enter a User ID and Password.");
		}
		if (mo_Passwords.containsKey(sUser_ID)) return status(2, "User ID \"" + sUser_ID + "\" is taken.");
		if (!sPassword.equals(reveal(oParams.get("C"), false))) return status(3, "Confirm Password must be same as Password.");
		mo_Passwords.put(sUser_ID, sPassword);
		return status(0, "Registered.");
	}

	private static JSONObject categories() throws Exception
	{
		JSONArray oCategories = new JSONArray();
		for (String sLine : Files.readAllLines(Paths.get(C_Categories_File), StandardCharsets.UTF_8)) {
			String[] asFields = sLine.split("\t", 2);
			if (asFields.length == 2) oCategories.put(new JSONObject().put("ID", asFields[0]).put("TITLE", asFields[1]));
		}
		return new JSONObject().put("CATEGORIES", oCategories);
	}

	private JSONObject playlist(String sUser_ID, int iHow_Many) throws Exception
	{
		List<Photo> oPhotos = new ArrayList<Photo>(mo_Photos.values());
		JSONArray oEntries = new JSONArray();
		for (int xLoop = oPhotos.size() - 1; xLoop >= 0 && oEntries.length() < iHow_Many; xLoop--) {
			Photo oPhoto = oPhotos.get(xLoop);
			if (oPhoto.bPlaylist && oPhoto.sOnline_Mode.equals("0") && oPhoto.oAlbum.sUser_ID.equals(sUser_ID)) {
				String sURL = pictureURL(oPhoto);
				oEntries.put(new JSONObject().put("RID", oPhoto.sRID).put("PICTURE_ID", oPhoto.sRID)
						.put("PICTURE_URL_LH", sURL).put("PICTURE_URL_LV", sURL)
						.put("PICTURE_URL_HH", sURL).put("PICTURE_URL_HV", sURL).put("USER_ID", sUser_ID));
			}
		}
		return new JSONObject().put("PHOTO_SET_ENTRIES", oEntries);
	}

	private JSONObject albumNew(String sUser_ID, Map<String, String> oParams) throws Exception
	{
		Album oAlbum = new Album();
		oAlbum.sID = String.valueOf(mi_Next_ID++);
		oAlbum.sUser_ID = sUser_ID;
		mo_Albums.put(oAlbum.sID, oAlbum);
		return albumUpdate(oAlbum, oParams);
	}

	private JSONObject albumUpdate(Album oAlbum, Map<String, String> oParams) throws Exception
	{
		if (oAlbum == null) return null;
		oAlbum.sTitle = oParams.get("Title");
		oAlbum.sDesc = oParams.get("Description");
		oAlbum.sCategory_ID = oParams.get("Category_ID");
		oAlbum.sShare_Mode = oParams.get("Share_Mode");
		return new JSONObject().put("PHOTO_SET_ID", oAlbum.sID);
	}

	private JSONObject albumList(String sUser_ID) throws Exception
	{
		JSONArray oAlbums = new JSONArray();
		for (Album oAlbum : mo_Albums.values()) {
			if (oAlbum.sUser_ID.equals(sUser_ID)) {
				oAlbums.put(new JSONObject().put("PHOTO_SET_ID", oAlbum.sID).put("TITLE", oAlbum.sTitle).put("DESC", oAlbum.sDesc)
						.put("PHOTO_URL_S", oAlbum.oPhotos.isEmpty() ? "" : pictureURL(oAlbum.oPhotos.get(0))));
			}
		}
		// A user with no albums gets no data.
		return oAlbums.length() == 0 ? null : new JSONObject().put("ALBUMS", oAlbums);
	}

	private static JSONObject albumDetail(Album oAlbum) throws Exception
	{
		if (oAlbum == null) return null;
		JSONArray oEntries = new JSONArray();
		for (Photo oPhoto : oAlbum.oPhotos) {
			oEntries.put(new JSONObject().put("PHOTO_SET_ENTRY_RID", oPhoto.sRID).put("PHOTO_SET_ID", oAlbum.sID).put("PHOTO_URL_S", pictureURL(oPhoto)));
		}
		return new JSONObject().put("TITLE", oAlbum.sTitle).put("DESC", oAlbum.sDesc).put("CATEGORY_ID", oAlbum.sCategory_ID)
				.put("SHARE_MODE", oAlbum.sShare_Mode).put("PHOTO_ENTRIES", oEntries);
	}

	private JSONObject photoUpload(Album oAlbum, Map<String, String> oParams, String sFile) throws Exception
	{
		if (oAlbum == null || sFile == null) return null;
		Photo oPhoto = new Photo();
		oPhoto.sRID = String.valueOf(mi_Next_ID++);
		oPhoto.oAlbum = oAlbum;
		oPhoto.sTitle = oParams.get("Title");
		oPhoto.sDesc = oParams.get("Description");
		oPhoto.bPlaylist = "Y".equals(oParams.get("Playlist"));
		oPhoto.abData = Files.readAllBytes(Paths.get(sFile));
		oAlbum.oPhotos.add(oPhoto);
		mo_Photos.put(oPhoto.sRID, oPhoto);
		return new JSONObject().put("PHOTO_SET_ENTRY_RID", oPhoto.sRID);
	}

	private static JSONObject photoDetail(Photo oPhoto) throws Exception
	{
		if (oPhoto == null) return null;
		return new JSONObject().put("TITLE", oPhoto.sTitle).put("DESC", oPhoto.sDesc).put("ONLINE_MODE", oPhoto.sOnline_Mode)
				.put("PHOTO_URL_V", pictureURL(oPhoto)).put("PHOTO_SET_ID", oPhoto.oAlbum.sID).put("PHOTO_SET_ENTRY_RID", oPhoto.sRID);
	}

	private static JSONObject photoUpdate(Photo oPhoto, Map<String, String> oParams) throws Exception
	{
		if (oPhoto == null) return null;
		oPhoto.sTitle = oParams.get("Title");
		oPhoto.sDesc = oParams.get("Description");
		oPhoto.sOnline_Mode = oParams.get("Online_Mode");
		return new JSONObject().put("PHOTO_SET_ENTRY_RID", oPhoto.sRID).put("PHOTO_SET_ID", oPhoto.oAlbum.sID);
	}
}
