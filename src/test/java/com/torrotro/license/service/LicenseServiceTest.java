/*
 * Runs each rule against both the file-based and the resource-based service, so every
 * parameterized case runs once per kind. Both services use the same license.lic in a temporary
 * directory and a clock fixed at local noon of one day. Most cases hand a built license straight
 * to validate or install; only reloadRefusesLicenseSignedByAnotherKey goes through the reader. A
 * recording metadata service collects each repository id that the services bind.
 */
package com.torrotro.license.service;

import com.torrotro.deployit.io.ConfigurationResource;
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.Clock;
import com.torrotro.license.License;
import com.torrotro.license.LicenseCiCounter;
import com.torrotro.license.LicenseEditionException;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProductException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicensePropertyMap;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.LicenseReaderTest;
import com.torrotro.license.LicenseVerificationException;
import com.torrotro.license.LicenseVersion4;
import com.torrotro.license.LicenseVersionException;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.UnregisteredLicenseExpiredException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.torrotro.license.LicenseProperty.EDITION;
import static com.torrotro.license.LicenseProperty.EXPIRES_AFTER;
import static com.torrotro.license.LicenseProperty.LICENSE_VERSION;
import static com.torrotro.license.LicenseProperty.MAX_NUMBER_OF_CIS;
import static com.torrotro.license.LicenseProperty.PRODUCT;
import static com.torrotro.license.LicenseProperty.REPOSITORY_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each case on a small subclass of both license services.
 */
class LicenseServiceTest {
	/**
	 * Converted in the default time zone; the expiry and period cases count days from this
	 * instant's local day.
	 */
	static final Clock MARCH_FIRST = () -> new LocalDateTime(2026, 3, 1, 12, 0).toDate().getTime();

	/**
	 * Filled by the metadata service below. JUnit makes a new test instance for each invocation,
	 * so each case starts with an empty list.
	 */
	final List<String> repositoryIds = new ArrayList<>();
	final RepositoryMetadataService repositoryMetadataService = repositoryIds::add;

	@TempDir
	File dir;

	/**
	 * Adds to LicenseService the members the cases use. The two service classes define only
	 * readLicense and install, so the three getters come from the public methods they inherit.
	 */
	interface TestService extends LicenseService {
		/**
		 * Puts a license into place without reading or validating it.
		 */
		void install(License license);

		Period getValidPeriod();

		boolean isLicenseExpired();

		LicenseCiCounter getCiCounter();
	}

	static class FileService extends AbstractLicenseService implements TestService {
		FileService(File file, RepositoryMetadataService repositoryMetadataService) {
			// Passes the file's path, the same product name that the license helper sets, and the
			// fixed clock.
			super(file.getPath(), "demo", repositoryMetadataService, MARCH_FIRST);
		}

		@Override
		protected License readLicense(File licenseFile) {
			return new LicenseReader().readLicense(licenseFile);
		}

		@Override
		public void install(License license) {
			this.license = license;
		}
	}

	static class ResourceService extends AbstractResourceLicenseService implements TestService {
		ResourceService(File file, RepositoryMetadataService repositoryMetadataService) {
			super(new ConfigurationResource(file), "demo", repositoryMetadataService, MARCH_FIRST);
		}

		@Override
		protected License readLicense(ConfigurationResource licenseResource) {
			try {
				return new LicenseReader().readLicense(licenseResource);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void install(License license) {
			this.license = license;
		}
	}

	/**
	 * Both kinds point at the same file name, which exists only once a case writes it.
	 */
	private TestService service(boolean resource) {
		File file = new File(dir, "license.lic");
		return resource ? new ResourceService(file, repositoryMetadataService) : new FileService(file, repositoryMetadataService);
	}

	/**
	 * A version 4 Pro license for "demo", bound to repository "repo-1", with the given properties
	 * set on top (a null value leaves the property out).
	 */
	private static License license(Object... properties) {
		LicensePropertyMap map = new LicensePropertyMap();
		map.set(LICENSE_VERSION, "4");
		map.set(PRODUCT, "demo");
		map.set(EDITION, "Pro");
		map.set(REPOSITORY_ID, "repo-1");
		// Arguments come in property/value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException. A null value
		// is stored, and the map then reads it as absent.
		for (int i = 0; i < properties.length; i += 2) {
			map.set((LicenseProperty) properties[i], (String) properties[i + 1]);
		}
		return new LicenseVersion4(map);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void validateAcceptsMatchingLicenseAndBindsRepository(boolean resource) {
		// The expiry lies thirty days after the clock's day, so no rule is broken and the
		// license's repository id is bound exactly once.
		service(resource).validate(license(EXPIRES_AFTER, "2026-03-31"));

		assertEquals(List.of("repo-1"), repositoryIds);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void validateRefusesLicenseThatBreaksARule(boolean resource) {
		TestService service = service(resource);

		assertThrowsExactly(LicenseProductException.class, () -> service.validate(license(PRODUCT, "other")));
		assertThrowsExactly(LicensePeriodExpiredException.class, () -> service.validate(license(EXPIRES_AFTER, "2026-02-28")));
		// With no edition, the expired license gives the plain period error, not the Unregistered
		// subclass.
		assertThrowsExactly(LicensePeriodExpiredException.class, () -> service.validate(license(EXPIRES_AFTER, "2026-02-28", EDITION, null)));
		assertThrowsExactly(UnregisteredLicenseExpiredException.class, () -> service.validate(license(EXPIRES_AFTER, "2026-02-28", EDITION, "Unregistered")));
		// Version 5 is not a listed license type.
		assertThrowsExactly(LicenseVersionException.class, () -> service.validate(license(LICENSE_VERSION, "5")));
		// Gold is not a version 4 edition.
		assertThrowsExactly(LicenseEditionException.class, () -> service.validate(license(EDITION, "Gold")));
		// No refused license reaches repository binding, so no id is recorded.
		assertEquals(List.of(), repositoryIds);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void validateChecksCiLimitAfterInitialize(boolean resource) {
		TestService service = service(resource);
		// initialize creates the counter that getCiCounter returns below.
		service.initialize(new DefaultLicenseCiCounterFactory());
		service.getCiCounter().registerCis(3);

		// Three CIs against a limit of 3 pass, since only a count above the limit is refused.
		service.validate(license(MAX_NUMBER_OF_CIS, "3"));
		service.getCiCounter().registerCis(1);
		// Four CIs now exceed the limit, and the error is the plain violation class.
		assertThrowsExactly(LicenseViolationException.class, () -> service.validate(license(MAX_NUMBER_OF_CIS, "3")));
		service.install(license(MAX_NUMBER_OF_CIS, "3"));
		// The check without an argument applies the same limit to the installed license.
		assertThrowsExactly(LicenseViolationException.class, service::validate);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void validPeriodRunsToExpiryDay(boolean resource) {
		TestService service = service(resource);

		service.install(license(EXPIRES_AFTER, "2026-03-31"));
		// An expiry thirty days after the clock's day gives a period of 30 days.
		assertEquals(30, service.getValidPeriod().getDays());
		service.install(license(EXPIRES_AFTER, "2026-03-01"));
		// The expiry day itself still counts as valid.
		assertFalse(service.isLicenseExpired());
		service.install(license(EXPIRES_AFTER, "2026-02-28"));
		// One day past the expiry, the license is expired and its period is zero.
		assertTrue(service.isLicenseExpired());
		assertEquals(Period.ZERO, service.getValidPeriod());
		service.install(license());
		// A license without an expiry reports a period of 1000 years.
		assertEquals(Period.years(1000), service.getValidPeriod());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void reloadRefusesLicenseSignedByAnotherKey(boolean resource) throws Exception {
		// Writes a well-formed license whose signature comes from a freshly made key, so both
		// kinds fail at the signature check.
		Files.writeString(new File(dir, "license.lic").toPath(), LicenseReaderTest.signedLicense(LicenseReaderTest.CONTENT));

		assertThrows(LicenseVerificationException.class, () -> service(resource).reload());
	}
}
