package net.cytania.smarthome;

import android.os.Handler;
import android.os.Looper;

/** Calls its listener on the main thread every given number of milliseconds, until stopped. */
public class RepeatingTask {
	public interface TickListener {
		void onTick2();
	}

	private final TickListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long interval;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			listener.onTick2();
			handler.postDelayed(this, interval);
		}
	};

	public RepeatingTask(TickListener listener) {
		this.listener = listener;
	}

	public void start(long ms) {
		handler.removeCallbacks(tick);
		interval = ms;
		handler.postDelayed(tick, ms);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
