package com.calvalin.Android.LiveWallPhotos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

/**
 * Painting thread for the wallpaper surface. Once started, it draws a frame, then either loops
 * straight on or waits for a notify, depending on the wait flag. pause, resume, stop,
 * setSurfaceSize and doTouchEvent all change a flag and wake it.
 */
public class LiveWallPhotosPainter extends Thread {

	// ===========================================================
	// Constants
	// ===========================================================
	public static final int C_Enum_Display_Mode_Scale = 0;
	public static final int C_Enum_Display_Mode_Stretch = 1;

	// ===========================================================
	// Fields
	// ===========================================================
	private static int[] mai_Demo_Photos_Portrait = new int [] {R.drawable.default_portrait_1, R.drawable.default_portrait_2};
	private static int[] mai_Demo_Photos_Landscape = new int [] {R.drawable.default_landscape_1, R.drawable.default_landscape_2};

	private final String C_Replace_How_Many = "!!!HOW_MANY!!!"; 

	private SurfaceHolder mo_Surface_Holder;
	private Context mo_Context;
	private boolean mb_Should_Refresh_Bitmap = true;

	private boolean mb_State_Run;
	private boolean mb_State_Wait;

	// Physics, for lack of a better Word
	private long ml_Current_Time;
	private long ml_Previous_Time;
	private long ml_Frequency = LiveWallPhotosService.C_Frequency_Min;

	private int mi_Dimension_Width;
	private int mi_Dimension_Height;

	private String ms_Display_Mode = "SCALE";

	private String ms_Background = "black";

	private String ms_Picture_ID_Default = "K1N79LDI-K6I-0";
	private String ms_Picture_URL_Default = "http://picture.example/image/3/k1n79ldi-k6i-0-gxizaxs.jpg";

	private Bitmap mo_Bitmap = null;
	private PhotoSetEntryInfo mo_Photo_Set_Entry_Info = null;

	private boolean mb_Demo_Mode = false;
	private int mi_Demo_Photo_ID = R.drawable.default_portrait_1;

	// ===========================================================
	// Constructor
	// ===========================================================

	public LiveWallPhotosPainter(SurfaceHolder oSurface_Holder, Context oContext) {
		// get handles to some important objects
		mo_Surface_Holder = oSurface_Holder;
		mo_Context = oContext;

		// Set the mode to wait
		mb_State_Wait = true;

		// Orientation is read from the surface frame as it is now. With no holder or frame,
		// portrait is assumed.
		boolean bPortrait_Mode = isPortraitMode();
		try {
			if (bPortrait_Mode) {
				mi_Demo_Photo_ID = mai_Demo_Photos_Portrait[0];
			} else {
				mi_Demo_Photo_ID = mai_Demo_Photos_Landscape[0];
			}
		} catch (Exception eX) {

		}
	}

	public void setDemoMode (boolean bDemo_Mode) {
		this.mb_Demo_Mode = bDemo_Mode;
	}

	public boolean getDemoMode () {
		return this.mb_Demo_Mode;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setShouldRefreshBitmap (boolean bBoolean) {
		this.mb_Should_Refresh_Bitmap = bBoolean;
	}

	public boolean getShouldRefreshBitmap () {
		return this.mb_Should_Refresh_Bitmap;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/* Puts the painting loop into the wait state. */
	public void pausePainting() {
		// Takes effect after the frame in progress. The loop then waits on its next pass.
		this.mb_State_Wait = true;
		synchronized (this) {
			this.notify();
		}
	}

	/* Lets the painting loop run without waiting. */
	public void resumePainting() {
		this.mb_State_Wait = false;
		synchronized (this) {
			this.notify();
		}
	}

	public void stopPainting() {
		// Wakes a waiting loop so it sees the cleared run flag and exits after one more frame.
		this.mb_State_Run = false;
		synchronized (this) {
			this.notify();
		}
	}

	public void setSurfaceSize(int iWidth, int iHeight) {
		this.mi_Dimension_Width = iWidth;
		this.mi_Dimension_Height = iHeight;

		synchronized (this) {
			// The wait flag is left as it is. A paused loop draws one frame at the new size and
			// then waits again.
			this.notify();
		}
	}

	public void doTouchEvent(MotionEvent oEvent) {

		// Resume painting on touch.
		this.mb_State_Wait = false;
		synchronized (this) {
			this.notify();
		}
	}

	// ===========================================================

	private Rect computeRect (Rect oSurface_Rect, int iBitmap_Width, int iBitmap_Height) {
		Rect oReturn = null;

		if (oSurface_Rect != null) {
			int iMargin = 10;

			int iSurface_Width = Math.abs(oSurface_Rect.width());
			int iSurface_Height = Math.abs(oSurface_Rect.height());

			int iMinimum_Surface = 2 * iMargin;
			// A surface under 20 pixels in either direction, or a bitmap with no width or height,
			// yields null. doDraw then stretches the bitmap over the whole frame.
			if (iSurface_Width < iMinimum_Surface ||  iSurface_Height < iMinimum_Surface) {

			} else {
				if (iBitmap_Width < 1) {

				} else if (iBitmap_Height < 1) {

				} else {

					int iScaled_Width = iBitmap_Width;
					int iScaled_Height = iBitmap_Height;

					// Bitmaps are only ever shrunk here, never enlarged. A 100x100 bitmap on a
					// 480x800 surface ends up as an 80x80 rect in the centre.
					if (iBitmap_Width > iSurface_Width) {
						// the whole Bitmap cannot fit on the screen horizontal. Scale
						// it to fit
						float fScale_Factor = (float) iSurface_Width / (float) iBitmap_Width;

						iScaled_Width = (int) (Math.floor((float) iScaled_Width * fScale_Factor));
						iScaled_Height = (int) (Math.floor((float) iScaled_Height * fScale_Factor));
					}

					if (iScaled_Height > iSurface_Height) {
						// the whole Bitmap cannot fit on the screen vertical. Scale
						// it to fit
						float fScale_Factor = (float) iSurface_Height / (float) iScaled_Height;

						iScaled_Width = (int) (Math.floor((float) iScaled_Width * fScale_Factor));
						iScaled_Height = (int) (Math.floor((float) iScaled_Height * fScale_Factor));
					}

					// Give it some margins around.
					iScaled_Width = iScaled_Width - 2*iMargin;
					iScaled_Height = iScaled_Height - 2*iMargin;

					int iDelta_Width = iSurface_Width - iScaled_Width;
					int iDelta_Height = iSurface_Height - iScaled_Height;

					// Pad all around at least iMargin pixels wide
					int iPad_Width = iDelta_Width/2;
					int iPad_Height = iDelta_Height/2;

					// Example: a 960x640 bitmap on a 480x800 surface scales by 0.5 to 480x320.
					// Taking the margins off gives 460x300, and padding of (10, 250) centres it at
					// (10, 250, 470, 550).
					oReturn = new Rect (
							iPad_Width,
							iPad_Height, 
							iScaled_Width+iPad_Width,
							iScaled_Height+iPad_Height
					);
				}
			} 
		}

		return oReturn;
	}

	/**
	 * Returns Stretch when the image aspect ratio is within 25% of the screen's, and Scale
	 * otherwise. It also returns Scale if any dimension is zero or negative.
	 */
	private static int computeSmartDisplayMode (int iScreen_Width, int iScreen_Height, int iImage_Width, int iImage_Height) {
		int iReturn = C_Enum_Display_Mode_Scale;

		if (iScreen_Width > 0 && iScreen_Height > 0 && iImage_Width > 0 && iImage_Height > 0) {

			float fScreen_Ratio = (float) iScreen_Width / (float) iScreen_Height;
			float fImage_Ratio = (float) iImage_Width / (float) iImage_Height;

			// fMax_Difference define for how much difference we are OK in the 
			// aspect ratio of the screen and the image and still consider it
			// close enough.
			float fMax_Difference = 25;
			// Example: a 480x800 screen has ratio 0.6, so the range is 0.45 to 0.75. A 640x960
			// image (0.667) falls inside it and is stretched.
			float fRange_Low = fScreen_Ratio - ((fMax_Difference / 100) * fScreen_Ratio);
			float fRange_High = fScreen_Ratio + ((fMax_Difference / 100) * fScreen_Ratio);

			if (fImage_Ratio >= fRange_Low && fImage_Ratio <= fRange_High) {
				iReturn = C_Enum_Display_Mode_Stretch;
			}
		}


		return iReturn;
	}

	// ============================================================
	/**
	 * Draws the current bitmap to the screen.
	 * 
	 * @param oCanvas
	 */
	private void doDraw(Canvas oCanvas) {

		// Nothing is drawn, and no refresh happens, until a bitmap exists. The first bitmap has to
		// come from go() or updateDemoBitmap().
		if (mo_Bitmap != null && mo_Surface_Holder != null) {

			// The flag is cleared before loading, so later frames do not reload. If the load
			// fails, the previous bitmap stays on screen.
			if (getShouldRefreshBitmap() == true) {
				setShouldRefreshBitmap(false);

				updateBitmap();
			}

			int iBitmap_Width = mo_Bitmap.getWidth();		
			int iBitmap_Height = mo_Bitmap.getHeight();

			Rect oSurface_Rect = mo_Surface_Holder.getSurfaceFrame();
			if (oSurface_Rect != null) {

				int iScreen_Width = oSurface_Rect.width();
				int iScreen_Height = oSurface_Rect.height();

				boolean bSmart_Display_Mode = false;
				if (ms_Display_Mode.compareToIgnoreCase("SMART") == 0) {
					bSmart_Display_Mode = true;
				}

				// A mode that is not STRETCH, SCALE or SMART falls back to Scale.
				int iDisplay_Mode = C_Enum_Display_Mode_Scale;
				if (ms_Display_Mode.compareToIgnoreCase("STRETCH") == 0) {
					iDisplay_Mode = C_Enum_Display_Mode_Stretch;
				} else if (ms_Display_Mode.compareToIgnoreCase("SCALE") == 0) {
					iDisplay_Mode = C_Enum_Display_Mode_Scale;
				}

				if (bSmart_Display_Mode) {
					iDisplay_Mode = LiveWallPhotosPainter.computeSmartDisplayMode(iScreen_Width, iScreen_Height, iBitmap_Width, iBitmap_Height);
				}

				if (iDisplay_Mode == C_Enum_Display_Mode_Stretch) {
					// easiest one, simply strech it to fill the whole surface 
					// rectangle. 
					oCanvas.drawBitmap(mo_Bitmap, null, oSurface_Rect, null);
				} else {
					// The display mode I want is Scale without distortion.
					Rect oScaled_Rect = computeRect (oSurface_Rect, iBitmap_Width, iBitmap_Height);

					if (oScaled_Rect == null) {
						// Well that's a shame. We cannot fit the bitmap, we have to 
						// stretch it to fill the surface frame, as degenerative as it
						// may seems.
						oCanvas.drawBitmap(mo_Bitmap, null, oSurface_Rect, null);
					} else {

						int iBackground_Color = Color.BLACK;
						// If the background string does not parse, black is used.
						try {
							iBackground_Color = Color.parseColor(ms_Background);						
						} catch (Exception eX) {

						}
						oCanvas.drawColor(iBackground_Color);

						// Because of the computeRect method, dst_rect is not
						// surface dimensions. For this reason, the screen
						// needs to be cleared with the background color (drawColor)
						// before the bitmap is drawn.
						oCanvas.drawBitmap(mo_Bitmap, null, oScaled_Rect, null);
					}
				}
			}
		}
	}

	private void updatePhysics() {

	}

	public void updateFromPreferences (long lFrequency) {
		this.ml_Frequency = lFrequency; 

		// Values under the minimum frequency are raised to it.
		if (this.ml_Frequency < LiveWallPhotosService.C_Frequency_Min) {
			this.ml_Frequency = LiveWallPhotosService.C_Frequency_Min;
		}
	}

	public void updateFromPreferences (long lFrequency, String sDisplay_Mode, String sBackground_Color) {
		updateFromPreferences (lFrequency);

		if (sDisplay_Mode != null) {
			// Upper-casing keeps the mode comparisons in doDraw consistent.
			this.ms_Display_Mode = sDisplay_Mode.trim().toUpperCase();
		}

		if (sBackground_Color != null) {
			this.ms_Background = sBackground_Color.trim();
		}
	}

	private boolean isPortrait (int iWidth, int iHeight) {
		boolean bReturn = true;

		// A square surface counts as portrait.
		if (iWidth > iHeight) {
			bReturn = false;
		}

		return bReturn;
	}

	private boolean isPortraitMode () {
		boolean bReturn = true;

		if (mo_Surface_Holder == null) {

		} else {
			Rect oSurface_Rect = mo_Surface_Holder.getSurfaceFrame();
			if (oSurface_Rect == null) {			

			} else {
				int iWidth = oSurface_Rect.width();
				int iHeight = oSurface_Rect.height();
				bReturn = isPortrait (iWidth, iHeight);
			}
		}

		return bReturn;
	}

	private boolean isLowResolution (int iWidth, int iHeight) {
		boolean bReturn = true;

		// High resolution requires both sides to be at least 500 and one side over 900. For
		// example, 720x1280 is high, while 600x800 and 480x1000 are low.
		if (iWidth >= 500 && iHeight >= 500) {
			// this is possible high resolution
			if (iWidth > 900 || iHeight > 900) {
				// still possible high resolution
				bReturn = false;
			}
		}

		return bReturn;
	}

	private boolean isLowResolution () {
		boolean bReturn = true;

		// With no holder or frame, low resolution is assumed.
		if (mo_Surface_Holder == null) {

		} else {
			Rect oSurface_Rect = mo_Surface_Holder.getSurfaceFrame();
			if (oSurface_Rect == null) {			

			} else {
				int iWidth = oSurface_Rect.width();
				int iHeight = oSurface_Rect.height();
				bReturn = isLowResolution (iWidth, iHeight);
			}
		}

		return bReturn;
	}

	private void updatePlaylist() {

		// Demo mode only picks a new resource ID. updateBitmap() loads it.
		if (getDemoMode() == true) {
			boolean bPortrait_Mode = isPortraitMode();

			// Pick a random demo photo
			Random oRandom = new Random();
			
			int iLucky_Index;

			if (bPortrait_Mode) {
				int iDefault_Size = mai_Demo_Photos_Portrait.length;
				if (iDefault_Size >= 1) {
					iLucky_Index = oRandom.nextInt(iDefault_Size);
					try {
						this.mi_Demo_Photo_ID = mai_Demo_Photos_Portrait[iLucky_Index];
					} catch (Exception eX) {

					}
				}
			} else {
				int iDefault_Size = mai_Demo_Photos_Landscape.length;
				if (iDefault_Size >= 1) {
					iLucky_Index = oRandom.nextInt(iDefault_Size);
					try {
						this.mi_Demo_Photo_ID = mai_Demo_Photos_Landscape[iLucky_Index];
					} catch (Exception eX) {

					}
				}
			}
		} else {
			// See if we have something in the queue
			Context oContext = this.mo_Context;
			if (oContext == null) {

			} else {
				Resources oResources = oContext.getResources();
				if (oResources == null) {

				} else {
					PhotoSetEntryInfo oPhoto_Set_Entry_Info = Util.deQueuePlaylistPhotoSetEntryInPreference (oContext);
					if (oPhoto_Set_Entry_Info == null) {
						// Queue is empty. Refill it using the stored credentials
						SharedPreferences oShared_Preferences = PreferenceManager.getDefaultSharedPreferences(oContext);

						String sUser_ID = oShared_Preferences.getString ("PREF_USER_ID", "");
						String sPassword = oShared_Preferences.getString ("PREF_PASSWORD", "");

						// The queue is refilled with the stored user ID and password, which are
						// empty strings if never set. If the refill fails or yields nothing, the
						// previous entry is kept.
						boolean bReset_Success = Util.resetPlaylistPhotoSetEntryInPreference (oResources, oContext, sUser_ID, sPassword, MyPlaylist.C_Max_Playlist_Photo_Entries);
						if (bReset_Success == false) {
							// Reset failed; no new photo this time
						} else {
							oPhoto_Set_Entry_Info = Util.deQueuePlaylistPhotoSetEntryInPreference (oContext);
							if (oPhoto_Set_Entry_Info == null) {
								// still nothing.
							} else {
								this.mo_Photo_Set_Entry_Info = oPhoto_Set_Entry_Info;
							}
						}	
					} else {
						this.mo_Photo_Set_Entry_Info = oPhoto_Set_Entry_Info;
					}
				}
			}
		}
	}

	public void updateDemoBitmap () {
		if (this.mo_Context == null) {

		} else {
			Resources oResources = this.mo_Context.getResources();
			if (oResources == null) {

			} else {
				try {
					this.mo_Bitmap = BitmapFactory.decodeResource(oResources, this.mi_Demo_Photo_ID);
				} catch (Exception eX) {

				}
			}
		}
	}

	public void updateBitmap () {

		if (getDemoMode() == true) {
			updateDemoBitmap ();
		} else {
			// When no playlist entry has been loaded yet, the demo photo is shown even outside
			// demo mode.
			if (mo_Photo_Set_Entry_Info == null) {
				updateDemoBitmap ();
			} else {

				boolean bPortrait = isPortraitMode();
				boolean bLow_Resolution = isLowResolution();

				String sPicture_URL_LV = mo_Photo_Set_Entry_Info.getPictureURL_LV();

				// Default to the low resolution portrait URL, then pick the one
				// matching the surface orientation and resolution.
				String sPicture_URL = sPicture_URL_LV;

				// The four URLs map as follows: LV for low-res portrait, HV for high-res portrait,
				// LH for low-res landscape, HH for high-res landscape.
				if (bPortrait == true) { 
					if (bLow_Resolution == true) {
						sPicture_URL = mo_Photo_Set_Entry_Info.getPictureURL_LV();
					} else {
						sPicture_URL = mo_Photo_Set_Entry_Info.getPictureURL_HV();
					}

				} else {
					if (bLow_Resolution == true) {
						sPicture_URL = mo_Photo_Set_Entry_Info.getPictureURL_LH();
					} else {
						sPicture_URL = mo_Photo_Set_Entry_Info.getPictureURL_HH();
					}
				}

				// A null or blank URL, or one that fails to parse or download, leaves the current
				// bitmap in place.
				if (sPicture_URL == null) {

				} else {
					if (sPicture_URL.trim().length() < 1) {

					} else {
						URL oURL = null;
						try {
							oURL = new URL(sPicture_URL);	
						} catch (Exception eX) {
							oURL = null;
						}

						if (oURL == null) {

						} else {
							try {
								// This download runs on the calling thread. When called from
								// doDraw, that is the painting thread while it holds the surface
								// holder lock.
								InputStream oStream = oURL.openConnection().getInputStream();
								this.mo_Bitmap = BitmapFactory.decodeStream(oStream);
								oStream.close();
							} catch (Exception eX) {

							}
						}
					}
				}
			}
		}
	}

	/**
	 * The playlist must advance before the bitmap loads, so the bitmap comes from the new entry.
	 */
	public void go () {
		updatePlaylist();
		updateBitmap();
	}

	@Override
	public void run() {

		Canvas oCanvas = null;

		// Set to run
		mb_State_Run = true;
		while (mb_State_Run) {
			try {
				oCanvas = mo_Surface_Holder.lockCanvas(null);

				// Drawing happens under the holder's lock, so anything else synchronizing on the
				// holder waits for the frame to finish.
				synchronized (mo_Surface_Holder) {
					ml_Current_Time = System.currentTimeMillis();
					updatePhysics();
					doDraw(oCanvas);
					ml_Previous_Time = ml_Current_Time;
				}
			} catch (Exception eX) {

			} finally {
				// do this in a finally so that if an exception is thrown during the above,
				// we don't leave the Surface in an inconsistent state
				if (oCanvas != null) {
					try {
						mo_Surface_Holder.unlockCanvasAndPost(oCanvas);
					} catch (Exception eX) {

					}
				}
			}

			// With the wait flag set, the loop sleeps after each frame until notified, unless it was
			// stopped meanwhile. Without it, frames are drawn back to back.
			synchronized (this) {
				if (mb_State_Wait == true && mb_State_Run) {
					try {
						wait();
					} catch (Exception eX) {

					}
				}
			}
		}
	}
}
