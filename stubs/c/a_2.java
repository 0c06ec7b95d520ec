/*
 * Stand-in for RxJava 1's Observable under a shrunk name (c.a_2): hands on to
 * the served io.reactivex:rxjava. a(long,TimeUnit) = timeout, b(Scheduler) =
 * subscribeOn, a(Scheduler) = observeOn, b(Subscriber) = subscribe.
 */
package c;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class a_2<T> {
	private final rx.Observable<T> source;

	private a_2(rx.Observable<T> source) {
		this.source = source;
	}

	public static <T> a_2<T> fromCallable(Callable<? extends T> call) {
		return new a_2<T>(rx.Observable.fromCallable(call));
	}

	public a_2<T> a(long timeout, TimeUnit unit) {
		return new a_2<T>(source.timeout(timeout, unit));
	}

	public a_2<T> b(rx.Scheduler scheduler) {
		return new a_2<T>(source.subscribeOn(scheduler));
	}

	public a_2<T> a(rx.Scheduler scheduler) {
		return new a_2<T>(source.observeOn(scheduler));
	}

	public rx.Subscription b(g_2<? super T> subscriber) {
		return source.subscribe(subscriber);
	}
}
