/*
 * Supplies each license with a fresh in-memory CI counter.
 */
package com.torrotro.license.service;

import com.torrotro.license.InMemoryLicenseCiCounter;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;

/**
 * Factory to create license ci counter.
 */
public class DefaultLicenseCiCounterFactory implements LicenseCiCounterFactory {

    @Override
    public LicenseCiCounter create(License license) {
        // The license argument is not consulted.
        return new InMemoryLicenseCiCounter();
    }

}
