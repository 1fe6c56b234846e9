package com.beldevan.util;

import com.beldevan.model.VulnRange;
import com.beldevan.service.VersionService;

public final class Packages {

	private Packages() {
	}

	public static String stripCharsBeforeFirstDigit(String version) {
		return VulnRange.stripCharsBeforeFirstDigit(version);
	}

	/**
	 * The version part of a file name such as "commons-io-2.6.jar"; null when there is none.
	 */
	public static String extractVersionFromJar(String fileName) {
		// Element 1 of the returned array is the version part.
		String version = VersionService.getFileNameVersionInfo(fileName)[1];
		// An empty version becomes null, so callers check a single case.
		return "".equals(version) ? null : version;
	}
}
