/*
 * Checks that the reader refuses a correctly laid out license signed by a key made in the test,
 * whether it comes from a file, a resource or Base64. It also checks that broken layouts fail with
 * a parse error. signedLicense builds the expected text, write saves it to a temporary file, and
 * each case alters the text before reading. The service tests reuse signedLicense and CONTENT.
 */
package com.torrotro.license;

import com.torrotro.deployit.io.ConfigurationResource;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

public class LicenseReaderTest {
	public static final String CONTENT = "License version: 4\nProduct: demo\nEdition: Pro\nExpires after: 2026-03-31\n";

	@TempDir
	File dir;

	/**
	 * A well-formed license text signed with a key made here, so its signature does not verify
	 * against LicenseReader.PUB_KEY.
	 */
	public static String signedLicense(String content) throws Exception {
		// A new DSA key pair is made on each call, and its public key is dropped.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		Signature signature = Signature.getInstance("SHA1withDSA");
		signature.initSign(generator.generateKeyPair().getPrivate());
		signature.update(content.getBytes(UTF_8));
		String hex = HexFormat.of().formatHex(signature.sign());
		// The hex signature is split after 40 digits so it spans two lines; the malformed-text
		// test finds that first line by its exact length of 40 digits.
		return "--- License ---\n" + content + "--- Signature (SHA1withDSA) ---\n" + hex.substring(0, 40) + "\n" + hex.substring(40) + "\n--- End of Signature ---\n";
	}

	private File write(String text) throws Exception {
		File file = File.createTempFile("license", ".lic", dir);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	void refusesWellFormedLicenseSignedByAnotherKey() throws Exception {
		LicenseReader reader = new LicenseReader();
		String license = signedLicense(CONTENT);
		// The MIME encoder wraps lines at 76 characters, so the reader must pass over line breaks
		// in the encoding.
		String base64 = Base64.getMimeEncoder().encodeToString(license.getBytes(UTF_8));

		assertThrows(LicenseVerificationException.class, () -> reader.readLicense(write(license)));
		// CRLF line endings must still parse and reach the signature check.
		assertThrows(LicenseVerificationException.class, () -> reader.readLicense(new ConfigurationResource(write(license.replace("\n", "\r\n")))));
		assertThrows(LicenseVerificationException.class, () -> reader.readFromBase64(base64));
		assertThrows(LicenseVerificationException.class, () -> reader.readLicense(write(base64)));
	}

	@Test
	void refusesMalformedLicenseText() throws Exception {
		LicenseReader reader = new LicenseReader();
		String license = signedLicense(CONTENT);
		String noPreamble = license.replace("--- License ---\n", "");

		// Without the preamble, the Base64 route gives a version error and the file route a parse
		// error. Neither class extends the other, so the exact type is checked.
		assertThrowsExactly(LicenseVersionException.class, () -> reader.readFromBase64(Base64.getEncoder().encodeToString(noPreamble.getBytes(UTF_8))));
		assertThrowsExactly(LicenseParseException.class, () -> reader.readLicense(write(noPreamble)));
		assertThrowsExactly(LicenseParseException.class, () -> reader.readLicense(write("Note: x\n" + license)));
		assertThrowsExactly(LicenseParseException.class, () -> reader.readLicense(write(license + "Note: x\n")));
		assertThrowsExactly(LicenseParseException.class, () -> reader.readLicense(write(license.replace("--- Signature (SHA1withDSA) ---\n", ""))));
		assertThrowsExactly(LicenseParseException.class, () -> reader.readLicense(write(license.replace("--- End of Signature ---\n", ""))));
		assertThrowsExactly(LicenseParseException.class, () -> reader.readLicense(write(license.replaceFirst("(?m)^[0-9a-f]{40}$", "not hex"))));
	}
}
