/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * A charge document UNS without layers (number only).
 */
public class BMURegChargeUNS extends BMURegCharge {

	public BMURegChargeUNS(Element element, int index, Object parent) {
		super("Übernahmeschein", element, index, parent);
	}
}
