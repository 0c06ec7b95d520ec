package net.cytania.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.ImageLoadCallback;

/** The video view: a frame listener of the session it is attached to; keeps the last frame for snapshots. */
public class TouchedView extends ImageView implements ImageLoadCallback {
	private CameraConnection camera;
	private volatile Bitmap lastFrame;

	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachCamera(CameraConnection camera, int channel) {
		detachCamera();
		this.camera = camera;
		camera.addFrameListener(this);
	}

	public void detachCamera() {
		if (camera != null)
			camera.removeFrameListener(this);
		camera = null;
	}

	public Bitmap getLastFrame() {
		return lastFrame;
	}

	@Override
	public void onImageResult(int type, Object camera, int arg1, int arg2) {
	}

	@Override
	public void onBitmapReady(final Bitmap bitmap) {
		lastFrame = bitmap;
		post(new Runnable() {
			public void run() {
				setImageBitmap(bitmap);
			}
		});
	}
}
