/*
 * Stand-in for RxAndroid's AndroidSchedulers under its shrunk name
 * (c.a.b.a_2): a() = mainThread(), a scheduler that posts to the main looper.
 */
package c.a.b;

import android.os.Handler;
import android.os.Looper;

public class a_2 {
	public static rx.Scheduler a() {
		final Handler handler = new Handler(Looper.getMainLooper());
		return rx.schedulers.Schedulers.from(command -> handler.post(command));
	}
}
