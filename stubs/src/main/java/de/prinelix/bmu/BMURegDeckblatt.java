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

	/** The viewer reads the extract twice: the same document read again is the same Deckblatt. */
	@Override
	public boolean equals(Object o) {
		return o instanceof BMURegDeckblatt && ((BMURegDeckblatt) o)._element == _element;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_element);
	}

	@Override
	public String toString() {
		return "Deckblatt " + getNummer();
	}
}
