/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.xmlsec;

import de.consist.bmu.rule.error.BMUException;

/**
 * Sets up the XML signature check.
 */
public final class XmlSecFassade {

	private static final XmlSecFassade INSTANCE = new XmlSecFassade();

	private XmlSecFassade() {
	}

	public static XmlSecFassade getInstance() {
		return INSTANCE;
	}

	public void init() throws BMUException {
		// the JDK's XML signature API (javax.xml.crypto.dsig, see BMUUtils.verifyLayerSignature) needs no setup
	}
}
