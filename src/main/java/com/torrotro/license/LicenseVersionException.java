/*
 * Violation for a license version the service does not accept.
 */
package com.torrotro.license;

public class LicenseVersionException extends LicenseViolationException {
	public LicenseVersionException(String message) {
		super(message);
	}
}
