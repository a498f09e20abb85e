/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * The Deckblatt of a register extract.
 */
public abstract class BMURegDeckblatt {

	private final Element _element;

	protected BMURegDeckblatt(Element element) {
		_element = element;
	}

	public Element getElement() {
		return _element;
	}

	public String getNummer() {
		return _element.getAttribute("Nummer");
	}

	@Override
	public String toString() {
		return "Deckblatt " + getNummer();
	}
}
