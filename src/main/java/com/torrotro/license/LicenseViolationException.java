/*
 * Unchecked base class of the edition, period, product, verification and version violations.
 */
package com.torrotro.license;

public class LicenseViolationException extends RuntimeException {
	public LicenseViolationException(String message) {
		super(message);
	}

	public LicenseViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
