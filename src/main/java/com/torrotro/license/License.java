package com.torrotro.license;

import org.joda.time.LocalDate;

public abstract class License {
	private final LicensePropertyMap properties;

	protected License(LicensePropertyMap properties) {
		this.properties = properties;
	}

	public String getStringValue(LicenseProperty property) {
		return properties.get(property);
	}

	/**
	 * Dates stand in the license as yyyy-MM-dd; an absent property gives null.
	 */
	public LocalDate getLocalDateValue(LicenseProperty property) {
		String value = properties.get(property);
		return value == null ? null : LocalDate.parse(value);
	}

	/**
	 * The expiry day itself is still valid; a license without an expiry never expires.
	 */
	public boolean isDateExpired(LocalDate today) {
		LocalDate expiresAfter = getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
		return expiresAfter != null && today.isAfter(expiresAfter);
	}

	public LicenseType getLicenseVersion() {
		return LicenseType.fromType(properties.get(LicenseProperty.LICENSE_VERSION));
	}

	public boolean isDummyLicense() {
		return false;
	}
}
