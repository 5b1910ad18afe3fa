/*
 * Version 3 license; Enterprise is its only listed edition.
 */
package com.torrotro.license;

public class LicenseVersion3 extends License {
	public enum Edition3 {
		Enterprise
	}

	public LicenseVersion3(LicensePropertyMap properties) {
		super(properties);
	}
}
