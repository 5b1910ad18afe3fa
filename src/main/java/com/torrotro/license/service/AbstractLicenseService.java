/*
 * Holds the loaded license for one product and checks it against the product name, an expiry date
 * taken from a clock, the allowed license types and editions, and an optional repository ID.
 * Subclasses supply readLicense(File). reload reads the configured file, stores the result in the
 * shared license field, reloads the CI counter in the base class, then validates. Both validate
 * overloads run the property checks here before the base class's own checks. The license field
 * starts null, so the getters and expiry queries need reload or a subclass to set it first.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseType;
import com.torrotro.license.LicenseVersion3;
import com.torrotro.license.LicenseVersion4;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.RealClock;
import com.torrotro.license.UnregisteredLicenseExpiredException;

import java.io.File;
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

public abstract class AbstractLicenseService extends BaseLicenseService implements LicenseService {
	protected static final Logger log = LoggerFactory.getLogger(AbstractLicenseService.class);

	/**
	 * The type from LICENSE_VERSION, converted by LicenseType.fromType, must be one of these
	 * three.
	 */
	protected final Collection<LicenseType> allowedLicenseTypes = EnumSet.of(LicenseType.MARKETPLACE, LicenseType.VERSION_3, LicenseType.VERSION_4);
	/**
	 * Every date check builds today's date from this clock's millis, so a supplied Clock decides
	 * expiry.
	 */
	protected final Clock clock;
	protected final File licenseFile;
	protected final String product;
	/**
	 * These are edition names as plain strings: four Edition4 names plus Enterprise from Edition3.
	 * They are compared exactly with the EDITION property.
	 */
	protected final Set<String> allowedEditions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(LicenseVersion4.Edition4.Trial.name(), LicenseVersion4.Edition4.Essentials.name(), LicenseVersion4.Edition4.Pro.name(), LicenseVersion4.Edition4.Premium.name(), LicenseVersion4.Edition4.Unregistered.name(), LicenseVersion3.Edition3.Enterprise.name())));
	protected License license;
	protected RepositoryMetadataService repositoryMetadataService;

	public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService) {
		this(licensePath, product, repositoryMetadataService, new RealClock());
	}

	/**
	 * Only repositoryMetadataService is null-checked; a null product would make
	 * this.product.equals throw a NullPointerException during validation.
	 */
	public AbstractLicenseService(String licensePath, String product, RepositoryMetadataService repositoryMetadataService, Clock clock) {
		this.product = product;
		this.licenseFile = new File(licensePath);
		this.repositoryMetadataService = Checks.checkNotNull(repositoryMetadataService, "repositoryMetadataService");
		this.clock = clock;
	}

	@Override
	public void initialize(LicenseCiCounterFactory ciCounterFactory) {
		// Passes whatever license is stored at the time, so calling this before reload hands over
		// the field's current value.
		super.initialize(ciCounterFactory, license);
	}

	protected void logLicenseError(File licenseFile) {
		log.warn("*** Please contact your TorroTro sales representative to obtain a valid license.");
		log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
	}

	protected void logLicenseVersionError(License license) {
		log.error("*** Your license is type {}, but one of {} is required", license.getLicenseVersion(), allowedLicenseTypes);
		log.error("*** Please contact your TorroTro sales representative to obtain a valid license.");
	}

	protected void logLicenseEditionError(License license) {
		log.error("*** Your license has edition {}, but only {} is allowed", license.getStringValue(LicenseProperty.EDITION), allowedEditions);
		log.error("*** Please contact your TorroTro sales representative to obtain a valid license.");
	}

	@Override
	public String getProduct() {
		return product;
	}

	public boolean isLicenseExpired() {
		// Joda's LocalDate(long) reads the millis in the default time zone, so the day boundary
		// follows the JVM's zone.
		return license.isDateExpired(new LocalDate(clock.millis()));
	}

	/**
	 * With no EXPIRES_AFTER the result is 1000 years, meaning no expiry. After the expiry date it
	 * is Period.ZERO. Otherwise it counts the days left: ten days before expiry gives 10 days, and
	 * the expiry day itself gives 0 days.
	 */
	public Period getValidPeriod() {
		LocalDate localDateValue = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
		LocalDate now = new LocalDate(clock.millis());

		if (localDateValue == null) {
			return Period.years(1000);
		}
		if (now.isAfter(localDateValue)) {
			return Period.ZERO;
		}
		return new Period(now, localDateValue, PeriodType.days());
	}

	@Override
	public void validate() throws LicenseViolationException {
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
		// If readLicense throws, the old license stays. If validate throws, the new license is
		// already stored and the counter already reloaded.
		license = readLicense(licenseFile);
		reLoadCiCounter(license);
		validate();
	}

	@Override
	public License getLicense() {
		return license;
	}

	/**
	 * Checks run in order (product, expiry, type, edition, repository ID) and the first failure
	 * throws, so an expired license of a disallowed type reports expiry. Dummy licenses skip every
	 * check.
	 */
	protected void validateLicenseProperties(License license) throws LicenseViolationException {
		if (license.isDummyLicense()) {
			return;
		}

		String licenseProduct = license.getStringValue(LicenseProperty.PRODUCT);
		// Calling equals on this.product means a missing PRODUCT value is reported as a mismatch
		// with "null" in the message.
		if (!this.product.equals(licenseProduct)) {
			throw new LicenseProductException(String.format("license is issued for %s, but used in %s", licenseProduct, product));
		}

		if (license.isDateExpired(new LocalDate(clock.millis()))) {
			// Only an expired VERSION_3 or VERSION_4 license whose edition is Unregistered gets
			// the separate exception; every other expired license gets
			// LicensePeriodExpiredException.
			if (Arrays.asList(LicenseType.VERSION_3, LicenseType.VERSION_4)
				.contains(LicenseType.fromType(license.getStringValue(LicenseProperty.LICENSE_VERSION)))
				&& LicenseVersion4.Edition4.Unregistered.name().equals(license.getStringValue(LicenseProperty.EDITION))) {
				throw new UnregisteredLicenseExpiredException("the unregistered version of the license has expired");
			}
			throw new LicensePeriodExpiredException("the license has expired");
		}

		if (!isAllowedLicenseType(license)) {
			throw new LicenseVersionException(String.format("for this version of %s, only license types %s are allowed", license.getStringValue(LicenseProperty.PRODUCT), allowedLicenseTypes));
		}

		if (!isValidEdition(license)) {
			throw new LicenseEditionException(String.format("for this version of %s, the license must be one of %s", license.getStringValue(LicenseProperty.PRODUCT), allowedEditions));
		}

		String stringValue = license.getStringValue(LicenseProperty.REPOSITORY_ID);
		// Validation also has a side effect: a non-empty repository ID is passed on to be
		// validated and stored, while an empty or missing one is skipped.
		if (Strings.isNotEmpty(stringValue)) {
			repositoryMetadataService.validateAndStoreRepositoryId(stringValue);
		}
	}

	protected boolean isValidEdition(License license) {
		return allowedEditions.contains(license.getStringValue(LicenseProperty.EDITION));
	}

	protected boolean isAllowedLicenseType(License license) {
		return allowedLicenseTypes.contains(LicenseType.fromType(license.getStringValue(LicenseProperty.LICENSE_VERSION)));
	}

	protected abstract License readLicense(File licenseFile) throws LicenseParseException, LicenseViolationException;
}
