// Stand-in for the host platform's argument checks: the one this library calls.
package com.torrotro.deployit.checks;

public class Checks {
	public static <T> T checkNotNull(T value, String name) {
		if (value == null) {
			throw new NullPointerException(name + " is null");
		}
		return value;
	}
}
