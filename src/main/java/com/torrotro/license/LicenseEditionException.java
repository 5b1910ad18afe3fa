/*
 * License violation for an edition the service does not accept.
 */
package com.torrotro.license;

public class LicenseEditionException extends LicenseViolationException {
	public LicenseEditionException(String message) {
		super(message);
	}
}
