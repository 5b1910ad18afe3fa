package com.torrotro.license;

/**
 * Counts the configuration items (CIs) that the caller registers, for the license's CI limit.
 */
public interface LicenseCiCounter {
	void registerCis(int count);

	void unregisterCis(int count);

	int getNumberOfCis();
}
