package net.cytania.liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The splash view: shows the app's version. */
public class ViewSplash extends TextView {
	public ViewSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVersion(String version) {
		setText(version);
	}
}
