package com.torrotro.license;

/**
 * The properties of a license, each with the key that stands before its value in the license text.
 */
public enum LicenseProperty {
	LICENSE_VERSION("License version"),
	PRODUCT("Product"),
	EDITION("Edition"),
	EXPIRES_AFTER("Expires after"),
	REPOSITORY_ID("Repository id"),
	MAX_NUMBER_OF_CIS("Maximum number of CIs");

	private final String key;

	LicenseProperty(String key) {
		this.key = key;
	}

	public static LicenseProperty get(String key) {
		for (LicenseProperty property : values()) {
			if (property.key.equals(key)) {
				return property;
			}
		}
		throw new LicenseParseException(String.format("Unknown license property '%s'", key));
	}
}
