/*
 * An unchecked exception for when the SAX parser for pom.xml cannot be created.
 */
package com.beldevan.util;

public class PomScanException extends RuntimeException {

	public PomScanException(String message, Throwable cause) {
		super(message, cause);
	}
}
