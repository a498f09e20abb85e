/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.error;

public class BMUException extends Exception {

	private static final long serialVersionUID = 1L;

	public BMUException(String message) {
		super(message);
	}

	public BMUException(String message, Throwable cause) {
		super(message, cause);
	}
}
