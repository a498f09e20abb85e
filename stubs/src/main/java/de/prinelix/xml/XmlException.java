/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.xml;

public class XmlException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
