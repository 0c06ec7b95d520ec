/*
 * Holds flags, an argument and an arbitrary object. The constructor does not set timeout or count,
 * so they start as false and 0.
 */
package com.p2p.protocol;

public class Message3 {

	public int flags = 0;
	public int arg = 0;
	public boolean timeout = false;
	public Object obj = null;
	public int count = 0;

	public Message3(int flags, int arg, Object obj) {
		this.flags = flags;
		this.arg = arg;
		this.obj = obj;
	}

}
