/*
 * Stand-in for RxJava 1's Schedulers under its shrunk name (c.g.d): b() = io().
 */
package c.g;

public class d {
	public static rx.Scheduler b() {
		return rx.schedulers.Schedulers.io();
	}
}
