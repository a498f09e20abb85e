/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * A Deckblatt that is an ENSNVorlageLayerRE.
 */
public class BMURegDeckblattLayerRE extends BMURegDeckblatt {

	public BMURegDeckblattLayerRE(Element element) {
		super(element);
	}
}
