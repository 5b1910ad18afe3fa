/*
 * Clock that reads the system time in milliseconds since the epoch.
 */
package com.torrotro.license;

public class RealClock implements Clock {
	@Override
	public long millis() {
		return System.currentTimeMillis();
	}
}
