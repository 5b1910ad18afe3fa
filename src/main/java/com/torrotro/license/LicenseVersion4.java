/*
 * Version 4 license with the five editions listed in its nested enum.
 */
package com.torrotro.license;

public class LicenseVersion4 extends License {
	public enum Edition4 {
		Trial, Essentials, Pro, Premium, Unregistered
	}

	public LicenseVersion4(LicensePropertyMap properties) {
		super(properties);
	}
}
