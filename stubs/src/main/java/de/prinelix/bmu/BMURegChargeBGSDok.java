/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import java.util.SortedMap;

import org.w3c.dom.Element;

/**
 * A charge document BGS with layers.
 */
public class BMURegChargeBGSDok extends BMURegChargeBGS {

	public BMURegChargeBGSDok(Element element, int index, Object parent) {
		super(element, index, parent);
	}

	public SortedMap<String, String> getLayerMap() {
		return BMUUtils.getBMULayer(getElement());
	}
}
