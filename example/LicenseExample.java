/*
 * Builds a file-based license service from the two arguments through an anonymous subclass that
 * reads the file with LicenseReader, creates its CI counter and then reloads the license. A
 * refused or unreadable license prints the reason and exits with status 1. Otherwise it prints the
 * product, edition, expiry and remaining valid period.
 */
import com.torrotro.deployit.repository.RepositoryMetadataService;
import com.torrotro.license.License;
import com.torrotro.license.LicenseParseException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.LicenseViolationException;
import com.torrotro.license.service.AbstractLicenseService;
import com.torrotro.license.service.DefaultLicenseCiCounterFactory;

import java.io.File;

/**
 * Checks a license file for a product, doing the caller's part: java ... LicenseExample.java PRODUCT LICENSE_FILE
 */
public class LicenseExample {
	public static void main(String[] args) {
		// Only prints the id handed over for binding.
		RepositoryMetadataService repositoryMetadataService = repositoryId -> System.out.println("Repository id: " + repositoryId);
		// args[1] is the file path and args[0] the product name; fewer than two arguments throw
		// ArrayIndexOutOfBoundsException.
		AbstractLicenseService service = new AbstractLicenseService(args[1], args[0], repositoryMetadataService) {
			@Override
			protected License readLicense(File licenseFile) {
				return new LicenseReader().readLicense(licenseFile);
			}
		};
		service.initialize(new DefaultLicenseCiCounterFactory());
		try {
			service.reload();
		} catch (LicenseViolationException | LicenseParseException e) {
			System.out.println("License refused: " + e.getMessage());
			System.exit(1);
		}
		License license = service.getLicense();
		System.out.println("Product: " + license.getStringValue(LicenseProperty.PRODUCT));
		System.out.println("Edition: " + license.getStringValue(LicenseProperty.EDITION));
		System.out.println("Expires after: " + license.getStringValue(LicenseProperty.EXPIRES_AFTER));
		System.out.println("Valid period: " + service.getValidPeriod());
	}
}
