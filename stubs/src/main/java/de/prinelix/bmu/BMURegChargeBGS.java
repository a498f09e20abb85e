/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * A charge document BGS without layers (number only).
 */
public class BMURegChargeBGS extends BMURegCharge {

	public BMURegChargeBGS(Element element, int index, Object parent) {
		super("Begleitschein", element, index, parent);
	}
}
