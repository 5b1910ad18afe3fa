/*
 * Keeps the CI count in one int: registering adds the given count, unregistering subtracts it.
 */
package com.torrotro.license;

public class InMemoryLicenseCiCounter implements LicenseCiCounter {
	private int numberOfCis;

	@Override
	public void registerCis(int count) {
		numberOfCis += count;
	}

	@Override
	public void unregisterCis(int count) {
		numberOfCis -= count;
	}

	@Override
	public int getNumberOfCis() {
		return numberOfCis;
	}
}
