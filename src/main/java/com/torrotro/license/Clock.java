/*
 * Supplies the current time in milliseconds; the tests pass a fixed one.
 */
package com.torrotro.license;

public interface Clock {
	long millis();
}
