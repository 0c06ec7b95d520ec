/*
 * Stand-in for the support library's Fragment under its shrunk name
 * (android.support.v4.a.g): the framework's android.app.Fragment.
 */
package android.support.v4.a;

import android.app.Fragment;

public class g extends Fragment {
}
