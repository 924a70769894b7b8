/*
 * Shared separator characters and keys used in signed license lines, such as the signature key.
 */
package com.cm55.gs.lic;

public class LicenseConstants {
	// 署名行の区切り
	public static final char SIGNATURE_SEPARATOR = ':';

	public static final char DOT_SEPARATOR = '.';

	// 署名行のキー
	public static final String SIGNATURE_KEY = "signature";

	public static final String LICENSE_CONFIRM_TAG = "LicenseConfirm";
}
