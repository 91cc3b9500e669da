package com.calvalin.Android.LiveWallPhotos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's wallpaper surface: a SurfaceHolder whose canvas draws into a bitmap. The
 * shadow hands the current one to each wallpaper engine, as the host hands an engine its holder.
 */
public class HostSurface implements SurfaceHolder
{
	static HostSurface so_Current;

	final Bitmap mo_Bitmap;
	private final Canvas mo_Canvas;

	HostSurface(int iWidth, int iHeight)
	{
		mo_Bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		mo_Canvas = new Canvas(mo_Bitmap);
	}

	@Implements(className = "android.service.wallpaper.WallpaperService$Engine")
	public static class ShadowEngine
	{
		@Implementation
		protected SurfaceHolder getSurfaceHolder()
		{
			return so_Current;
		}
	}

	public Canvas lockCanvas() { return mo_Canvas; }
	public Canvas lockCanvas(Rect oDirty) { return mo_Canvas; }
	public void unlockCanvasAndPost(Canvas oCanvas) { }
	public Rect getSurfaceFrame() { return new Rect(0, 0, mo_Bitmap.getWidth(), mo_Bitmap.getHeight()); }
	public Surface getSurface() { return null; }
	public void addCallback(Callback oCallback) { }
	public void removeCallback(Callback oCallback) { }
	public boolean isCreating() { return false; }
	public void setType(int iType) { }
	public void setFixedSize(int iWidth, int iHeight) { }
	public void setSizeFromLayout() { }
	public void setFormat(int iFormat) { }
	public void setKeepScreenOn(boolean bScreen_On) { }
}
