package com.calvalin.Android.LiveWallPhotos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util
{
	// JSON field names for the photo record entries returned by the server.
	// NOTE: These field names must remain exactly as they are below to match those used by the server.
	//
	// For Photo Record Entries (i.e. the basic information that describes a photo post:
	public static final String C_JSON_Name_Photo_Set_Entries = "PHOTO_SET_ENTRIES";
	public static final String C_JSON_Name_Photo_Set_Entry = "PHOTO_SET_ENTRY";
	public static final String C_JSON_Name_Photo_Set_IDs = "PHOTO_SET_IDS";
	public static final String C_JSON_Name_Photo_Set_ID = "PHOTO_SET_ID";
	public static final String C_JSON_Name_Picture_ID = "PICTURE_ID";
	public static final String C_JSON_Name_RID = "RID";
	// URL for the picture in "Low size", LANDSCAPE orientation::
	public static final String C_JSON_Name_Picture_URL_LH = "PICTURE_URL_LH";
	// URL for the picture in "Low size", PORTRAIT orientation::
	public static final String C_JSON_Name_Picture_URL_LV = "PICTURE_URL_LV";
	// URL for the picture in "High size", LANDSCAPE orientation::
	public static final String C_JSON_Name_Picture_URL_HH = "PICTURE_URL_HH";
	// URL for the picture in "High size", PORTRAIT orientation::
	public static final String C_JSON_Name_Picture_URL_HV = "PICTURE_URL_HV";
	public static final String C_JSON_Name_User_ID = "USER_ID";
	// For Photo Category Information:
	public static final String sReturn_Name_Categories = "CATEGORIES";
	public static final String sReturn_Name_Category = "CATEGORY";
	public static final String sReturn_Name_ID = "ID";
	public static final String sReturn_Name_Title = "TITLE";
	// End of JSON field names for photo set entries
	//==================================
	// These are the strings to replace when preparing a URL for GET METHOD calls.
	//
	public static final String C_Replace_Password = "!!!PASS!!!";
	public static final String C_Replace_User_ID = "!!!USER_ID!!!";
	public static final String C_Replace_Photo_Set_ID = "!!!PHOTO_SET_ID!!!";
	public static final String C_Replace_How_Many = "!!!HOW_MANY!!!";
	public static final String C_Replace_RURL = "!!!RURL!!!";
	//==================<<<<<<<<<<<<<<<<<<<<<<<<<<<   
	//
	public static final long C_Photo_Category_Refresh_Interval = ( 1000 * 60 * 60 ); // one hour    
	//
	public static long slPhoto_Category_Last_Refreshed = 0;
	private static Vector<PhotoCategoryInfo> soPhoto_Category_Info_Vector = new Vector<PhotoCategoryInfo>();
	//==================

	//=== to read into a string from an InputStream
	public static String loadFromInputStream( InputStream oInput_Stream )
	{
		String   sReturn = null;
		String   sLine;

		if(oInput_Stream != null)
		{
			BufferedReader oBuffReader = null;
			try{
				oBuffReader = new BufferedReader(new InputStreamReader(oInput_Stream));
				sReturn = "";
				while ( true )
				{
					sLine =  ( oBuffReader.readLine() );
					if ( sLine == null ) break;
					sReturn += ( sLine + "\n" );
				}
			}
			catch ( Exception oException )
			{
				sReturn = null;
				oException.printStackTrace();
			}
			finally
			{
				if(oBuffReader != null)
				{
					try
					{
						oBuffReader.close();
					}
					catch ( Exception oException )  {   oException.printStackTrace();   }
				}
			}
		}

		return( sReturn );
	}
	//==================

	//=== to read into a string from a URL (please be ONLINE)
	public static String loadFromURL( URL oURL )
	{
		String  sReturn = null;
		String  sLine;

		if( oURL != null )
		{
			BufferedReader oBuffReader = null;
			try
			{
				oBuffReader = new BufferedReader(new InputStreamReader(oURL.openStream()));
				sReturn = "";
				while ( true )
				{
					sLine =  ( oBuffReader.readLine() );
					if ( sLine == null ) break;
					sReturn += ( sLine + "\n" );
				}
			}
			catch ( Exception oException )
			{
				sReturn = null;
				oException.printStackTrace();
			}
			finally
			{
				if(oBuffReader != null)
				{
					try
					{
						oBuffReader.close();
					}
					catch ( Exception oException )  {   oException.printStackTrace();   }
				}
			}
		}

		return( sReturn );	
	}
	//=================

	//=except this one takes a STRING (not a url) to read from::
	public static String loadFromURL( String sURL )
	{
		String sReturn = null;

		URL oURL = null;
		try
		{
			oURL  =  new URL( sURL );
		}
		catch ( Exception oException ) {  }

		sReturn = loadFromURL( oURL );

		return( sReturn );	
	}
	//==================<<<<<<<<<<<<<<<<<<<<<<<<


	//===== JSON helpers:::
	// EXTRACTS stuff from JSON STRING
	public static int getPhotoSetEntryCount( String sJSON_String )
	{
		int iReturn = 0;

		if ( (sJSON_String != null) )
		{
			try
			{
				JSONObject oJSON_Object = new JSONObject( sJSON_String );               
				JSONArray  oJSON_Photo_Set_Entries_Array  =  oJSON_Object.getJSONArray( C_JSON_Name_Photo_Set_Entries );

				iReturn  =  oJSON_Photo_Set_Entries_Array.length();
			}
			catch ( Exception oException ) {  iReturn = 0;  }
		}
		//
		return( iReturn );   
	}
	//============================

	//** gets a SPECIFIC entry from the JSON String.  Note that iEntry_Number
	//   starts with ZERO for the first entry, 1 for the second etc.
	public static PhotoSetEntryInfo getPhotoSetEntryInfo( String sJSON_String, int iEntry_Number )
	{
		PhotoSetEntryInfo oReturn = null;
		//
		if ( (sJSON_String != null) )
		{
			if ( iEntry_Number < 0 ) iEntry_Number  =  0;
			try
			{
				JSONObject oJSON_Object = new JSONObject( sJSON_String );               
				JSONArray  oJSON_Photo_Set_Entries_Array  =  oJSON_Object.getJSONArray( C_JSON_Name_Photo_Set_Entries );               
				JSONObject oJSON_Photo_Set_Entry           =  oJSON_Photo_Set_Entries_Array.getJSONObject( iEntry_Number );

				//
				if ( oJSON_Photo_Set_Entry != null  )
				{
					String sMy_RID                   =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_RID );
					String sMy_Picture_ID            =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_ID );
					String sMy_Picture_URL_LH        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_LH );
					//
					//
					String sMy_Picture_URL_LV        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_LV );
					//
					//
					String sMy_Picture_URL_HH        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_HH );
					//
					//
					String sMy_Picture_URL_HV        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_HV );
					//
					//
					String sMy_User_ID               =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_User_ID );

					oReturn  =  new PhotoSetEntryInfo( sMy_RID, sMy_Picture_ID, sMy_Picture_URL_LH, sMy_Picture_URL_LV, sMy_Picture_URL_HH, sMy_Picture_URL_HV, sMy_User_ID );
				}
			}
			catch ( Exception oException ) {  oReturn = null;  }
		}
		//
		return( oReturn );   
	}
	//============================

	//** gets the ENTIRE ARRAY from  the JSON String.  An entry that cannot be
	//   read is skipped; the others are returned.
	public static Vector<PhotoSetEntryInfo> getPhotoSetEntryInfoVector( String sJSON_String )
	{
		Vector<PhotoSetEntryInfo> oReturn = new Vector<PhotoSetEntryInfo>();
		//
		if ( (sJSON_String != null) )
		{
			try
			{
				JSONObject oJSON_Object = new JSONObject( sJSON_String );               
				JSONArray  oJSON_Photo_Set_Entries_Array  =  oJSON_Object.getJSONArray( C_JSON_Name_Photo_Set_Entries );               
				//
				//
				int iSize = oJSON_Photo_Set_Entries_Array.length();
				for ( int xLoop = 0; xLoop < iSize; xLoop++ )
				{
					try
					{
					JSONObject oJSON_Photo_Set_Entry = oJSON_Photo_Set_Entries_Array.getJSONObject( xLoop );

					//
					if ( oJSON_Photo_Set_Entry != null  )
					{
						String sMy_RID                   =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_RID );
						String sMy_Picture_ID            =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_ID );                    
						String sMy_Picture_URL_LH        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_LH );
						//
						//
						String sMy_Picture_URL_LV        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_LV );
						//
						//
						String sMy_Picture_URL_HH        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_HH );
						//
						//
						String sMy_Picture_URL_HV        =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_Picture_URL_HV );
						//
						//
						String sMy_User_ID               =  oJSON_Photo_Set_Entry.getString( C_JSON_Name_User_ID );
						//
						PhotoSetEntryInfo oMy_Photo_Set_Entry_Info = new PhotoSetEntryInfo( sMy_RID, sMy_Picture_ID, sMy_Picture_URL_LH, sMy_Picture_URL_LV, sMy_Picture_URL_HH, sMy_Picture_URL_HV, sMy_User_ID );                        
						oReturn.add( oMy_Photo_Set_Entry_Info );
					}
					}
					catch ( Exception oException ) {  } // skip an entry that cannot be read
				}
			}
			catch ( Exception oException ) {  }
		}
		//
		return( oReturn );
	}
	//===================================
	// takes the results of getPhotoSetEntryInfoVector()
	// and makes a JSON STRING out of it.
	public static String genPhotoSetEntryInfosJSONString( Vector<PhotoSetEntryInfo> oPhoto_Set_Entry_Info_Vector )
	{
		String sReturn = "";
		//
		if ( oPhoto_Set_Entry_Info_Vector != null )
		{
			int iSize = oPhoto_Set_Entry_Info_Vector.size();
			try
			{															
				JSONArray oJSON_Array_Photo_Set_Entries = new JSONArray();
				for( int xLoop = 0; xLoop < iSize; xLoop++ )
				{
					PhotoSetEntryInfo oMy_Photo_Set_Entry_Info = oPhoto_Set_Entry_Info_Vector.get( xLoop );
					if ( oMy_Photo_Set_Entry_Info != null )
					{
						String sMy_RID              =  oMy_Photo_Set_Entry_Info.getRID();
						String sMy_Picture_ID       =  oMy_Photo_Set_Entry_Info.getPictureID();
						String sMy_Picture_URL_LH   =  oMy_Photo_Set_Entry_Info.getPictureURL_LH();
						//
						//
						String sMy_Picture_URL_LV   =  oMy_Photo_Set_Entry_Info.getPictureURL_LV();
						//
						//
						String sMy_Picture_URL_HH   =  oMy_Photo_Set_Entry_Info.getPictureURL_HH();
						//
						//
						String sMy_Picture_URL_HV   =  oMy_Photo_Set_Entry_Info.getPictureURL_HV();
						//
						//
						String sMy_User_ID          =  oMy_Photo_Set_Entry_Info.getUserID();

						//
						JSONObject oMy_JSON_Photo_Set_Entry = new JSONObject();
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_RID,                    sMy_RID );
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_Picture_ID,             sMy_Picture_ID );
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_Picture_URL_LH,         sMy_Picture_URL_LH );
						//
						//
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_Picture_URL_LV,         sMy_Picture_URL_LV );
						//
						//
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_Picture_URL_HH,         sMy_Picture_URL_HH );
						//
						//
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_Picture_URL_HV,         sMy_Picture_URL_HV );
						//
						//
						oMy_JSON_Photo_Set_Entry.put( C_JSON_Name_User_ID,                sMy_User_ID );
						//
						//
						oJSON_Array_Photo_Set_Entries.put( oMy_JSON_Photo_Set_Entry );
					}
				}
				//=====================
				if ( oJSON_Array_Photo_Set_Entries.length() > 0 )
				{
					JSONObject oJSON_Return  = new JSONObject();
					oJSON_Return.put( C_JSON_Name_Photo_Set_Entries,  oJSON_Array_Photo_Set_Entries );

					sReturn  =  oJSON_Return.toString();
				}
			}
			catch ( Exception oException ) {}
		}
		//
		return( sReturn );
	}
	//===================


	//** gets the FIRST photoset entry from the JSON String.
	public static PhotoSetEntryInfo getFirstPhotoSetEntryInfo( String sJSON_String )
	{
		PhotoSetEntryInfo oReturn = null;
		//
		if ( (sJSON_String != null) )
		{
			Vector<PhotoSetEntryInfo> oPhoto_Set_Entry_Info_Vector = Util.getPhotoSetEntryInfoVector( sJSON_String );
			if ( oPhoto_Set_Entry_Info_Vector.size() >= 1 )
			{
				try
				{
					oReturn  =  oPhoto_Set_Entry_Info_Vector.get( 0 );
				}
				catch ( Exception oException )   {  }
			}
		}
		//
		return( oReturn );   
	}
	//============================

	//** reduces (REMOVES the FIRST photoset entry from the JSON String.
	public static String removeFirstPhotoSetEntryInfo( String sJSON_String )
	{
		String sReturn = "";
		//
		if ( (sJSON_String != null) )
		{
			Vector<PhotoSetEntryInfo> oPhoto_Set_Entry_Info_Vector = Util.getPhotoSetEntryInfoVector( sJSON_String );
			if ( oPhoto_Set_Entry_Info_Vector.size() >= 1 )
			{
				try
				{
					oPhoto_Set_Entry_Info_Vector.remove(0);
					sReturn  =  genPhotoSetEntryInfosJSONString( oPhoto_Set_Entry_Info_Vector );
				}
				catch ( Exception oException )   {  }
			}
			//
			if ( sReturn == null ) sReturn = "";
		}
		//
		return( sReturn );   
	}
	//============================
	

	//***** use this function to get the FIRST photoset entry from the specified Preference object::
	public static PhotoSetEntryInfo deQueuePlaylistPhotoSetEntryInPreference( Context oContext ) 
	{
		PhotoSetEntryInfo oReturn = null;

		if ( oContext != null   )
		{
			SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences( oContext );
			if( oShared_Preferences != null )
			{
				String sPlaylist_Photo_Entries  =  oShared_Preferences.getString( "PREF_PLAYLIST_ENTRIES", "" );
				//
				PhotoSetEntryInfo oFirst_Photo_Set_Entry_Info = Util.getFirstPhotoSetEntryInfo( sPlaylist_Photo_Entries );
				if ( oFirst_Photo_Set_Entry_Info != null )
				{
					String sResulting_Playlist_Photo_Entries = Util.removeFirstPhotoSetEntryInfo( sPlaylist_Photo_Entries ); 
					//
					SharedPreferences.Editor oEditor = oShared_Preferences.edit();
					oEditor.putString( "PREF_PLAYLIST_ENTRIES",  sResulting_Playlist_Photo_Entries );
					//
					oEditor.commit();
					//
					oReturn                  =  oFirst_Photo_Set_Entry_Info;                
				}
			}
		}

		return( oReturn );
	}
	//============================

	//**** use this function to (RE-)POPULATE an entire JSONString of playlist preference entries from the server.   This serves as a RESET
	//**** to get a fresh set of photo entries to be INCLUDED in the playlist.
	public static boolean resetPlaylistPhotoSetEntryInPreference( Resources  oResources, Context oContext, String sUser_ID, String sPassword, int iMax_Photos ) 
	{
		boolean bReturn  =  false;

		if( oResources == null ) return( bReturn );
		if( oContext == null   ) return( bReturn );

		if( (sUser_ID == null)  || (sUser_ID.trim().length() < 1) )       return( bReturn );
		if( (sPassword == null) || (sPassword.trim().length() < 1) )      return( bReturn );
		//
		if( iMax_Photos < 1 ) iMax_Photos = 1;
		//
		// NOTE: iMax_Photos is used to set the limit for how many entries
		// are put into the playlist.
		
		//
		// This will get the URL for GETTING A PHOTO for the currently logged in user from the server.
		String sGet_Playlist_URL  =  oResources.getString( R.string.GetPhotoPlaylistURL );
		// Replace string for user ID (take encoding into account):
		sGet_Playlist_URL  =  sGet_Playlist_URL.replaceAll( "!!!USER_ID!!!", SimpleSecurity2.encode( sUser_ID ) );
		// Replace string for password (take encoding into account):
		sGet_Playlist_URL  =  sGet_Playlist_URL.replaceAll( "!!!PASS!!!", SimpleSecurity2.encode( sPassword ) );
		//
		//=========
		// The maximum number of photos to be retrieved is set herein::
		sGet_Playlist_URL  =  sGet_Playlist_URL.replaceAll( "!!!HOW_MANY!!!", Integer.toString( iMax_Photos ) );
		//
		String sJSON_Results  =  loadFromURL( sGet_Playlist_URL );                    
		if( sJSON_Results == null ) return( bReturn ); // keep the playlist there is
		//=============
		//
		SharedPreferences oShared_Preferences  =  PreferenceManager.getDefaultSharedPreferences( oContext );
		SharedPreferences.Editor oEditor  =  oShared_Preferences.edit();
		oEditor.putString( "PREF_PLAYLIST_ENTRIES",  sJSON_Results );
		//
		oEditor.commit();	                
		//	                   
		bReturn = true;

		return( bReturn );
	}
	//=======================================================

	//******* the following function assumes the REQUEST is a HTTP POST request *****
	public static String getHttpPostResponseContent( String sURL,  Hashtable<String, String> oParam_Value_Table )
	{
		String   sReturn = null; 
		if ( (sURL == null) || (sURL.trim().length() < 1) )  return( sReturn );

		//
		sURL  =  sURL.trim();
		//
		if ( oParam_Value_Table == null )
		{
			oParam_Value_Table = new Hashtable<String, String>();
		}
		//=========================================================

		HttpClient  oClient = new DefaultHttpClient();
		try
		{
			HttpPost    oPost = new HttpPost( sURL );
			MultipartEntity oMulti_Entity = new MultipartEntity();                           

			Enumeration<String>  oEnum  =  oParam_Value_Table.keys();
			while ( oEnum.hasMoreElements() )
			{
				String sMy_Key = oEnum.nextElement();
				//
				if ( (sMy_Key != null)  && (sMy_Key.trim().length() >= 1) )
				{
					String sMy_Value  =  oParam_Value_Table.get( sMy_Key );
					if ( sMy_Value != null )
					{
						oMulti_Entity.addPart(  sMy_Key, new StringBody(sMy_Value) );
					}
				}
			}
			//
			//=======================
			oPost.setEntity( oMulti_Entity );
			//
			// Execute HTTP Post Request
			HttpResponse oResponse = oClient.execute( oPost );
			//
			HttpEntity  oResponse_Entity = oResponse.getEntity();
			//
			if ( oResponse_Entity != null)
			{
				{
					sReturn  =  Util.loadFromInputStream( oResponse_Entity.getContent() );
				}
			}
			//
		}
		catch ( Exception oException )  {   }
		finally
		{
			try
			{				
				oClient.getConnectionManager().shutdown();
			}
			catch( Exception oException ) {  }    
		}

		//
		return(  sReturn );
	}
	//======<<<<<<<<<<<<<<<<<<<<<<<<

	public static Vector<PhotoCategoryInfo> getPhotoCategoryInfoVectorFromJSONString( String sJSON_String )
	{
		Vector<PhotoCategoryInfo> oReturn = new Vector<PhotoCategoryInfo>();
		//
		if ( (sJSON_String != null) )
		{
			try
			{
				JSONObject oJSON_Object = new JSONObject( sJSON_String );               
				JSONArray  oJSON_Photo_Categories_Array  =  oJSON_Object.getJSONArray( sReturn_Name_Categories );
				//
				int iSize = oJSON_Photo_Categories_Array.length();
				for ( int xLoop = 0; xLoop < iSize; xLoop++ )
				{
					JSONObject oJSON_Photo_Category = oJSON_Photo_Categories_Array.getJSONObject( xLoop );
					//
					if ( oJSON_Photo_Category != null  )
					{
						String sMy_ID     =  oJSON_Photo_Category.getString( sReturn_Name_ID );
						String sMy_Title  =  oJSON_Photo_Category.getString( sReturn_Name_Title );
						//             		
						PhotoCategoryInfo oMy_Photo_Category_Info = new PhotoCategoryInfo( sMy_ID, sMy_Title );                        
						oReturn.add( oMy_Photo_Category_Info );
					}
				}
			} 
			catch (Exception e)  {  }    	            
		}
		//
		return( oReturn );
	}
	//============================

	public static Vector<PhotoCategoryInfo> getPhotoCategoryInfoVector( String sGet_Photo_Categories_URL ) 
	{
		//
		// Returns the cached category list, refreshing it from the server
		// when it is older than the refresh interval or empty.  The cache is
		// only replaced when the server returns a non-empty list.
		//
		// NOTE: this is not synchronized.
		Vector<PhotoCategoryInfo> oReturn = soPhoto_Category_Info_Vector;    	
		//
		long lCurrent = System.currentTimeMillis();
		if (   ((lCurrent - slPhoto_Category_Last_Refreshed) >= C_Photo_Category_Refresh_Interval) || (oReturn.size() <= 0)  )
		{
			if ( sGet_Photo_Categories_URL != null   )
			{
				String sJSON_Results = Util.getHttpPostResponseContent( sGet_Photo_Categories_URL, null );                	
				if( (sJSON_Results != null) && (sJSON_Results.trim().length() >= 1) )
				{	
					oReturn = Util.getPhotoCategoryInfoVectorFromJSONString( sJSON_Results );
					//
					if ( !oReturn.isEmpty() )
					{
						slPhoto_Category_Last_Refreshed  =  lCurrent;
						soPhoto_Category_Info_Vector     =  oReturn;
					}
					else
					{
						oReturn = soPhoto_Category_Info_Vector;
					}
				}
			}
		}
		//                	
		return( oReturn );
	}
	//============================

	public static Vector<PhotoCategoryInfo> getPhotoCategoryInfoVector( Resources oResources )
	{
		Vector<PhotoCategoryInfo> oReturn = soPhoto_Category_Info_Vector;    	
		//
		if ( oResources != null   )
		{
			// This will get the URL for GETTING THE CATEGORIES from the server.
			String sGet_Photo_Categories_URL  =  oResources.getString( R.string.GetPhotoCategoriesURL );
			//
			oReturn = getPhotoCategoryInfoVector( sGet_Photo_Categories_URL );
		}
		//                	
		return( oReturn );
	}
	//============================

}
