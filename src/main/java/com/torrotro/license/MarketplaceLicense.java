/*
 * License of the marketplace type, with no behaviour of its own.
 */
package com.torrotro.license;

public class MarketplaceLicense extends License {
	public MarketplaceLicense(LicensePropertyMap properties) {
		super(properties);
	}
}
