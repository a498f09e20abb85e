/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import org.w3c.dom.Element;

/**
 * A charge of a register extract, or a document within a charge group.
 */
public abstract class BMURegCharge {

	private final String _kind;
	private final Element _element;
	private final int _index;
	private final Object _parent;

	protected BMURegCharge(String kind, Element element, int index, Object parent) {
		_kind = kind;
		_element = element;
		_index = index;
		_parent = parent;
	}

	/** @return the document element of the charge, null for a group */
	public Element getElement() {
		return _element;
	}

	public String getNummer() {
		return _element == null ? "" : _element.getAttribute("Nummer");
	}

	/** @return the 0-based position among the charges, or among the UNS of its group */
	public int getIndex() {
		return _index;
	}

	/** @return the register extract, or the group that holds this document */
	public Object getParent() {
		return _parent;
	}

	/** The viewer reads the extract twice: the same document read again is the same charge. */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((BMURegCharge) o).key() == key();
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(key());
	}

	/** @return the element that identifies the charge */
	Element key() {
		return _element;
	}

	@Override
	public String toString() {
		return _kind + " " + getNummer();
	}
}
