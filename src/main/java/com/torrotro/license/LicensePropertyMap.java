/*
 * Holds one license's values by property in an EnumMap. A property never set, or set to null,
 * reads as null.
 */
package com.torrotro.license;

import java.util.EnumMap;
import java.util.Map;

public class LicensePropertyMap {
	private final Map<LicenseProperty, String> properties = new EnumMap<>(LicenseProperty.class);

	public void set(LicenseProperty property, String value) {
		properties.put(property, value);
	}

	public String get(LicenseProperty property) {
		return properties.get(property);
	}
}
