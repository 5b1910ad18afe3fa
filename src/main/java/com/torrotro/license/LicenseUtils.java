package com.torrotro.license;

import java.io.IOException;
import java.util.Base64;
import java.util.HexFormat;

public class LicenseUtils {

	/**
	 * Gives the bytes of hex text; whitespace and line breaks between the digits are passed over.
	 */
	public static byte[] readKey(String hex) throws IOException {
		try {
			return HexFormat.of().parseHex(hex.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("Not a hex encoded key", e);
		}
	}

	/**
	 * Gives the license text of its Base64 encoding, which may span lines.
	 */
	public static String decodeBase64License(String data) {
		try {
			return new String(Base64.getDecoder().decode(data.replaceAll("\\s", "")), LicenseReader.LICENSE_FILE_ENCODING);
		} catch (IllegalArgumentException e) {
			throw new LicenseParseException("License is neither license text nor its Base64 encoding", e);
		}
	}

	/**
	 * Gives the data as it is when it holds a license preamble, else the text of its Base64 encoding.
	 */
	public static String decodeIfNecessary(String data) {
		if (LicenseReader.LICENSE_PREAMBLE_REGEXP.matcher(data).find() || LicenseReader.LICENSE_PREAMBLE_V1_REGEXP.matcher(data).find()) {
			return data;
		}
		return decodeBase64License(data);
	}
}
