package net.cytania.smarthome;

import android.app.Activity;

/**
 * The room screen's curtain list tab. The room screens name it in the branch of
 * their tab builder that no device of the gateway's list reaches; the tree
 * holds no screen for it.
 */
public class ActListCurtain extends Activity {
}
