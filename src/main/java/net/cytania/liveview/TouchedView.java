package net.cytania.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.ImageLoadCallback;

/** The video view: shows the frames a camera connection decodes while it is attached. */
public class TouchedView extends ImageView implements ImageLoadCallback {
	private CameraConnection camera;
	private Bitmap lastFrame;

	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachCamera(CameraConnection camera, int channel) {
		detachCamera();
		this.camera = camera;
		camera.addFrameListener(this);
	}

	public void detachCamera() {
		if (camera != null) {
			camera.removeFrameListener(this);
			camera = null;
		}
	}

	public Bitmap getLastFrame() {
		return lastFrame;
	}

	@Override
	public void onBitmapReady(final Bitmap bitmap) {
		lastFrame = bitmap;
		post(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(bitmap);
			}
		});
	}

	@Override
	public void onImageResult(int status, Object camera, int arg1, int arg2) {
	}
}
