/*
 * initialize stores the factory and builds a counter for the given license. reLoadCiCounter
 * rebuilds the counter for a new license; before initialize it does nothing and the counter stays
 * null. Both validate methods run the same private check, and the one without an argument checks
 * getLicense().
 */
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseViolationException;

/**
 * Keeps the CI counter of a license service and checks the license's CI limit against it.
 */
public abstract class BaseLicenseService {
	private LicenseCiCounterFactory ciCounterFactory;
	private LicenseCiCounter ciCounter;

	public void initialize(LicenseCiCounterFactory ciCounterFactory, License license) {
		this.ciCounterFactory = ciCounterFactory;
		reLoadCiCounter(license);
	}

	protected void reLoadCiCounter(License license) {
		if (ciCounterFactory != null) {
			ciCounter = ciCounterFactory.create(license);
		}
	}

	public LicenseCiCounter getCiCounter() {
		return ciCounter;
	}

	public abstract License getLicense();

	public void validate() throws LicenseViolationException {
		validateCiLimit(getLicense());
	}

	public void validate(License license) throws LicenseViolationException {
		validateCiLimit(license);
	}

	private void validateCiLimit(License license) {
		String maxNumberOfCis = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_CIS);
		// A license without a limit, or a service without a counter, passes.
		if (maxNumberOfCis == null || ciCounter == null) {
			return;
		}
		int numberOfCis = ciCounter.getNumberOfCis();
		// An equal count passes: with a limit of 3, three CIs pass and four throw. A non-numeric
		// limit throws NumberFormatException.
		if (numberOfCis > Integer.parseInt(maxNumberOfCis)) {
			throw new LicenseViolationException(String.format("%d CIs are in use, but the license allows at most %s", numberOfCis, maxNumberOfCis));
		}
	}
}
