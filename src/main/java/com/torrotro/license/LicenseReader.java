/*
 * Reads a license from a file, a configuration resource or a Base64 string, checks its DSA
 * signature against the built-in public key, and builds a license object from the signed body. The
 * file and resource paths turn line endings into "\n" and let LicenseUtils decode the text if
 * needed. All three paths then go through readLicenseContent, which finds the license preamble,
 * the signature preamble and the signature ending, verifies the text between them, and returns the
 * body. readLicenseProperties turns each body line into a property, and createLicense picks the
 * class from LICENSE_VERSION. One Signature built in the constructor serves every call on the
 * reader.
 */
package com.torrotro.license;

import com.torrotro.deployit.io.ConfigurationResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseReader {
	private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);

	/**
	 * Both the Signature and the KeyFactory are requested from the provider registered under this
	 * name, so the constructor must add Bouncy Castle before asking for them.
	 */
	private static final String SECURITY_PROVIDER = "BC";

	/**
	 * Hex-encoded DSA public key used to verify license signatures.
	 */
	public static final String PUB_KEY =
			"308201b73082012c06072a8648ce3804013082011f02818100fd7f" + "53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6" + "512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b"
					+ "801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c" + "61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a16913" + "2f675f3ae2b61d72aeff22203199dd14801c70215009760508f152"
							+ "30bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3dde" + "cbbcab5c36b857b97994afbbfa3aea82f9574c0b3d078267515957"
									+ "8ebad4594fe67107108180b449167123e84c281613b7cf09328cc8" + "a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa2135" + "62f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b6"
											+ "65e807b552564014c3bfecf492a038184000281807096070ddc40ba6dc" + "6b65fddf6c76d1cb8527aa075f08550174aa69abe9fda0994a649"
													+ "969ffb77dce5c92405abc7976646733f5f66295b16688c43a7160" + "45d2c861ec11df8063c2d0273da0149b95f7964c7e1b2b805766" + "11aefbd4f0ea2e5bd41472d6b0d91be09e770203588c825238"
															+ "55aca42141bd555fba5f44df1d97dc8";


	/**
	 * Marks the end of the signature block; the signature block starts with
	 * {@link #SIGNATURE_PREAMBLE} filled in with the signature algorithm.
	 */
	public static final String SIGNATURE_ENDING = "--- End of Signature ---";
	/**
	 * The format is filled with sig.getAlgorithm(), which returns the name passed to getInstance,
	 * so the expected line reads "--- Signature (SHA1withDSA) ---".
	 */
	public static final String SIGNATURE_PREAMBLE = "--- Signature (%s) ---";

	/**
	 * Matches the license preamble on a line of its own.
	 */
	public static final Pattern LICENSE_PREAMBLE_REGEXP =
			Pattern.compile("^--- License ---$", Pattern.MULTILINE);

	/**
	 * Tried only when LICENSE_PREAMBLE_REGEXP finds nothing; with MULTILINE, ^ and $ match at line
	 * boundaries anywhere in the text.
	 */
	public static final Pattern LICENSE_PREAMBLE_V1_REGEXP =
			Pattern.compile("^--- License V1 ---$", Pattern.MULTILINE);

	/**
	 * Used both to decode the raw bytes and to encode the body before signature update, so the
	 * verified bytes match the text that was read.
	 */
	public static final Charset LICENSE_FILE_ENCODING = StandardCharsets.UTF_8;

	/**
	 * Set up for verification once and reused. Each verify call resets it to the state after
	 * initVerify, so the next license starts with a fresh update.
	 */
	private final Signature sig;

	/**
	 * Each checked failure is logged and rethrown as a RuntimeException, so a reader never exists
	 * without a verifier that is ready to use.
	 */
	public LicenseReader() {
		try {
			// If a provider with the same name is already installed, addProvider leaves the list
			// unchanged, so building several readers registers it once.
			Security.addProvider(new BouncyCastleProvider());
			sig = Signature.getInstance("SHA1withDSA", SECURITY_PROVIDER);
			KeyFactory kf = KeyFactory.getInstance("DSA", SECURITY_PROVIDER);

			// X509EncodedKeySpec treats the bytes from LicenseUtils.readKey as an X.509
			// SubjectPublicKeyInfo structure.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(LicenseUtils.readKey(PUB_KEY));
			PublicKey publicKey = kf.generatePublic(keySpec);

			sig.initVerify(publicKey);
		} catch (NoSuchProviderException e) {
			// The installed providers and the available signature algorithms are logged to show
			// what the runtime offers when a lookup fails.
			log.error("Security Provider not found. Installed providers: {} (Error: {})", Security.getProviders(), e.getMessage());
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			log.error("Algorithm not found. Available algorithms: {}", Security.getAlgorithms("Signature"));
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			log.error("Could not read key while checking license file");
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			log.error("Invalid key");
			throw new RuntimeException(e);
		} catch (IOException e) {
			log.error("An exception was thrown", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The exceptions thrown further down are not declared here, so they must be unchecked; the
	 * file path is the source named in parse errors.
	 */
	public License readLicense(File licenseFile) {
		String licenseData = readLicenseData(licenseFile);
		LicensePropertyMap licenseProperties = readLicenseProperties(licenseFile.toString(), licenseData);
		return createLicense(licenseProperties);
	}

	/**
	 * The resource URL is the source named in parse errors.
	 */
	public License readLicense(ConfigurationResource resource) throws IOException {
		String licenseData = readLicenseData(resource);
		LicensePropertyMap licenseProperties = readLicenseProperties(resource.getUrl(), licenseData);
		return createLicense(licenseProperties);
	}

	/**
	 * This path has no line-ending normalization, so the signature preamble line in the decoded
	 * text must end in a bare "\n" to be found.
	 */
	public License readFromBase64(String data) {
		String decoded = LicenseUtils.decodeBase64License(data);
		try {
			String licenseContent = readLicenseContent("input", decoded);
			LicensePropertyMap licenseProperties = readLicenseProperties("input", licenseContent);
			return createLicense(licenseProperties);
		} catch (IOException e) {
			throw new LicenseParseException("Unable to read input", e);
		}
	}

	private String readResourceToString(ConfigurationResource resource) throws IOException {
		// "\r\n?" turns both CRLF and a lone CR into "\n", so the signature preamble search (which
		// appends "\n") and the signed bytes are the same on any platform.
		return IOUtils.toString(resource.getInputStream(), LICENSE_FILE_ENCODING).replaceAll("\\r\\n?", "\n");
	}

	private String readFileToString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), LICENSE_FILE_ENCODING).replaceAll("\\r\\n?", "\n");
	}

	/**
	 * Each line must read key, colon, at least one whitespace, then a non-empty value. "Product:
	 * x" gives key "Product" and value "x". A blank line, or "Product:x" with no space, throws.
	 * split drops trailing empty strings, so the body's final "\n" is harmless, but an empty body
	 * splits to one empty line and fails.
	 */
	private LicensePropertyMap readLicenseProperties(String source, String licenseData) {
		LicensePropertyMap licenseProperties = new LicensePropertyMap();

		String[] lines = licenseData.split("\r?\n");
		Pattern p = Pattern.compile("^([^:]+):\\s+(.+)$");
		for (String line : lines) {
			Matcher matches = p.matcher(line);
			if (!matches.matches()) {
				throw new LicenseParseException(String.format("Unrecognized line '%s' in from %s", line, source));
			}
			String key = matches.group(1);
			String value = matches.group(2);
			licenseProperties.set(LicenseProperty.get(key), value);
		}
		return licenseProperties;
	}

	private License createLicense(LicensePropertyMap licenseProperties) {
		LicenseType licenseType = LicenseType.fromType(licenseProperties.get(LicenseProperty.LICENSE_VERSION));
		// Any type other than VERSION_3, VERSION_4 or MARKETPLACE gets a LicenseVersionException
		// that names it.
		switch (licenseType) {
			case VERSION_3:
				return new LicenseVersion3(licenseProperties);
			case VERSION_4:
				return new LicenseVersion4(licenseProperties);
			case MARKETPLACE:
				return new MarketplaceLicense(licenseProperties);
			default:
				throw new LicenseVersionException(String.format("Unsupported license type %s", licenseType.getType()));
		}
	}

	/**
	 * The steps are read, optional decoding and verification; an IOException is wrapped in a
	 * LicenseParseException that names the resource path.
	 */
	private String readLicenseData(ConfigurationResource licenseResource) {
		try {
			String data = readResourceToString(licenseResource);
			String decoded = LicenseUtils.decodeIfNecessary(data);
			return readLicenseContent("License file '" + licenseResource.getPath() + "'", decoded);
		} catch (IOException e) {
			throw new LicenseParseException(String.format("Unable to read license file '%s'", licenseResource.getPath()), e);
		}
	}

	private String readLicenseData(File licenseFile) {
		try {
			String data = readFileToString(licenseFile);
			String decoded = LicenseUtils.decodeIfNecessary(data);
			return readLicenseContent("License file '" + licenseFile.toString() + "'", decoded);
		} catch (IOException e) {
			throw new LicenseParseException(String.format("Unable to read license file '%s'", licenseFile), e);
		}
	}

	/**
	 * The expected layout is: preamble line, then body, then "--- Signature (SHA1withDSA) ---\n",
	 * then the signature text, then "--- End of Signature ---", with only whitespace after it. For
	 * "--- License ---" at offset 0, end() is 15, so preambleLength is 16 and the body runs from
	 * 16 up to sigOffset.
	 */
	private String readLicenseContent(String source, String data) throws IOException {
		log.debug("License file {} contents: {}", source, data);
		final String lineEnding = "\n";
		Matcher versionMatcher = LICENSE_PREAMBLE_REGEXP.matcher(data);
		if (!versionMatcher.find()) {
			versionMatcher = LICENSE_PREAMBLE_V1_REGEXP.matcher(data);
			if (!versionMatcher.find()) {
				throw new LicenseVersionException(String.format("License file '%s' missing preamble", source));
			}
		}

		String sigPreamble = String.format(SIGNATURE_PREAMBLE, sig.getAlgorithm()) + lineEnding;
		int sigOffset = data.indexOf(sigPreamble);
		if (sigOffset == -1) {
			throw new LicenseParseException(String.format("%s missing signature start", source));
		}

		// preambleLength covers the preamble and its newline. A signature block starting before
		// that is rejected. sigOffset equal to preambleLength means an empty body, which passes
		// here but fails later in readLicenseProperties.
		int preambleLength = versionMatcher.end() + lineEnding.length();
		int licensePreambleLength = sigPreamble.length();
		if (sigOffset < preambleLength) {
			throw new LicenseParseException("Malformed license file");
		}

		// This is the first occurrence of the matched preamble text anywhere, so anything before
		// offset 0, even a partial line, is rejected, and versionMatcher.end() refers to the start
		// of the text.
		int startOffset = data.indexOf(versionMatcher.group(0));
		if (startOffset > 0) {
			throw new LicenseParseException("Unexpected data found before boundary");
		}

		// The first occurrence of the ending is used; the signature text runs up to it.
		int terminatorOffset = data.indexOf(SIGNATURE_ENDING);
		if (terminatorOffset == -1) {
			throw new LicenseParseException(String.format("%s missing signature end", source));
		}

		// The text between the signature preamble line and the ending is taken as is, including
		// any line break before the ending.
		String signature = data.substring(sigOffset + licensePreambleLength, terminatorOffset);

		String licenseContent = data.substring(preambleLength, sigOffset);
		log.debug("License content length: {} Signature length: {}", licenseContent.length(), signature.length());
		// trim lets a trailing newline or spaces after the ending pass; anything else is rejected.
		String beyondBorder = data.substring(terminatorOffset + SIGNATURE_ENDING.length(), data.length()).trim();
		if (beyondBorder.length() > 0) {
			throw new LicenseParseException("Unexpected data found beyond boundary");
		}

		// The signature is decoded before any update, so a malformed one leaves sig untouched.
		byte[] sigdata = LicenseUtils.readKey(signature);
		try {
			// Only the body's UTF-8 bytes are signed; the preamble, the signature block and the
			// ending are not covered.
			sig.update(licenseContent.getBytes(LICENSE_FILE_ENCODING));
		} catch (SignatureException e) {
			throw new LicenseVerificationException(String.format("Unable to verify signature from license '%s'", source), e);
		}

		try {
			// A false result and a SignatureException both become a LicenseVerificationException,
			// so callers see one exception type for any signature failure.
			if (!sig.verify(sigdata)) {
				throw new LicenseVerificationException(String.format("%s is not valid. Signature could not be verified.", source));
			}
		} catch (SignatureException e) {
			throw new LicenseVerificationException(String.format("Unable to verify signature from license '%s'", source), e);
		}
		return licenseContent;
	}
}
