/*
 * Stand-in for libphonenumber's NumberParseException under its shrunk name
 * (com.a.b.a.g).
 */
package com.a.b.a;

public class g extends Exception {
	public g(String message) {
		super(message);
	}
}
