/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import java.util.SortedMap;

import org.w3c.dom.Element;

/**
 * A Deckblatt that is an ENSNDokument with layers.
 */
public class BMURegDeckblattENDok extends BMURegDeckblatt {

	public BMURegDeckblattENDok(Element element) {
		super(element);
	}

	public SortedMap<String, String> getLayerMap() {
		return BMUUtils.getBMULayer(getElement());
	}
}
