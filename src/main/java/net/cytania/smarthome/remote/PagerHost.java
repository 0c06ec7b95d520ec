/*
 * Callback the senders use to report a command that failed.
 */
package net.cytania.smarthome.remote;

public interface PagerHost {
	int getPageCount();
	void onCommandFailed();
}
