package net.cytania.smarthome.remote;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** The hub's pager of device pages; swiping between them can be switched off. */
public class SubPager extends ViewPager {
	private boolean scanScroll = true;

	public SubPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scanScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scanScroll && super.onTouchEvent(event);
	}
}
