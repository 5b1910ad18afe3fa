/*
 * Unchecked error for license text that cannot be read; it is not a license violation.
 */
package com.torrotro.license;

public class LicenseParseException extends RuntimeException {
	public LicenseParseException(String message) {
		super(message);
	}

	public LicenseParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
