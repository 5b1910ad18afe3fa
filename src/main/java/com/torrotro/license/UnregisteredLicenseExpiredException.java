/*
 * Period expiry of a license whose edition is Unregistered.
 */
package com.torrotro.license;

public class UnregisteredLicenseExpiredException extends LicensePeriodExpiredException {
	public UnregisteredLicenseExpiredException(String message) {
		super(message);
	}
}
