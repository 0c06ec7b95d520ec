/*
 * Stand-in for RxJava 1's Subscriber under its shrunk name (c.g_2): hands on
 * to the served io.reactivex:rxjava. a() = onCompleted, a(Throwable) =
 * onError, a(T) = onNext.
 */
package c;

public abstract class g_2<T> extends rx.Subscriber<T> {
	public abstract void a();

	public abstract void a(Throwable e);

	public abstract void a(T t);

	@Override
	public final void onCompleted() {
		a();
	}

	@Override
	public final void onError(Throwable e) {
		a(e);
	}

	@Override
	public final void onNext(T t) {
		a(t);
	}
}
