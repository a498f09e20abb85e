/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.consist.bmu.rule;

import java.util.List;

import de.consist.bmu.rule.impl.FXSDokument;

/**
 * The type of a parsed message and, for a Mitteilung, its FXS documents.
 */
public class BMUMessageType {

	private final BMUMessageTypeEnum _type;
	private final List<FXSDokument> _fxsList;

	public BMUMessageType(BMUMessageTypeEnum type, List<FXSDokument> fxsList) {
		_type = type;
		_fxsList = fxsList;
	}

	public BMUMessageTypeEnum getEnumType() {
		return _type;
	}

	public String getBMUType() {
		return _type.name();
	}

	public String getName() {
		return _type.getName();
	}

	public boolean isLayerDoc() {
		return _type.isLayerDoc();
	}

	public List<FXSDokument> getFXSDokumentList() {
		return _fxsList;
	}

	@Override
	public String toString() {
		return _type.name() + " (" + _type.getName() + ")";
	}
}
