/*
 * Makes the CI counter for a license, called when the service is initialized.
 */
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;

public interface LicenseCiCounterFactory {
	LicenseCiCounter create(License license);
}
