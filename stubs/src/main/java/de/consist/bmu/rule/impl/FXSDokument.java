/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule.impl;

import org.w3c.dom.Element;

/**
 * An FXS document (fxs:Dokument) of a Mitteilung.
 */
public class FXSDokument {

	private final FXSType _fxsType;
	private final Element _element;

	public FXSDokument(FXSType fxsType, Element element) {
		_fxsType = fxsType;
		_element = element;
	}

	public FXSType getFxsType() {
		return _fxsType;
	}

	public Element getElement() {
		return _element;
	}
}
