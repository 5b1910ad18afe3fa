/*
 * Violation for a license whose expiry day has passed.
 */
package com.torrotro.license;

public class LicensePeriodExpiredException extends LicenseViolationException {
	public LicensePeriodExpiredException(String message) {
		super(message);
	}
}
