/*
 * Runs a live wallpaper whose engine drives a separate painter object from timers, preferences and
 * touch. A repeating handler timer asks the painter to advance and redraw at the configured
 * interval, or every 10 seconds in demo mode. Demo mode is on unless a user ID and password are
 * both stored. Changes to frequency, refresh time, display mode or background are pushed to the
 * painter and restart the timer. A double tap opens the main menu activity and starts a one-second
 * settings poll, which re-checks demo mode and redraws once a newer refresh time appears.
 */
package com.calvalin.Android.LiveWallPhotos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

public class LiveWallPhotosService extends WallpaperService {

	/**
	 * Display mode and background values are the strings stored in preferences and passed
	 * unchanged to the painter; smart and black are the defaults read when nothing is stored.
	 */
	public static final String C_Value_Display_Mode_Smart			= "SMART";
	public static final String C_Value_Display_Mode_Scale			= "SCALE";
	public static final String C_Value_Display_Mode_Stretch			= "STRETCH";

	public static final String C_Value_Background_Black				= "black";
	public static final String C_Value_Background_Blue				= "blue";
	public static final String C_Value_Background_Cyan				= "cyan";
	public static final String C_Value_Background_Dark_Gray			= "darkgray";
	public static final String C_Value_Background_Gray				= "gray";
	public static final String C_Value_Background_Green				= "green";
	public static final String C_Value_Background_Light_Gray		= "lightgray";
	public static final String C_Value_Background_Magenta			= "magenta";
	public static final String C_Value_Background_Red				= "red";
	public static final String C_Value_Background_White				= "white";
	public static final String C_Value_Background_Yellow			= "yellow";
	
	/**
	 * Name of the private preference file the engine registers its change listener on; the
	 * demo-mode check, the poll and the double tap read the default shared preferences instead.
	 */
	public static final String SHARED_PREFERENCE_NAME 				= "LiveWallPhotosSettings";

	public static final String C_Key_Playlist_Entries				= "PREF_PLAYLIST_ENTRIES";
	public static final String C_Key_User_ID						= "PREF_USER_ID";
	public static final String C_Key_Password						= "PREF_PASSWORD";
	public static final String C_Key_Current_Picture_ID				= "PREF_CURRENT_PICTURE_ID";
	public static final String C_Key_Frequency						= "PREF_FREQUENCY";
	public static final String C_Key_Display_Mode					= "PREF_DISPLAY_MODE";
	public static final String C_Key_Background						= "PREF_BACKGROUND";
	public static final String C_Key_Refresh_Time					= "PREF_REFRESH_TIME";
	public static final String C_Key_Settings_Poll					= "PREF_SETTINGS_POLL";

	
	/**
	 * Largest gap in milliseconds between the down times of two taps that still counts as a double
	 * tap.
	 */
	private static final long C_Delta_Max							= 500;
	/**
	 * Timer periods are in milliseconds: demo mode advances every 10 seconds, and a configured
	 * frequency below 10 seconds is raised to it.
	 */
	public static final long C_Frequency_Demo						= 10 * 1000;
	public static final long C_Frequency_Min						= 10 * 1000;
	/**
	 * Period of the settings poll started by a double tap.
	 */
	public final static long C_Settings_Poll_Interval				= 1 * 1000;

	
	@Override
	public Engine onCreateEngine() {
		return new LiveWallPhotosEngine();
	}
	
	
	public class LiveWallPhotosEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		private LiveWallPhotosPainter				mo_Painter;
		/**
		 * Down time of the last tap; starting at 0 makes the first tap's delta the whole uptime,
		 * so the first tap cannot count as a double tap.
		 */
		private long								ml_Touched_Last 				= 0;
		private long								ml_Refresh_Interval				= C_Frequency_Min;
		/**
		 * Starts at creation time so the poll only reacts to refresh stamps later than this
		 * engine's construction.
		 */
		private long								ml_Refresh_Time_Last			= System.currentTimeMillis();
		private Handler								mo_Settings_Poll_Handler		= new Handler();
		private boolean								mb_Demo_Mode					= false;
		/**
		 * Counts demo ticks to limit how often the hint toast appears; see the timer callback.
		 */
		private int									mi_Demo_Notice_Count			= 0;

		

		LiveWallPhotosEngine() {
			super();
			//Setup the background painter.
			SurfaceHolder oHolder 					= getSurfaceHolder();
			mo_Painter = new LiveWallPhotosPainter(oHolder, getApplicationContext());

			//Setup a reference to the shared preferences.
			mo_Shared_Preferences = LiveWallPhotosService.this.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			mo_Shared_Preferences.registerOnSharedPreferenceChangeListener(this);
			
			// Loads the stored frequency, display mode and background into the painter by
			// replaying a frequency change; this also posts the timer once.
			onSharedPreferenceChanged(mo_Shared_Preferences, C_Key_Frequency);
			
			//Startup the timer that triggers Demo Mode and Regular Playlist Painting in the background painter and for notifications.
			mo_Handler.removeCallbacks(mo_Timer_Callback);
			// Together with the removal above, only one timer run is pending even though the
			// replayed preference change already posted one.
			mo_Handler.postDelayed(mo_Timer_Callback, ml_Refresh_Interval);
			
			boolean bShould_Be_In_Demo_Mode = shouldBeInDemoMode();
			// In demo mode the timer is rescheduled so its first run uses the 10-second demo
			// period instead of the configured one.
			if(bShould_Be_In_Demo_Mode){
				turnOnDemoMode();
				scheduleNextRefresh();
			} else {
				turnOffDemoMode();
			}
		}
		
		
		public boolean shouldBeInDemoMode(){
			// Demo mode stays on unless both the stored user ID and password are non-blank after
			// trimming; a missing context or preferences object also leaves it on.
			boolean bReturn = true; //Turn on Demo Mode by default.
			
			Context oContext = getApplicationContext();
			if(oContext != null){
				SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
		
				if(oShared_Preferences != null){
					String sUser_ID		= oShared_Preferences.getString(C_Key_User_ID, "");
					String sPassword	= oShared_Preferences.getString(C_Key_Password, "");
						
					if((sUser_ID.trim().length() > 0) && (sPassword.trim().length() > 0)){
						bReturn = false;
					} else {
						bReturn = true;
					}
				}
			}
			
			return bReturn;
		}
		
		
		/**
		 * Reposts itself every second while the stored poll flag is true. Once the flag is false,
		 * a refresh time newer than the last one seen re-checks demo mode, redraws and reschedules
		 * the timer; with no newer time the poll simply ends without reposting.
		 */
		private Runnable							mo_Settings_Poll_Timer_Callback = new Runnable() {
			@Override
			public void run() {
				if(mo_Painter != null){
					Context oContext = getApplicationContext();
					if(oContext != null){
						SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
						
						if(oShared_Preferences != null){
							boolean bSettings_Poll = oShared_Preferences.getBoolean(C_Key_Settings_Poll, true);
							long lRefresh_Time = oShared_Preferences.getLong(C_Key_Refresh_Time, 0);
							if(bSettings_Poll == false){
								// Example: last seen 1000 and stored 2500, so 2500 becomes the
								// last seen and one refresh happens; a later run seeing 2500 again
								// does nothing.
								if(lRefresh_Time > ml_Refresh_Time_Last){
									ml_Refresh_Time_Last = lRefresh_Time;
									boolean bShould_Be_In_Demo_Mode = shouldBeInDemoMode();
									if(bShould_Be_In_Demo_Mode){
										turnOnDemoMode();
									} else {
										turnOffDemoMode();
									}
									mo_Painter.go();
									mo_Painter.setShouldRefreshBitmap(true);
									scheduleNextRefresh();
								}
							} else {
								mo_Settings_Poll_Handler.postDelayed(this, C_Settings_Poll_Interval);
							}
						}
					}
				}
			}
		};
		

		
		//Timer to smoothly advance playlists and toggle Demo Mode
		private Handler mo_Handler = new Handler();
		/**
		 * Each run advances the painter, flags a bitmap refresh, re-checks demo mode and reposts
		 * itself, so the loop continues until onDestroy removes it or the painter is null.
		 */
		private Runnable mo_Timer_Callback = new Runnable() {
			@Override
			public void run() {
				if(mo_Painter != null){
					mo_Painter.go();
					mo_Painter.setShouldRefreshBitmap(true);
					
					boolean bShould_Be_In_Demo_Mode = shouldBeInDemoMode();
					if(bShould_Be_In_Demo_Mode){
						turnOnDemoMode();
						// The hint shows when the count is 1 or 2; at 21 it resets to 0, so two
						// hints appear in every 21 demo ticks, about every 210 seconds at the demo
						// period.
						mi_Demo_Notice_Count++;
						if(mi_Demo_Notice_Count < 3){
							Toast oToast = Toast.makeText(getApplicationContext(), "Double Tap on the Background to Change Your Playlist.", Toast.LENGTH_LONG);
							oToast.setGravity(Gravity.CENTER, oToast.getXOffset() / 2, oToast.getYOffset() / 2);
							oToast.show();
						}
						if(mi_Demo_Notice_Count > 20) mi_Demo_Notice_Count = 0;
					} else {
						turnOffDemoMode();
					}

					long l_Refresh_Interval = ml_Refresh_Interval;
					// The period is chosen after demo mode is updated, so a login or logout
					// changes the delay of the very next posting.
					if(mb_Demo_Mode){
						l_Refresh_Interval = C_Frequency_Demo;
					}
					mo_Handler.postDelayed(this, l_Refresh_Interval);
				}
			}
		};

		
		public void turnOnDemoMode(){
			if(mo_Painter != null){
				mb_Demo_Mode = true;
				mo_Painter.setDemoMode(mb_Demo_Mode);
			}
		}
		
		public void turnOffDemoMode(){
			if(mo_Painter != null){
				mb_Demo_Mode = false;
				mo_Painter.setDemoMode(mb_Demo_Mode);
			}
		}
		
		/**
		 * Replaces any pending timer run, so a refresh triggered here restarts the full period
		 * instead of adding a second timer.
		 */
		private void scheduleNextRefresh() {
			long l_Refresh_Interval = ml_Refresh_Interval;
			if(mb_Demo_Mode){
				l_Refresh_Interval = C_Frequency_Demo;
			}
			mo_Handler.removeCallbacks(mo_Timer_Callback);
			mo_Handler.postDelayed(mo_Timer_Callback, l_Refresh_Interval);
		}

		
		
		
		private SharedPreferences					mo_Shared_Preferences;

		@Override
		public void onSharedPreferenceChanged(SharedPreferences oShared_Preferences, String sKey){
			// A null key is ignored. Keys are matched after trimming and ignoring case, and any of
			// the four relevant keys reloads all three values together.
			if(sKey != null){		
				String sTrimmed_Key = sKey.trim();
				if(mo_Painter != null){
					if(
							(sTrimmed_Key.compareToIgnoreCase(C_Key_Frequency) == 0) ||
							(sTrimmed_Key.compareToIgnoreCase(C_Key_Refresh_Time) == 0) ||
							(sTrimmed_Key.compareToIgnoreCase(C_Key_Display_Mode) == 0) ||
							(sTrimmed_Key.compareToIgnoreCase(C_Key_Background) == 0)
					){
						if(oShared_Preferences != null){
							String sFrequency_Value = oShared_Preferences.getString(C_Key_Frequency, Long.toString(C_Frequency_Min));
							String sDisplay_Mode = oShared_Preferences.getString(C_Key_Display_Mode, C_Value_Display_Mode_Smart);
							String sBackground = oShared_Preferences.getString(C_Key_Background, C_Value_Background_Black);
							// The frequency is stored as a string of milliseconds, and
							// Long.parseLong throws NumberFormatException if it is not a number.
							// Example: "5000" is raised to 10000, while "60000" is kept.
							long lFrequency_Value = Long.parseLong(sFrequency_Value);
							if(lFrequency_Value < C_Frequency_Min) lFrequency_Value = C_Frequency_Min;

							ml_Refresh_Interval = lFrequency_Value;
							
							mo_Painter.updateFromPreferences(lFrequency_Value, sDisplay_Mode, sBackground);
							mo_Painter.go();
							mo_Painter.setShouldRefreshBitmap(true);
							scheduleNextRefresh();
						}
					}
				}
			}
		}
		

		@Override
		public void onCreate(SurfaceHolder oSurface_Holder) {
			super.onCreate(oSurface_Holder);

			// Touch events must be enabled for onTouchEvent to receive the taps that open the
			// menu.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			
			//Kill the painter, and stop the timers and the preference listener.
			mo_Painter.stopPainting();
			mo_Handler.removeCallbacks(mo_Timer_Callback);
			mo_Settings_Poll_Handler.removeCallbacks(mo_Settings_Poll_Timer_Callback);
			mo_Shared_Preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
		

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}
		

		@Override
		public void onSurfaceCreated(SurfaceHolder oSurface_Holder) {
			super.onSurfaceCreated(oSurface_Holder);
			//Start the background painter.
        	try{
        		// If start throws, it is retried only when the painter reports it is not alive, so
        		// a repeated surface creation does not start it twice.
        		mo_Painter.start();
        	} catch (Exception oException) {
	        	if(!mo_Painter.isAlive()){
	        		mo_Painter.start();
	        	}
	        }
		}
		

		//Process touch events.
		@Override
		public void onTouchEvent(MotionEvent oEvent) {
			super.onTouchEvent(oEvent);
			
			// Only finger lifts are checked, comparing this gesture's down time with the previous
			// one. Example: downs at 1000 and 1400 give 400, within 500, so the menu opens; the
			// stored time becomes 1400, so a third quick tap opens it again.
			if (oEvent.getAction() == MotionEvent.ACTION_UP) {
				long lDown_Time_Last = ml_Touched_Last;
				long lDown_Time_Current = oEvent.getDownTime();
				ml_Touched_Last = lDown_Time_Current;
				
				long lDown_Time_Delta = lDown_Time_Current - lDown_Time_Last;
				
				//A double tap opens the main menu.
				if(lDown_Time_Delta <= C_Delta_Max){
					Context oContext = getApplicationContext();
					if(oContext != null){
						SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);
						if(oShared_Preferences != null){
							SharedPreferences.Editor oEditor = oShared_Preferences.edit();
							// The flag is raised before the poll starts, so the poll keeps
							// reposting until the flag reads false.
							oEditor.putBoolean(C_Key_Settings_Poll, true);
							oEditor.commit();
							
							mo_Settings_Poll_Handler.removeCallbacks(mo_Settings_Poll_Timer_Callback);
							mo_Settings_Poll_Handler.postDelayed(mo_Settings_Poll_Timer_Callback, C_Settings_Poll_Interval);
						}
					}
					// Starting an activity from the service context needs FLAG_ACTIVITY_NEW_TASK;
					// any failure to start it is ignored and the painter still receives the touch.
					try {
						Intent oMy_Intent = new Intent(LiveWallPhotosService.this.getBaseContext(), MainMenu.class);
						oMy_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(oMy_Intent);
					} catch(Exception oE){
					}
					mo_Painter.doTouchEvent(oEvent);
					
				}
				
				
			}
		}

		

		@Override
		public void onVisibilityChanged(boolean bVisible) {
			// Only painting pauses while the wallpaper is hidden; the timer and the poll keep
			// running.
			if (bVisible) {
				mo_Painter.resumePainting();
			} else {
				mo_Painter.pausePainting();
			}
		}
		
	}

	
}
