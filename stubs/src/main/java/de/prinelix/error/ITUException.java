/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.error;

public class ITUException extends Exception {

	private static final long serialVersionUID = 1L;

	public ITUException(String message, Throwable cause) {
		super(message, cause);
	}
}
