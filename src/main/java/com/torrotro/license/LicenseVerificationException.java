/*
 * Violation for a license whose signature does not verify; the second constructor keeps the
 * underlying cause.
 */
package com.torrotro.license;

public class LicenseVerificationException extends LicenseViolationException {
	public LicenseVerificationException(String message) {
		super(message);
	}

	public LicenseVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
