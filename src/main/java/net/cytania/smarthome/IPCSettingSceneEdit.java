package net.cytania.smarthome;

import android.content.Context;

/** Helpers of the scene settings screens. */
public class IPCSettingSceneEdit {
	/** Density-independent pixels to screen pixels. */
	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
