/*
 * Stand-in for the support library's FragmentActivity under its shrunk name
 * (android.support.v4.a.h): the framework's Activity, which hosts the
 * framework fragments that g hands on to.
 */
package android.support.v4.a;

import android.app.Activity;

public class h extends Activity {
}
