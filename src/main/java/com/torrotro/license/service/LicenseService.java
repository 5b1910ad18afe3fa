/*
 * Contract of a license service: initialize it with a CI counter factory, reload its license, then
 * validate that license or another one. Both exception types are unchecked.
 */
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseViolationException;

public interface LicenseService {
	void initialize(LicenseCiCounterFactory ciCounterFactory);

	String getProduct();

	void validate() throws LicenseViolationException;

	void validate(License license) throws LicenseViolationException;

	void reload() throws LicenseViolationException, LicenseParseException;

	License getLicense();
}
