/*
 * Unchecked exception for data errors in this plugin support code. Each constructor passes its
 * message, cause and the suppression and stack-trace flags unchanged to RuntimeException.
 */
package com.norritro.mrjar.support.common.data;

public class MrJarDataException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MrJarDataException( ) { super( ); }

	public MrJarDataException(String message) { super(message); }

	public MrJarDataException(String message, Throwable cause) { super(message, cause); }

	public MrJarDataException(Throwable cause) { super(cause); }

	protected MrJarDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
