package net.cytania.smarthome;

import android.os.Handler;
import android.os.Looper;

/** Calls its listener on the UI thread every period until it is stopped. */
public class RepeatingTask {
	public interface TickListener {
		void onTick2();
	}

	private final TickListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long period;
	private final Runnable tick = new Runnable() {
		public void run() {
			listener.onTick2();
			handler.postDelayed(this, period);
		}
	};

	public RepeatingTask(TickListener listener) {
		this.listener = listener;
	}

	public void start(long periodMs) {
		stop();
		period = periodMs;
		handler.postDelayed(tick, period);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
