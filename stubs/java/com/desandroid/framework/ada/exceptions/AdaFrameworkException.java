/*
 * Stand-in for the ADA framework's checked exception, thrown when a context or a set fails.
 */
package com.desandroid.framework.ada.exceptions;

public class AdaFrameworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdaFrameworkException(Throwable cause) {
		super(cause);
	}
}
