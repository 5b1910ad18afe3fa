/*
 * Keeps the current license, read from a configuration resource by a subclass, and checks it
 * against this service's product, today's date from the clock, the allowed license types and
 * editions, and an optional repository id. reload reads the license, rebuilds the CI counter for
 * it and then validates it. Both validate methods run the local property checks before the base
 * class checks. Within this class only reload assigns the license field, so initialize, validate()
 * and the expiry queries all work on whatever reload last read.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.io.ConfigurationResource;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseType;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.RealClock;
import com.torrotro.license.UnregisteredLicenseExpiredException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.license.LicenseProperty.EDITION;
import static com.torrotro.license.LicenseProperty.EXPIRES_AFTER;
import static com.torrotro.license.LicenseProperty.LICENSE_VERSION;
import static com.torrotro.license.LicenseProperty.PRODUCT;
import static com.torrotro.license.LicenseProperty.REPOSITORY_ID;
import static com.torrotro.license.LicenseType.MARKETPLACE;
import static com.torrotro.license.LicenseType.VERSION_3;
import static com.torrotro.license.LicenseType.VERSION_4;
import static com.torrotro.license.LicenseType.fromType;
import static com.torrotro.license.LicenseVersion3.Edition3.Enterprise;
import static com.torrotro.license.LicenseVersion4.Edition4.Essentials;
import static com.torrotro.license.LicenseVersion4.Edition4.Premium;
import static com.torrotro.license.LicenseVersion4.Edition4.Pro;
import static com.torrotro.license.LicenseVersion4.Edition4.Trial;
import static com.torrotro.license.LicenseVersion4.Edition4.Unregistered;

/**
 * A base license service reading the local license from a {@link ConfigurationResource} and
 * supporting reloading of it.
 */
public abstract class AbstractResourceLicenseService extends BaseLicenseService implements LicenseService {

    protected static final Logger log = LoggerFactory.getLogger(AbstractResourceLicenseService.class);

    /**
     * Matched against LicenseType.fromType of the LICENSE_VERSION property and also listed in the
     * version error message.
     */
    protected final Collection<LicenseType> allowedLicenseTypes =
            EnumSet.of(MARKETPLACE, VERSION_3, VERSION_4);

    /**
     * Source of "today" for every expiry check; the four-argument constructor lets callers pass
     * their own clock.
     */
    protected final Clock clock;

    protected final ConfigurationResource licenseResource;

    protected final String product;

    /**
     * Holds version 4 edition names plus the version 3 Enterprise name, compared as plain strings
     * with the EDITION property, so a license with no EDITION fails the edition check.
     */
    protected final Set<String> allowedEditions = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(Trial.name(), Essentials.name(), Pro.name(), Premium.name(), Unregistered.name(), Enterprise.name()))
    );

    protected License license;

    protected RepositoryMetadataService repositoryMetadataService;

    public AbstractResourceLicenseService(ConfigurationResource licenseResource, String product, RepositoryMetadataService repositoryMetadataService) {
        this(licenseResource, product, repositoryMetadataService, new RealClock());
    }

    public AbstractResourceLicenseService(ConfigurationResource licenseResource, String product, RepositoryMetadataService repositoryMetadataService, Clock clock) {
        this.product = product;
        this.licenseResource = licenseResource;
        // Only the repository metadata service is checked for null here; product and resource are
        // stored as given.
        this.repositoryMetadataService = checkNotNull(repositoryMetadataService, "repositoryMetadataService");
        this.clock = clock;
    }

    @Override
    public void initialize(LicenseCiCounterFactory ciCounterFactory) {
        // Passes the field as it stands, so the base class gets a license only if reload has
        // already run.
        super.initialize(ciCounterFactory, license);
    }

    protected void logLicenseError(ConfigurationResource licenseResource) {
        log.warn("*** Please contact your Examplesoft sales representative to obtain a valid license.");
        log.warn("*** Place a valid license in {} to continue using the product.", licenseResource.getPath());
    }

    protected void logLicenseVersionError(License license) {
        log.error("*** Your license is type {}, but one of {} is required", license.getLicenseVersion(), allowedLicenseTypes);
        log.error("*** Please contact your Examplesoft sales representative to obtain a valid license.");
    }

    protected void logLicenseEditionError(License license) {
        log.error("*** Your license has edition {}, but only {} is allowed", license.getStringValue(EDITION), allowedEditions);
        log.error("*** Please contact your Examplesoft sales representative to obtain a valid license.");
    }

    @Override
    public String getProduct() {
        return product;
    }

    public boolean isLicenseExpired() {
        // The clock's milliseconds become a Joda LocalDate in the default time zone, so expiry is
        // decided by whole days.
        return license.isDateExpired(new LocalDate(clock.millis()));
    }

    /**
     * A missing EXPIRES_AFTER yields 1000 years as an effectively unlimited period, and a date
     * already past yields zero. Otherwise the count is in days, so ten days before expiry gives
     * P10D and the expiry day itself gives zero days, because now is not yet after it.
     */
    public Period getValidPeriod() {
        LocalDate localDateValue = license.getLocalDateValue(EXPIRES_AFTER);
        LocalDate now = new LocalDate(clock.millis());
        if (localDateValue == null) {
            return Period.years(1000);
        } else if (now.isAfter(localDateValue)) {
            return Period.ZERO;
        } else {
            return new Period(now, localDateValue, PeriodType.days());
        }
    }

    @Override
    public void validate() throws LicenseViolationException {
        // Local checks run first, so a product or expiry failure is reported before anything the
        // base class checks.
        validateLicenseProperties(license);
        super.validate();
    }

    @Override
    public void validate(License license) throws LicenseViolationException {
        validateLicenseProperties(license);
        super.validate(license);
    }

    @Override
    public void reload() throws LicenseViolationException, LicenseParseException {
        // If readLicense throws, the previous license stays in place. If validate throws, the new
        // license and its counter have already been installed.
        license = readLicense(licenseResource);
        reLoadCiCounter(license);
        validate();
    }

    @Override
    public License getLicense() {
        return license;
    }

    protected void validateLicenseProperties(License license) throws LicenseViolationException {
        // A dummy license skips every check below, including storing the repository id.
        if (license.isDummyLicense()) {
            return;
        }

        String licenseProduct = license.getStringValue(PRODUCT);
        // A license without PRODUCT yields null, which never equals the product, so it is reported
        // as issued for null.
        if (!product.equals(licenseProduct)) {
            throw new LicenseProductException(String.format("license is issued for %s, but used in %s", licenseProduct, product));
        }

        // Expiry is tested before type and edition, so an expired license of a disallowed type
        // reports expiry.
        if (license.isDateExpired(new LocalDate(clock.millis()))) {
            // Only version 3 and 4 licenses of the Unregistered edition get the dedicated
            // exception; one without an EDITION reports plain expiry.
            if (Arrays.asList(VERSION_3, VERSION_4).contains(fromType(license.getStringValue(LICENSE_VERSION)))
                    && Unregistered.name().equals(license.getStringValue(EDITION))) {
                throw new UnregisteredLicenseExpiredException("the unregistered version of the license has expired");
            } else {
                throw new LicensePeriodExpiredException("the license has expired");
            }
        }

        // Reached only for unexpired licenses; the message shows the license's own PRODUCT value,
        // which has just matched this service's product.
        if (!isAllowedLicenseType(license)) {
            throw new LicenseVersionException(String.format("for this version of %s, only license types %s are allowed",
                    license.getStringValue(PRODUCT), allowedLicenseTypes));
        }

        if (!isValidEdition(license)) {
            throw new LicenseEditionException(String.format("for this version of %s, the license must be one of %s",
                    license.getStringValue(PRODUCT), this.allowedEditions));
        }

        // The id is handed to the repository metadata service only after every other check has
        // passed, and only when it is non-empty.
        String stringValue = license.getStringValue(REPOSITORY_ID);
        if (Strings.isNotEmpty(stringValue)) {
            repositoryMetadataService.validateAndStoreRepositoryId(stringValue);
        }

    }

    protected boolean isValidEdition(License license) {
        return allowedEditions.contains(license.getStringValue(EDITION));
    }

    protected boolean isAllowedLicenseType(License license) {
        return allowedLicenseTypes.contains(LicenseType.fromType(license.getStringValue(LICENSE_VERSION)));
    }

    /**
     * Subclasses turn the resource into a License and may signal a parse failure or a violation;
     * reload stores the result without a null check.
     */
    protected abstract License readLicense(ConfigurationResource licenseResource) throws LicenseParseException, LicenseViolationException;

}
