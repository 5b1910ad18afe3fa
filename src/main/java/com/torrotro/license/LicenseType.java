package com.torrotro.license;

public enum LicenseType {
	VERSION_3("3"),
	VERSION_4("4"),
	MARKETPLACE("marketplace");

	private final String type;

	LicenseType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Gives null for a type that is not listed, so callers can test for allowed types without
	 * catching.
	 */
	public static LicenseType fromType(String type) {
		for (LicenseType licenseType : values()) {
			if (licenseType.type.equals(type)) {
				return licenseType;
			}
		}
		return null;
	}
}
