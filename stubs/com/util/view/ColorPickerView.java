/*
 * Stand-in for the colour picker view (com.util.view.ColorPickerView): a disc
 * with the hues round its centre and the saturation growing from white at
 * the centre to full at the rim. A touch shows the colour in the tip text;
 * lifting the finger hands the colour (0xffRRGGBB) and the device id to the
 * host that the caller passes (the live view), which sends it.
 */
package com.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int deviceId, int color);
	}

	private final TextView tip;
	private final int deviceId;
	private final OnColorChangedListener host;
	private final int size;
	private final Paint hues = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint whites = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color;

	public ColorPickerView(Context context, int color, double scale, TextView tip, int deviceId, OnColorChangedListener host) {
		super(context);
		this.tip = tip;
		this.deviceId = deviceId;
		this.host = host;
		this.size = (int) (120 * scale * context.getResources().getDisplayMetrics().density);
		float r = size / 2f;
		hues.setShader(new SweepGradient(r, r, new int[] {Color.RED, Color.YELLOW, Color.GREEN,
				Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
		whites.setShader(new RadialGradient(r, r, r, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
		marker.setStyle(Paint.Style.STROKE);
		marker.setStrokeWidth(3);
		setColor(color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = size / 2f;
		canvas.drawCircle(r, r, r, hues);
		canvas.drawCircle(r, r, r, whites);
		marker.setColor(color);
		canvas.drawCircle(r, r, r / 8, marker);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float r = size / 2f;
		float dx = event.getX() - r;
		float dy = event.getY() - r;
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (hue < 0)
			hue += 360;
		float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / r);
		setColor(Color.HSVToColor(new float[] {hue, saturation, 1f}));
		if (event.getAction() == MotionEvent.ACTION_UP)
			host.onColorChanged(deviceId, color);
		return true;
	}

	private void setColor(int color) {
		this.color = color | 0xff000000;
		tip.setText(String.format("#%06X", this.color & 0xffffff));
		tip.setBackgroundColor(this.color);
		invalidate();
	}
}
