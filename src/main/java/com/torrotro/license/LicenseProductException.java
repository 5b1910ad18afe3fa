/*
 * Violation for a license issued for a product other than the service's.
 */
package com.torrotro.license;

public class LicenseProductException extends LicenseViolationException {
	public LicenseProductException(String message) {
		super(message);
	}
}
