// Stand-in for the host platform's string helpers: the one this library calls.
package com.torrotro.deployit.booter.local.utils;

public class Strings {
	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
