/*
 * Gives the native layer a separate video surface that is translucent and placed on top of the
 * window. The surface is registered with the native renderer when created and released when
 * destroyed, and fixSurfaceSize changes the buffer only when the size differs.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.utils.ClientTypeUtil;

/**
 * Surface view whose surface is handed to the native video renderer.
 */
public class HdpVideoSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	private int width;
	private int height;
	SurfaceHolder holder;

	public HdpVideoSurfaceView(Context context) {
		super(context);

		Log.i("HdpVideoSurfaceView", "HdpVideoSurfaceView initialized");
		holder = getHolder();
		holder.addCallback(this);
		// Translucent format with top z-order lets the video layer sit over other content.
		holder.setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);
		this.setZOrderMediaOverlay(true);
	}

	public void fixSurfaceSize(int width, int height) {
		// A call with the size unchanged does nothing, avoiding a needless buffer resize.
		if ((this.width != width) || (this.height != height)) {
			this.width = width;
			this.height = height;

			Log.i("HdpVideoSurfaceView", "fixSurfaceSize, width: " + this.width
					+ ", height: " + this.height);
			getHolder().setFixedSize(this.width, this.height);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("HdpVideoSurfaceView", "surfaceChanged");

	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("HdpVideoSurfaceView", "surfaceCreated");
		Surface surface = holder.getSurface();
		// As for the main surface, the start mode given to the native side depends on whether the
		// device is low end.
		int startMode = ClientTypeUtil.GetInstance().IsLowEndDevice() ? 0x11 : 9;
		HdpNatives.nHdpCreateVideoSurface(surface,
				startMode);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("HdpVideoSurfaceView", "surfaceDestroyed");
		HdpNatives.nHdpReleaseVideoSurface();
	}
}
