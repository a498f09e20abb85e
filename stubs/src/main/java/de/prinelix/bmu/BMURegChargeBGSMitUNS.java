/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.bmu;

import java.util.SortedMap;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * A charge of one BGS document and its UNS documents.
 */
public class BMURegChargeBGSMitUNS extends BMURegCharge {

	private BMURegChargeBGS _bgs = null;
	private final SortedMap<String, BMURegChargeUNS> _unsMap = new TreeMap<>();

	public BMURegChargeBGSMitUNS(int index, Object parent) {
		super("Begleitschein mit Übernahmescheinen", null, index, parent);
	}

	void setBGS(BMURegChargeBGS bgs) {
		_bgs = bgs;
	}

	public BMURegChargeBGS getBGS() {
		return _bgs;
	}

	/** @return the UNS documents in document order */
	public SortedMap<String, BMURegChargeUNS> getUNSMap() {
		return _unsMap;
	}

	@Override
	Element key() {
		return _bgs.getElement();
	}

	@Override
	public String getNummer() {
		return _bgs == null ? "" : _bgs.getNummer();
	}
}
